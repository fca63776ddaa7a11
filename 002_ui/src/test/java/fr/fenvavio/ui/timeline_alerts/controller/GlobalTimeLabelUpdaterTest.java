/*
 * Checks the shared countdown and flashing ticker from the singleton that updates time labels. A
 * cell panel is counted down to a deadline 2.5 s ahead. A flag label flashes while registered.
 * Observers are told once the deadline passes. The Swing timer inside the singleton runs only
 * while the cell or the flag is still registered.
 */
package fr.fenvavio.ui.timeline_alerts.controller;

import static fr.fenvavio.ui.SwingTests.await;
import static org.junit.jupiter.api.Assertions.*;

import fr.fenvavio.ui.timeline_alerts.views.FlagLabel;
import fr.fenvavio.ui.timeline_alerts.views.TimelineAlertDetailCellPanel;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JLabel;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

class GlobalTimeLabelUpdaterTest {

	/**
	 * Paints the flag into a 20x20 ARGB image and returns its top-left pixel, so the flash state
	 * can be read without showing a window.
	 */
	static int corner(FlagLabel flag) {
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		flag.paint(image.getGraphics());
		return image.getRGB(0, 0);
	}

	@Test
	void countsDownFlashesFlagsNotifiesAndStops() throws Exception {
		GlobalTimeLabelUpdater updater = GlobalTimeLabelUpdater.getInstance();
		// A deadline 2500 ms ahead already reads 00:00:02 at construction, so the remaining time
		// is shown in whole seconds rounded down.
		TimelineAlertDetailCellPanel cell = new TimelineAlertDetailCellPanel(
				new Date(System.currentTimeMillis() + 2500), new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		JLabel time = (JLabel) cell.getComponent(0);
		assertEquals("00:00:02", time.getText());
		FlagLabel flag = new FlagLabel();
		flag.setBounds(0, 0, 20, 20);
		AtomicInteger notified = new AtomicInteger();
		updater.addObserver((o, arg) -> notified.incrementAndGet());

		updater.addLabel(cell);
		updater.addSubtitleDetailPanel(flag);
		await(() -> "00:00:01".equals(time.getText()));
		assertEquals(0, notified.get());
		// The flag flashes: its corner turns opaque red (0xFFFF0000 in ARGB), then fully
		// transparent (0).
		await(() -> corner(flag) == 0xFFFF0000);
		await(() -> corner(flag) == 0);
		// the limit passes: observers are told, the last value stays
		await(() -> notified.get() > 0);
		assertEquals("00:00:00", time.getText());

		// The timer is private, so it is read through reflection to check when the shared ticker
		// stops.
		var field = GlobalTimeLabelUpdater.class.getDeclaredField("timer");
		field.setAccessible(true);
		Timer timer = (Timer) field.get(updater);
		// Removing the cell alone leaves the timer running because the flag is still registered;
		// only removing both stops it.
		updater.removeLabel(cell);
		assertTrue(timer.isRunning());
		updater.removeSubtitleDetailPanel(flag);
		assertFalse(timer.isRunning());
		// The updater is a process-wide singleton, so the observer added here is dropped to keep
		// it from counting events in other tests.
		updater.deleteObservers();
	}
}
