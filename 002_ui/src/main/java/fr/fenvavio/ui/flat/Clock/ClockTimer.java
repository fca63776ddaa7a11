/*
 * Keeps every clock widget ticking from one shared one-second Swing timer. Each instance adds
 * itself to a weakly held set on construction. On each tick a snapshot of that set is asked to
 * update its time, and any clock whose update throws is logged and skipped.
 */
package fr.fenvavio.ui.flat.Clock;

import fr.fenvavio.ui.widget.Widget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClockTimer extends Widget {

	private static final long serialVersionUID = 1L;
	private static final Logger _log = LoggerFactory.getLogger(ClockTimer.class);
	private static final Timer timer = new Timer(1000, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// copie de la liste pour itérer hors du verrou
			List<ClockTimer> copy = new ArrayList<>();
			synchronized (cts) {
				copy.addAll(cts);
			}
			for (ClockTimer ct : copy) {
				try {
					ct.updateTime();
				} catch (RuntimeException ex) {
					_log.warn("Clock update failed", ex);
				}
			}
		}
	});

	private static final Set<ClockTimer> cts = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	public ClockTimer() {
		super(9);

		// A zero initial delay makes the first tick fire as soon as start is called.
		timer.setInitialDelay(0);
		cts.add(this);
	}

	public static void start() {
		// Stopping first turns start into a restart when the timer already runs.
		stop();
		timer.start();
	}

	public static void stop() {
		if (timer != null) {
			timer.stop();
		}
	}

	protected abstract String getTimeZone();

	protected abstract void setTime(final int h, final int m, final int s);

	protected abstract void updateTime();

}
