package fr.fenvavio.ui.widget;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Affiche le titre du canal RSS et ses items, le plus récent en haut.
 */
public class RssSimpleJPanel extends RSSWidget {

	private static final long serialVersionUID = 1L;
	private static final Logger _log = LoggerFactory.getLogger(RssSimpleJPanel.class);
	private static final long PERIOD = 60000;

	private Timer _timer = null;
	/** Items shown, newest first; only read and written on the event thread. */
	private List<Item> shown = new ArrayList<Item>();

	public RssSimpleJPanel(URL rssURL, String login, String passwd) {
		super(rssURL, login, passwd);
	}

	public void start() {
		stop();
		_timer = new Timer("RSS", true);
		// First fetch at once, then every PERIOD ms after the previous one.
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					if (updateNewsFromUrl()) {
						final List<Item> items = new ArrayList<Item>(getNews().values());
						Collections.reverse(items);
						final String title = getChannelTitle();
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								shown = items;
								setTitleText(title);
								showItems();
							}
						});
					}
				} catch (Exception e) {
					_log.error("RSS {}", getRssURL(), e);
				}
			}
		}, 0, PERIOD);
	}

	public void stop() {
		if (_timer != null) {
			_timer.cancel();
		}
		_timer = null;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if (_timer == null) {
			start();
		}
	}

	@Override
	public void removeNotify() {
		stop();
		super.removeNotify();
	}

	@Override
	protected void updateBounds() {
		super.updateBounds();
		showItems();
	}

	/**
	 * One label per item, from the top of the inner content area, as many as fit.
	 */
	private void showItems() {
		removeAll();
		Rectangle inner = getInnerContentSize();
		int y = inner.y;
		for (Item item : shown) {
			if (y + titleSize > inner.y + inner.height) {
				break;
			}
			JLabel label = new JLabel(item.getTitle());
			label.setForeground(getForeground());
			label.setBounds(inner.x, y, inner.width, titleSize);
			add(label);
			y += titleSize;
		}
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		paintNdsWidgetStyle1(g);
	}

	@Override
	public void componentShownListener() {
	}

	@Override
	public void componentHiddenListener() {
	}
}
