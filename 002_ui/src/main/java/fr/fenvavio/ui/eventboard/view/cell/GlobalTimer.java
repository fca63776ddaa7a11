/*
 * Drives the flip animation of all registered flip chars from two shared 10 ms Swing timers that
 * take turns. A flip tick sends each char one flip event and hands over to the sequence timer. The
 * sequence timer sends sequence events until its counter reaches 6, then hands back. Chars are
 * held weakly, so unreferenced ones drop out without a remove call. The board panel is refreshed
 * on a tick that follows one which left a char short of its target.
 */
package fr.fenvavio.ui.eventboard.view.cell;

import fr.fenvavio.ui.eventboard.view.EventBoardPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Timer;

public class GlobalTimer implements ActionListener {

	private static volatile GlobalTimer instance;

	public static GlobalTimer getInstance() {
		if (instance == null) {
			instance = new GlobalTimer();
		}
		return instance;
	}

	private static final ActionEvent FLIP_EVENT = new ActionEvent("flip", ActionEvent.ACTION_PERFORMED, "flip");
	private static final ActionEvent FLIP_SEQUENCE_EVENT = new ActionEvent("flipSequence", ActionEvent.ACTION_PERFORMED, "flipSequence");

	private Timer flipTimer = new Timer(10, this);
	private Timer flipSequenceTimer = new Timer(10, this);

	private int currentSequence = 0;

	private EventBoardPanel eventBoardPanel;

	/**
	 * Result of the previous tick; it starts true so the first tick refreshes nothing, and an
	 * empty set counts as reached.
	 */
	private boolean allCharReached = true;
	/** Weak et synchronisé **/
	private final Set<AbstractGlobalTimedFlipChar> componentSet = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<AbstractGlobalTimedFlipChar, Boolean>()));

	private GlobalTimer() {
	}

	public void startFlipTimer() {
		flipTimer.start();
	}

	public void stopTimers() {
		flipTimer.stop();
		flipSequenceTimer.stop();
	}

	public synchronized void addComponent(final AbstractGlobalTimedFlipChar component) {
		componentSet.add(component);
	}

	public synchronized void removeComponent(final AbstractGlobalTimedFlipChar component) {
		componentSet.remove(component);
	}

	public void setEventBoardPanel(final EventBoardPanel eventBoardPanel) {
		this.eventBoardPanel = eventBoardPanel;
	}

	@Override
	public void actionPerformed(final ActionEvent event) {
		final List<AbstractGlobalTimedFlipChar> components;

		// Copied under the set's own monitor, which the synchronized wrapper also takes on add and
		// remove, so the updates then run unlocked.
		synchronized (componentSet) {
			components = new ArrayList<>(componentSet);
		}

		if (event.getSource().equals(flipTimer)) {
			for (final AbstractGlobalTimedFlipChar component : components) {
				component.updateFlip(FLIP_EVENT);
			}

			flipSequenceTimer.start();
			flipTimer.stop();
		}
		if (event.getSource().equals(flipSequenceTimer)) {
			// The tick that finds 6 still sends its sequence event and leaves the counter at 1, so
			// the first cycle sends seven sequence events and later cycles send six.
			if (currentSequence == 6) {
				currentSequence = 0;
				flipSequenceTimer.stop();
				flipTimer.start();
			}

			for (final AbstractGlobalTimedFlipChar component : components) {
				component.updateFlip(FLIP_SEQUENCE_EVENT);
			}
			currentSequence++;
		}

		if (!allCharReached && eventBoardPanel != null && !components.isEmpty()) {
			eventBoardPanel.refresh();
		}

		boolean reached = true;
		for (final AbstractGlobalTimedFlipChar component : components) {
			if (!component.isReachedChar()) {
				reached = false;
				break;
			}
		}

		this.allCharReached = reached;
	}

}
