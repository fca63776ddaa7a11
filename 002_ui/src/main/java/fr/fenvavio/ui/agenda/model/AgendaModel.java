package fr.fenvavio.ui.agenda.model;

import fr.fenvavio.common.Xml2Utils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observers are notified only when the current date changes; reloading tasks from XML never
 * notifies them.
 */
public class AgendaModel extends Observable {
	private static final Logger _log = LoggerFactory.getLogger(AgendaModel.class);

	// liste des tâches de l'agenda
	private HashMap<String, TaskModel> tasks = new HashMap<>();

	private String title;
	private String agendaId;

	// date courante de l'agenda
	private DateTime dateTime;

	private int numberOfDaysInPast;
	private int numberOfDaysInFuture;

	public AgendaModel(String title, String agendaId, int numberOfDaysInPast, int numberOfDaysInFuture) {
		this.title = title;
		this.agendaId = agendaId;
		this.numberOfDaysInPast = numberOfDaysInPast;
		this.numberOfDaysInFuture = numberOfDaysInFuture;
		this.dateTime = new DateTime();
	}

	public String getAgendaId() {
		return agendaId;
	}
	
	public void setAgendaId(String agendaId) {
		this.agendaId = agendaId;
	}
	
	public int getNumberOfDaysInPast() {
		return numberOfDaysInPast;
	}
	
	public void setNumberOfDaysInPast(int numberOfDaysInPast) {
		this.numberOfDaysInPast = numberOfDaysInPast;
	}
	
	public int getNumberOfDaysInFuture() {
		return numberOfDaysInFuture;
	}
	
	public void setNumberOfDaysInFuture(int numberOfDaysInFuture) {
		this.numberOfDaysInFuture = numberOfDaysInFuture;
	}
	
	public DateTime getDateTime() {
		return dateTime;
	}

	public void setDateTime(DateTime dateTime) {
		this.dateTime = dateTime;

        setChanged();
        notifyObservers();		
	}

	/**
	 * Returns the live map that setTasks(String) mutates under this lock; the lock does not cover
	 * the caller's later use of the map.
	 */
	public synchronized HashMap<String, TaskModel> getTasks() {
		return tasks;
	}

	public synchronized void setTasks(HashMap<String, TaskModel> tasks) {
		this.tasks = tasks;
	}
	
