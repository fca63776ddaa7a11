/*
 * Navigation strip below the board. Both buttons send their clicks to the controller as its
 * ActionListener. As an Observer, the panel redraws the page label from the controller's current
 * and last index whenever the observed object notifies it.
 */
package fr.fenvavio.ui.eventboard.view;

import fr.fenvavio.ui.eventboard.controller.EventBoardController;

import java.awt.BorderLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Boutons page précédente / suivante et numéro de la page affichée.
 */
public class EventBoardControlPanel extends JPanel implements Observer {

	private static final long serialVersionUID = 1L;
	private final EventBoardController controller;
	private final JButton previousBtn = new JButton("<");
	private final JButton nextBtn = new JButton(">");
	private final JLabel pageLabel = new JLabel("", SwingConstants.CENTER);

	public EventBoardControlPanel(EventBoardController controller) {
		this.controller = controller;
		this.setLayout(new BorderLayout());
		this.setOpaque(false);
		// le contrôleur gère la navigation
		previousBtn.addActionListener(controller);
		nextBtn.addActionListener(controller);
		this.add(previousBtn, BorderLayout.WEST);
		this.add(pageLabel, BorderLayout.CENTER);
		this.add(nextBtn, BorderLayout.EAST);
	}

	@Override
	public void update(Observable o, Object arg) {
		// Indexes are zero-based and shown one-based. For example, index 0 with max index 2
		// displays "1 / 3".
		pageLabel.setText((controller.getIndex() + 1) + " / " + (controller.getMaxIndex() + 1));
	}

	public JButton getPreviousBtn() {
		return previousBtn;
	}

	public JButton getNextBtn() {
		return nextBtn;
	}

}
