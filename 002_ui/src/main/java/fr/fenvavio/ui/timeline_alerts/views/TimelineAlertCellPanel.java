/*
 * Builds one alert row in three BorderLayout bands: the bold title at the top, a left-aligned flow
 * of alert labels plus an optional countdown in the middle, and the subtitle panels at the bottom.
 * update always begins with reset. reset unregisters the countdown and every subtitle panel from
 * GlobalTimeLabelUpdater before the old content is removed, so a reused cell never leaves an
 * earlier alert ticking. The fields detailCellPanel and subtitleDetailsPanels record exactly what
 * the current content has registered.
 */
package fr.fenvavio.ui.timeline_alerts.views;

import fr.fenvavio.common.Tools;
import fr.fenvavio.ui.timeline_alerts.controller.GlobalTimeLabelUpdater;
import fr.fenvavio.ui.timeline_alerts.model.SubtitleModel;
import fr.fenvavio.ui.timeline_alerts.model.TimelineAlertModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One row of a TimelineAlertContainerPanel: the alert title coloured by its level, the alert kinds
 * that are on, an optional countdown to the start date and the expected subtitles.
 */
public class TimelineAlertCellPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Base font. The title uses a bold copy of it; alert labels, the countdown and subtitle panels
	 * use it unchanged.
	 */
	private Font font;
	/**
	 * Passed to each SubtitleDetailsPanel.update and replaced on every update.
	 */
	private int cellHeight;
	private JLabel titleLabel;
	// alert kinds and countdown
	private JPanel alertsPanel;
	private JPanel subtitlesPanel;
	// what this cell registered with the GlobalTimeLabelUpdater
	private TimelineAlertDetailCellPanel detailCellPanel;
	/**
	 * Keeps a handle on each subtitle panel so reset can still unregister it after
	 * subtitlesPanel.removeAll has detached it.
	 */
	private List<SubtitleDetailsPanel> subtitleDetailsPanels = new ArrayList<SubtitleDetailsPanel>();

	/**
	 * font must be non-null, because deriveFont is called on it here.
	 */
	public TimelineAlertCellPanel(Font font, boolean opaque, int height) {
		super(new BorderLayout());
		this.font = font;
		this.cellHeight = height;
		this.setOpaque(opaque);

		titleLabel = new JLabel();
		titleLabel.setFont(font.deriveFont(Font.BOLD));
		this.add(titleLabel, BorderLayout.NORTH);

		alertsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		alertsPanel.setOpaque(false);
		this.add(alertsPanel, BorderLayout.CENTER);

		subtitlesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		subtitlesPanel.setOpaque(false);
		this.add(subtitlesPanel, BorderLayout.SOUTH);
	}

	/**
	 * Unregisters the countdown and the flags from the GlobalTimeLabelUpdater and empties the cell.
	 */
	public void reset() {
		// null when the timer was not shown or reset already ran. Setting it to null makes a
		// second reset skip the removal.
		if (detailCellPanel != null) {
			GlobalTimeLabelUpdater.getInstance().removeLabel(detailCellPanel);
			detailCellPanel = null;
		}
		for (SubtitleDetailsPanel subtitleDetailsPanel : subtitleDetailsPanels) {
			subtitleDetailsPanel.unregister();
			subtitleDetailsPanel.empty();
		}
		// Clearing the list stops a later reset from unregistering the same panels again.
		subtitleDetailsPanels.clear();

		titleLabel.setText("");
		alertsPanel.removeAll();
		subtitlesPanel.removeAll();
	}

	public void update(TimelineAlertModel alert, int height, boolean displayTimer, boolean displayFlags,
			boolean displayStepStatus, boolean displayMfAlerts, boolean displayQcAlerts,
			boolean displayStartModeAlerts, boolean displaySubtitleAlerts) {
		// Clears the previous alert first, so its countdown and flags stop receiving ticks before
		// new ones are registered.
		reset();
		this.cellHeight = height;

		titleLabel.setText(alert.getTitle());
		// The title colour comes from Tools.getAlertLevelColor, based on the alert level.
		titleLabel.setForeground(Tools.getAlertLevelColor(alert.getLevel()));

		// Each of these labels depends only on the flag passed in; the QC label also shows the
		// alert's status text.
		if (displayMfAlerts) {
			alertsPanel.add(createAlertLabel("Missing file"));
		}
		if (displayQcAlerts) {
			alertsPanel.add(createAlertLabel("QC: " + alert.getStatus()));
		}
		if (displayStartModeAlerts) {
			alertsPanel.add(createAlertLabel("Manual start"));
		}
		if (displayTimer) {
			// counts down to the start of the alert
			detailCellPanel = new TimelineAlertDetailCellPanel(alert.getStartDate(), font);
			alertsPanel.add(detailCellPanel);
			// Registered so the shared updater refreshes it; reset removes it on the next update.
			GlobalTimeLabelUpdater.getInstance().addLabel(detailCellPanel);
		}

		// One panel per subtitle, in the order of the set; an empty set adds nothing.
		if (displaySubtitleAlerts) {
			for (SubtitleModel subtitle : alert.getSubtitleSet()) {
				SubtitleDetailsPanel subtitleDetailsPanel = new SubtitleDetailsPanel(displayFlags, displayStepStatus);
				subtitleDetailsPanel.setFont(font);
				subtitleDetailsPanel.update(subtitle, cellHeight);
				subtitleDetailsPanels.add(subtitleDetailsPanel);
				subtitlesPanel.add(subtitleDetailsPanel);
			}
		}
	}

	/**
	 * White text in the base font, shared by all the alert kind labels.
	 */
	private JLabel createAlertLabel(String text) {
		JLabel label = new JLabel(text);
		label.setFont(font);
		label.setForeground(Color.WHITE);
		return label;
	}
}
