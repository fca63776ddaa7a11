/*
 * Starts one local HttpServer and sets openweathermap.url and openweathermap.appid system
 * properties to it. CurrentWeather and Weather then fill their labels from the XML answers in
 * CURRENT and FORECAST. The fail flag turns every answer into an error to check that earlier
 * content stays. Labels must only change on the event thread. The last check sets the URL property
 * to empty and expects OpenWeatherMapUrl to fall back to the public service.
 */
package fr.fenvavio.ui.flat.Weather;

import static fr.fenvavio.ui.SwingTests.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Both widgets fetch through OpenWeatherMapUrl from a local server that openweathermap.url points at.
 */
class WeatherWidgetsTest {

	/**
	 * −3.7 °C, wind speed 5, a lower-case description and icon 10d.
	 */
	static final String CURRENT = "<current><temperature value=\"-3.7\"/><wind><speed value=\"5\"/></wind>"
			+ "<weather value=\"pluie légère\" icon=\"10d\"/></current>";
	/**
	 * The first period lies in the past and the other four in the future. Only 02d, 03d and 04d
	 * are expected, so the past one and the fourth future one are left out.
	 */
	static final String FORECAST = "<weatherdata><forecast>"
			+ "<time from=\"2000-01-01T00:00:00\" to=\"2000-01-01T03:00:00\"><symbol var=\"01n\"/></time>"
			+ "<time from=\"2100-01-01T03:00:00\" to=\"2100-01-01T06:00:00\"><symbol var=\"02d\"/></time>"
			+ "<time from=\"2100-01-01T06:00:00\" to=\"2100-01-01T09:00:00\"><symbol var=\"03d\"/></time>"
			+ "<time from=\"2100-01-01T09:00:00\" to=\"2100-01-01T12:00:00\"><symbol var=\"04d\"/></time>"
			+ "<time from=\"2100-01-01T12:00:00\" to=\"2100-01-01T15:00:00\"><symbol var=\"09d\"/></time>"
			+ "</forecast></weatherdata>";

	static HttpServer server;
	static final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * When set, the server answers 500 with no body.
	 */
	static volatile boolean fail;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			requests.add(ex.getRequestURI().toString());
			// Paths ending in /weather get the current answer; any other path gets the forecast.
			final var body = (ex.getRequestURI().getPath().endsWith("/weather") ? CURRENT : FORECAST)
					.getBytes(StandardCharsets.UTF_8);
			// A length of -1 sends no body.
			ex.sendResponseHeaders(fail ? 500 : 200, fail ? -1 : body.length);
			if (!fail) {
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		server.start();
		System.setProperty("openweathermap.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		System.setProperty("openweathermap.appid", "k");
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
		System.clearProperty("openweathermap.url");
		System.clearProperty("openweathermap.appid");
	}

	static JLabel label(final JComponent parent, final int index) {
		return (JLabel) parent.getComponent(index);
	}

	/**
	 * The icon description holds the resource path it was loaded from.
	 */
	static String icon(final JLabel label) {
		return label.getIcon() == null ? null : ((ImageIcon) label.getIcon()).getDescription();
	}

	@Test
	void currentWeatherShowsDescriptionTemperatureWindAndIcon() throws Exception {
		final var w = new CurrentWeather("q=Riga,lv");
		w.setBounds(0, 0, 256, 128);
		// The fetch runs in the background, so the test waits for the capitalised description.
		await(() -> label(w, 3).getText().equals("Pluie légère"));
		w.stop();
		// −3.7 shown as −3: the fraction is cut off (rounding would give −4).
		assertEquals("-3°C", label(w, 1).getText());
		// 5 × 3.6 = 18.
		assertEquals("18 km/h", label(w, 2).getText());
		assertEquals("/resources/images/Weather/10d.png", icon(label(w, 0)));
		assertEquals("/resources/images/Weather/small_thermometer.png", icon(label(w, 1)));
		// Location, appid from the property, then xml mode, metric units and French language.
		assertTrue(requests.contains("/weather?q=Riga,lv&appid=k&mode=xml&units=metric&lang=fr"), requests::toString);
	}

	@Test
	void forecastFillsThreeSlotsWithTheNextPeriods() throws Exception {
		final var w = new Weather("q=Rouen,fr");
		final var panel = (JComponent) w.getComponent(0);
		final var offEventThread = new AtomicBoolean();
		// compareAndSet keeps the first true, so one off-thread icon change is enough to fail the
		// check.
		label(panel, 0).addPropertyChangeListener("icon", e -> offEventThread.compareAndSet(false, !SwingUtilities.isEventDispatchThread()));
		// the widget sets each slot's text before its icon
		await(() -> label(panel, 2).getText().equals("12h") && icon(label(panel, 2)) != null);
		w.stop();
		assertFalse(offEventThread.get(), "a label was changed off the event dispatch thread");
		assertEquals("6h", label(panel, 0).getText());
		assertEquals("/resources/images/Weather/02d.png", icon(label(panel, 0)));
		assertEquals("9h", label(panel, 1).getText());
		assertEquals("/resources/images/Weather/03d.png", icon(label(panel, 1)));
		assertEquals("/resources/images/Weather/04d.png", icon(label(panel, 2)));
	}

	@Test
	void failedFetchLeavesWidgetsAsTheyWere() throws Exception {
		final var current = new CurrentWeather("q=Riga,lv");
		final var forecast = new Weather("q=Rouen,fr");
		final var panel = (JComponent) forecast.getComponent(0);
		// Both widgets must have loaded once before the server starts failing.
		await(() -> "Pluie légère".equals(label(current, 3).getText()) && "12h".equals(label(panel, 2).getText()));
		fail = true;
		try {
			final var before = requests.size();
			// Restarting triggers a new fetch, which now fails.
			current.start();
			forecast.start();
			// each widget retries once at once
			await(() -> requests.size() >= before + 4);
			// A further pass through the event queue lets any pending label update run before the
			// checks.
			await(() -> true);
		} finally {
			fail = false;
			current.stop();
			forecast.stop();
		}
		// Values from the first successful fetch remain.
		assertEquals("-3°C", label(current, 1).getText());
		assertEquals("/resources/images/Weather/10d.png", icon(label(current, 0)));
		assertEquals("6h", label(panel, 0).getText());
		assertEquals("/resources/images/Weather/04d.png", icon(label(panel, 2)));
	}

	@Test
	void baseUrlDefaultsToTheServiceWhenThePropertyIsEmpty() throws Exception {
		// Saved here and restored in finally so the other tests keep the local server.
		final var set = System.getProperty("openweathermap.url");
		System.setProperty("openweathermap.url", "");
		try {
			// An empty property gives the public base URL with the same query layout.
			assertEquals("https://api.openweathermap.org/data/2.5/forecast?q=x&appid=k&mode=xml&units=metric&lang=fr",
					OpenWeatherMapUrl.build("forecast", "q=x").toString());
		} finally {
			System.setProperty("openweathermap.url", set);
		}
	}
}
