/*
 * Checks that a WorkflowSubtitleAlertElementPanel shows its text and a countdown, and that the
 * shared GlobalTimeLabelUpdater ticks it down to 00:00:00 and notifies its observers once the
 * panel is displayed. It also checks that removing the panel stops the updater's timer, which is
 * read by reflection from the private field "timer".
 */
package fr.fenvavio.ui.workflow_subtitle_alerts.view;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

class GlobalTimeLabelUpdaterTest {

	@Test
	void countsDownDisplayedPanelAndNotifiesOnExpiry() throws Exception {
		GlobalTimeLabelUpdater updater = GlobalTimeLabelUpdater.getInstance();
		WorkflowSubtitleAlertElementPanel element = new WorkflowSubtitleAlertElementPanel("W1 fr missing",
				new Date(System.currentTimeMillis() + 1500));
		JLabel time = (JLabel) element.getComponent(1);
		assertEquals("W1 fr missing", ((JLabel) element.getComponent(0)).getText());
		// A deadline 1500 ms ahead shows as 00:00:01.
		assertEquals("00:00:01", time.getText());
		CountDownLatch expired = new CountDownLatch(1);
		updater.addObserver((o, arg) -> {
			assertEquals("00:00:00", time.getText());
			expired.countDown();
		});

		// displayed: a displayable parent calls addNotify, which registers the panel
		JPanel screen = new JPanel();
		// Making the parent displayable first means adding the element calls the element's
		// addNotify.
		screen.addNotify();
		screen.add(element);
		assertTrue(expired.await(5, TimeUnit.SECONDS));

		var field = GlobalTimeLabelUpdater.class.getDeclaredField("timer");
		field.setAccessible(true);
		assertTrue(((Timer) field.get(updater)).isRunning());
		screen.remove(element);
		assertFalse(((Timer) field.get(updater)).isRunning());
		// The updater comes from getInstance and outlives this test, so its observers are cleared.
		updater.deleteObservers();
	}
}
