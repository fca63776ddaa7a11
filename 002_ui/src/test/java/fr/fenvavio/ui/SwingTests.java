package fr.fenvavio.ui;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Shared by the 002_ui tests: waiting for what the event thread shows, and painting a component.
 */
public final class SwingTests {

	private SwingTests() {
	}

	/** Waits up to 8 s until the condition holds, flushing the event queue before each look. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		do {
			SwingUtilities.invokeAndWait(() -> {
			});
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		fail("condition not reached in time");
	}

	/** Paints the component as Swing would and returns the RGB at (x, y). */
	public static int rgbAt(JComponent c, int x, int y) throws Exception {
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			Graphics2D g = img.createGraphics();
			c.paint(g);
			g.dispose();
		});
		return img.getRGB(x, y) & 0xFFFFFF;
	}
}
