/*
 * Checks the flat gauges by painting them into an image and reading pixels. SimpleBarGauge gives a
 * percent of max rounded to one decimal while its fill follows the position in min..max.
 * SimpleCircleGauge draws up or down trend arrows, doubled for large changes, and clamps values to
 * its range. SimpleDoubleCircleGauge clamps both sides to 0..100. Animated gauges end on the last
 * value set, which is checked through SwingTests.await.
 */
package fr.fenvavio.ui.flat.SimpleGauge;

import static fr.fenvavio.ui.SwingTests.await;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.Arrays;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

class SimpleGaugesTest {

	static int[] paint(JComponent c) {
		BufferedImage im = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = im.createGraphics();
		c.paint(g);
		g.dispose();
		return im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth());
	}

	/**
	 * Index y × 200 + x assumes a 200-pixel-wide image; alpha is ignored.
	 */
	static boolean red(int[] px, int x, int y) {
		return (px[y * 200 + x] & 0xffffff) == 0xff0000;
	}

	/** Arrows drawn at the centre line of a 200x200 circle gauge: up, fast up, down, fast down. */
	static String arrows(SimpleCircleGauge g, double value) {
		g.setValue(value);
		int[] px = paint(g);
		// Rows 42 and 33 lie above the centre (arrow, then second arrow for a fast rise), and rows
		// 156 and 165 lie below it for a fall.
		return (red(px, 99, 42) ? "up" : "") + (red(px, 99, 33) ? "+" : "") + (red(px, 99, 156) ? "down" : "")
				+ (red(px, 99, 165) ? "+" : "");
	}

	@Test
	void barShowsValueAndPercentOfMax() throws Exception {
		SimpleBarGauge bar = new SimpleBarGauge();
		bar.setBounds(0, 0, 200, 20);
		bar.setUnit("Mo");
		bar.setMin(100);
		bar.setMax(300);
		bar.setValue(150);
		// 150 / 300 = 50.0, a percent of max rather than of the 100..300 range.
		assertEquals(new BigDecimal("50.0"), bar.getPercent(1));
		int[] px = paint(bar);
		// 150 sits a quarter of the way through 100..300, so the fill reaches x = 30 but not x =
		// 60.
		assertEquals(Color.BLUE.getRGB(), px[200 + 30]);
		assertNotEquals(Color.BLUE.getRGB(), px[200 + 60]);
		bar.setMax(100);
		bar.setValue(12.35);
		// 12.35 is shown with one decimal as 12.4.
		assertEquals(new BigDecimal("12.4"), bar.getPercent(1));
	}

	@Test
	void barAnimationReachesLatestTarget() throws Exception {
		SimpleBarGauge bar = new SimpleBarGauge();
		bar.setAnimated(true);
		bar.setValue(80);
		// A second value set while animating; the animation must settle on it.
		bar.setValue(12.5);
		await(() -> bar.getPercent(1).equals(new BigDecimal("12.5")));
	}

	@Test
	void circleTrendArrowsAndClamping() {
		SimpleCircleGauge g = new SimpleCircleGauge();
		g.setBounds(0, 0, 200, 200);
		g.setColor(Color.RED);
		// Arrows follow the change from the previous value: +15 up, +35 fast up, −5 none, −25 fast
		// down, −15 down, +50 fast up. 150 is clamped to 100, only +5.
		assertEquals("", arrows(g, 40));
		assertEquals("up", arrows(g, 55));
		assertEquals("up+", arrows(g, 90));
		assertEquals("", arrows(g, 85));
		assertEquals("down+", arrows(g, 60));
		assertEquals("down", arrows(g, 45));
		assertEquals("up+", arrows(g, 95));
		assertEquals("", arrows(g, 150));
		g.setMin(-20);
		g.setMax(40);
		// On the range −20..40, falling to −10 and then rising 20 are both large enough for the
		// fast arrows.
		assertEquals("down+", arrows(g, -10));
		assertEquals("up+", arrows(g, 10));
	}

	@Test
	void circleAnimationReachesTarget() throws Exception {
		SimpleCircleGauge animated = new SimpleCircleGauge(), still = new SimpleCircleGauge();
		animated.setBounds(0, 0, 200, 200);
		still.setBounds(0, 0, 200, 200);
		animated.setAnimated(true);
		animated.setValue(64);
		still.setValue(64);
		// The gauge that is not animated is painted straight at 64 and serves as the image the
		// animated one must end on.
		int[] target = paint(still);
		assertFalse(Arrays.equals(target, paint(animated)));
		await(() -> Arrays.equals(target, paint(animated)));
	}

	@Test
	void doubleCircleClampsAndAnimatesBothSides() throws Exception {
		SimpleDoubleCircleGauge g = new SimpleDoubleCircleGauge();
		g.setBounds(0, 0, 200, 200);
		g.setLeftValue(150);
		g.setRightValue(-5);
		// 150 and −5 are clamped to 100 and 0.
		assertEquals(100, g.getLeftValue());
		assertEquals(0, g.getRightValue());
		int[] px = paint(g);
		// (10, 100) on the left side is green at 100, and (190, 100) on the right is not blue at
		// 0.
		assertEquals(Color.GREEN.getRGB(), px[100 * 200 + 10]);
		assertNotEquals(Color.BLUE.getRGB(), px[100 * 200 + 190]);

		g.setAnimated(true);
		g.setLeftValue(10);
		g.setLeftValue(42.5);
		g.setRightValue(7);
		// Exact equality: the animation ends on the last targets, 42.5 and 7.
		await(() -> g.getLeftValue() == 42.5 && g.getRightValue() == 7);
	}
}
