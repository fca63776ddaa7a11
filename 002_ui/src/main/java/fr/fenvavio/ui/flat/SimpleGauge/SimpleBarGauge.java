package fr.fenvavio.ui.flat.SimpleGauge;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** POC de barre de valeur avec animation de progression, unité et pourcentage
 */
public class SimpleBarGauge extends JComponent {

	private static final long serialVersionUID = 6883220471060212014L;

	/** Valeur actuelle */
	private double value = 0;
	/** Couleur */
	private Color color = Color.BLUE;
	/** Unité */
	private String unit = "%";
	/** Valeur minimum */
	private double min = 0;
	/** Valeur maximale */
	private double max = 100;
	/** Etat de la progression */
	private boolean animated = false;
	/** Pour l'animation */
	private Thread animation;

	/** If set backward using new Animation, cancel */
	private final AtomicLong animationId = new AtomicLong();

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
	}

	/**
	 * Valeur de la progression
	 *
	 * @param val
	 */
	public synchronized void setValue(double val) {

		// Each call takes a new id. Updates queued by an older animation compare their id and drop
		// themselves, so they cannot overwrite a newer value.
		final long id = animationId.incrementAndGet();

		if (animation != null) {
			// The interrupt ends the old thread at its next sleep. Its finally block still queues
			// a final update, which the id check discards.
			animation.interrupt();
		}

		if (animated) {
			animation = new Thread(new Runnable() {
				@Override
				public void run() {
					int way = 1;
					// Direction and start come from one read of the value at thread start, which
					// may be a midpoint left by a cancelled animation.
					final double from = value;
					if (val < from) {
						way = -1;
					}
					try {
						// Steps by whole units from the truncated current value to the truncated
						// target, one every 30 ms. For 10.7 to 15.2 it shows 10 through 14, and
						// the finally block then sets 15.2. Going from 0 to 100 takes about 3 s.
						for (double i = (int) from; i != (int) val; i += way) {
							final double pos = i;
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									// Too old, cancel
									if (id != animationId.get()) { return; }
									value = pos;
									repaint();
								}
							});
							Thread.sleep(30);
						}
					} catch (InterruptedException e) {
						// Returning here still runs the finally block below.
						return;
					} finally {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Too old, cancel
								if (id != animationId.get()) { return; }
								value = val;
								repaint();
							}
						});
					}
				}
			}, "SimpleBarGauge animation");
			animation.setDaemon(true);
			animation.start();
		} else {
			// Without animation the value is applied at once. It is not clamped to min and max.
			value = val;
			repaint();
		}
	}

	/**
	 * Couleur de la barre
	 *
	 * @param color
	 */
	public void setColor(final Color color) {
		this.color = color;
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

		// The font size in points equals the component height.
		g2.setFont(Font.decode("Arial-" + Integer.toString(getHeight())));
		// textRes stays 0 for the bar, so the bar and its background span the full width.
		int textRes = 0;

		// For example, width 200, range 0..100 and value 25 give a 50 px bar.
		int width = (int) ((getWidth() - textRes) * (value - min) / (max - min));

		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));

		g2.setColor(Color.LIGHT_GRAY);
		g2.fillRoundRect(0, 0, getWidth() - textRes, getHeight(), getHeight() / 4, getHeight() / 4);

		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));

		g2.setColor(color);
		g2.fillRoundRect(0, 0, width, getHeight(), getHeight() / 4, getHeight() / 4);

		String text = Long.toString(Math.round(value)) + " " + unit;
		int textBase = getHeight() * 9 / 10;

		g2.setColor(Color.white);
		g2.drawString(text, 5, textBase);

		// A percentage is drawn only when the unit is not "%". It uses a half-height font at the
		// right edge and appears only if it fits beside the width reserved for "100" plus the
		// unit.
		if (!unit.equalsIgnoreCase("%")) {
			textRes = (int) g2.getFontMetrics().getStringBounds("100" + unit, g2).getWidth();
			String percent = getPercent(1) + "%";
			g2.setFont(Font.decode("Arial-" + Integer.toString(getHeight() / 2)));
			int textRes2 = (int) g2.getFontMetrics().getStringBounds(percent, g2).getWidth();
			if (getWidth() - textRes > textRes2) {
				g2.drawString(percent, getWidth() - textRes2, textBase);
			}
		}

	}

	protected BigDecimal getPercent(final int decimalPlace) {

		// The percentage is taken against max only, and min is ignored. With max 0 the divisor is
		// 1, so 42 shows as 4200.0.
		double divisor = (getMax() == 0) ? 1 : getMax();

		BigDecimal bd;

		// Building from the decimal string makes rounding follow the printed digits, so 12.35
		// becomes 12.4 rather than the 12.3 the binary double would give.
		bd = new BigDecimal(Double.toString((value * 100) / divisor));

		// On arrondit au demi supérieur
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);

		return bd;
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {

		final JFrame jframe = new JFrame();
		jframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jframe.setLayout(null);
		jframe.setBounds(0, 0, 1000, 1000);
		jframe.setVisible(true);
		jframe.getContentPane().setBackground(Color.black);

		final SimpleBarGauge scg = new SimpleBarGauge();
		scg.setBounds(0, 0, 200, 20);
		scg.setColor(Color.blue);
		jframe.add(scg);

		final SimpleBarGauge scg2 = new SimpleBarGauge();
		scg2.setBounds(200, 20, 400, 40);
		scg2.setColor(Color.green);
		scg2.setUnit("Mo");
		scg2.setMin(0);
		scg2.setMax(0);
		scg2.setValue(0);
		jframe.add(scg2);

		for (int i = 0; i <= 100; i++) {
			final int pos = i;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					System.out.println(pos);
					scg.setValue(pos);
					scg2.setValue(pos);
				}
			});
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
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
}
