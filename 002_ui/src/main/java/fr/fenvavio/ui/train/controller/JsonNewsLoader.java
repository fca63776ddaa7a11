package fr.fenvavio.ui.train.controller;

import fr.fenvavio.ui.train.model.AdaptedConductor;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads News data frames: a JSON array of {"id", "name", "plannedStart", "start", "duration", "performing"}.
 */
public class JsonNewsLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonNewsLoader.class);

    /**
     * @param data
     *            the data frame
     * @return the conductors of the frame, an empty list when the frame cannot be read
     */
    public List<AdaptedConductor> parseFrame(String data) {
        List<AdaptedConductor> conductors = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                AdaptedConductor conductor = new AdaptedConductor();
                conductor.setId(json.get("id").toString());
                conductor.setName(json.getString("name"));
                conductor.setPlannedStartInstant(Instant.parse(json.getString("plannedStart")));
                // The actual start defaults to the planned one
                conductor.setStartInstant(json.has("start") ? Instant.parse(json.getString("start")) : conductor.getPlannedStartInstant());
                conductor.setDuration(json.getLong("duration"));
                conductor.setPerforming(json.optBoolean("performing", false));
                conductors.add(conductor);
            }
        } catch (JSONException | DateTimeException e) {
            LOGGER.error("Error parsing News data frame : {}", data, e);
            conductors.clear();
        }
        return conductors;
    }
}
