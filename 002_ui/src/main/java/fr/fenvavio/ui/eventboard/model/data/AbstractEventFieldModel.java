package fr.fenvavio.ui.eventboard.model.data;

/**
 * Champ d'un évènement.
 */
public abstract class AbstractEventFieldModel {

	/**
	 * @return Texte affiché par le tableau pour ce champ.
	 */
	public abstract String getText();

}
