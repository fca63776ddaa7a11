package fr.fenvavio.ui.Components;

import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A label that shows a classpath image as its icon.
 */
public class JLabelImage extends JLabel {

	private static final long serialVersionUID = 1L;
	private static final Logger _log = LoggerFactory.getLogger(JLabelImage.class);

	/**
	 * Shows the classpath resource as the icon; the icon's description is the resource name. A
	 * missing or unreadable resource leaves the label without icon and is logged.
	 * 
	 * @param ressource classpath resource, e.g. /resources/images/Weather/01d.png
	 */
	public void setImageRessource(final String ressource) {
		final var url = JLabelImage.class.getResource(ressource);
		ImageIcon icon = null;
		if (url == null) {
			_log.error("Image not found: {}", ressource);
		} else {
			try {
				final var image = ImageIO.read(url);
				if (image == null) {
					_log.error("Image not readable: {}", ressource);
				} else {
					icon = new ImageIcon(image, ressource);
				}
			} catch (final IOException e) {
				_log.error("Image not readable: {}", ressource, e);
			}
		}
		this.setIcon(icon);
	}
}
