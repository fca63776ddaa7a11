package fr.fenvavio.ui.eventboard.model.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration du tableau d'évènements.
 */
public class EventBoardModel {

	/** Affichage par groupe d'évènements (une page par groupe) ou liste unique paginée. */
	private boolean eventGroupSorting;
	/** Identifiants des groupes d'évènements, dans l'ordre des pages. */
	private List<Integer> eventGroupList = new ArrayList<>();
	/** -1: purge seule sans suivi du panneau de contrôle, 0: purge seule, 1: rotation lente, 2: rotation rapide. */
	private int rotation;
	/** Nombre de lignes affichées par page. */
	private int numberOfRows;
	/** Unité de la plage temporelle (11: heure, 12: jour, 13: semaine). */
	private int timeWindowUnit;
	/** Nombre d'unités avant l'instant courant. */
	private int timeWindowInf;
	/** Nombre d'unités après l'instant courant. */
	private int timeWindowSup;
	/** Identifiant du champ horodaté servant au tri et à la plage temporelle. */
	private String fieldForSorting;
	/** Délai de purge en minutes (négatif: pas de purge). */
	private int purgeAfter;
	/** Identifiant du champ horodaté de référence pour le délai de purge. */
	private String purgeTimeLimitFieldReference;

	public boolean isEventGroupSorting() {
		return eventGroupSorting;
	}

	public void setEventGroupSorting(boolean eventGroupSorting) {
		this.eventGroupSorting = eventGroupSorting;
	}

	public List<Integer> getEventGroupList() {
		return eventGroupList;
	}

	public void setEventGroupList(List<Integer> eventGroupList) {
		this.eventGroupList = eventGroupList;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public int getNumberOfRows() {
		return numberOfRows;
	}

	public void setNumberOfRows(int numberOfRows) {
		this.numberOfRows = numberOfRows;
	}

	public int getTimeWindowUnit() {
		return timeWindowUnit;
	}

	public void setTimeWindowUnit(int timeWindowUnit) {
		this.timeWindowUnit = timeWindowUnit;
	}

	public int getTimeWindowInf() {
		return timeWindowInf;
	}

	public void setTimeWindowInf(int timeWindowInf) {
		this.timeWindowInf = timeWindowInf;
	}

	public int getTimeWindowSup() {
		return timeWindowSup;
	}

	public void setTimeWindowSup(int timeWindowSup) {
		this.timeWindowSup = timeWindowSup;
	}

	public String getFieldForSorting() {
		return fieldForSorting;
	}

	public void setFieldForSorting(String fieldForSorting) {
		this.fieldForSorting = fieldForSorting;
	}

	public int getPurgeAfter() {
		return purgeAfter;
	}

	public void setPurgeAfter(int purgeAfter) {
		this.purgeAfter = purgeAfter;
	}

	public String getPurgeTimeLimitFieldReference() {
		return purgeTimeLimitFieldReference;
	}

	public void setPurgeTimeLimitFieldReference(String purgeTimeLimitFieldReference) {
		this.purgeTimeLimitFieldReference = purgeTimeLimitFieldReference;
	}

}
