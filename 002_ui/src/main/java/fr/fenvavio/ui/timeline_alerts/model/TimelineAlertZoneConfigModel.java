/*
 * Plain mutable settings for one zone. Fields start at Java defaults (0, false, null), except the
 * two filter maps, which start as empty HashMaps. The getters return the live maps, so callers can
 * fill them in place, and the setters replace them outright. Each category entry holds a
 * DisplayAlertsConditionOnCategory, which accepts an alert only if it starts within a window of
 * minutes from now.
 */
package fr.fenvavio.ui.timeline_alerts.model;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of one timeline alert zone: bounds, rows, header, font, what the cells show and the
 * channel and category filters (empty maps accept everything).
 */
public class TimelineAlertZoneConfigModel {

	/**
	 * 0 until set.
	 */
	private int numberOfRows;
	private boolean opaque;
	private int x;
	private int y;
	private int width;
	private int height;
	private String labelText;
	/**
	 * null until set. A TimelineAlertCellPanel given this font needs a non-null value, because its
	 * constructor calls deriveFont on it.
	 */
	private Font font;
	/**
	 * Keyed by String, with one ChannelModel per key; its Boolean switches may be null.
	 */
	private Map<String, ChannelModel> channelMap = new HashMap<String, ChannelModel>();
	/**
	 * Example: a value built with 30 minutes gives a window of 30 × 60000 = 1,800,000 ms. An alert
	 * starting 10 minutes from now passes. One starting 31 minutes from now, or one that has
	 * already started (negative delay), fails.
	 */
	private Map<String, DisplayAlertsConditionOnCategory> displayAlertCategories = new HashMap<String, DisplayAlertsConditionOnCategory>();
	private boolean displayTimer;
	private boolean displayFlags;
	private boolean displayStepStatus;

	public int getNumberOfRows() {
		return numberOfRows;
	}

	public void setNumberOfRows(int numberOfRows) {
		this.numberOfRows = numberOfRows;
	}

	public boolean isOpaque() {
		return opaque;
	}

	public void setOpaque(boolean opaque) {
		this.opaque = opaque;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getLabelText() {
		return labelText;
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Map<String, ChannelModel> getChannelMap() {
		return channelMap;
	}

	/**
	 * Stores the given map as is. Passing null replaces the empty default with null.
	 */
	public void setChannelMap(Map<String, ChannelModel> channelMap) {
		this.channelMap = channelMap;
	}

	public Map<String, DisplayAlertsConditionOnCategory> getDisplayAlertCategories() {
		return displayAlertCategories;
	}

	/**
	 * Same as setChannelMap: the map is stored as given, with no copy and no null check.
	 */
	public void setDisplayAlertCategories(Map<String, DisplayAlertsConditionOnCategory> displayAlertCategories) {
		this.displayAlertCategories = displayAlertCategories;
	}

	public boolean isDisplayTimer() {
		return displayTimer;
	}

	public void setDisplayTimer(boolean displayTimer) {
		this.displayTimer = displayTimer;
	}

	public boolean isDisplayFlags() {
		return displayFlags;
	}

	public void setDisplayFlags(boolean displayFlags) {
		this.displayFlags = displayFlags;
	}

	public boolean isDisplayStepStatus() {
		return displayStepStatus;
	}

	public void setDisplayStepStatus(boolean displayStepStatus) {
		this.displayStepStatus = displayStepStatus;
	}
}
