/*
 * Draws a value as a ring gauge: a thin full back circle, a thicker arc from the top sweeping the
 * value's share of the range, the rounded value with its unit, a description, and chevrons after a
 * large rise or fall. setValue clamps the value and sets the chevrons from the jump since its last
 * call. It then either paints at once or starts a thread that steps the shown value over about a
 * second.
 */
package fr.fenvavio.ui.flat.SimpleGauge;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** POC d'arc de cercle avec animation de progression, valeur affichée, unité et description
 */
public class SimpleCircleGauge extends JComponent {

	private static final long serialVersionUID = 6883220471060212014L;

	/** Valeur actuelle */
	private double value = -1;
	/** Texte de la valeur */
	private String text = "-";
	/** Description */
	private String description = "";
	/** Couleur */
	private Color color = Color.BLUE;
	/** Couleur de fond */
	private Color backcolor = Color.GRAY;
	/* Couleur 0=>Transparente, 1=>opaque */
	private float colorAlpha = 1f;
	private float backColorAlpha = 0.5f;
	/** Sens des aiguilles */
	private boolean invert = false;
	/** Etat de la progression */
	private boolean animated = false;
	/** Pour l'animation */
	private Thread animation;
	/** If set backward using new Animation, cancel */
	private final AtomicLong animationId = new AtomicLong();
	/** Repère si à été initialisée par une première valeur */
	private boolean initialized = false;
	/**
	 * Chevron flags set by setValue: goUp or goDw after a jump over 10% of the range, and fast
	 * adds a second chevron above 20%.
	 */
	private boolean goUp = false;
	private boolean goDw = false;
	private boolean fast = false;

	/**
	 * @return the animated
	 */
	public boolean isAnimated() {
		return animated;
	}

	/**
	 * For the progression animation
	 *
	 * @param animated
	 *          the animated to set
	 */
	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	/**
	 * @return the unit
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * @param unit
	 *          the unit to set
	 */
	public void setUnit(String unit) {
		this.unit = unit;
		repaint();
	}

	/** Unité */
	private String unit = "%";
	/** Valeur minimum */
	private double min = 0;
	/** Valeur maximale */
	private double max = 100;
	/** Valeur précédente pour la direction des flèches */
	private double previousValue = 0;

	/**
	 * Valeur de la progression
	 *
	 * @param val
	 */
	public synchronized void setValue(double val) {

		// Clamping to [min, max] keeps the arc within one turn; with max 100, a value of 130
		// becomes 100.
		if (val > max) {
			val = max;
		}
		if (val < min) {
			val = min;
		}

		final double ecart = Math.abs(previousValue - val);

		// The first call only marks the gauge initialized, so it shows no chevron. On 0..100,
		// going from 10 to 95 jumps 85, which is past both 10 and 20, so goUp and fast are set.
		if (initialized && (ecart > Math.abs(max - min) * 0.1)) {
			if (previousValue < val) {
				goUp = true;
				goDw = false;
			} else {
				goUp = false;
				goDw = true;
			}
			if (ecart > Math.abs(max - min) * 0.2) {
				fast = true;
			} else {
				fast = false;
			}
		} else {
			goUp = false;
			goDw = false;
			fast = false;
			initialized = true;

		}

		// Keeps the clamped request, not the shown value, so the next jump is measured from the
		// last request.
		previousValue = val;

		final double valeur = val;

		// Each call takes a new id; runnables from older threads compare it on the event thread
		// and drop themselves.
		final long id = animationId.incrementAndGet();

		if (animation != null) {
			// Interrupting wakes the old thread from its sleep; its finally block still posts the
			// final value, which the id check then discards.
			animation.interrupt();
		}

		if (animated) {
			animation = new Thread(() -> {
				int way = 1;
				// Read once, so the direction and the start agree even if the event thread
				// changes the value meanwhile.
				final double from = value;
				// The sleep per step is 1000/steps ms, so any move lasts about a second: 10 to 95
				// gives 85 steps of 11 ms.
				double steps = Math.max(1, Math.abs(valeur - from));
				if (valeur < from) {
					way = -1;
				}
				try {
					// Truncation keeps order, so the loop reaches the target integer in the chosen
					// direction: 10.7 to 20.2 shows 10 to 19, then the finally block posts 20.2.
					for (int i = (int) from; i != (int) valeur; i += way) {
						final double pos = i;

						SwingUtilities.invokeLater(() -> {
							// Too old, cancel
							if (id != animationId.get()) { return; }
							value = pos;
							text = Long.toString(Math.round(value));
							repaint();
						});
						Thread.sleep((long) (1000.0 / steps));
					}
				} catch (InterruptedException e) {// NOPMD
				} finally {
					SwingUtilities.invokeLater(() -> {
						// Too old, cancel
						if (id != animationId.get()) { return; }
						value = valeur;
						text = Long.toString(Math.round(value));
						repaint();
					});
				}
			}, "SimpleCircleGauge animation");
			animation.setDaemon(true);
			animation.start();
		} else {
			value = valeur;
			text = Long.toString(Math.round(value));
			repaint();
		}
	}

