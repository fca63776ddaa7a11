package fr.fenvavio.ui.timeline_alerts.views;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JLabel;

/**
 * Label of a subtitle flag. GlobalTimeLabelUpdater sets its border colour on each tick so the
 * flag flashes; a null colour draws no border.
 */
public class FlagLabel extends JLabel {

	private static final long serialVersionUID = 1L;
	private static final int BORDER_THICKNESS = 2;

	private Color borderColor;

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (borderColor != null) {
			g.setColor(borderColor);
			for (int i = 0; i < BORDER_THICKNESS; i++) {
				g.drawRect(i, i, getWidth() - 1 - 2 * i, getHeight() - 1 - 2 * i);
			}
		}
	}
}
