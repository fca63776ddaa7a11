package fr.fenvavio.ui.eventboard.model.data;

/**
 * Champ de statut d'un évènement (niveau de statut).
 */
public class StatusEventFieldModel extends AbstractEventFieldModel {

	private final int value;

	public StatusEventFieldModel(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String getText() {
		return String.valueOf(value);
	}

}
