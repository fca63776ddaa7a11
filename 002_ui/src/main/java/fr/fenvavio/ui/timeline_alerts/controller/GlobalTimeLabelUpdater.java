/*
 * One shared Swing Timer, ticking every 1000 ms, drives both countdowns and flashing flags. On
 * each tick, every registered detail cell panel gets its remaining time (limit date minus now),
 * and observers are notified once if any panel is past its limit. On each tick, the border of
 * every registered flag label also toggles between red and transparent. Adding either kind of item
 * starts the timer if it is idle, and removing items stops it once both sets are empty. A
 * one-permit semaphore serialises the set updates and the snapshot of the panel set.
 */
package fr.fenvavio.ui.timeline_alerts.controller;

import fr.fenvavio.ui.timeline_alerts.views.FlagLabel;
import fr.fenvavio.ui.timeline_alerts.views.TimelineAlertDetailCellPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalTimeLabelUpdater extends Observable{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GlobalTimeLabelUpdater.class);
    
	/**
	 * Alpha 0 makes this the invisible "off" phase of the flashing border.
	 */
	private static final Color TRANSPARENT = new Color(0,0,0,0);
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static volatile GlobalTimeLabelUpdater instance = null;
    private Timer timer;
    /**
     * Copy-on-write sets let the tick iterate while panels or labels are added or removed.
     */
    private Set<TimelineAlertDetailCellPanel> timelineAlertDetailCellPanels = new CopyOnWriteArraySet<TimelineAlertDetailCellPanel>();
    private Set<FlagLabel> subtitleLabels = new CopyOnWriteArraySet<FlagLabel>();
    private Semaphore semaphore = new Semaphore(1);
    /**
     * Null until the first tick, so the sequence runs null, transparent, red, transparent, and so
     * on.
     */
    private Color errorColor = null;

    public static GlobalTimeLabelUpdater getInstance() {
        if (instance == null) {
        	instance = new GlobalTimeLabelUpdater(1000);
        }
        return instance;
    }

    /**
     * The delay is in milliseconds; the timer is only created here, and addLabel or
     * addSubtitleDetailPanel starts it.
     */
    private GlobalTimeLabelUpdater(int delay) {
        // inner class (anonymous)
        timer = new Timer(delay, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	// Observers get at most one notification per tick, however many panels have
            	// expired.
            	boolean notifyController = false;
                // One timestamp per tick, so all panels count down from the same instant.
                final long time = System.currentTimeMillis();
                try{
                	// Step 1: handle timelineAlertDetailCellPanels

                	// copy the actual timelineAlertDetailCellPanels to allow addition/removal during update
    				// the semaphore protects the duplication of the actual timelineAlertDetailCellPanels
                	semaphore.acquire();
                	List <TimelineAlertDetailCellPanel> timelineAlertDetailCellPanelListCopy = new ArrayList<TimelineAlertDetailCellPanel> (timelineAlertDetailCellPanels);
                	semaphore.release();
                	
                	for (TimelineAlertDetailCellPanel timelineAlertDetailCellPanel : timelineAlertDetailCellPanelListCopy) {
                		// Example: limit 10:00:05.000 and now 10:00:02.500 give 2500 ms.
                		long remainingTime = timelineAlertDetailCellPanel.getLimitDate().getTime() - time;
                		// Only strictly negative values count as expired; an expired panel is not
                		// updated, so it keeps its last displayed value.
                		if (remainingTime < 0) {
                			notifyController = true;
                        }
                		else {
                			timelineAlertDetailCellPanel.setRemainingTime(remainingTime);
                		}
                	}
                    
                	// Step 2: handle subtitles
                	// toggle the border color so that the flags flash
                	if (errorColor == null || errorColor.equals(Color.RED)) {
                		errorColor =TRANSPARENT;
                	}
                	else {
                		errorColor=Color.RED;
                	}

                	for (final FlagLabel subtitleLabel : subtitleLabels){
                		subtitleLabel.setBorderColor(errorColor);
                		// The Swing Timer already runs this on the event dispatch thread, so the
                		// repaint is queued until this tick's handler returns.
                		SwingUtilities.invokeLater(new Runnable() {
                			@Override
                    		public void run() {
                    			subtitleLabel.repaint();
                			}
                		});
                   	}
                    // Observable.notifyObservers does nothing unless setChanged was called first.
                    if (notifyController) {
                        setChanged();
                        notifyObservers();
                    }
                }
                catch (InterruptedException ie) {
                   	// If interrupted while waiting for the permit, the whole tick is skipped,
                   	// including the flashing.
                   	LOGGER.error("Error in GlobalTimeLabelUpdater.timer.actionPerformed(): {}", ie);
                }
            }
        });
    }

    /**
     * The set ignores duplicates, so registering a panel twice has no extra effect.
     */
    public void addLabel(TimelineAlertDetailCellPanel timelineAlertCellPanel) {
    	try {
        	semaphore.acquire();
        	timelineAlertDetailCellPanels.add(timelineAlertCellPanel);
        	semaphore.release();
    	}
    	catch (InterruptedException e) {
			LOGGER.error("Error in GlobalTimeLabelUpdater.addLabel(): {}", e);
		}
        if (!timer.isRunning()) {
            timer.start();
        }
    }

    public void removeLabel(TimelineAlertDetailCellPanel timelineAlertCellPanel) {
    	try {
    	
    		semaphore.acquire();
    		if (timelineAlertDetailCellPanels.contains(timelineAlertCellPanel)) {
    			timelineAlertDetailCellPanels.remove(timelineAlertCellPanel);
    		}
    		semaphore.release();
    	}
    	catch (InterruptedException e) {
            LOGGER.error("Error in GlobalTimeLabelUpdater.removeLabel(): {}", e);
        }
        // The one timer serves both sets, so it stops only when neither has entries.
        if(timelineAlertDetailCellPanels.isEmpty() && subtitleLabels.isEmpty()) {
            timer.stop();
        }
    }

    public void addSubtitleDetailPanel(FlagLabel subtitleLabel){
    	try {
    		semaphore.acquire();
        	subtitleLabels.add(subtitleLabel);
        	semaphore.release();
    	}
    	catch (InterruptedException e) {
            LOGGER.error("Error in GlobalTimeLabelUpdater.addSubtitleDetailPanel(): {}", e);
        }
        if (!timer.isRunning()) {
            timer.start();
        }
    }
    
    public void removeSubtitleDetailPanel(FlagLabel subtitleLabel){
    	try {
    		semaphore.acquire();
    		if (subtitleLabels.contains(subtitleLabel)){
    			subtitleLabels.remove(subtitleLabel);
    			// A null border colour clears the flash look, but only for labels that were
    			// registered.
    			subtitleLabel.setBorderColor(null);
    			subtitleLabel.repaint();
    		}
    		semaphore.release();
        }
    	catch (InterruptedException e) {
            LOGGER.error("Error in GlobalTimeLabelUpdater.removeSubtitleDetailPanel(): {}", e);
        }
        if(timelineAlertDetailCellPanels.isEmpty() && subtitleLabels.isEmpty()) {
            timer.stop();
        }
    }
}
