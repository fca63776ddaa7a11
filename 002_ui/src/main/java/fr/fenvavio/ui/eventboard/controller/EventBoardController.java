package fr.fenvavio.ui.eventboard.controller;

import fr.fenvavio.ui.eventboard.model.config.EventBoardModel;
import fr.fenvavio.ui.eventboard.model.data.EventBoardDataModelMap;
import fr.fenvavio.ui.eventboard.model.data.EventModel;
import fr.fenvavio.ui.eventboard.view.EventBoardPanel;
import fr.fenvavio.ui.eventboard.view.cell.GlobalTimer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import javax.swing.Timer;

/**
 * One listener serves the next/previous buttons and both timers, and the source of each event
 * tells them apart.
 */
public class EventBoardController extends Observable implements ActionListener {
	// temps de rotation dans le mode rapide: 1 minute
	private final static int FAST_ROTATION_PERIOD = 60000;
	// temps de rotation dans le mode lent: 2 minutes
	private final static int SLOW_ROTATION_PERIOD = 120000;
	// purge des événements périmés: toutes les 30 secondes
	private final static int PURGE_PERIOD = (1 * 30 * 1000);
	private EventBoardModel configModel;
	private EventBoardPanel view;
	private EventBoardDataModelMap eventBoardDataModelMap;
	private int index;
	private int maxIndex;
	private Timer rotationTimer;
	private Timer purgeTimer;

	public EventBoardController(EventBoardModel configModel) {
		this.configModel = configModel;
		this.eventBoardDataModelMap = new EventBoardDataModelMap();
		// The view must exist before updateConfigModel, which initialises it and registers it as
		// an observer.
		this.view = new EventBoardPanel(this);
		updateConfigModel(configModel);
	}

	public void stop() {
        // RAZ timers
		if (rotationTimer != null) {
			rotationTimer.stop();
			rotationTimer = null;
		}
		if (purgeTimer != null) {
			purgeTimer.stop();
			purgeTimer = null;
		}
		deleteObservers();
	}

	public void dispose() {
		stop();
		// dispose view
		view.dispose();
	}

	public void updateConfigModel(EventBoardModel configModel) {
		// timer des graphes qui éventuellement flippent après quelques secondes sur les graphes de type texte
        // ça perturbe l'affichage en cours lorsqu'on change de rotation du panneau (donc on l'arrête)
		GlobalTimer.getInstance().stopTimers();
		// on arrête les timers et on désabonne la vue aux modifs du model
        // la vue se mettra à jour plus tard
		stop();
        // nouvelle configuration
		this.configModel = configModel;
		// l'index du début de page est le début d'ou l'utileté de le réinitialiser
		index = 0;
        // si affichage par groupe d'événement
        // l'indice maximum coincide avec le nombre de groups
		if (configModel.isEventGroupSorting())
			maxIndex = configModel.getEventGroupList().size() - 1;
		else
			maxIndex = 0;
		view.init(configModel);

		// -1: purge only, control panel not observing. 0: purge only. 1: slow rotation plus purge.
		// 2: fast rotation with no purge timer, relying on the purge done on each rotation tick.
		// Any other value starts no timers and registers no observers.
		switch (configModel.getRotation()) {
		case -1:
			addObserver(view);
			purgeTimer = new Timer(PURGE_PERIOD, this);
			purgeTimer.start();
			break;
		case 0:
			addObserver(view);
			addObserver(view.getEventBoardControlPanel());
			purgeTimer = new Timer(PURGE_PERIOD, this);
			purgeTimer.start();
			break;
		case 1:
			addObserver(view);
			addObserver(view.getEventBoardControlPanel());
			rotationTimer = new Timer(SLOW_ROTATION_PERIOD, this);
			rotationTimer.start();
			purgeTimer = new Timer(PURGE_PERIOD, this);
			purgeTimer.start();
			break;
		case 2:
			addObserver(view);
			addObserver(view.getEventBoardControlPanel());
			rotationTimer = new Timer(FAST_ROTATION_PERIOD, this);
			rotationTimer.start();
			break;

		}
		GlobalTimer.getInstance().setEventBoardPanel(view); // la rotation des plots2D et 3D est appelée par le timer global
        // de type flip (pas le même que les rotations de pannels)
		GlobalTimer.getInstance().startFlipTimer();
	}

	public void updateData(Map<Integer, Set<EventModel>> dataModel) {
		// update local data
		this.eventBoardDataModelMap.update(dataModel);
        // si on une seule liste d'événements + pagination
		if (configModel.isEventGroupSorting() == false) {
            // liste d'événements uniques
			int mixedSubSetSize = eventBoardDataModelMap.getEventModelMixedSubSet().size();
			// Clamped to 1 to avoid division by zero.
			int rows = Math.max(1, configModel.getNumberOfRows());
			if (mixedSubSetSize > 0) {
				// Last page index is ceil(size / rows) - 1. Example: 25 events, 10 rows gives
				// 25/10-1 = 1, remainder 5 raises it to 2, so pages 0..2.
				maxIndex = mixedSubSetSize / rows - 1;
				if ((mixedSubSetSize % rows) > 0)
					maxIndex++;
			}
			else
				maxIndex = 0;
			// The data may have shrunk below the current page.
			if (index > maxIndex)
				index = 0;
		}
		setChanged();
		notifyObservers();
	}

	public EventBoardModel getConfigModel() {
		return configModel;
	}

	public EventBoardPanel getView() {
		return view;
	}

	public EventBoardDataModelMap getDataModel() {
		return eventBoardDataModelMap;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// on supprime les événemnts périmés
        purgeOutDatedData();
		// A purge timer tick matches neither branch: it only purges and refreshes the view.
		if (e.getSource().equals(view.getEventBoardControlPanel().getNextBtn()) || e.getSource().equals(rotationTimer)) {
			index++;
			if (index > maxIndex)
				index = 0;
            // Manual navigation restarts the period so the new page is shown for a full rotation.
            if (rotationTimer != null) rotationTimer.restart();
		} else if (e.getSource().equals(view.getEventBoardControlPanel().getPreviousBtn())) {
			index--;
			// Also catches an index left beyond a shrunk maxIndex, wrapping to the last page.
			if (index < 0 || index > maxIndex)
				index = maxIndex;
            if (rotationTimer != null) rotationTimer.restart();
		}
		setChanged();
		notifyObservers();
        // The purge timer is restarted after every action, so it fires 30 s after the latest one.
        if (purgeTimer != null) purgeTimer.restart();
	}

	public int getIndex() {
		return index;
	}

	public int getMaxIndex() {
		return maxIndex;
	}


	public void purgeOutDatedData() {
		eventBoardDataModelMap.purgeOutDatedData(configModel.getTimeWindowUnit(), configModel.getTimeWindowInf(), configModel.getTimeWindowSup(),
				configModel.getFieldForSorting(), configModel.getPurgeAfter(), configModel.getPurgeTimeLimitFieldReference());
	}
}
