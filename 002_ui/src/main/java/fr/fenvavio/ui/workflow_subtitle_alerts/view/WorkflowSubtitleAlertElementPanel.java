package fr.fenvavio.ui.workflow_subtitle_alerts.view;

import java.awt.FlowLayout;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One subtitle alert of a workflow: its text and the time left until its limit date (HH:mm:ss).
 * While displayed it is counted down by the shared GlobalTimeLabelUpdater.
 */
public class WorkflowSubtitleAlertElementPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private Date limitDate;
	private JLabel textLabel;
	private JLabel remainingTimeLabel;

	public WorkflowSubtitleAlertElementPanel(String text, Date limitDate) {
		super(new FlowLayout(FlowLayout.LEFT));
		this.limitDate = limitDate;
		this.setOpaque(false);

		textLabel = new JLabel(text);
		remainingTimeLabel = new JLabel();
		this.add(textLabel);
		this.add(remainingTimeLabel);

		// shown at once, then kept up to date by the ticker
		setRemainingTime(Math.max(0, limitDate.getTime() - System.currentTimeMillis()));
	}

	@Override
	public void addNotify() {
		super.addNotify();
		GlobalTimeLabelUpdater.getInstance().addLabel(this);
	}

	@Override
	public void removeNotify() {
		GlobalTimeLabelUpdater.getInstance().removeLabel(this);
		super.removeNotify();
	}

	public Date getLimitDate() {
		return limitDate;
	}

	public void setRemainingTime(long remainingTime) {
		final long seconds = remainingTime / 1000;
		remainingTimeLabel.setText(String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));
	}
}
