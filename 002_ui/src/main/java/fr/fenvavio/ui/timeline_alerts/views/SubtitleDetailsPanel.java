/*
 * Shows one subtitle language as a vertical stack: either a flag icon or coloured text, with an
 * optional step label below it. In flag mode, update loads a PNG named after the language from the
 * classpath and scales it to the panel height. It then registers the FlagLabel with
 * GlobalTimeLabelUpdater so the flag flashes while the subtitle is not in the CHK file, and
 * removes it otherwise. In text mode, update shows the language in white or red instead.
 * unregister takes the flag out of the shared updater, and setFont scales the text label.
 */
package fr.fenvavio.ui.timeline_alerts.views;

import fr.fenvavio.common.Tools;
import fr.fenvavio.ui.timeline_alerts.controller.GlobalTimeLabelUpdater;
import fr.fenvavio.ui.timeline_alerts.model.SubtitleModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubtitleDetailsPanel extends JPanel {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(SubtitleDetailsPanel.class);
	private static final long serialVersionUID = 1L;
	private JLabel subtitleLabel;
	private JLabel stepLabel;
	// display flags or not
	private boolean displayFlags;
	private boolean displayDetails;

	/**
	 * The label type is fixed here: a FlagLabel in flag mode, a plain JLabel otherwise.
	 */
	public SubtitleDetailsPanel(boolean displayFlags, boolean displayDetails) {
		this.displayFlags = displayFlags;
		this.displayDetails = displayDetails;

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		this.setVisible(true);
		this.setOpaque(false);

		if (displayFlags) {
			subtitleLabel = new FlagLabel();
		} else {
			subtitleLabel = new JLabel();
		}
		subtitleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		// The argument alignmentX serves as an indicator of how to position
		// this component relative to other components. The value should range
		// from 0.0f to 1, where 0.0f represents alignment along the origin, 1
		// is aligned the furthest away from the origin, 0.5f is centered, etc.
		this.add(subtitleLabel, BorderLayout.NORTH);
		// BoxLayout ignores the BorderLayout constraints, so add order alone puts the step label
		// under the subtitle label.
		if (displayDetails) {
			stepLabel = new JLabel();
			stepLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
			this.add(stepLabel, BorderLayout.SOUTH);
		}

	}

	/**
	 * Removes only the child labels; any registration with the updater is left in place, and
	 * unregister handles that.
	 */
	public void empty() {
		this.removeAll();
	}

	public void unregister() {
		// Only flag mode creates a FlagLabel, so text-mode panels were never registered.
		if (subtitleLabel instanceof FlagLabel) {
			GlobalTimeLabelUpdater.getInstance().removeSubtitleDetailPanel(
					(FlagLabel) subtitleLabel);
		}
	}

	public void update(SubtitleModel subtitle, int panelHeight) {
		// Boolean that we got the ok to display the flags
		if (displayFlags) {
			// For example, language "FR" resolves to /resources/images/Flags/FR.png.
			String iconFile = "/resources/images/Flags/"
					+ subtitle.getSubtitleLanguage() + ".png";
			try {
				final URL url = SubtitleDetailsPanel.class
						.getResource(iconFile);
				final BufferedImage originalImage = ImageIO.read(url);
				// TYPE_CUSTOM cannot be used to create a new BufferedImage, so ARGB is used
				// instead.
				final int type = originalImage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB
						: originalImage.getType();
				final int width;
				final int height;
				// Integer scaling example: a 60x40 image with panelHeight 90 gives 45x30 with
				// details (one third), or 81x54 without (three fifths).
				if (displayDetails) {
					width = (originalImage.getWidth(null) * panelHeight / originalImage
							.getHeight(null))
							/ 3;
					height = panelHeight / 3;
				} else {
					width = (originalImage.getWidth(null) * panelHeight / originalImage
							.getHeight(null))
							* 3 / 5;
					height = 3 * panelHeight / 5;
				}

				BufferedImage resizeImageHintPng = Tools.resizeImageWithHint(
						originalImage, type, width, height);

				// If resizing returns null, the previous icon and flashing state stay as they
				// were.
				if (resizeImageHintPng != null) {

					subtitleLabel.setIcon(new ImageIcon(resizeImageHintPng));
					subtitleLabel.setToolTipText(subtitle.getSubtitleLanguage());
					// displayFlags implies subtitleLabel is a FlagLabel, so the casts below hold.
					if (!subtitle.isInChk()) {
						// start flashing
						GlobalTimeLabelUpdater.getInstance()
								.addSubtitleDetailPanel(
										(FlagLabel) subtitleLabel);
					} else {
						// stop flashing
						GlobalTimeLabelUpdater.getInstance()
								.removeSubtitleDetailPanel(
										(FlagLabel) subtitleLabel);
					}
				}
			} catch (IOException | IllegalArgumentException e) {
				// IllegalArgumentException: no flag image for this language
				LOGGER.error("ERROR", e);
			}
		} else {
			subtitleLabel.setText(subtitle.getSubtitleLanguage());
			// change color label
			if (subtitle.isInChk()) {
				subtitleLabel.setForeground(Color.WHITE);
			} else {
				subtitleLabel.setForeground(Color.RED);
			}
		}
		if (displayDetails) {
			// A null or empty step leaves the previous step text and colour unchanged.
			if (subtitle.getStep() != null && !subtitle.getStep().isEmpty()) {
				stepLabel.setText(subtitle.getStep());
				stepLabel.setForeground(Tools.getAlertLevelColor(subtitle
						.getAlertLevel()));
			}
		}

		// With no screen, layout is done immediately so the child sizes are set.
		if (GraphicsEnvironment.isHeadless()) {
			getLayout().layoutContainer(this);
		}

	}

	/**
	 * The null checks matter because the JPanel constructor can call setFont before the labels
	 * exist. Text is enlarged by 5/4 with details or 5/3 without, so 12 pt becomes 15 or 20 pt;
	 * flag mode leaves the subtitle label's font alone.
	 */
	public void setFont(Font font) {

		super.setFont(font);

		if (!displayFlags) {
			if (subtitleLabel != null) {

				if (displayDetails) {
					subtitleLabel.setFont(font.deriveFont(Font.BOLD,
							5 * font.getSize() / 4f));
				} else {
					subtitleLabel.setFont(font.deriveFont(Font.BOLD,
							5 * font.getSize() / 3f));
				}
			}
		}
		if (displayDetails) {
			if (stepLabel != null) {
				stepLabel.setFont(font);
			}
		}
	}

	public JLabel getSubtitleLabel() {
		return subtitleLabel;
	}

	public void setSubtitleLabel(JLabel subtitleLabel) {
		this.subtitleLabel = subtitleLabel;
	}

	public boolean isDisplayFlags() {
		return displayFlags;
	}

	public void setDisplayFlags(boolean displayFlags) {
		this.displayFlags = displayFlags;
	}

}
