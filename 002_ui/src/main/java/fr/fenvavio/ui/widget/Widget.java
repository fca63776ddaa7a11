package fr.fenvavio.ui.widget;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JComponent;

/**
 * Base of the display widgets: a component with a null layout, a title band at the top and a
 * bottom band, both sized from the widget's height.
 */
public abstract class Widget extends JComponent implements ComponentListener {

	private static final long serialVersionUID = 1L;

	private final int type;
	private String titleText = "";

	protected int titleSize = 20;
	protected int bottomSize = 8;

	/**
	 * @param type Numéro du type de widget
	 */
	public Widget(int type) {
		this.type = type;
		setLayout(null);
		setBackground(Color.decode("#143164"));
		setForeground(Color.white);
		addComponentListener(this);
	}


	public String getTitleText() {
		return titleText;
	}

	public void setTitleText(String text) {
		titleText = text == null ? "" : text;
		repaint();
	}

	/**
	 * Recomputes the bands from the current height; the minimums hold before the first resize.
	 */
	protected void updateBounds() {
		titleSize = Math.max(20, getHeight() / 8);
		bottomSize = Math.max(8, getHeight() / 20);
	}

	/**
	 * The area inside the frame: 5 px in from each side, below the title band and above the
	 * bottom band.
	 */
	public Rectangle getInnerContentSize() {
		return new Rectangle(5, titleSize + 5, Math.max(0, getWidth() - 10),
				Math.max(0, getHeight() - titleSize - bottomSize - 10));
	}

	protected void paintNdsWidgetStyle1(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int arc = 2 * bottomSize;
			g2.setColor(getBackground());
			g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
			g2.setColor(getBackground().darker());
			g2.fillRoundRect(0, 0, getWidth() - 1, titleSize, arc, arc);
			g2.setColor(getForeground());
			g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
			g2.setFont(getFont() == null ? Font.decode("Arial-" + titleSize * 2 / 3)
					: getFont().deriveFont((float) (titleSize * 2 / 3)));
			g2.drawString(titleText, 5 + bottomSize, titleSize * 3 / 4);
		} finally {
			g2.dispose();
		}
	}

	public abstract void componentShownListener();

	public abstract void componentHiddenListener();

	@Override
	public void componentResized(ComponentEvent e) {
		updateBounds();
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentShown(ComponentEvent e) {
		componentShownListener();
	}

	@Override
	public void componentHidden(ComponentEvent e) {
		componentHiddenListener();
	}
}