	/**
	 * Couleur de l'arc
	 *
	 * @param color
	 */
	public void setColor(final Color color) {
		this.color = color;
		repaint();
	}

	/**
	 * Couleur de l'arc de fond
	 *
	 * @param color
	 */
	public void setBackColor(final Color color) {
		this.backcolor = color;
		repaint();
	}

	/**
	 * Alpha [0,1]
	 *
	 * @param alpha
	 */
	public void setAlpha(final float alpha) {
		this.colorAlpha = alpha;
		repaint();
	}

	/**
	 * Alpha [0,1]
	 *
	 * @param alpha
	 */
	public void setBackAlpha(final float alpha) {
		this.backColorAlpha = alpha;
		repaint();
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;

		// ANTIALIASING ROCKS !!!
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		// At 200 px wide, size is 20: this gives a back stroke of 5, an arc stroke of 15, and a
		// posOffset of 10 that keeps both strokes inside the square.
		float size = getWidth() / 10;
		// The ring fits the smaller side: a 400x300 component draws in a 299 px square at the top
		// left.
		final int dimension = Math.min(getWidth() - 1, getHeight() - 1);
		final int posOffset = (int) (size / 2);

		final AffineTransform atinv = g2.getTransform();
		// Unless invert is set, mirroring across the square's width makes the counterclockwise
		// Java arcs sweep clockwise from the top.
		if (!invert) {
			g2.translate(dimension, 0);
			g2.scale(-1, 1);
		}
		// Sweep in degrees, at least 1: a value of 75 on 0..100 gives 270, and the initial -1
		// gives 1.
		int angle = (int) Math.max(1, (value - min) * 360 / (max - min));

		g2.setStroke(new BasicStroke(size / 4, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		g2.setColor(backcolor);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, backColorAlpha));
		g2.drawArc(posOffset, posOffset, dimension - (int) size, dimension - (int) size, 0, 360);

		g2.setStroke(new BasicStroke(3.0f * size / 4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.setColor(color);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, colorAlpha));
		g2.drawArc(posOffset, posOffset, dimension - (int) size, dimension - (int) size, 90, angle);
		if (!invert) {
			g2.setTransform(atinv);
		}

		// Flèches
		g2.setStroke(new BasicStroke(size / 6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// The arrows keep the composite set for the arc, so they are drawn with colorAlpha.
		g2.setColor(color);

		int dim2 = dimension / 2;
		int offset = dimension / 20;
		int dim38 = 3 * dimension / 8;
		int dim58 = 5 * dimension / 8;
		int dim4 = dimension / 4;
		int dim6 = dimension / 6;
		// Rise chevrons sit above the value and fall chevrons below it; fast adds one a twentieth
		// of the square farther out. At dimension 199 the rise chevron runs (74,58), (99,42),
		// (124,58).
		if (goUp) {
			g2.drawLine(dim38, dim4 + offset, dim2, dim6 + offset);
			g2.drawLine(dim2, dim6 + offset, dim58, dim4 + offset);
			if (fast) {
				g2.drawLine(dim38, dim4, dim2, dim6);
				g2.drawLine(dim2, dim6, dim58, dim4);
			}
		}
		if (goDw) {
			g2.drawLine(dim38, 3 * dim4 - offset, dim2, 5 * dim6 - offset);
			g2.drawLine(dim2, 5 * dim6 - offset, dim58, 3 * dim4 - offset);
			if (fast) {
				g2.drawLine(dim38, 3 * dim4, dim2, 5 * dim6);
				g2.drawLine(dim2, 5 * dim6, dim58, 3 * dim4);
			}
		}

		int textBase = dimension * 6 / 10;

		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
		// The font size is the smaller of a third of the square and square/(length+1): at 199,
		// "75" gets 66 and "100" gets 49.
		g2.setFont(Font.decode("Arial-" + Integer.toString(Math.min(dimension / 3, dimension / (text.length() + 1)))));
		Rectangle2D textSize = g2.getFontMetrics().getStringBounds(text, g2);
		// Shifts the value left of centre by len/(len+1) of its width, leaving room for the unit
		// drawn right after it.
		Point valuePos = new Point((int) (dim2 - textSize.getWidth() + textSize.getWidth() / (text.length() + 1)), textBase);

		g2.drawString(text, valuePos.x, valuePos.y);
		g2.setFont(Font.decode("Arial-" + Integer.toString(dimension / 8)));
		g2.drawString(unit, (int) (valuePos.x + textSize.getWidth()), textBase);

		g2.setFont(Font.decode("Arial-" + Integer.toString(dimension / 11)));
		Rectangle2D descriptionSize = g2.getFontMetrics().getStringBounds(description, g2);
		g2.setColor(backcolor);
		// The description moves up when the fall chevrons occupy the lower part.
		if (goDw) {
			g2.drawString(description, (int) (dimension / 2 - (descriptionSize.getWidth() / 2.0)), dimension * 12 / 40);
		} else {
			g2.drawString(description, (int) (dimension / 2 - (descriptionSize.getWidth() / 2.0)), dimension * 29 / 40);
		}
	}

	/**
	 * @param args
	 * @throws InterruptedException
	 */
	public static void main(String[] args) throws InterruptedException {

		final JFrame jframe = new JFrame();
		jframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jframe.setLayout(null);
		jframe.setBounds(0, 0, 1000, 1000);
		jframe.setVisible(true);
		jframe.getContentPane().setBackground(Color.black);

		SimpleCircleGauge scg = new SimpleCircleGauge();
		scg.setBounds(0, 0, 200, 200);
		scg.setColor(Color.BLUE);
		scg.setValue(75d);
		jframe.add(scg);

		final SimpleCircleGauge scg2 = new SimpleCircleGauge();
		jframe.add(scg2);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				scg2.setBounds(200, 0, 400, 300);
				scg2.setMin(0);
				scg2.setMax(100);
				scg2.setUnit("Go");
				// This call runs before setAnimated(true), so 10 shows at once, while the later
				// calls from the main thread animate.
				scg2.setValue(10);
				scg2.setColor(Color.green);
				scg2.setAnimated(true);
			}
		});
		scg2.setDescription("Test desc");
		Thread.sleep(5000);
		scg2.setColor(Color.red);
		// 95 after 10 shows the fast rise chevrons, 20 after 95 shows the fast fall ones, and 21
		// after 20 shows none.
		scg2.setValue(95);
		Thread.sleep(5000);
		scg2.setColor(Color.green);
		scg2.setValue(20);
		Thread.sleep(5000);
		scg2.setColor(Color.green);
		scg2.setValue(21);
	}

	/**
	 * @return the min
	 */
	public double getMin() {
		return min;
	}

	/**
	 * @param min
	 *          the min to set
	 */
	public void setMin(double min) {
		this.min = min;
	}

	/**
	 * @return the max
	 */
	public double getMax() {
		return max;
	}

	/**
	 * @param max
	 *          the max to set
	 */
	public void setMax(double max) {
		this.max = max;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *          the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
}
