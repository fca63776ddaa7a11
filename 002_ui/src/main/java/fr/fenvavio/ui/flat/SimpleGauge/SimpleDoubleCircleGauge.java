/*
 * Draws two value arcs on one ring, one per side, with both values and a unit as text, and can
 * animate value changes. Each value setter clamps its input to [min, max], then either stores it
 * and repaints at once or starts a daemon thread that posts intermediate values to the event
 * thread. paintComponent maps each value to an arc that starts at the bottom of the ring. For each
 * side, an AtomicLong counter tags every change so that updates posted by a superseded animation
 * are dropped on the event thread. Changing min, max or unit repaints but does not re-clamp the
 * stored values.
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
import javax.swing.WindowConstants;

/**
 * Simple double circle gauge
 */

public class SimpleDoubleCircleGauge extends JComponent {

	private static final long serialVersionUID = 6883220471060212014L;
	/**
	 * Value of the left gauge
	 */
	private double leftValue = 0;
	/**
	 * Value of the right gauge
	 */
	private double rightValue = 0;
	/**
	 * Colour of the left gauge
	 */
	private Color leftColor = Color.green;
	/**
	 * Colour of the right gauge
	 */
	private Color rightColor = Color.blue;
	/**
	 * Invert the circles order.
	 */
	private boolean invert = false;
	/**
	 * Unit of measure (eg. %, °C, ...)
	 */
	private String unit = "%";
	/**
	 * Minimum expected value
	 */
	private double min = 0;
	/**
	 * Maximum expected value
	 */
	private double max = 100;
	/**
	 * Animate to new values instead of changing instantaneously
	 */
	private boolean animated = false;

	/**
	 * Worker running the current animation for each side; every later call to the matching setter
	 * interrupts it, and replaces it when animation is on.
	 */
	private Thread leftAnimation;
	private Thread rightAnimation;
	/**
	 * Generation counters: each setter call takes the next id, and every posted update compares
	 * its own id with the current one, so only the latest call may write the value.
	 */
	private final AtomicLong leftAnimationId = new AtomicLong();
	private final AtomicLong rightAnimationId = new AtomicLong();

	public boolean isAnimated() {
		return animated;
	}