	/**
	 * SimpleDateFormat is not thread-safe; it is used only inside the synchronized
	 * setTasks(String). No time zone is set, so the quoted 'Z' is matched as plain text and the
	 * date is read in the default zone.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.FRENCH);
 
	// initialise la liste des tâches de l'agenda à partir de XML 
	public synchronized void setTasks(String calendar) throws JDOMException, IOException {
		// mise à jour du status des anciennes tâches
		for (TaskModel tm : tasks.values()) {
			// Mark phase: every known task is marked stale, and only appointments found again in
			// this XML mark theirs updated. The sweep at the end removes the rest.
			tm.setUpdated(false);
		}

		// day
		DateTime now = DateTime.now();

		// Rappel:
		// une tâche peut être périodique (ou récurrente: s'exécute sur une période donnée)
		// une tâche est donc décomposée en plusieurs sous-tâches en cas de périodicité
		// pour identifier chaque sous tache, on fournit un id composé
		// ici:
		// si la tache n'est pas periodique, on prend son id normal (apptId-invId)
		// sinon, sous_tâche_id = id + "_" + num_sous_tache
		// ce qui rend transparent la notion de périodicité

		Element rootNode = Xml2Utils.getRootElement(calendar);
		// This runs outside the per-appointment try, so a missing "items" element makes the whole
		// call throw, and the sweep does not run.
		List<Element> list = rootNode.getChild("items").getChildren("appt");

		Iterator<Element> apptIterator = list.iterator();

		while (apptIterator.hasNext()) {
			Element appt = apptIterator.next();

			// Any runtime failure, such as a missing child, a bad number or a null freq in the
			// switch, skips only this appointment. Its unrefreshed tasks are then swept away.
			try {
				// id calculé si tache périodique
				List<String> ids = new ArrayList<>();
				// id de base s'il n'y a pas de périodicité (apptId-invId)
				String mainId = appt.getAttributeValue("id") + "-" + appt.getChild("inv").getAttributeValue("id");
				// component de l'easpe appt représentant l'invitation
				Element comp = appt.getChild("inv").getChild("comp");
				// nom de la tache (même nom pour toutes les sous tâches)
				String object = comp.getAttributeValue("name");
				// date de début en ms depuis le 1er janvier 1970
				DateTime startTime = new DateTime(Long.parseLong(comp.getChild("s").getAttributeValue("u")));
				// date de fin
				DateTime endTime = new DateTime(Long.parseLong(comp.getChild("e").getAttributeValue("u")));

				HashMap<String, DateTime> idStart = new HashMap<String, DateTime>();
				HashMap<String, DateTime> idEnd = new HashMap<String, DateTime>();

                // stocke le tableau de participants de la tache
				List<ParticipantModel> participantsModels = new ArrayList<ParticipantModel>();
				// tag associé à la tache
				String tag = "";
				if (appt.getAttributeValue("tn") != null) {
					tag = appt.getAttributeValue("tn");
				}

                // recupere les participants de l'agenda
				List<Element> listOfParticipants = comp.getChildren("at");
				Iterator<Element> participantIterator = listOfParticipants.iterator();
				while (participantIterator.hasNext()) {
					Element participant = participantIterator.next();
					String participantName = participant.getAttributeValue("a");
					String participantEMail = participant.getAttributeValue("url");
					participantsModels.add(new ParticipantModel(participantName, participantEMail));
				}

                // recup l'eventBody qui peut contenir des infos de validation et de commutation
				String eventBody = comp.getChildText("descHtml");
				if(eventBody == null || eventBody.isEmpty()) eventBody = comp.getChildText("desc");

                // analyse de la récurrence
				Element recur = comp.getChild("recur");

				if (recur == null) {
					// la tâche n'est pas périodique
					ids.add(mainId);
					idStart.put(mainId, startTime);
					idEnd.put(mainId, endTime);
				} else {
                    // la tace est périodique
					Element add = recur.getChild("add");
					if (add == null) {
						// An appointment with recur but no add/rule yields no ids, so any tasks it
						// had before are removed.
						continue;
					}
					Element rule = add.getChild("rule");
					if (rule == null) {
						continue;
					}
					// DAI, WEE
					String freq = rule.getAttributeValue("freq");
					// TOUS LES X freq
                    int interval = Integer.parseInt(rule.getChild("interval").getAttributeValue("ival"));
                    // A zero interval would never advance the occurrence dates below and the loop
                    // would not end.
                    if (interval <= 0) interval = 1;
                    // date de début et de fin de l'occurence
                    DateTime recurStartTime = startTime;
					DateTime recurEndTime = endTime;

					// JUSQUE A
					Element until = rule.getChild("until");

					// on génère les occurrences à partir de la date de début de la tâche
					// et on ne garde que celles entre now - numberOfDaysInPast et now + numberOfDaysInFuture (ou la date de fin de récurrence)

					DateTime start = startTime.withYear(now.getYear()).withMonthOfYear(now.getMonthOfYear()).withDayOfMonth(now.getDayOfMonth()).minusDays(numberOfDaysInPast);
					DateTime end = startTime.withDate(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth()).plusDays(numberOfDaysInFuture);
					if (until != null) {
						try {
							DateTime untildate = new DateTime(simpleDateFormat.parse(until.getAttributeValue("d")));
							if (untildate.isBefore(end))
								end = untildate;
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					// The suffix counts from the first occurrence inside the window, not from the
					// series start. When the window moves, the same occurrence gets another id,
					// and an existing TaskModel is reused with new dates.
					int i = 0;
					// A freq other than DAI or WEE yields no ids, so the appointment's tasks are
					// dropped.
					switch (freq) {
						case "DAI":
							// Occurrences are walked from the series start; those before the
							// window are skipped without consuming a suffix.
							while (recurStartTime.isBefore(end) || recurStartTime.isEqual(end)) {
								if (recurStartTime.isAfter(start) || recurStartTime.isEqual(start)) {
									String tempId = mainId + "_" + (i++);
									ids.add(tempId);
									idStart.put(tempId, recurStartTime);
									idEnd.put(tempId, recurEndTime);
								}
								recurStartTime = recurStartTime.plusDays(interval);
								recurEndTime = recurEndTime.plusDays(interval);
							}
							break;
						case "WEE":
							while (recurStartTime.isBefore(end) || recurStartTime.isEqual(end)) {
								if (recurStartTime.isAfter(start) || recurStartTime.isEqual(start)) {
									String tempId = mainId + "_" + (i++);
									ids.add(tempId);
									idStart.put(tempId, recurStartTime);
									idEnd.put(tempId, recurEndTime);
								}
								recurStartTime = recurStartTime.plusWeeks(interval);
								recurEndTime = recurEndTime.plusWeeks(interval);
							}
							break;
					}
				}

				// All occurrences share the same participant list instance.
				for (String id : ids) {

                    // si la tache n'existe pas encore, ajouter au tableau de taches
					if (!tasks.containsKey(id)) {
						TaskModel taskModel = new TaskModel(agendaId, id, object, idStart.get(id), idEnd.get(id), participantsModels);
						tasks.put(id, taskModel);
					}

					// on maj la liste des taches
					tasks.get(id).setStartTime(idStart.get(id));
					tasks.get(id).setEndTime(idEnd.get(id));
					tasks.get(id).setParticipants(participantsModels);
					tasks.get(id).setUpdated(true);
					tasks.get(id).setTaskObject(object);
					// Auto is reset on every load and set again only from a complete event body
					// below.
					tasks.get(id).setAuto(false);
					tasks.get(id).setTag(tag);

					// eventBody contient des infos pour la validation et la commutation automatique
					if(eventBody != null) {
                        tasks.get(id).setEventBody(eventBody);
                        // A cheap substring test on the four keys gates the full parse.
                        if(eventBody.contains("route_src_mnemonic") && eventBody.contains("route_dst_mnemonic") && eventBody.contains("validation_status") && eventBody.contains("switch_auto")) {
                            HashMap<String, String> attributes = TaskEventBodyParser.parseEventBody(eventBody);
                            String src = attributes.get("route_src_mnemonic");
                            String dst = attributes.get("route_dst_mnemonic");
                            // Boolean.parseBoolean yields false, never null, for a missing or
                            // non-"true" value, so only src and dst decide below.
                            Boolean validated = Boolean.parseBoolean(attributes.get("validation_status"));
                            Boolean switchAuto = Boolean.parseBoolean(attributes.get("switch_auto"));
                            // les infos ne sont appliquées que si elles sont toutes fournies
                            if(src != null && ! src.isEmpty() && dst != null && !dst.isEmpty() && validated != null && switchAuto !=null) {
                                String command = src + " - " + dst;
                                //réglage de la valeur boolean pour switch_status
                                boolean switched = false;
                                if (attributes.containsKey("switch_status")) switched = Boolean.parseBoolean(attributes.get("switch_status"));

                                tasks.get(id).setCANEvent(true);
                                tasks.get(id).setCommand(command);
                                tasks.get(id).setValidated(validated);
                                tasks.get(id).setAuto(switchAuto);
                                tasks.get(id).setSwitched(switched);
                            }
                        }
                        else {
                            // si ce n'est pas un événement CAN c'est validé de facto
                            tasks.get(id).setValidated(true);
                        }
                    }
				}
			} catch (RuntimeException e) {
				_log.error("Agenda {} : rendez-vous {} ignor\u00e9", agendaId, appt.getAttributeValue("id"), e);
				// ignorer simplement le rendez-vous en question
			}
		}

        // supprimer les anciens évenements
		List<String> keyToRemove = new ArrayList<>();
		// Keys are collected first; removing while iterating keySet() would throw
		// ConcurrentModificationException.
		for (String key : tasks.keySet()) {
			if (tasks.get(key).isUpdated() == false)
				keyToRemove.add(key);
		}
		for (String key : keyToRemove) {
			tasks.remove(key);
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
