package fr.fenvavio.ui.eventboard.model.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;

public class EventBoardDataModelMap {
	
	/**
	 * Structure de données contenant la liste des évènements groupés par groupe d'évènements.
	 */
	private Map<Integer, Set<EventModel>> eventModelSetMap = new HashMap<>();
	
	/**
	 * Retourne la collection d'évènements dans le même groupe.
	 * @param eventGroupId Identifiant du groupe d'évènements.
	 * @return Renvoie la collection des évènements du groupe.
	 */
	public Set<EventModel> getEventModelGroupSubSet(Integer eventGroupId) {
		
		// An unknown group gets an immutable empty set, so callers must not add to the result.
		return eventModelSetMap.getOrDefault(eventGroupId, Collections.<EventModel>emptySet());
		
	}
	
	/**
	 * Retourne la collection des évènements tous groupes confondus.
	 * @return Renvoie la collection des évènements.
	 */
	public Set<EventModel> getEventModelMixedSubSet() {
		
		// The TreeSet merges all groups in EventModel's natural order, and events that compare
		// equal appear only once.
		Set<EventModel> eventModelMixedSubSet = new TreeSet<>();
		
		for (Integer eventGroupId : eventModelSetMap.keySet()) {
			eventModelMixedSubSet.addAll(eventModelSetMap.get(eventGroupId));
		}
		
		return eventModelMixedSubSet;
		
	}
	
	/**
	 * Ajoute une collection d'évènements pour le groupe donné.
	 * @param eventGroupId Identifiant du groupe d'évènements
	 * @param eventModelSet Collection des évènements appartenant au groupe
	 */
	public void putEventModelSet(Integer eventGroupId, Set<EventModel> eventModelSet) {
		
		eventModelSetMap.put(eventGroupId, eventModelSet);
		
	}
	
	/**
	 * Ajoute toutes les collections d'évènements de la Map fournie.
	 * @param eventModelSetMap Map des collections d'évènements par identifiant de groupe
	 */
	public void putAllEventModelSet(Map<Integer, Set<EventModel>> eventModelSetMap) {
		
		this.eventModelSetMap.putAll(eventModelSetMap);
		
	}
	
	/**
	 * Supprime une collection d'évènements pour le groupe donné.
	 * @param eventGroupId Identifiant du groupe d'évènements
	 * @return Code d'erreur: 0 si aucune erreur. 1 si l'Id ne correspond à aucune clé dans la Map.
	 */
	public int removeEventModelSet(Integer eventGroupId) {
		
		int errorCode;
		
		if (eventModelSetMap.containsKey(eventGroupId)) {
			errorCode = 0;
			// The stored set is the one passed to putEventModelSet, so clearing it also empties
			// the caller's set.
			eventModelSetMap.get(eventGroupId).clear();
			eventModelSetMap.remove(eventGroupId);

		} else {
			errorCode = 1;
		}
		
		return errorCode;
		
	}
	
	/**
	 * Supprime toutes les données contenues dans l'objet.
	 */
	public void clearMap() {

		for (Integer eventGroupId : eventModelSetMap.keySet()) {
			eventModelSetMap.get(eventGroupId).clear();
		}
		eventModelSetMap.clear();

	}
	
	/**
	 * Efface la Map et la remplit avec les données fournies en paramètre.
	 * @param eventModelSetMap Map contenant les données à ajouter
	 */
	public void update(Map<Integer, Set<EventModel>> eventModelSetMap) {
		
		// The stored sets are emptied before the new ones are added, so a map that shares set
		// instances with the current content would be added back empty.
		this.clearMap();
		this.putAllEventModelSet(eventModelSetMap);
		
	}
	
