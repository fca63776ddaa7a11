package fr.fenvavio.ui.timeline_alerts.model;

/**
 * One expected subtitle of an alert: its language, whether the chk file lists it, and the alert
 * level and step of its processing.
 */
public class SubtitleModel {

	private boolean inChk;
	private int alertLevel = 0;
	private String step;
	private String subtitleLanguage;

	public boolean isInChk() {
		return inChk;
	}

	public void setInChk(boolean inChk) {
		this.inChk = inChk;
	}

	public int getAlertLevel() {
		return alertLevel;
	}

	public void setAlertLevel(int alertLevel) {
		this.alertLevel = alertLevel;
	}

	public String getStep() {
		return step;
	}

	public void setStep(String step) {
		this.step = step;
	}

	public String getSubtitleLanguage() {
		return subtitleLanguage;
	}

	public void setSubtitleLanguage(String subtitleLanguage) {
		this.subtitleLanguage = subtitleLanguage;
	}
}
