package fr.fenvavio.ui.timeline_alerts.views;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Countdown of an alert cell: shows the time left until the limit date as HH:mm:ss. The shared
 * GlobalTimeLabelUpdater sets the remaining time on each tick.
 */
public class TimelineAlertDetailCellPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private Date limitDate;
	private JLabel remainingTimeLabel;

	public TimelineAlertDetailCellPanel(Date limitDate, Font font) {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		this.limitDate = limitDate;
		this.setOpaque(false);

		remainingTimeLabel = new JLabel();
		remainingTimeLabel.setFont(font);
		remainingTimeLabel.setForeground(Color.WHITE);
		this.add(remainingTimeLabel);

		// shown at once, then kept up to date by the ticker
		setRemainingTime(Math.max(0, limitDate.getTime() - System.currentTimeMillis()));
	}

	public Date getLimitDate() {
		return limitDate;
	}

	public void setRemainingTime(long remainingTime) {
		final long seconds = remainingTime / 1000;
		remainingTimeLabel.setText(String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));
	}
}