	/**
	 * Supprime de la mémoire les évènements dont l'horodatage se trouve hors de la plage temporelle donnée
	 * ou dont le délai de purge est dépassé.
	 * @param timeWindowUnit Identifiant de l'unité de temps (11: heure, 12: jour, 13: semaine)
	 * @param timeWindowInf Nombre d'unités de temps avant l'instant courant
	 * @param timeWindowSup Nombre d'unités de temps après l'instant courant
	 */
	public void purgeOutDatedData(int timeWindowUnit, int timeWindowInf, int timeWindowSup, String fieldForSorting, int purgeAfter, String purgeTimeLimitFieldReference) {
				
		DateTime currentDateTime = new DateTime(System.currentTimeMillis());
		DateTime minDateTime = null;
		DateTime maxDateTime = null;
		
		// Sélection de l'unité de temps
		switch (timeWindowUnit) {
		// Bounds start from the current hour truncated to minute 0; at 14:37 with inf 2 and sup 3
		// the window is 12:00 to 17:00.
		case 11:
			minDateTime = new DateTime(
					currentDateTime.getYear(),
					currentDateTime.getMonthOfYear(),
					currentDateTime.getDayOfMonth(),
					currentDateTime.getHourOfDay(),
					0).minusHours(timeWindowInf);
			maxDateTime = new DateTime(
					currentDateTime.getYear(),
					currentDateTime.getMonthOfYear(),
					currentDateTime.getDayOfMonth(),
					currentDateTime.getHourOfDay(),
					0).plusHours(timeWindowSup);
			break;
		case 12:
			minDateTime = new DateTime(
					currentDateTime.getYear(),
					currentDateTime.getMonthOfYear(),
					currentDateTime.getDayOfMonth(),
					0,
					0).minusDays(timeWindowInf);
			maxDateTime = new DateTime(
					currentDateTime.getYear(),
					currentDateTime.getMonthOfYear(),
					currentDateTime.getDayOfMonth(),
					0,
					0).plusDays(timeWindowSup);
			break;
		case 13:
			// Weeks are counted from midnight today, not from the start of the week.
			minDateTime = new DateTime(
					currentDateTime.getYear(),
					currentDateTime.getMonthOfYear(),
					currentDateTime.getDayOfMonth(),
					0,
					0).minusWeeks(timeWindowInf);
			maxDateTime = new DateTime(
					currentDateTime.getYear(),
					currentDateTime.getMonthOfYear(),
					currentDateTime.getDayOfMonth(),
					0,
					0).plusWeeks(timeWindowSup);
			break;
		// Any other unit code falls back to hours.
		default:
			minDateTime = new DateTime(
					currentDateTime.getYear(),
					currentDateTime.getMonthOfYear(),
					currentDateTime.getDayOfMonth(),
					currentDateTime.getHourOfDay(),
					0).minusHours(timeWindowInf);
			maxDateTime = new DateTime(
					currentDateTime.getYear(),
					currentDateTime.getMonthOfYear(),
					currentDateTime.getDayOfMonth(),
					currentDateTime.getHourOfDay(),
					0).plusHours(timeWindowSup);
			break;
		}
				
		// Purge
		for (Integer key : this.eventModelSetMap.keySet()) {
			
			// Removals are collected and applied after the loop, because removing from the group
			// set while iterating it would throw ConcurrentModificationException.
			Set<EventModel> eventModelsToRemove = new TreeSet<>();
			
			for (EventModel eventModel : this.eventModelSetMap.get(key)) {
				
				// Events whose sorting field is missing or is not a timestamp are never removed.
				if (eventModel.getEventFieldMap().get(fieldForSorting) instanceof TimestampEventFieldModel) {
					
					long timestamp = ((TimestampEventFieldModel)eventModel.getEventFieldMap().get(fieldForSorting)).getValue();
					long timestampMin = minDateTime.getMillis();
					long timestampMax = maxDateTime.getMillis();
					boolean purgeTimeLimitExceeded = this.isPurgeTimeLimitExceeded(eventModel, purgeTimeLimitFieldReference, purgeAfter, currentDateTime.getMillis());
										
					// An event is kept only when it lies inside the window and its purge limit is
					// not exceeded; an event outside the window, or past its limit, is removed.
					if (timestamp >= timestampMin && timestamp <= timestampMax && purgeTimeLimitExceeded == false) {
						continue;
					}
					
					eventModelsToRemove.add(eventModel);
					
				}
				
			}
			
			this.eventModelSetMap.get(key).removeAll(eventModelsToRemove);
						
		}
		
	}

	/**
	 * Détermine si un évènement ne doit plus apparaître dans la vue après une période donnée à partir de l'horodatage du champ de référence.
	 * @param eventModel Évènement à tester
	 * @param purgeTimeLimitFieldReference Identifiant du champ horodaté de référence
	 * @param purgeAfter Délai de purge en minutes (négatif: pas de purge)
	 * @param currentTimestamp Horodatage courant en millisecondes
	 * @return true si le délai de purge est dépassé
	 */
	public boolean isPurgeTimeLimitExceeded(EventModel eventModel, String purgeTimeLimitFieldReference, int purgeAfter, long currentTimestamp) {
		
		// A negative delay disables this purge; a delay of 0 purges as soon as the reference time
		// is reached.
		if(purgeAfter<0) {
			return false;
		}
		
		AbstractEventFieldModel field = eventModel.getEventFieldMap().get(purgeTimeLimitFieldReference);
		if(!(field instanceof TimestampEventFieldModel)) {
			return false;
		}
		
		long timestamp = ((TimestampEventFieldModel)field).getValue();
		// A zero timestamp counts as no value, so the event never reaches the purge limit.
		if(timestamp == 0) {
			return false;
		}
		
		// Multiplying by a long literal keeps the product in long arithmetic, so large minute
		// counts do not overflow int; 30 minutes gives 1,800,000 ms.
		long millis = purgeAfter * 60000L;
		return (currentTimestamp-timestamp)>=millis;
	}
	
	/**
	 * Retourne le nombre d'évènements du groupe donné.
	 * @param eventGroupId Identifiant du groupe d'évènements
	 * @return Renvoie le nombre d'évènements du groupe donné.
	 */
	public int getTotalEventModelNumberInGroup(int eventGroupId) {
		
		return this.getEventModelGroupSubSet(eventGroupId).size();
		
	}
	
	/**
	 * Retourne le nombre d'évènements du groupe donné par niveaux de statut.
	 * @param eventGroupId Identifiant du groupe d'évènements
	 * @param statusFieldId Identifiant du champ de statut
	 * @return Map contenant l'identifiant de statut et le nombre d'évènements pour chaque statut du groupe donné.
	 */
	public Map<Integer, Integer> getEventModelNumberInGroupInStatusMap(int eventGroupId, final String statusFieldId) {
		
		Map<Integer, Integer> counters = new HashMap<>(7);
		
		// Statuses -1 to 6 are always present with a count of 0; any other status value appears
		// only once it is counted.
		for (int i = -1; i < 7; i++) {
			counters.put(i, 0);
		}
		
		for (EventModel event : this.getEventModelGroupSubSet(eventGroupId)) {
			AbstractEventFieldModel field = event.getEventFieldMap().get(statusFieldId);
			if(field instanceof StatusEventFieldModel) {
				counters.merge(((StatusEventFieldModel)field).getValue(), 1, Integer::sum);
			}
		}
		
		return counters;
		
	}

}
