package fr.fenvavio.ui.train.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A News signal message: {"conductorId", "active"}. Active when the conductor starts, inactive when it ends.
 */
public class Commutation {

    private final String conductorId;

    private final boolean active;

    /**
     * @throws JSONException
     *             when a field is missing or has the wrong type
     */
    public Commutation(JSONObject json) {
        this.conductorId = json.get("conductorId").toString();
        this.active = json.getBoolean("active");
    }

    public String getConductorId() {
        return conductorId;
    }

    public boolean isActive() {
        return active;
    }
}
