/*
 * Event whose fields sit in an insertion-ordered map, so a row shows them in the order they were
 * added. The sort id given at construction chooses which field drives comparison.
 */
package fr.fenvavio.ui.eventboard.model.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Évènement: ses champs par identifiant, dans l'ordre d'ajout.
 * Ordre naturel: horodatage du champ de tri (les évènements sans horodatage en dernier), puis identifiant.
 */
public class EventModel implements Comparable<EventModel> {

	private final String id;
	private final String fieldForSorting;
	private final Map<String, AbstractEventFieldModel> eventFieldMap = new LinkedHashMap<>();

	public EventModel(String id, String fieldForSorting) {
		this.id = id;
		this.fieldForSorting = fieldForSorting;
	}

	public Map<String, AbstractEventFieldModel> getEventFieldMap() {
		return eventFieldMap;
	}

	@Override
	public int compareTo(EventModel other) {
		// Each side looks up its own sort field id, so events built with different ids compare on
		// different fields.
		AbstractEventFieldModel field = eventFieldMap.get(fieldForSorting);
		AbstractEventFieldModel otherField = other.eventFieldMap.get(other.fieldForSorting);
		boolean timed = field instanceof TimestampEventFieldModel;
		boolean otherTimed = otherField instanceof TimestampEventFieldModel;
		// A missing field or one that is not a timestamp counts as untimed. A timestamp of 0 still
		// counts as timed.
		if (timed != otherTimed) {
			return timed ? -1 : 1;
		}
		if (timed) {
			int result = Long.compare(((TimestampEventFieldModel) field).getValue(), ((TimestampEventFieldModel) otherField).getValue());
			if (result != 0) {
				return result;
			}
		}
		// Ties fall back to the id, so the result is 0 only when the timestamps and ids both
		// match.
		return id.compareTo(other.id);
	}

}