	public void setAnimated(final boolean animated) {
		this.animated = animated;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(final String unit) {
		this.unit = unit;
		this.repaint();
	}

	@Override
	public void paintComponent(final Graphics g) {
		super.paintComponent(g);
		final var g2 = (Graphics2D) g;
		// Enable all quality renderings
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Stroke scale comes from the width (integer division, e.g. width 205 gives 20) while the
		// ring fits the smaller side, so a wide component gets thicker strokes; the ring is inset
		// by half of size on each side.
		final float size = this.getWidth() / 10;
		final var dimension = Math.min(this.getWidth(), this.getHeight());
		final var posOffset = (int) (size / 2f);
		// Maps the value linearly onto half a turn and clamps it to [1, 180], so even the minimum
		// shows a 1° stub; with min 0 and max 100, a value of 50 gives 90°.
		var angle = (int) Math.max(1, ((this.leftValue - this.min) * 180 / (this.max - this.min)));
		angle = Math.min(angle, 180);
		var angle2 = (int) Math.max(1, ((this.rightValue - this.min) * 180 / (this.max - this.min)));
		angle2 = Math.min(angle2, 180);
		// Saved so the mirroring applied for the left arc can be undone before the right arc is
		// drawn.
		final var atinv = g2.getTransform();
		// Unless inverted, mirrors about x = dimension / 2, so the right half used by the clip
		// below lands on the left half of the screen.
		if (!this.invert) {
			g2.translate(dimension, 0);
			g2.scale(-1, 1);
		}
		g2.setStroke(new BasicStroke(size / 4f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
		g2.setColor(Color.GRAY);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		// Faint, half-transparent full ring drawn under both arcs.
		g2.drawArc(posOffset, posOffset, dimension - (int) size, dimension - (int) size, 0, 360);

		g2.setStroke(new BasicStroke(3 * size / 4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// The clip is in the current, possibly mirrored, user space, so the arc drawn from the
		// bottom (270°) with a positive extent stays within one half and its round caps cannot
		// spill past the vertical midline.
		g2.setClip(new Rectangle2D.Double(dimension / 2, 0, dimension / 2, this.getHeight()));
		g2.setColor(this.leftColor);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
		g2.drawArc(posOffset, posOffset, dimension - (int) size, dimension - (int) size, 270, angle);
		if (!this.invert) {
			g2.setTransform(atinv);
		}
		// Reapplied after the transform reset, so the right arc is clipped to the right half of
		// the unmirrored space.
		g2.setClip(new Rectangle2D.Double(dimension / 2, 0, dimension / 2, this.getHeight()));
		g2.setColor(this.rightColor);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
		g2.drawArc(posOffset, posOffset, dimension - (int) size, dimension - (int) size, 270, angle2);
		// Clip removed so the text can be drawn anywhere.
		g2.setClip(null);

		// The right value is drawn lower (baseline at 70% of dimension) and the left value higher
		// (45%), each rounded to a whole number.
		var text = Long.toString(Math.round(this.rightValue));
		var textBase = dimension * 14 / 20;
		g2.setColor(this.rightColor);
		g2.setFont(Font.decode("Arial-" + Integer.toString(dimension / 4)));
		var textSize = g2.getFontMetrics().getStringBounds(text, g2);
		// Shifts the number left of centre by its width minus one character's share; e.g.
		// dimension 200 and text "50" 60 px wide give 100 - 60 + 20 = 60. The unit follows at half
		// the font size.
		var valuePos = new Point((int) ((dimension / 2) - textSize.getWidth()
				+ (textSize.getWidth() / (text.length() + 1))), textBase);
		g2.drawString(text, valuePos.x, valuePos.y);
		g2.setFont(Font.decode("Arial-" + Integer.toString(dimension / 8)));
		g2.drawString(this.unit, (int) (valuePos.x + textSize.getWidth()), textBase);

		text = Long.toString(Math.round(this.leftValue));
		textBase = dimension * 9 / 20;
		g2.setColor(this.leftColor);
		g2.setFont(Font.decode("Arial-" + Integer.toString(dimension / 4)));
		textSize = g2.getFontMetrics().getStringBounds(text, g2);
		valuePos = new Point((int) ((dimension / 2) - textSize.getWidth()
				+ (textSize.getWidth() / (text.length() + 1))), textBase);
		g2.drawString(text, valuePos.x, valuePos.y);
		g2.setFont(Font.decode("Arial-" + Integer.toString(dimension / 8)));
		g2.drawString(this.unit, (int) (valuePos.x + textSize.getWidth()), textBase);
	}

	/**
	 * Demo: a static 200 px gauge and an animated one; every 5 s both sides of both gauges step
	 * through 0, 20, ..., 100, each update posted to the event thread.
	 */
	public static void main(final String[] args) {
		final var jframe = new JFrame();
		jframe.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		jframe.setLayout(null);
		jframe.setBounds(0, 0, 1000, 1000);
		jframe.setVisible(true);
		jframe.getContentPane().setBackground(Color.black);

		final var scg = new SimpleDoubleCircleGauge();
		scg.setBounds(0, 0, 200, 200);
		jframe.add(scg);

		final var scg2 = new SimpleDoubleCircleGauge();
		scg2.setAnimated(true);
		jframe.add(scg2);

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				scg2.setBounds(300, 0, 400, 300);
				scg2.setMin(0);
				scg2.setMax(100);
				scg2.setUnit("Mo");
			}
		});

		for (double i = 0; i <= 100; i += 20) {
			final var pos = i;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					scg.setLeftValue(pos);
					scg.setRightValue(pos);
					scg2.setLeftValue(pos);
					scg2.setRightValue(pos);
				}
			});
			try {
				Thread.sleep(5000);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public double getMin() {
		return this.min;
	}

	public void setMin(final double min) {
		this.min = min;
		this.repaint();
	}

	public double getMax() {
		return this.max;
	}

	public void setMax(final double max) {
		this.max = max;
		this.repaint();
	}

	public double getLeftValue() {
		return this.leftValue;
	}

	/**
	 * Clamps to [min, max] first; e.g. with max 100, an input of 130 becomes 100. Synchronized so
	 * that concurrent callers take ids and swap the worker one at a time.
	 */
	public synchronized void setLeftValue(double val) {
		if (val > this.max) {
			val = this.max;
		}
		if (val < this.min) {
			val = this.min;
		}
		final var value = val;
		// Taken even when not animated, so pending updates of an older animation see a newer id
		// and do nothing.
		final var id = this.leftAnimationId.incrementAndGet();

		// The interrupt ends the old worker's sleep; its finally block still posts, but the id
		// check discards that update.
		if (this.leftAnimation != null) {
			this.leftAnimation.interrupt();
		}
		if (this.animated) {
			this.leftAnimation = new Thread(new Runnable() {
				@Override
				public void run() {
					var way = 1;
					// Read once, so the direction and the start agree even if the event thread
					// changes the value meanwhile.
					final var from = SimpleDoubleCircleGauge.this.leftValue;
					// Steps whole units from start to target, sleeping 1000 / distance ms each
					// time, so any change takes about one second; from 20 to 60 gives 40 steps of
					// 25 ms. When both ends truncate to the same integer, the loop does not run at
					// all.
					final var steps = Math.max(1, Math.abs(value - from));
					if (value < from) {
						way = -1;
					}
					try {
						for (double i = (int) from; i != (int) value; i += way) {
							final var pos = i;
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									if (id != SimpleDoubleCircleGauge.this.leftAnimationId.get()) {
										return;
									}
									// Runs on the event thread, so paintComponent sees each
									// intermediate value in order.
									SimpleDoubleCircleGauge.this.leftValue = pos;
									SimpleDoubleCircleGauge.this.repaint();
								}
							});
							Thread.sleep((long) (1000 / steps));
						}
					} catch (final InterruptedException e) {
						/* ok, new calculation will be done */
					} finally {
						// Posts the exact target because the loop stops before its truncated
						// integer part; e.g. from 20 toward 57.6 the last step posts 56, then this
						// sets 57.6.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								if (id != SimpleDoubleCircleGauge.this.leftAnimationId.get()) {
									return;
								}
								SimpleDoubleCircleGauge.this.leftValue = value;
								SimpleDoubleCircleGauge.this.repaint();
							}
						});
					}
				}
			}, "SimpleDoubleCircleGauge left animation");

			// Daemon, so a running animation does not keep the JVM alive.
			this.leftAnimation.setDaemon(true);
			this.leftAnimation.start();
		} else {
			this.leftValue = value;
			this.repaint();
		}
	}

	public double getRightValue() {
		return this.rightValue;
	}

	/**
	 * Same steps as setLeftValue, with its own thread and counter, so the two sides animate
	 * independently.
	 */
	public synchronized void setRightValue(double val) {
		if (val > this.max) {
			val = this.max;
		}
		if (val < this.min) {
			val = this.min;
		}
		final var value = val;
		final var id = this.rightAnimationId.incrementAndGet();

		if (this.rightAnimation != null) {
			this.rightAnimation.interrupt();
		}
		if (this.animated) {
			this.rightAnimation = new Thread(new Runnable() {
				@Override
				public void run() {
					var way = 1;
					final var from = SimpleDoubleCircleGauge.this.rightValue;
					final var steps = Math.max(1, Math.abs(value - from));
					if (value < from) {
						way = -1;
					}
					try {
						// The counter is an int here; positions posted are whole numbers, as on
						// the left side.
						for (var i = (int) from; i != (int) value; i += way) {
							final var pos = i;
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									if (id != SimpleDoubleCircleGauge.this.rightAnimationId.get()) {
										return;
									}
									SimpleDoubleCircleGauge.this.rightValue = pos;
									SimpleDoubleCircleGauge.this.repaint();
								}
							});
							Thread.sleep((long) (1000 / steps));
						}
					} catch (final InterruptedException e) {
						/* ok, new calculation will be done */
					} finally {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								if (id != SimpleDoubleCircleGauge.this.rightAnimationId.get()) {
									return;
								}
								SimpleDoubleCircleGauge.this.rightValue = value;
								SimpleDoubleCircleGauge.this.repaint();
							}
						});
					}
				}
			}, "SimpleDoubleCircleGauge right animation");

			this.rightAnimation.setDaemon(true);
			this.rightAnimation.start();
		} else {
			this.rightValue = value;
			this.repaint();
		}
	}

	public Color getLeftColor() {
		return this.leftColor;
	}

	public void setLeftColor(final Color leftColor) {
		this.leftColor = leftColor;
		this.repaint();
	}

	public Color getRightColor() {
		return this.rightColor;
	}

	public void setRightColor(final Color rightColor) {
		this.rightColor = rightColor;
		this.repaint();
	}
}
