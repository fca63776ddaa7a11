/*
 * Feeds JSON frames and messages to the conductor train manager and checks what the views for each
 * zone position show. A frame is a list of conductors with planned or actual starts and durations.
 * Each zone view picks a conductor by its position relative to the current one. Signal, as-run and
 * file-size messages are routed by conductorId to the view showing that conductor. Every zone runs
 * a controller event loop thread, which clearControllersAndModels must end; the AfterEach hook
 * calls it so no thread outlives a test.
 */
package fr.fenvavio.ui.train.controller;

import static fr.fenvavio.ui.SwingTests.await;
import static org.junit.jupiter.api.Assertions.*;

import fr.fenvavio.ui.train.model.ZoneConfigModel;

import java.awt.Component;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConductorTrainManagerTest {

    /**
     * One manager per test instance; its controllers and threads are cleared after each test.
     */
    private final ConductorTrainManager manager = new ConductorTrainManager();

    @AfterEach
    void clear() {
        manager.clearControllersAndModels();
    }

    /**
     * Position 0 shows the current conductor, 1 and 2 show earlier ones, and -1 and -2 show
     * upcoming ones, as the expected texts below show.
     */
    private JComponent zone(String labelId, int position) {
        ZoneConfigModel model = new ZoneConfigModel();
        model.setConductorPosition(position);
        return manager.setConfigModel(labelId, model);
    }

    /** One conductor of a data frame; start and performing only when given */
    private static String cond(String id, long plannedFromNow, Long startFromNow, long duration, boolean performing) {
        Instant now = Instant.now();
        return "{\"id\":\"" + id + "\",\"name\":\"N" + id + "\",\"plannedStart\":\"" + now.plusSeconds(plannedFromNow) + "\","
                + (startFromNow == null ? "" : "\"start\":\"" + now.plusSeconds(startFromNow) + "\",")
                + (performing ? "\"performing\":true," : "") + "\"duration\":" + duration + "}";
    }

    /** Finished A, current B (upcoming in 30 s), next C, listed out of order */
    private static final String FRAME = "[" + cond("C", 3600, null, 60_000, false) + "," + cond("A", -3600, null, 60_000, false) + ","
            + cond("B", 30, null, 600_000, false) + "]";

    /**
     * Concatenates the texts of the view's direct JLabel children, each followed by "|", so "NB|"
     * means the first label shows conductor B's name.
     */
    private static String texts(JComponent view) {
        StringBuilder sb = new StringBuilder();
        for (Component c : view.getComponents()) {
            if (c instanceof JLabel) {
                sb.append(((JLabel) c).getText()).append('|');
            }
        }
        return sb.toString();
    }

    /**
     * The cursor is the view's JSlider; its value grows while the conductor is signalled active.
     */
    private static int cursor(JComponent view) {
        for (Component c : view.getComponents()) {
            if (c instanceof JSlider) {
                return ((JSlider) c).getValue();
            }
        }
        throw new AssertionError("no cursor");
    }

    /**
     * Waits 1.3 s and expects the same cursor value, showing that nothing is moving it.
     */
    private static void assertCursorStill(JComponent view) throws Exception {
        int value = cursor(view);
        Thread.sleep(1300);
        assertEquals(value, cursor(view));
    }

    @Test
    void framesSignalsAndMessagesReachTheMatchingViews() throws Exception {
        JComponent past = zone("past", 1);
        JComponent current = zone("current", 0);
        // A ended an hour ago and B starts in 30 s, so A is the past conductor and B is the
        // current one even though the frame lists C first.
        manager.handleNewsConductorData(FRAME);
        await(() -> texts(past).startsWith("NA|") && texts(current).startsWith("NB|"));
        // B has not been signalled, so its cursor stays at the start.
        assertEquals(0, cursor(current));

        // An active signal for B starts its cursor moving.
        manager.handleNewsSignalMessage("{\"conductorId\":\"B\",\"active\":true}");
        await(() -> cursor(current) > 0);

        manager.handleNewsSignalMessage("{\"conductorId\":\"B\",\"active\":false}");
        manager.handleAsrunMessage("{\"conductorId\":\"B\",\"title\":\"Clip\"}");
        manager.handleAirspeedFileSizeUpdateMessage("{\"conductorId\":\"A\",\"title\":\"Up\",\"fileSize\":2048}");
        await(() -> texts(current).contains("Clip") && texts(past).contains("Up (2048)"));
        // Each message reaches only the view showing its conductor: the as-run title goes to B's
        // view, and the file size goes to A's view as "title (size)".
        assertFalse(texts(past).contains("Clip"));
        assertFalse(texts(current).contains("Up"));
        // The inactive signal sent earlier stopped B's cursor.
        assertCursorStill(current);

        // B gone from the next frame: C replaces it and B's as-run title is cleared
        manager.handleNewsConductorData("[" + cond("A", -3600, null, 60_000, false) + "," + cond("C", 60, null, 60_000, false) + "]");
        // Once B is gone, C becomes current, and the as-run title stored for B no longer shows.
        await(() -> texts(current).startsWith("NC|"));
        assertFalse(texts(current).contains("Clip"));
    }

    @Test
    void positionsFollowStartPerformingAndLatestPast() throws Exception {
        // P ended long ago but still performs; X is planned before Y but actually starts after it
        String frame = "[" + cond("X", 600, 3000L, 60_000, false) + "," + cond("Y", 1200, null, 60_000, false) + ","
                + cond("P", -7200, null, 60_000, true) + "," + cond("Q", -9000, null, 60_000, false) + ","
                + cond("R", -10000, null, 60_000, false) + "]";
        // Zones from position 2 down to -2, one per conductor in the frame.
        JComponent[] views = { zone("a", 2), zone("b", 1), zone("c", 0), zone("d", -1), zone("e", -2) };
        manager.handleNewsConductorData(frame);
        // P is current because it is performing. Q is the most recent past conductor and R comes
        // before it. Y and then X follow, ordered by their effective starts.
        String[] expected = { "NR|", "NQ|", "NP|", "NY|", "NX|" };
        await(() -> {
            for (int i = 0; i < views.length; i++) {
                if (!texts(views[i]).startsWith(expected[i])) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    void aControllerWhoseCursorWasResetStillTakesTheNextConductor() throws Exception {
        // A controller without a manager, fed commands by hand; its event loop thread is stopped
        // in the finally block.
        ConductorTrainController controller = new ConductorTrainController(new ZoneConfigModel());
        try {
            // Loads one conductor of the parsed frame into the controller's buffer before any
            // command runs.
            controller.setConductorModelBuffer(new JsonNewsLoader().parseFrame(FRAME).get(0));
            // The commands run serially in this order: load data, build the train, reset the
            // cursor, then apply an as-run update for C.
            for (AnimationInstruction instruction : new AnimationInstruction[] { AnimationInstruction.UPDATE_DATA,
                    AnimationInstruction.INIT_TRAIN, AnimationInstruction.RESET_CURSOR, AnimationInstruction.ASRUNLOG_UPDATE }) {
                controller.handleCommand(new AnimationCommand(false, AnimationExecutionMode.SERIAL, instruction,
                        new JSONObject("{\"conductorId\":\"C\",\"title\":\"Done\"}")));
            }
            await(() -> texts(controller.getView()).startsWith("NC|") && texts(controller.getView()).contains("Done"));
            // The manager's remap gives a new buffer only to a controller that does not wait for its cursor
            assertFalse(controller.isXPositionInitRequested());
        } finally {
            controller.requestEventLoopStop();
        }
    }

    @Test
    void unreadableJsonIsIgnored() throws Exception {
        JComponent past = zone("past", 1);
        JComponent current = zone("current", 0);
        manager.handleNewsConductorData(FRAME);
        await(() -> texts(current).startsWith("NB|"));

        // Each of these is ignored: text that is not JSON, a truncated signal, a signal without an
        // active field, a broken as-run message and a bare bracket.
        manager.handleNewsConductorData("not json");
        manager.handleNewsSignalMessage("{\"conductorId\":\"B\"");
        manager.handleNewsSignalMessage("{\"conductorId\":\"B\"}");
        manager.handleAsrunMessage("{title");
        manager.handleAirspeedFileSizeUpdateMessage("]");
        // A valid message after the bad ones still arrives, so the bad ones did not break message
        // handling.
        manager.handleAsrunMessage("{\"conductorId\":\"B\",\"title\":\"Mark\"}");
        await(() -> texts(current).contains("Mark"));
        assertTrue(texts(past).startsWith("NA|"));
        assertTrue(texts(current).startsWith("NB|"));
        // The signal without an active field did not start the cursor.
        assertCursorStill(current);
    }

    @Test
    void clearEndsThreadsAndTimers() throws Exception {
        // The thread set is taken before the zones are made, so only event loops started by this
        // test are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        zone("past", 1);
        JComponent current = zone("current", 0);
        manager.handleNewsConductorData(FRAME);
        manager.handleNewsSignalMessage("{\"conductorId\":\"B\",\"active\":true}");
        await(() -> cursor(current) > 0);
        List<Thread> loops = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("ConductorTrainController event loop") && !before.contains(t)) {
                loops.add(t);
            }
        }
        // One event loop thread per zone.
        assertEquals(2, loops.size());

        // Clearing must end every loop within 2 s each, and no timer keeps moving the cursor
        // afterwards.
        manager.clearControllersAndModels();
        for (Thread t : loops) {
            t.join(2000);
            assertFalse(t.isAlive());
        }
        assertCursorStill(current);
    }
}
