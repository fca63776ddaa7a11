/*
 * Shows events as a fixed grid of rows with the control panel below. init sizes the grid from the
 * configuration and must run before update, which reads that configuration. update, called as an
 * Observer, fills each row from the controller's data model for the current index. dispose stops
 * the shared timers and detaches this panel from them.
 */
package fr.fenvavio.ui.eventboard.view;

import fr.fenvavio.ui.eventboard.controller.EventBoardController;
import fr.fenvavio.ui.eventboard.model.config.EventBoardModel;
import fr.fenvavio.ui.eventboard.model.data.AbstractEventFieldModel;
import fr.fenvavio.ui.eventboard.model.data.EventModel;
import fr.fenvavio.ui.eventboard.view.cell.GlobalTimer;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Tableau d'évènements: une ligne par évènement de la page (ou du groupe) courante, puis le
 * panneau de contrôle.
 */
public class EventBoardPanel extends JPanel implements Observer {

	private static final long serialVersionUID = 1L;
	private final EventBoardController controller;
	private final EventBoardControlPanel eventBoardControlPanel;
	private final JPanel rowsPanel = new JPanel();
	private final List<JPanel> rowPanelList = new ArrayList<>();
	/**
	 * Null until init, and update dereferences it.
	 */
	private EventBoardModel configModel;

	public EventBoardPanel(EventBoardController controller) {
		this.controller = controller;
		this.eventBoardControlPanel = new EventBoardControlPanel(controller);
		this.setLayout(new BorderLayout());
	}

	public void init(EventBoardModel configModel) {
		this.configModel = configModel;
		// Clearing first lets init run again with a new row count without stacking old rows.
		this.removeAll();
		rowsPanel.removeAll();
		rowPanelList.clear();
		// One column with numberOfRows rows. A row count of 0 leaves the board empty.
		rowsPanel.setLayout(new GridLayout(configModel.getNumberOfRows(), 1));
		for (int i = 0; i < configModel.getNumberOfRows(); i++) {
			// One row with any number of columns, one label per event field.
			JPanel rowPanel = new JPanel(new GridLayout(1, 0));
			rowPanelList.add(rowPanel);
			rowsPanel.add(rowPanel);
		}
		this.add(rowsPanel, BorderLayout.CENTER);
		this.add(eventBoardControlPanel, BorderLayout.SOUTH);
		this.revalidate();
		this.repaint();
	}

	@Override
	public void update(Observable o, Object arg) {
		int rows = rowPanelList.size();
		List<EventModel> eventModelList;
		int first;
		if (configModel.isEventGroupSorting()) {
			// une page par groupe
			eventModelList = new ArrayList<>(controller.getDataModel().getEventModelGroupSubSet(configModel.getEventGroupList().get(controller.getIndex())));
			first = 0;
		} else {
			// liste unique paginée
			eventModelList = new ArrayList<>(controller.getDataModel().getEventModelMixedSubSet());
			// Pages are consecutive slices of the list. With 5 rows and index 2, events 10 to 14
			// are shown.
			first = controller.getIndex() * rows;
		}
		for (int i = 0; i < rows; i++) {
			JPanel rowPanel = rowPanelList.get(i);
			rowPanel.removeAll();
			// Rows past the end of the list are left empty. This is the case on a partial last
			// page.
			if (first + i < eventModelList.size()) {
				for (AbstractEventFieldModel field : eventModelList.get(first + i).getEventFieldMap().values()) {
					rowPanel.add(new JLabel(field.getText()));
				}
			}
		}
		// Revalidate is needed because components were added, so the layout is recomputed before
		// the repaint.
		this.revalidate();
		this.repaint();
	}

	/**
	 * Redessine le tableau (appelé par le GlobalTimer pendant les flips).
	 */
	public void refresh() {
		this.repaint();
	}

	public void dispose() {
		// Stopping the timers and clearing the reference keeps GlobalTimer from calling refresh on
		// a discarded panel.
		GlobalTimer.getInstance().stopTimers();
		GlobalTimer.getInstance().setEventBoardPanel(null);
		rowsPanel.removeAll();
		rowPanelList.clear();
		this.removeAll();
	}

	public EventBoardControlPanel getEventBoardControlPanel() {
		return eventBoardControlPanel;
	}

}
