package fr.fenvavio.ui.timeline_alerts.views;

import fr.fenvavio.ui.timeline_alerts.model.ChannelModel;
import fr.fenvavio.ui.timeline_alerts.model.DisplayAlertsConditionOnCategory;
import fr.fenvavio.ui.timeline_alerts.model.TimelineAlertModel;
import fr.fenvavio.ui.timeline_alerts.model.TimelineAlertZoneConfigModel;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/*
 * Classe utilisée par la vue pour afficher les alertes d'une zone.
 * Utilise des TimelineAlertCellPanel pour montrer les alertes.
 */
public class TimelineAlertContainerPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	// liste des composants de la vue
	private List<TimelineAlertCellPanel> cellList;
	// reference au modele de configuration de la vue
	private TimelineAlertZoneConfigModel configModel;
	// header label
	private JLabel headerPanel;
	
	public TimelineAlertContainerPanel(TimelineAlertZoneConfigModel configModel) {
		this.configModel = configModel;
		// Allocation d'une liste avec une capacite initiale
		this.cellList = new ArrayList<TimelineAlertCellPanel>(
				this.configModel.getNumberOfRows());
	}

	/**
	 * Each call adds a header and a new set of cells to the panel and cellList. Nothing is removed
	 * first.
	 */
	public void update(TimelineAlertZoneConfigModel configModel) {

		this.configModel = configModel;
		this.setOpaque(configModel.isOpaque());
		this.setDoubleBuffered(true);
		this.setBounds(configModel.getX(), configModel.getY(),
				configModel.getWidth(), configModel.getHeight());
		
		int realNumberOfRows = configModel.getNumberOfRows();
		// add header panel
		if(configModel.getLabelText() != null && !configModel.getLabelText().isEmpty()) {
			headerPanel = new JLabel(configModel.getLabelText());
			headerPanel.setForeground(Color.WHITE);
			// Header is 1.5 times the base size; for example, 12 becomes 18.
			headerPanel.setFont(configModel.getFont().deriveFont(Font.BOLD, 3f * configModel.getFont().getSize() / 2f));
			this.add(headerPanel);
			// The header takes one grid row. With 5 rows at height 600, there are 6 rows and each
			// cell is given 100.
			realNumberOfRows+=1;
		}

		// allocations et ajouts des composants
		this.setLayout(new GridLayout(realNumberOfRows,
				1, 0, 0));
		for (int i = 0; i < configModel.getNumberOfRows(); i++) {
			TimelineAlertCellPanel cell = new TimelineAlertCellPanel(
					configModel.getFont(), configModel.isOpaque(), configModel.getHeight()/realNumberOfRows);
			cell.reset();
			this.cellList.add(cell);
			this.add(cell);
		}
		

		// force layout when headless
		if (GraphicsEnvironment.isHeadless()) {
			getLayout().layoutContainer(this);
		}

	}
	
	private static boolean isEnabled(ChannelModel channel, Function<ChannelModel, Boolean> flag) {
		// A null channel counts as enabled; a null flag counts as disabled.
		return channel == null || Boolean.TRUE.equals(flag.apply(channel));
	}

	private static boolean displayMfAlerts(ChannelModel channel, TimelineAlertModel alert) {
		return isEnabled(channel, ChannelModel::getDisplayMfAlerts)
				&& alert.isFileIsMissing();
	}

	private static boolean displayQcAlerts(ChannelModel channel, TimelineAlertModel alert) {
		// QC alerts exclude status "PAD" ignoring case, while start mode must equal "Manual"
		// exactly.
		return isEnabled(channel, ChannelModel::getDisplayQcAlerts)
				&& !"PAD".equalsIgnoreCase(alert.getStatus());
	}

	private static boolean displayStartModeAlerts(ChannelModel channel, TimelineAlertModel alert) {
		return isEnabled(channel, ChannelModel::getDisplayStartModeAlerts)
				&& "Manual".equals(alert.getStartMode());
	}

	private static boolean displaySubtitleAlerts(ChannelModel channel, TimelineAlertModel alert) {
		return isEnabled(channel, ChannelModel::getDisplaySubtitleAlerts)
				&& alert.isSubtitleIsMissing();
	}
	
	public void updateData(Collection<TimelineAlertModel> ingestGroupModelCollection) {

		// filtrage des ingests correspondants au canal de la vue
		// suivant la configuration
		
		final ArrayList<TimelineAlertModel> filteredElementList = new ArrayList<TimelineAlertModel>();
		Date dateNow = new Date();
		for (TimelineAlertModel elementModel : ingestGroupModelCollection) {
			
			// Determinate if the element have to be displayed based on the channel name
			boolean isElementChannelAccepted = false;
			
			// An empty channel map accepts every channel. Otherwise an unlisted channel is
			// rejected, and a listed one needs at least one enabled alert kind that applies to
			// this alert.
			if (configModel.getChannelMap().isEmpty()) {
				isElementChannelAccepted = true;
			} else if (configModel.getChannelMap().containsKey(
					elementModel.getChannelId())) {
				final ChannelModel channel = configModel.getChannelMap().get(elementModel.getChannelId());
				isElementChannelAccepted = displayMfAlerts(channel, elementModel)
						|| displayQcAlerts(channel, elementModel)
						|| displayStartModeAlerts(channel, elementModel)
						|| displaySubtitleAlerts(channel, elementModel);
			}
			
			// Determinate if the element have to be displayed based on the alert category
			boolean alertHaveToBeDisplayedOnCategory = configModel.getDisplayAlertCategories().isEmpty()
					// Alert have to be displayed according to configuration
					|| (configModel.getDisplayAlertCategories().containsKey(elementModel.getType()) 
					&& configModel.getDisplayAlertCategories().get(elementModel.getType()).isAlertOnCategoryHaveToBeDisplayed(elementModel.getStartDate(), dateNow))
					// if Type contains "Episode"
					|| (elementModel.getType().contains("Episode") && configModel.getDisplayAlertCategories().containsKey("Episode") 
					&& configModel.getDisplayAlertCategories().get("Episode").isAlertOnCategoryHaveToBeDisplayed(elementModel.getStartDate(), dateNow))
					// Alert on category not found 
					|| (( elementModel.getType().isEmpty() || !configModel.getDisplayAlertCategories().containsKey(elementModel.getType())) 
					&& configModel.getDisplayAlertCategories().containsKey("defaultCategory")
					&& configModel.getDisplayAlertCategories().get("defaultCategory").isAlertOnCategoryHaveToBeDisplayed(elementModel.getStartDate(), dateNow));
			
			
			// if all conditions are respected the element is added to the list of al displayed elements
			if (isElementChannelAccepted && alertHaveToBeDisplayedOnCategory){
				filteredElementList.add(elementModel);
			}
		}

		final Iterator<TimelineAlertModel> iterator = filteredElementList
				.iterator();
		// Only the first cellList.size() filtered alerts are shown, in collection order. The
		// remaining cells are reset.
		for (int i = 0; i < cellList.size(); i++) {
			if (iterator.hasNext()) {
				TimelineAlertModel alertModel = iterator.next();
				// Null when the map lacks this channel, for example when it is empty; the helpers
				// then treat every alert kind as enabled.
				ChannelModel channel = configModel.getChannelMap().get(alertModel.getChannelId());

				// One grid row each for the cells and the header, if any. For example, height 600
				// with 5 cells and a header passes 100 per cell.
				cellList.get(i).update(alertModel, getHeight() / ((GridLayout) getLayout()).getRows(),
					configModel.isDisplayTimer(),
					configModel.isDisplayFlags(),
					configModel.isDisplayStepStatus(),
				displayMfAlerts(channel, alertModel),
				displayQcAlerts(channel, alertModel),
				displayStartModeAlerts(channel, alertModel),
				displaySubtitleAlerts(channel, alertModel));
			} else {
				cellList.get(i).reset();
			}
		}

		// Validation and repaint are queued on the event dispatch thread. The headless layout
		// below runs at once on the calling thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				TimelineAlertContainerPanel.this.validate();
				TimelineAlertContainerPanel.this.repaint();
			}
		});

		// force layout when headless
		if (GraphicsEnvironment.isHeadless()) {
			getLayout().layoutContainer(this);
		}

	}
}
