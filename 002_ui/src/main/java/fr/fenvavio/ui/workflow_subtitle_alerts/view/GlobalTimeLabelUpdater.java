/*
 * Drives countdowns for subtitle alert panels from one shared Swing timer that ticks every second.
 * addLabel registers a panel and starts the timer, and removeLabel stops the timer once no panels
 * are left. On each tick, every panel not yet due gets its remaining time. If any panel is past
 * its limit date, observers are notified once for that tick.
 */
package fr.fenvavio.ui.workflow_subtitle_alerts.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;

import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalTimeLabelUpdater extends Observable {

	/**
	 * Object to display log messages.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(GlobalTimeLabelUpdater.class);
	
	/**
	 * Singleton instance
	 */
	private static volatile GlobalTimeLabelUpdater instance;
	
	/**
	 * Timer to perform updates.
	 */
	private Timer timer;

	/**
	 * Set of subtitle alert panels to update.
	 */
	private Set<WorkflowSubtitleAlertElementPanel> workflowSubtitleAlertPanelList = new CopyOnWriteArraySet<>();
	
	/**
	 * Semaphore used to acquire read/write accesses.
	 */
	private Semaphore semaphore = new Semaphore(1);

	/**
	 * Return the singleton instance.
	 */
	public static GlobalTimeLabelUpdater getInstance() {
		if (instance == null) {
			// Created lazily on first call, with a 1000 ms tick.
			instance = new GlobalTimeLabelUpdater(1000);
		}
		
		return instance;
	}
	
	/**
	 * Constructor
	 * @param delay timer delay in milliseconds
	 */
	private GlobalTimeLabelUpdater(final int delay) {

		timer = new Timer(delay, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				boolean notifyController = false;
				// One timestamp per tick, so every panel is measured against the same moment.
				long time = System.currentTimeMillis();
				
				try {
					semaphore.acquire();
					// Snapshot taken under the semaphore, so the loop is not affected by add or
					// remove calls made during it.
					List<WorkflowSubtitleAlertElementPanel> workflowSubtitleAlertPanelListCopy = new ArrayList<>(workflowSubtitleAlertPanelList);
					semaphore.release();

					for (WorkflowSubtitleAlertElementPanel workflowSubtitleAlertPanel : workflowSubtitleAlertPanelListCopy) {
						long remainingTime = workflowSubtitleAlertPanel.getLimitDate().getTime() - time;
						// E.g. a limit of 5000 ms and a time of 6000 ms give -1000, so that
						// panel's label is left unchanged and a notification is set up.
						if (remainingTime < 0) {
							notifyController = true;
						} else {
							workflowSubtitleAlertPanel.setRemainingTime(remainingTime);
						}
					}
					
					// One notification per tick however many panels are overdue, repeated on each
					// tick while an overdue panel stays registered.
					if (notifyController) {
						setChanged();
						notifyObservers();
					}
				} catch (InterruptedException ie) {
					LOGGER.error("Error in GlobalTimeLabelUpdater.timer.actionPerformed(): {}", ie);
				}				
			}
			
		});
	}
	
	public void addLabel(WorkflowSubtitleAlertElementPanel workflowSubtitleAlertPanel) {
		try {
			semaphore.acquire();
			workflowSubtitleAlertPanelList.add(workflowSubtitleAlertPanel);
			semaphore.release();
		} catch (InterruptedException e) {
			LOGGER.error("Error in GlobalTimeLabelUpdater.addLabel(): {}", e);
		}
		
		// The first registration starts the timer; later ones find it already running.
		if (!timer.isRunning()) {
			timer.start();
		}
	}
	
	public void removeLabel(WorkflowSubtitleAlertElementPanel workflowSubtitleAlertPanel) {
		
		try {
			semaphore.acquire();
			workflowSubtitleAlertPanelList.remove(workflowSubtitleAlertPanel);
			semaphore.release();
		} catch (InterruptedException e) {
			LOGGER.error("Error in GlobalTimeLabelUpdater.removeLabel(): {}", e);
		}
		
		// Stops ticking once the set is empty; the next addLabel starts it again.
		if (workflowSubtitleAlertPanelList.isEmpty()) {
			timer.stop();
		}
	}
}
