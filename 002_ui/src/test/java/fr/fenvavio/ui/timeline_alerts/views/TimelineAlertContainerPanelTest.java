/*
 * Drives the alert zone panel with alerts and config changes and reads back what each cell shows.
 * Helpers build alerts relative to now, size and configure a panel, and collect the non-empty
 * label texts of each cell. The tests cover filtering by channel settings and by category time
 * windows. They check that only as many alerts as there are rows are shown. They also cover
 * subtitle display as text or flags, and show that emptying a panel unregisters its countdowns and
 * flags from the shared ticker.
 */
package fr.fenvavio.ui.timeline_alerts.views;

import static org.junit.jupiter.api.Assertions.*;

import fr.fenvavio.ui.timeline_alerts.controller.GlobalTimeLabelUpdater;
import fr.fenvavio.ui.timeline_alerts.model.*;

import java.awt.*;
import java.util.*;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class TimelineAlertContainerPanelTest {

	/**
	 * Builds an alert that starts the given number of minutes from now, with start mode Auto. The
	 * mf argument sets the missing-file flag that produces the "Missing file" text.
	 */
	static TimelineAlertModel alert(String title, String channel, String type, int minutes, String status, boolean mf) {
		return new TimelineAlertModel(0, title, channel, type, 1, new Date(System.currentTimeMillis() + minutes * 60000L),
				status, "Auto", mf, true);
	}

	/**
	 * Sets rows, header text, font and size on the config. The panel is then built from it, and
	 * update(config) applies those settings.
	 */
	static TimelineAlertContainerPanel panel(TimelineAlertZoneConfigModel config, int rows, String header) {
		config.setNumberOfRows(rows);
		config.setLabelText(header);
		config.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		config.setWidth(300);
		config.setHeight(400);
		TimelineAlertContainerPanel panel = new TimelineAlertContainerPanel(config);
		panel.update(config);
		return panel;
	}

	/**
	 * Collects every descendant of the given type depth-first, parents before their children, so
	 * list indexes follow the on-screen nesting order.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}

	/**
	 * Gives one string per alert cell, joining the non-empty label texts with "|". A cell that has
	 * been reset reads as "".
	 */
	static List<String> cells(Container panel) {
		List<String> cells = new ArrayList<>();
		for (Container cell : find(panel, TimelineAlertCellPanel.class)) {
			StringJoiner texts = new StringJoiner("|");
			for (JLabel l : find(cell, JLabel.class)) if (!"".equals(l.getText()) && l.getText() != null) texts.add(l.getText());
			cells.add(texts.toString());
		}
		return cells;
	}

	@Test
	void filtersByChannelShowsFirstAlertsAndResetsOthers() {
		var config = new TimelineAlertZoneConfigModel();
		var panel = panel(config, 2, "Alerts");
		List<TimelineAlertModel> alerts = List.of(alert("a", "A", "Live", 5, "OK", true),
				alert("b", "A", "Live", 5, "PAD", false), alert("c", "C", "Live", 5, "PAD", true));

		// empty channel map: every alert, every kind that applies; only the first two fit
		panel.updateData(alerts);
		assertEquals("Alerts", ((JLabel) panel.getComponent(0)).getText());
		// Alert a has status OK and a missing file, so it shows both kinds. Alert b has neither,
		// so only its title shows. Alert c needs a third row and is cut.
		assertEquals(List.of("a|Missing file|QC: OK", "b"), cells(panel));
		// Index 0 is the header label, so index 1 is the first label of the first cell, whose text
		// is drawn in orange.
		assertEquals(Color.ORANGE, find(panel, JLabel.class).get(1).getForeground());

		// listed channel with only missing-file alerts on (QC null = off); C unlisted
		ChannelModel channel = new ChannelModel();
		channel.setDisplayMfAlerts(true);
		config.getChannelMap().put("A", channel);
		panel.updateData(alerts);
		// With channel A listed, only its missing-file alerts pass, so b drops out. Channel C is
		// unlisted, so c is hidden. The second row is reset to empty.
		assertEquals(List.of("a|Missing file", ""), cells(panel));
	}

	@Test
	void filtersByCategory() {
		var config = new TimelineAlertZoneConfigModel();
		// Each category gives a time window in minutes. The Live and Episode entries are matched
		// from the alert type, and any other type falls under defaultCategory.
		config.getDisplayAlertCategories().put("Live", new DisplayAlertsConditionOnCategory(10));
		config.getDisplayAlertCategories().put("Episode", new DisplayAlertsConditionOnCategory(10));
		config.getDisplayAlertCategories().put("defaultCategory", new DisplayAlertsConditionOnCategory(60));
		var panel = panel(config, 4, null);
		panel.updateData(List.of(alert("live", "A", "Live", 5, "PAD", false),
				alert("liveLate", "A", "Live", 20, "PAD", false), alert("livePast", "A", "Live", -1, "PAD", false),
				alert("episode", "A", "Series Episode", 5, "PAD", false), alert("other", "A", "Other", 30, "PAD", false),
				alert("untyped", "A", "", 90, "PAD", false)));
		// live (5 min) and episode (Series Episode, 5 min) fit their 10-minute window. liveLate
		// (20) and livePast (-1) fall outside it. other (30) fits the 60-minute default, while
		// untyped (90) does not. The fourth row stays empty.
		assertEquals(List.of("live", "episode", "other", ""), cells(panel));
	}

	@Test
	void showsSubtitlesAsFlagsOrTextWithStepAndCountdown() throws Exception {
		TimelineAlertModel alert = alert("a", "A", "Live", 60, "PAD", false);
		for (String lang : List.of("fr", "en")) {
			SubtitleModel sub = new SubtitleModel();
			sub.setSubtitleLanguage(lang);
			// fr is in the chk file and has step QC; en has neither. Both carry alert level 2.
			sub.setInChk(lang.equals("fr"));
			sub.setStep(lang.equals("fr") ? "QC" : null);
			sub.setAlertLevel(2);
			alert.getSubtitleSet().add(sub);
		}

		var config = new TimelineAlertZoneConfigModel();
		config.setDisplayStepStatus(true);
		config.setDisplayTimer(true);
		var text = panel(config, 1, null);
		text.updateData(List.of(alert));
		// In text mode the cell shows the title, then a countdown under 01:00:00 for an alert 60
		// minutes away, then each language followed by its step.
		assertTrue(cells(text).get(0).matches("a\\|00:59:\\d\\d\\|fr\\|QC\\|en"), cells(text).get(0));
		var subs = find(text, SubtitleDetailsPanel.class);
		// The fr language found in the chk file is drawn in white, and en is drawn in red. The
		// step label of fr is red as well.
		assertEquals(Color.WHITE, subs.get(0).getSubtitleLabel().getForeground());
		assertEquals(Color.RED, subs.get(1).getSubtitleLabel().getForeground());
		assertEquals(Color.RED, find(subs.get(0), JLabel.class).get(1).getForeground());

		// a language without a flag image still shows its step
		SubtitleModel noFlag = new SubtitleModel();
		noFlag.setSubtitleLanguage("pt");
		noFlag.setStep("Sync");
		alert.getSubtitleSet().add(noFlag);
		config.setDisplayTimer(false);
		config.setDisplayFlags(true);
		var flags = panel(config, 1, null);
		flags.updateData(List.of(alert));
		subs = find(flags, SubtitleDetailsPanel.class);
		// Each of the three subtitles gets a panel, and the first two hold a flag icon instead of
		// text.
		assertEquals(3, subs.size());
		for (SubtitleDetailsPanel sub : subs.subList(0, 2)) assertNotNull(((FlagLabel) sub.getSubtitleLabel()).getIcon());
		// In flag mode no language text or countdown shows, so only the steps remain, including
		// Sync for the language without a flag.
		assertEquals(List.of("a|QC|Sync"), cells(flags));

		// reset unregisters the countdown and the flashing flag, so the shared ticker stops
		text.updateData(List.of());
		flags.updateData(List.of());
		assertEquals(List.of(""), cells(flags));
		var timer = GlobalTimeLabelUpdater.class.getDeclaredField("timer");
		timer.setAccessible(true);
		assertFalse(((javax.swing.Timer) timer.get(GlobalTimeLabelUpdater.getInstance())).isRunning());
	}
}
