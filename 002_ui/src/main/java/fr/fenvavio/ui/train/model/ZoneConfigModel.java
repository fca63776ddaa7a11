package fr.fenvavio.ui.train.model;

/**
 * Configuration of a conductor train zone.
 */
public class ZoneConfigModel {

    /**
     * Position of the conductor shown by the zone: 1 the last finished conductor, 2 the one before, 0 the current or next
     * one, -1 the one after.
     */
    private int conductorPosition;

    public int getConductorPosition() {
        return conductorPosition;
    }

    public void setConductorPosition(int conductorPosition) {
        this.conductorPosition = conductorPosition;
    }
}
