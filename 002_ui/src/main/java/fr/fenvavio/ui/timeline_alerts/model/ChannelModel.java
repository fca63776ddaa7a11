/*
 * Holds four nullable Boolean switches, one per alert kind (Mf, Qc, start mode, subtitle). Each is
 * read and written through a plain getter and setter pair, with no default value and no check.
 */
package fr.fenvavio.ui.timeline_alerts.model;

/**
 * Alert kinds shown for one channel of a zone. A null value counts as off.
 */
public class ChannelModel {

	/**
	 * Each field is null until its setter runs, so a getter can return null; unboxing that result
	 * straight into a boolean throws NullPointerException.
	 */
	private Boolean displayMfAlerts;
	private Boolean displayQcAlerts;
	private Boolean displayStartModeAlerts;
	private Boolean displaySubtitleAlerts;

	public Boolean getDisplayMfAlerts() {
		return displayMfAlerts;
	}

	public void setDisplayMfAlerts(Boolean displayMfAlerts) {
		this.displayMfAlerts = displayMfAlerts;
	}

	public Boolean getDisplayQcAlerts() {
		return displayQcAlerts;
	}

	public void setDisplayQcAlerts(Boolean displayQcAlerts) {
		this.displayQcAlerts = displayQcAlerts;
	}

	public Boolean getDisplayStartModeAlerts() {
		return displayStartModeAlerts;
	}

	public void setDisplayStartModeAlerts(Boolean displayStartModeAlerts) {
		this.displayStartModeAlerts = displayStartModeAlerts;
	}

	public Boolean getDisplaySubtitleAlerts() {
		return displaySubtitleAlerts;
	}

	public void setDisplaySubtitleAlerts(Boolean displaySubtitleAlerts) {
		this.displaySubtitleAlerts = displaySubtitleAlerts;
	}
}
