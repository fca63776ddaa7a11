/*
 * Mutable state of one agenda task. The constructor fixes the agenda id and task id, which have no
 * setters. Text, times and participants can be replaced later. The status flags start false and
 * the other strings start null until a setter runs.
 */
package fr.fenvavio.ui.agenda.model;

import java.util.List;

import org.joda.time.DateTime;

// tâche (ou occurrence d'une tâche périodique) de l'agenda
public class TaskModel {
	private String agendaId;
	private String id;
	private String taskObject;
	private DateTime startTime;
	private DateTime endTime;
	/**
	 * The list is kept by reference, so later changes made through the caller's list are seen
	 * here.
	 */
	private List<ParticipantModel> participants;

	// vrai si la tâche a été retrouvée au dernier chargement de l'agenda
	private boolean updated;
	private boolean auto;
	private String tag;
	/**
	 * Raw body text of the event. Nothing in this class reads or checks it.
	 */
	private String eventBody;
	// vrai si le corps de l'événement contient une commande de commutation
	private boolean CANEvent;
	private String command;
	private boolean validated;
	private boolean switched;

	/**
	 * The object argument is stored as taskObject. Start and end are stored as given, with no null
	 * or order check.
	 */
	public TaskModel(String agendaId, String id, String object, DateTime startTime, DateTime endTime, List<ParticipantModel> participants) {
		this.agendaId = agendaId;
		this.id = id;
		this.taskObject = object;
		this.startTime = startTime;
		this.endTime = endTime;
		this.participants = participants;
	}

	public String getAgendaId() {
		return agendaId;
	}

	public String getId() {
		return id;
	}

	public String getTaskObject() {
		return taskObject;
	}

	public void setTaskObject(String taskObject) {
		this.taskObject = taskObject;
	}

	public DateTime getStartTime() {
		return startTime;
	}

	public void setStartTime(DateTime startTime) {
		this.startTime = startTime;
	}

	public DateTime getEndTime() {
		return endTime;
	}

	public void setEndTime(DateTime endTime) {
		this.endTime = endTime;
	}

	public List<ParticipantModel> getParticipants() {
		return participants;
	}

	public void setParticipants(List<ParticipantModel> participants) {
		this.participants = participants;
	}

	/**
	 * Set to false before a reload and true when the task is found again, per the field comment.
	 */
	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	public boolean isAuto() {
		return auto;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getEventBody() {
		return eventBody;
	}

	public void setEventBody(String eventBody) {
		this.eventBody = eventBody;
	}

	public boolean isCANEvent() {
		return CANEvent;
	}

	public void setCANEvent(boolean CANEvent) {
		this.CANEvent = CANEvent;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * Validated and switched are independent flags, and setting one does not change the other.
	 */
	public boolean isValidated() {
		return validated;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	public boolean isSwitched() {
		return switched;
	}

	public void setSwitched(boolean switched) {
		this.switched = switched;
	}
}
