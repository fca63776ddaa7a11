/*
 * Shows one conductor from the News frames as five rows: name, start time, a disabled slider, the
 * as-run title and the airspeed text. handleCommand only queues the command. A daemon thread
 * started in the constructor takes commands one by one, and the inherited SERIAL logic runs each
 * one on the event thread through invokeAndWait before passing it to the successor. The successor
 * therefore sees commands in order, and only after this view has applied them. Another thread
 * stores the next conductor with setConductorModelBuffer. UPDATE_DATA copies it into the shown
 * model, and INIT_TRAIN places the cursor once after the conductor changes.
 */
package fr.fenvavio.ui.train.controller;

import fr.fenvavio.ui.train.model.AdaptedConductor;
import fr.fenvavio.ui.train.model.Commutation;
import fr.fenvavio.ui.train.model.ZoneConfigModel;

import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the conductor mapped to the position of its zone: name, start time, a cursor over its duration, the last as-run
 * title and airspeed transfer. Its commands are taken from a queue, in order, by its own thread, run on the event
 * thread, then passed on to its successor.
 */
public class ConductorTrainController extends AnimationCommandHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConductorTrainController.class);

    /**
     * Uses a 24-hour clock in the system default zone, so an Instant prints as the local
     * wall-clock time.
     */
    private static final DateTimeFormatter START_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    private ZoneConfigModel configModel;

    /** Conductor shown in the view */
    private AdaptedConductor conductorModel;

    /** Conductor given by the manager, shown on the next UPDATE_DATA */
    private volatile AdaptedConductor conductorModelBuffer;

    /** Set when UPDATE_DATA brings in another conductor whose cursor INIT_TRAIN has not placed yet */
    private volatile boolean xPositionInitRequested = false;

    /**
     * One column, with one row per component in the order the constructor adds them.
     */
    private final JPanel view = new JPanel(new GridLayout(0, 1));

    private final JLabel nameLabel = new JLabel();

    private final JLabel startLabel = new JLabel();

    /** Cursor over the duration of the conductor, in seconds */
    private final JSlider cursor = new JSlider(0, 1, 0);

    private final JLabel asrunLabel = new JLabel();

    private final JLabel airspeedLabel = new JLabel();

    /** Moves the cursor each second while the shown conductor performs */
    private Timer timer;

    /**
     * Unbounded, so offer never blocks or refuses a command, and handleCommand returns at once.
     */
    private final BlockingQueue<AnimationCommand> commandQueue = new LinkedBlockingQueue<>();

    private volatile boolean eventLoopRunning = true;

    private final Thread eventLoop;

    public ConductorTrainController(ZoneConfigModel configModel) {
        this.configModel = configModel;
        cursor.setEnabled(false);
        view.add(nameLabel);
        view.add(startLabel);
        view.add(cursor);
        view.add(asrunLabel);
        view.add(airspeedLabel);

        // Started here, so commands can be queued as soon as the object is built. Being a daemon
        // thread, it does not keep the JVM alive.
        eventLoop = new Thread(this::runEventLoop, "ConductorTrainController event loop");
        eventLoop.setDaemon(true);
        eventLoop.start();
    }

    public void updateConfigModel(ZoneConfigModel configModel) {
        this.configModel = configModel;
    }

    public JComponent getView() {
        return view;
    }

    /**
     * Requires a non-null configModel.
     */
    public int getConductorPosition() {
        return configModel.getConductorPosition();
    }

    /**
     * Written outside the event thread and read inside execute, hence the volatile field.
     */
    public void setConductorModelBuffer(AdaptedConductor conductor) {
        this.conductorModelBuffer = conductor;
    }

    public boolean isXPositionInitRequested() {
        return xPositionInitRequested;
    }

    public void stopTimerIfExistsAndRunning() {
        if (timer != null && timer.isRunning()) {
            timer.stop();
        }
    }

    /**
     * The flag ends the loop between commands, and the interrupt wakes a thread blocked in take.
     */
    public void requestEventLoopStop() {
        eventLoopRunning = false;
        eventLoop.interrupt();
    }

    /**
     * Queues the command; the event loop executes it, then passes it on.
     */
    @Override
    public void handleCommand(AnimationCommand command) {
        // Runs on the caller's thread and returns without executing anything; the successor is
        // reached later, from the event loop thread.
        commandQueue.offer(command);
    }

    private void runEventLoop() {
        try {
            while (eventLoopRunning) {
                // The inherited handleCommand executes the command here first, then forwards it if
                // it propagates.
                super.handleCommand(commandQueue.take());
            }
        } catch (InterruptedException e) {
            // Stop requested
        }
    }

    @Override
    protected void executeCommand(AnimationCommand command) {
        try {
            // invokeAndWait blocks the loop thread until execute finishes, which keeps commands
            // strictly ordered. It works here because the loop thread is not the event thread.
            SwingUtilities.invokeAndWait(() -> execute(command));
        } catch (InvocationTargetException e) {
            // A failure inside execute is logged with its cause, and the loop goes on; the command
            // is still forwarded to the successor.
            LOGGER.error("Error executing animation command {}", command.getInstruction(), e.getCause());
        } catch (InterruptedException e) {
            // Stop requested: the next take() ends the loop
            Thread.currentThread().interrupt();
        }
    }

    private void execute(AnimationCommand command) {
        JSONObject data = command.getData();
        switch (command.getInstruction()) {
        case REMOVE_TRAIN:
            // Clears the view only when the buffer holds a different id from the shown conductor;
            // this comparison expects the buffer to be set whenever a conductor is shown.
            if (conductorModel != null && !conductorModel.getId().equals(conductorModelBuffer.getId())) {
                stopTimerIfExistsAndRunning();
                conductorModel = null;
                asrunLabel.setText("");
                airspeedLabel.setText("");
                cursor.setValue(0);
                refreshLabels();
            }
            break;
        case UPDATE_DATA:
            if (conductorModelBuffer != null) {
                // A first conductor, or a change of id, asks for the cursor to be placed. With the
                // same id, only the labels are refreshed.
                if (conductorModel == null || !conductorModel.getId().equals(conductorModelBuffer.getId())) {
                    xPositionInitRequested = true;
                }
                conductorModel = conductorModelBuffer;
                refreshLabels();
            }
            break;
        case INIT_TRAIN:
            // Places the cursor at most once per conductor change, because the request is cleared
            // right after.
            if (xPositionInitRequested) {
                placeCursor();
                xPositionInitRequested = false;
            }
            break;
        case SIMPLE_TRAIN_UPDATE:
            refreshLabels();
            placeCursor();
            break;
        case START_TRAIN:
            // A Commutation with a missing or mistyped field throws here; invokeAndWait wraps that
            // in InvocationTargetException, which is logged.
            if (isShown(new Commutation(data).getConductorId())) {
                // The start is reset to now, so the cursor counts from the signal rather than from
                // the frame's start time.
                conductorModel.setStartInstant(Instant.now());
                conductorModel.setPerforming(true);
                placeCursor();
                refreshLabels();
                // A single Swing timer is created once and reused by later starts; it moves the
                // cursor every 1000 ms on the event thread.
                if (timer == null) {
                    timer = new Timer(1000, e -> placeCursor());
                }
                timer.start();
            }
            break;
        case STOP_TRAIN:
            if (isShown(new Commutation(data).getConductorId())) {
                conductorModel.setPerforming(false);
                stopTimerIfExistsAndRunning();
            }
            break;
        case RESET_CURSOR:
            cursor.setValue(0);
            break;
        case ASRUNLOG_UPDATE:
            if (isShown(data.optString("conductorId"))) {
                asrunLabel.setText(data.optString("title"));
            }
            break;
        case AIRSPEED_UPDATE:
            if (isShown(data.optString("conductorId"))) {
                // Example: title "News" with fileSize "12 MB" shows "News (12 MB)".
                airspeedLabel.setText(data.optString("title") + " (" + data.optString("fileSize") + ")");
            }
            break;
        }
    }

    private boolean isShown(String conductorId) {
        return conductorModel != null && conductorModel.getId().equals(conductorId);
    }

    private void refreshLabels() {
        nameLabel.setText(conductorModel == null ? "" : conductorModel.getName());
        startLabel.setText(conductorModel == null ? "" : START_FORMATTER.format(conductorModel.getStartInstant()));
    }

    /**
     * Places the cursor at the elapsed share of the shown conductor.
     */
    private void placeCursor() {
        if (conductorModel != null) {
            // Example: a duration of 90,500 ms gives a maximum of 90 seconds, and an elapsed time
            // of 95 s is held at 90. Any duration under 1000 ms gives a maximum of 1.
            cursor.setMaximum((int) Math.max(1, conductorModel.getDuration() / 1000));
            // The slider keeps the value between 0 and the duration
            cursor.setValue((int) Duration.between(conductorModel.getStartInstant(), Instant.now()).getSeconds());
        }
    }
}
