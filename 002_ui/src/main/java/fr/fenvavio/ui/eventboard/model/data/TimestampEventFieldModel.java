package fr.fenvavio.ui.eventboard.model.data;

import org.joda.time.DateTime;

/**
 * Champ horodaté d'un évènement (millisecondes depuis l'epoch, 0: pas de valeur).
 */
public class TimestampEventFieldModel extends AbstractEventFieldModel {

	private final long value;

	public TimestampEventFieldModel(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	@Override
	public String getText() {
		return value == 0 ? "" : new DateTime(value).toString("HH:mm");
	}

}
