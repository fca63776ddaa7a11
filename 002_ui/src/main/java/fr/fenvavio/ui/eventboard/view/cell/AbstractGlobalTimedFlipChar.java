package fr.fenvavio.ui.eventboard.view.cell;

import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;

/**
 * Caractère à volets animé par le GlobalTimer. Chaque évènement "flip" avance le caractère
 * affiché d'une place vers le caractère cible dans l'alphabet (espace, A-Z, 0-9; une cible hors
 * alphabet est affichée d'un coup), chaque évènement "flipSequence" avance l'image du volet.
 * Le dessin du caractère est laissé à la sous-classe.
 */
public abstract class AbstractGlobalTimedFlipChar extends JComponent {

	private static final long serialVersionUID = 1L;
	private static final String ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/** Nombre d'images d'un volet (évènements "flipSequence" par cycle du GlobalTimer). */
	private static final int FLAP_FRAMES = 6;

	private volatile char targetChar;
	private volatile char currentChar;
	private char previousChar;
	private int flapFrame = FLAP_FRAMES;

	public AbstractGlobalTimedFlipChar(char initialChar) {
		this.currentChar = initialChar;
		this.previousChar = initialChar;
		this.targetChar = initialChar;
		GlobalTimer.getInstance().addComponent(this);
	}

	public void setTargetChar(char targetChar) {
		this.targetChar = targetChar;
	}

	public boolean isReachedChar() {
		return currentChar == targetChar;
	}

	void updateFlip(ActionEvent event) {
		if ("flip".equals(event.getActionCommand())) {
			char target = targetChar;
			if (currentChar != target) {
				previousChar = currentChar;
				if (ALPHABET.indexOf(target) < 0) {
					currentChar = target;
				} else {
					// caractère suivant, en bouclant sur l'alphabet
					currentChar = ALPHABET.charAt((ALPHABET.indexOf(currentChar) + 1) % ALPHABET.length());
				}
				flapFrame = 0;
			}
		} else if ("flipSequence".equals(event.getActionCommand())) {
			if (flapFrame < FLAP_FRAMES) {
				flapFrame++;
				repaint();
			}
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		paintChar(g, previousChar, currentChar, flapFrame);
	}

	/**
	 * Dessine le caractère.
	 * @param g Contexte graphique
	 * @param previousChar Caractère quitté par le volet en cours
	 * @param shownChar Caractère affiché
	 * @param flapFrame Image du volet, de 0 (début du flip) à 6 (volet tombé)
	 */
	protected abstract void paintChar(Graphics g, char previousChar, char shownChar, int flapFrame);

}
