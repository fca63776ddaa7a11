package fr.fenvavio.common;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Small helpers shared by the widgets and the clients.
 */
public class Tools {

	private Tools() {
	}

	public static String getStringValueOrDefaultIfNull(String value, String defaultValue) {
		return value == null ? defaultValue : value;
	}

	/**
	 * Draws the image at the given size with quality rendering hints; null when a size is not
	 * positive.
	 */
	public static BufferedImage resizeImageWithHint(BufferedImage originalImage, int type, int width, int height) {
		if (width <= 0 || height <= 0) {
			return null;
		}
		BufferedImage resizedImage = new BufferedImage(width, height, type);
		Graphics2D g = resizedImage.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.drawImage(originalImage, 0, 0, width, height, null);
		g.dispose();
		return resizedImage;
	}

	/**
	 * Level 0 or below is white, 1 orange, 2 and above red.
	 */
	public static Color getAlertLevelColor(int level) {
		if (level <= 0) {
			return Color.WHITE;
		}
		return level == 1 ? Color.ORANGE : Color.RED;
	}

	public static String exceptionToString(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
