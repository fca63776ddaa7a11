package fr.fenvavio.ui.train.controller;

import fr.fenvavio.ui.train.model.AdaptedConductor;
import fr.fenvavio.ui.train.model.Commutation;
import fr.fenvavio.ui.train.model.ZoneConfigModel;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.swing.JComponent;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ConductorTrainManager handles ConductorTrainController creation and updates them by passing the {@link AdaptedConductor}s to their
 * counterparts.
 *
 */
public class ConductorTrainManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConductorTrainManager.class);

    /** Delay after the end of a conductor before remapping the cursors */
    private static final Integer REMAP_DELAY_AFTER_CONDUCTOR_END = 60_000;

    private ConcurrentMap<String, ConductorTrainController> conductorTrainControllerMap = new ConcurrentHashMap<>();

    private AnimationCommandHandler firstHandler;

    private List<AdaptedConductor> conductorModels = new ArrayList<>();

    private JsonNewsLoader loader = new JsonNewsLoader();

    private Timer timer;

    /**
     * @param configModel
     *            le modèle de configuration à appliquer
     * @return la vue du contrôleur correspondant au modèle
     */
    public JComponent setConfigModel(String labelId, ZoneConfigModel configModel) {
        // A new labelId creates a controller. A known one only gets the new config. Either way the
        // chain is rebuilt below, because the conductor position may have changed.
        if (!conductorTrainControllerMap.containsKey(labelId)) {
            // Nouveau train à afficher
            ConductorTrainController ctc = new ConductorTrainController(configModel);
            conductorTrainControllerMap.put(labelId, ctc);
        } else {
            // On met à jour le modèle de configuration
            conductorTrainControllerMap.get(labelId).updateConfigModel(configModel);
        }

        // Must run after the map changes, so that animation commands reach the new or updated
        // controller.
        updateHandlerChain();

        return conductorTrainControllerMap.get(labelId).getView();
    }

    public void handleNewsConductorData(String data) {
        // The list is cleared even when nothing is watched. With no controllers it stays empty,
        // and the delayed remap task then does nothing.
        conductorModels.clear();
        if (!conductorTrainControllerMap.isEmpty()) { //Avoid processing if there isn't any watched train
            conductorModels.addAll(loader.parseFrame(data));
            Map<Integer, AdaptedConductor> conductorMap = mapConductors(conductorModels);
            triggerUpdateData(conductorMap, conductorTrainControllerMap.values().iterator());
        }
    }

    /**
     * Recurse between each ConductorTrainController, updating data with the corresponding {@link AdaptedConductor} from the map
     *
     * @param conductorMap
     * @param controllerIterator
     */
    private void triggerUpdateData(Map<Integer, AdaptedConductor> conductorMap, Iterator<ConductorTrainController> controllerIterator) {
        if (controllerIterator.hasNext()) {
            ConductorTrainController controller = controllerIterator.next();
            if (conductorMap.containsKey(controller.getConductorPosition())) {
                // Controllers still waiting for their X position init keep their previous buffer
                // for this frame.
                if (!controller.isXPositionInitRequested()) {
                    controller.setConductorModelBuffer(conductorMap.get(controller.getConductorPosition()));
                }
            }
            // Recursion depth equals the number of controllers.
            triggerUpdateData(conductorMap, controllerIterator);
        } else {
            // All controllers data were updated
            sendAnimationCommand(new AnimationCommand(true, AnimationExecutionMode.SERIAL, AnimationInstruction.REMOVE_TRAIN, null));
            sendAnimationCommand(new AnimationCommand(true, AnimationExecutionMode.SERIAL, AnimationInstruction.UPDATE_DATA, null));
            sendAnimationCommand(new AnimationCommand(true, AnimationExecutionMode.SERIAL, AnimationInstruction.INIT_TRAIN, null));
            sendAnimationCommand(new AnimationCommand(true, AnimationExecutionMode.SERIAL, AnimationInstruction.SIMPLE_TRAIN_UPDATE, null));
        }
    }

    public void handleNewsSignalMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            Commutation commutation = new Commutation(json);

            if (commutation.isActive()) {
                // Conductor just started
                sendAnimationCommand(new AnimationCommand(true, AnimationExecutionMode.SERIAL, AnimationInstruction.START_TRAIN, json));
            } else {
                // Conductor just ended
                sendAnimationCommand(new AnimationCommand(true, AnimationExecutionMode.SERIAL, AnimationInstruction.STOP_TRAIN, json));

                // After a delay, reset train cursors
                if (timer != null) {
                    // Each conductor end cancels any pending remap. So only the latest end is
                    // followed by a reset, 60 s after it.
                    timer.cancel();
                    timer.purge();
                }
                // Daemon thread, so a pending remap never keeps the JVM alive.
                timer = new Timer("ConductorTrainManager remap", true);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // We shouldn't reset cursors if there isn't any train watched any more
                        if (!conductorModels.isEmpty()) {
                            sendAnimationCommand(new AnimationCommand(true, AnimationExecutionMode.SERIAL, AnimationInstruction.RESET_CURSOR, null));

                            // After resetting cursors, we must recompute and send current conductor models again
                            Map<Integer, AdaptedConductor> conductorMap = mapConductors(conductorModels);
                            triggerUpdateData(conductorMap, conductorTrainControllerMap.values().iterator());
                        }
                    }
                }, REMAP_DELAY_AFTER_CONDUCTOR_END);
            }
        } catch (JSONException e) {
            // Unparsable JSON is only logged. No START_TRAIN or STOP_TRAIN is sent and no remap is
            // scheduled.
            LOGGER.error("Error parsing News signal message : {}", message, e);
        }
    }

    public void handleAsrunMessage(String message) {
        try {
            sendAnimationCommand(
                    new AnimationCommand(true, AnimationExecutionMode.SERIAL, AnimationInstruction.ASRUNLOG_UPDATE, new JSONObject(message)));
        } catch (JSONException e) {
            LOGGER.error("Error parsing Asrun message message : {}", message, e);
        }
    }

    public void handleAirspeedFileSizeUpdateMessage(String message) {
        try {
            sendAnimationCommand(new AnimationCommand(true, AnimationExecutionMode.SERIAL, AnimationInstruction.AIRSPEED_UPDATE,
                    new JSONObject(message)));
        } catch (JSONException e) {
            LOGGER.error("Error parsing News AirspeedFileSizeUpdate message : {}", message, e);
        }
    }

    /**
     * Conductor models are grouped into positions here. Past conductors get 1, 2, 3… and current
     * or upcoming ones get 0, -1, -2…. A watched controller receives the model mapped to its own
     * getConductorPosition().
     */
    private Map<Integer, AdaptedConductor> mapConductors(List<AdaptedConductor> conductorList) {
        Map<Integer, AdaptedConductor> conductorMap = new HashMap<>();
        List<AdaptedConductor> prevConductorList = new ArrayList<>();
        List<AdaptedConductor> nextConductorList = new ArrayList<>();

        conductorList.forEach(cond -> {
            /// compute the end instant of the conductor by adding its duration
            if (cond.getStartInstant().plusMillis(REMAP_DELAY_AFTER_CONDUCTOR_END).plusMillis(cond.getDuration()).isAfter(Instant.now())
                    || cond.isPerforming()) {
                nextConductorList.add(cond);
            } else {
                prevConductorList.add(cond);
            }
        });

        // Sort conductorLists by startInstant
        nextConductorList.sort(Comparator.comparing(o -> o.getStartInstant()));
        // Past conductors are sorted by planned start, latest first, so the most recent one gets
        // position 1.
        prevConductorList.sort((o1, o2) -> -o1.getPlannedStartInstant().compareTo(o2.getPlannedStartInstant()));

        for (int i = 0; i < prevConductorList.size(); i++) {
            conductorMap.put(i + 1, prevConductorList.get(i));
        }

        for (int i = 0; i < nextConductorList.size(); i++) {
            // Current and upcoming conductors are sorted by actual start, earliest first. Example:
            // past A at 10:00 and B at 09:00, next C and D give {1:A, 2:B, 0:C, -1:D}.
            conductorMap.put(-i, nextConductorList.get(i));
        }

        return conductorMap;
    }

    public void clearControllersAndModels() {
        // Cancelled first so a pending remap cannot run against controllers that are being
        // cleared.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        for (ConductorTrainController controller : conductorTrainControllerMap.values()) {
            controller.stopTimerIfExistsAndRunning();
            controller.requestEventLoopStop();
        }
        conductorTrainControllerMap.clear();
        conductorModels.clear();
        // Commands are dropped until new controllers rebuild the chain.
        firstHandler = null;
    }

    /**
     * <p>
     * Updates the handler chain, ordering controllers by conductor position, in
     * order to allow a correct propagation of animation commands.
     * </p>
     * <p>
     * It must be called whenever a new controller is created/removed in the order to update the chain.
     * Worst case complexity : O(N*logN).
     * </p>
     */
    private void updateHandlerChain() {
        // Worst case complexity : O(N*logN).
        List<ConductorTrainController> controllerList = new ArrayList<ConductorTrainController>(conductorTrainControllerMap.values());
        // Ascending by conductor position.
        controllerList.sort(Comparator.comparing(o -> o.getConductorPosition())); // O(N.log(N))

        Iterator<ConductorTrainController> controllerIterator = controllerList.iterator(); // O(N)
        ConductorTrainController prevController = null;
        while (controllerIterator.hasNext()) { // O(N)
            ConductorTrainController controller = controllerIterator.next(); // O(1)

            // Each controller's successor is the one with the next lower position. The lowest
            // position has no successor.
            controller.setSuccessor(prevController);

            prevController = controller;
        }

        // This is the highest position, so commands flow from the highest position down to the
        // lowest. It stays null when there are no controllers, and sendAnimationCommand then drops
        // every command.
        firstHandler = prevController;
    }

    private void sendAnimationCommand(AnimationCommand command) {
        if (firstHandler != null) {
            firstHandler.handleCommand(command);
        }
    }
}
