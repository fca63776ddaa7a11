/*
 * Shows a three-column weather forecast, with each column giving an icon and the hour at which a
 * forecast period ends. A daemon timer fetches the forecast XML every five minutes from a URL
 * built from the location query and parses it. Label changes are then handed to the event dispatch
 * thread. The timer starts in the constructor, is cancelled in removeNotify and restarts in
 * addNotify. Resizing the widget fits the inner panel to the content area, and resizing that panel
 * splits it into three equal columns.
 */
package fr.fenvavio.ui.flat.Weather;

import fr.fenvavio.common.Xml2Utils;
import fr.fenvavio.ui.Components.JLabelImage;
import fr.fenvavio.ui.widget.Widget;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.IOException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Weather extends Widget implements ComponentListener {

	private static final long serialVersionUID = 1L;
	private final URL url;

	@Override
	public void componentShownListener() {

	}

	@Override
	public void componentHiddenListener() {
	}

	private Color textColor1 = Color.white;
	private Color bkcolor1 = Color.decode("#143164");

	private JPanel panel = new JPanel();
	private final JLabelImage bloc1 = new JLabelImage();
	private final JLabelImage bloc2 = new JLabelImage();
	private final JLabelImage bloc3 = new JLabelImage();

	public void start() {
		// Cancelling any running timer first means repeated calls never leave two timers fetching
		// at once.
		stop();
		// A daemon thread, so the refresh timer alone does not keep the JVM running.
		this.timer = new Timer("Weather", true);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					update();
				} catch (JDOMException | IOException | RuntimeException e) {
					e.printStackTrace();
					// A failed update is retried once at once; if that also fails, it is only
					// printed and the next try waits for the next 300000 ms tick.
					try {
						update();
					} catch (JDOMException | IOException | RuntimeException e1) {
						e1.printStackTrace();
					}
				}
			}
		}, 0, 5 * 60 * 1000);
	}

	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// The constructor has already started the timer, so this only restarts it after
		// removeNotify stopped it.
		if (this.timer == null) {
			start();
		}
	}

	@Override
	public void removeNotify() {
		stop();
		super.removeNotify();
	}

	private Timer timer;

	public Weather(String WOEID) throws IOException, JDOMException {
		super(10);
		// The panel is resized whenever updateSize sets its bounds, and that resize lays out the
		// three labels again.
		this.panel.addComponentListener(new ComponentListener() {
			@Override
			public void componentResized(ComponentEvent e) {
				updatePanelSize();
			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentShown(ComponentEvent e) {
			}

			@Override
			public void componentHidden(ComponentEvent e) {
			}
		});

		setBackground(bkcolor1);
		this.addComponentListener(this);
		setLayout(null);

		this.panel.setOpaque(false);
		this.panel.setLayout(null);

		this.bloc1.setVerticalAlignment(SwingConstants.BOTTOM);
		this.bloc1.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.bloc1.setHorizontalTextPosition(SwingConstants.CENTER);
		this.bloc1.setHorizontalAlignment(SwingConstants.CENTER);
		this.bloc1.setForeground(textColor1);
		this.bloc1.setFont(Font.decode("Arial-15"));
		panel.add(this.bloc1);
		this.bloc2.setVerticalAlignment(SwingConstants.BOTTOM);
		this.bloc2.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.bloc2.setHorizontalTextPosition(SwingConstants.CENTER);
		this.bloc2.setHorizontalAlignment(SwingConstants.CENTER);
		this.bloc2.setForeground(textColor1);
		this.bloc2.setFont(Font.decode("Arial-15"));
		panel.add(this.bloc2);
		this.bloc3.setVerticalAlignment(SwingConstants.BOTTOM);
		this.bloc3.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.bloc3.setHorizontalTextPosition(SwingConstants.CENTER);
		this.bloc3.setHorizontalAlignment(SwingConstants.CENTER);
		this.bloc3.setForeground(textColor1);
		this.bloc3.setFont(Font.decode("Arial-15"));
		panel.add(this.bloc3);

		add(panel);

		// The URL is assigned before start because the first timer run has no delay and calls
		// update on another thread, which reads it.
		url = OpenWeatherMapUrl.build("forecast", WOEID);

		start();
	}

	private void update() throws JDOMException, IOException {
		Document doc = Xml2Utils.getDocument(getXmlRSS());
		int i = 1;
		// A slot number advances only for entries whose end time is still ahead. For example, with
		// two past entries and then three future ones, all of the first three write bloc1, the
		// next two write bloc2 and bloc3, and later entries match no case. Because invokeLater
		// keeps order, bloc1 ends up showing the first future entry.
		for (Element time : doc.getRootElement().getChild("forecast").getChildren("time")) {
			// The pattern has no zone, so the times are read in the JVM's default zone.
			DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
			DateTime to = formatter.parseDateTime(time.getAttributeValue("to"));
			String text = to.getHourOfDay() + "h";
			// The icon file is named after the symbol element's var attribute.
			String image = "/resources/images/Weather/" + time.getChild("symbol").getAttributeValue("var") + ".png";
			// The labels are changed on the event dispatch thread, not on the timer thread.
			switch (i) {
			case 1:
				SwingUtilities.invokeLater(() -> {
					this.bloc1.setText(text);
					this.bloc1.setImageRessource(image);
				});
				break;
			case 2:
				SwingUtilities.invokeLater(() -> {
					this.bloc2.setText(text);
					this.bloc2.setImageRessource(image);
				});
				break;
			case 3:
				SwingUtilities.invokeLater(() -> {
					this.bloc3.setText(text);
					this.bloc3.setImageRessource(image);
				});
				break;
			}
			if (to.isAfterNow()) {
				i++;
			}
		}
	}

	public static void main(String[] arg) throws InterruptedException, IOException, JDOMException {

		final JFrame jframe = new JFrame();
		jframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jframe.setLayout(null);
		jframe.setBounds(0, 0, 640, 480);
		jframe.setVisible(true);
		jframe.getContentPane().setBackground(Color.decode("#143164"));

		// Demo: the widget starts at 320x240 and is shrunk to 200x120 after five seconds to show
		// the resize handling.
		Weather w = new Weather("q=Rouen,fr");
		jframe.add(w);
		w.setBounds(0, 0, 320, 240);
		Thread.sleep(5000);
		w.setBounds(0, 0, 200, 120);

	}

	/**
	 * Returns the raw text that update parses into a document.
	 */
	protected String getXmlRSS() throws IOException {
		return OpenWeatherMapUrl.read(this.url);
	}

	@Override
	public void componentResized(ComponentEvent e) {
		updateSize();
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	public void updateSize() {
		Rectangle inner = getInnerContentSize();
		this.panel.setBounds(inner);
	}

	public void updatePanelSize() {
		Rectangle inner = getInnerContentSize();
		// The font size is a quarter of the inner height. For a 200x120 area this gives Arial-30,
		// with columns 66 pixels wide at x = 0, 66 and 133, where integer division drops the
		// remainder.
		Font f = Font.decode("Arial-" + (inner.height / 4));
		this.bloc1.setFont(f);
		this.bloc1.setBounds(0, 0, inner.width / 3, inner.height);
		this.bloc2.setFont(f);
		this.bloc2.setBounds(inner.width / 3, 0, inner.width / 3, inner.height);
		this.bloc3.setFont(f);
		this.bloc3.setBounds(2 * inner.width / 3, 0, inner.width / 3, inner.height);
	}

}
