/*
 * Shows current weather as an icon, a temperature, a wind speed and a description, refreshed from
 * OpenWeatherMap XML every five minutes. A daemon Timer calls update, which fetches through
 * OpenWeatherMapUrl, parses the document off the event thread and posts the label changes to it.
 * The constructor starts the timer, removeNotify stops it, and addNotify starts it again once
 * stopped. Child labels are placed by hand in updateBounds, which runs on every resize.
 */
package fr.fenvavio.ui.flat.Weather;

import fr.fenvavio.common.Xml2Utils;
import fr.fenvavio.ui.Components.JLabelImage;
import fr.fenvavio.ui.widget.Widget;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * 
 * Show current weather informations
 * 
 * Info retrieval via OpenWeatherMap API (https://openweathermap.org) 
 * 
 */
public class CurrentWeather extends Widget implements ComponentListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Weather report url
	 */
	private URL url;
	/**
	 * Color of the weather forecast text
	 */
	private Color textColor1 = Color.white;
	/**
	 * First bloc with weather icon
	 */
	private JLabelImage bloc1 = new JLabelImage();
	/**
	 * second bloc with temperature
	 */
	private JLabelImage bloc2 = new JLabelImage();
	/**
	 * Third bloc with wind
	 */
	private JLabelImage bloc3 = new JLabelImage();
	/**
	 * Fourth bloc with weather informations
	 */
	private JLabel bloc4 = new JLabel();
	/**
	 * Label with license
	 */
	private JLabel license = new JLabel();

	/**
	 * Null while stopped; because start calls stop first, at most one timer is live.
	 */
	private Timer timer;

	/**
	 * Cancels any earlier timer, then fetches at once and every 300,000 ms (5 min). A failed fetch
	 * is retried once right away; a second failure waits for the next period. Catching
	 * RuntimeException keeps a parse error from ending the Timer thread, which would cancel all
	 * later runs.
	 */
	public void start() {
		this.stop();
		this.timer = new Timer("CurrentWeather", true);
		this.timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				try {
					CurrentWeather.this.update();
				} catch (JDOMException | IOException | RuntimeException e) {
					e.printStackTrace();
					try {
						CurrentWeather.this.update();
					} catch (JDOMException | IOException | RuntimeException e1) {
						e1.printStackTrace();
					}
				}
			}
		}, 0, 5 * 60 * 1000);
	}

	public void stop() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if (this.timer == null) {
			this.start();
		}
	}

	@Override
	public void removeNotify() {
		this.stop();
		super.removeNotify();
	}

	/**
	 * City identifier (see <a href="https://openweathermap.org/find?q=">https://openweathermap.org/find?q=</a>...)
	 * @param WOEID	Town identifier
	 * @throws MalformedURLException if any error occures on building of URL
	 */
	public void setWoeid(final String WOEID) throws MalformedURLException {
		// Only replaces the URL; the running timer reads it again at its next run.
		this.url = OpenWeatherMapUrl.build("weather", WOEID);
	}

	/**
	 * 
	 * @param WOEID
	 *            Town identifier (see <a href=
	 *            "https://openweathermap.org/find?q=">https://openweathermap.org/find?q=</a>...)
	 * @throws IOException
	 * @throws JDOMException
	 */
	public CurrentWeather(final String WOEID) throws IOException, JDOMException {
		super(11);
		this.addComponentListener(this);
		this.setOpaque(false);
		// With a null layout, children get sizes only from updateBounds.
		this.setLayout(null);

		this.bloc1.setVerticalAlignment(SwingConstants.CENTER);
		this.bloc1.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.bloc1.setHorizontalTextPosition(SwingConstants.CENTER);
		this.bloc1.setHorizontalAlignment(SwingConstants.CENTER);
		this.bloc1.setForeground(this.textColor1);
		this.bloc1.setFont(Font.decode("Arial-15"));
		this.add(this.bloc1);

		this.bloc2.setVerticalAlignment(SwingConstants.CENTER);
		this.bloc2.setHorizontalAlignment(SwingConstants.LEFT);
		this.bloc2.setForeground(this.textColor1);
		this.bloc2.setFont(Font.decode("Arial-15"));
		this.bloc2.setImageRessource("/resources/images/Weather/small_thermometer.png");
		this.add(this.bloc2);

		this.bloc3.setVerticalAlignment(SwingConstants.CENTER);
		this.bloc3.setHorizontalAlignment(SwingConstants.LEFT);
		this.bloc3.setForeground(this.textColor1);
		this.bloc3.setFont(Font.decode("Arial-15"));
		this.bloc3.setImageRessource("/resources/images/Weather/wind-power.png");
		this.add(this.bloc3);

		this.bloc4.setHorizontalAlignment(SwingConstants.LEFT);
		this.bloc4.setForeground(this.textColor1);
		this.bloc4.setFont(Font.decode("Arial-15"));
		this.add(this.bloc4);

		this.license.setHorizontalAlignment(SwingConstants.LEFT);
		this.license.setForeground(Color.DARK_GRAY);
		this.license.setFont(Font.decode("Arial-7"));
		this.license.setText("Powered by OpenWeatherMap(C)");
		this.add(this.license);

		// prepare data feed URL
		this.url = OpenWeatherMapUrl.build("weather", WOEID);
		// Starts before the widget has a size, so the first update may compute fonts from a height
		// of 0; updateBounds sets them again on resize.
		this.start();
	}

	@Override
	public void updateBounds() {
		// Splits the height into three rows; e.g. height 128 gives rows of 42 px and an 85 px
		// icon, with fonts of 28 px for the icon text and 21 px for temperature and wind.
		final var secondColumnsHeight = (this.getHeight() / 3);
		final var iconSize = (2 * this.getHeight() / 3);
		this.bloc1.setFont(Font.decode("Arial-" + (2 * secondColumnsHeight / 3)));
		this.bloc1.setBounds(5, 0, iconSize, 2 * this.getHeight() / 3);
		this.bloc2.setFont(Font.decode("Arial-" + (secondColumnsHeight / 2)));
		this.bloc2.setBounds(iconSize + 10, 0, this.getWidth() - iconSize - 10, secondColumnsHeight);
		this.bloc3.setFont(Font.decode("Arial-" + (secondColumnsHeight / 2)));
		this.bloc3.setBounds(iconSize + 10, secondColumnsHeight, this.getWidth() - iconSize - 10, secondColumnsHeight);
		// Descriptions over 16 characters use the smaller font (21 rather than 28 px at height
		// 128).
		if (this.bloc4.getText().length() > 16) {
			this.bloc4.setFont(Font.decode("Arial-" + (secondColumnsHeight / 2)));
		} else {
			this.bloc4.setFont(Font.decode("Arial-" + (2 * secondColumnsHeight / 3)));
		}
		this.bloc4.setBounds(0, 2 * secondColumnsHeight, this.getWidth(), secondColumnsHeight);
		// The license line fills the bottom 7 px, overlapping the end of the third row.
		this.license.setBounds(0, this.getHeight() - 7, this.getWidth(), 7);
	}

	/**
	 * Parse XML description, create image & informations for weather widget, and update in GUI thread
	 * 
	 * @throws JDOMException
	 * @throws IOException
	 */
	private void update() throws JDOMException, IOException {
		// Runs on the timer thread; a missing element gives a NullPointerException and an empty
		// description a StringIndexOutOfBoundsException, both caught by the timer task.
		Document doc = Xml2Utils.getDocument(this.getXmlRSS());
		Element current = doc.getRootElement();
		// parsing data
		final String status = current.getChild("weather").getAttributeValue("value");
		// Capitalises only the first letter, e.g. "light rain" becomes "Light rain".
		final var text = status.substring(0, 1).toUpperCase() + status.substring(1);
		final var temp = Double.parseDouble(current.getChild("temperature").getAttributeValue("value"));
		// Truncates toward zero: 21.7 shows as 21°C and -0.5 as 0°C.
		final var text2 = (int) temp + "°C";
		final var wind = Double.parseDouble(current.getChild("wind").getChild("speed").getAttributeValue("value"));
		// Multiplies by 3.6, the metres-per-second to km/h factor, then truncates; 5.5 gives 19
		// km/h.
		final var text3 = (int) (wind * 3.6) + " km/h";
		// The icon file is chosen by the weather element's icon code and loaded from the classpath
		// images folder.
		final var image = "/resources/images/Weather/" + current.getChild("weather").getAttributeValue("icon") + ".png";

		// update displayed data
		final var secondColumnsHeight = (this.getHeight() / 3);
		if (text.length() > 16) {
			SwingUtilities.invokeLater(() -> CurrentWeather.this.bloc4.setFont(Font.decode("Arial-" + (secondColumnsHeight / 2))));
		} else {
			SwingUtilities.invokeLater(() -> CurrentWeather.this.bloc4.setFont(Font.decode("Arial-" + (2 * secondColumnsHeight / 3))));
		}
		// All label writes happen in one event-thread task, so the four blocks change together.
		SwingUtilities.invokeLater(() -> {
			CurrentWeather.this.bloc1.setImageRessource(image);
			CurrentWeather.this.bloc2.setText(text2);
			CurrentWeather.this.bloc3.setText(text3);
			CurrentWeather.this.bloc4.setText(text);
		});
	}

	/**
	 * Demo: one widget in a 640 x 480 window, sized on the event thread; the location string goes
	 * into the request query.
	 */
	public static void main(final String[] args) throws InterruptedException, IOException, JDOMException {
		final var jframe = new JFrame();
		jframe.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		jframe.setLayout(null);
		jframe.setBounds(0, 0, 640, 480);
		jframe.setVisible(true);
		jframe.getContentPane().setBackground(Color.black);

		final var w = new CurrentWeather("q=Riga,lv");
		jframe.getContentPane().add(w);
		SwingUtilities.invokeLater(() -> w.setBounds(0, 0, 256, 128));

		Thread.sleep(5000);
		SwingUtilities.invokeLater(() -> {});
	}

    /**
     * Returns the whole response body for the current URL as text; update parses whatever this
     * returns.
     */
    protected String getXmlRSS() throws IOException {
		return OpenWeatherMapUrl.read(this.url);
    }

    /**
     * Widget hooks with nothing to do here.
     */
    @Override
	public void componentHiddenListener() {

	}

	@Override
	public void componentShownListener() {

	}

	@Override
	public void componentResized(final ComponentEvent e) {
		this.updateBounds();
	}

	@Override
	public void componentMoved(final ComponentEvent e) {
		// Nothing to do
	}

	@Override
	public void componentShown(final ComponentEvent e) {
		// Nothing to do
	}

	@Override
	public void componentHidden(final ComponentEvent e) {
		// Nothing to do

	}

}
