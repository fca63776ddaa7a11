package fr.fenvavio.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Filters applied to the images shown by the widgets.
 */
public class ImageFilter {

	private ImageFilter() {
	}

	/**
	 * @return an ARGB copy of the image where the pixels of that colour (alpha ignored) are
	 *         transparent
	 */
	public static Image removeColor(Image image, Color color) {
		BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();

		int rgb = color.getRGB() & 0xFFFFFF;
		for (int y = 0; y < copy.getHeight(); y++) {
			for (int x = 0; x < copy.getWidth(); x++) {
				if ((copy.getRGB(x, y) & 0xFFFFFF) == rgb) {
					copy.setRGB(x, y, rgb);
				}
			}
		}
		return copy;
	}
}
