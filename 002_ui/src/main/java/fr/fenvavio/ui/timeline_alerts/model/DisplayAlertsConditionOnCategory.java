package fr.fenvavio.ui.timeline_alerts.model;

import java.util.Date;

/**
 * Display window of one alert category: an alert is shown when it starts from now up to the given
 * number of minutes after now.
 */
public class DisplayAlertsConditionOnCategory {

	private int minutes;

	public DisplayAlertsConditionOnCategory(int minutes) {
		this.minutes = minutes;
	}

	public boolean isAlertOnCategoryHaveToBeDisplayed(Date start, Date now) {
		final long delay = start.getTime() - now.getTime();
		return delay >= 0 && delay <= minutes * 60000L;
	}
}
