/*
 * Describes one alert as read from the XML. The constructor fixes ten values for good,
 * chkFileFound stays false until setChkFileFound is called, and the subtitle set is filled in
 * place through getSubtitleSet. TimelineAlertCellPanel reads the title, level, status and start
 * date, and walks the subtitle set in its stored order to build one subtitle panel per entry.
 */
package fr.fenvavio.ui.timeline_alerts.model;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One <element> of the timeline alerts XML: the alert of a workflow, with its expected subtitles
 * kept in the order they were read.
 */
public class TimelineAlertModel {

	private int workflowIndex;
	private String title;
	private String channelId;
	private String type;
	private int level;
	private Date startDate;
	private String status;
	private String startMode;
	private boolean fileIsMissing;
	private boolean subtitleIsMissing;
	/**
	 * Not set by the constructor, so it is false until setChkFileFound is called.
	 */
	private boolean chkFileFound;
	/**
	 * LinkedHashSet keeps the order in which subtitles were added. SubtitleModel defines no equals
	 * or hashCode here, so duplicates are judged by identity: adding the same instance twice keeps
	 * one entry, while two instances with equal fields both stay.
	 */
	private Set<SubtitleModel> subtitleSet = new LinkedHashSet<SubtitleModel>();

	/**
	 * Nothing is checked. startDate must be non-null for any cell that shows the countdown,
	 * because TimelineAlertDetailCellPanel calls getTime on it.
	 */
	public TimelineAlertModel(int workflowIndex, String title, String channelId, String type, int level,
			Date startDate, String status, String startMode, boolean fileIsMissing, boolean subtitleIsMissing) {
		this.workflowIndex = workflowIndex;
		this.title = title;
		this.channelId = channelId;
		this.type = type;
		this.level = level;
		this.startDate = startDate;
		this.status = status;
		this.startMode = startMode;
		this.fileIsMissing = fileIsMissing;
		this.subtitleIsMissing = subtitleIsMissing;
	}

	public int getWorkflowIndex() {
		return workflowIndex;
	}

	public String getTitle() {
		return title;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getType() {
		return type;
	}

	public int getLevel() {
		return level;
	}

	public Date getStartDate() {
		return startDate;
	}

	public String getStatus() {
		return status;
	}

	public String getStartMode() {
		return startMode;
	}

	public boolean isFileIsMissing() {
		return fileIsMissing;
	}

	public boolean isSubtitleIsMissing() {
		return subtitleIsMissing;
	}

	public boolean isChkFileFound() {
		return chkFileFound;
	}

	public void setChkFileFound(boolean chkFileFound) {
		this.chkFileFound = chkFileFound;
	}

	/**
	 * Returns the live set rather than a copy, which is how subtitles are added to the alert.
	 */
	public Set<SubtitleModel> getSubtitleSet() {
		return subtitleSet;
	}
}
