/*
 * Mutable conductor record filled by JsonNewsLoader.parseFrame, one per array item, and read by
 * ConductorTrainController. The controller tells conductors apart by equals on the id. START_TRAIN
 * overwrites startInstant with the time of the signal, while plannedStartInstant keeps the value
 * from the frame.
 */
package fr.fenvavio.ui.train.model;

import java.time.Instant;

/**
 * A conductor of a News data frame.
 */
public class AdaptedConductor {

    /**
     * Comparing ids decides whether UPDATE_DATA treats the buffer as a new conductor.
     */
    private String id;

    private String name;

    private Instant plannedStartInstant;

    /**
     * Set to the planned start when the frame has no start field.
     */
    private Instant startInstant;

    /** Duration in milliseconds */
    private long duration;

    /**
     * Read from the frame (false by default) and changed by START_TRAIN and STOP_TRAIN.
     */
    private boolean performing;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Instant getPlannedStartInstant() {
        return plannedStartInstant;
    }

    public void setPlannedStartInstant(Instant plannedStartInstant) {
        this.plannedStartInstant = plannedStartInstant;
    }

    public Instant getStartInstant() {
        return startInstant;
    }

    public void setStartInstant(Instant startInstant) {
        this.startInstant = startInstant;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isPerforming() {
        return performing;
    }

    public void setPerforming(boolean performing) {
        this.performing = performing;
    }
}
