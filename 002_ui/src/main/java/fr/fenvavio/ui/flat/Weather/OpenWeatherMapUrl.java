package fr.fenvavio.ui.flat.Weather;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Construit l'URL d'appel OpenWeatherMap et lit la reponse XML.
 * 
 * La cle API est lue depuis :
 *   -Dopenweathermap.appid=... ou la variable d'environnement OPENWEATHERMAP_APPID.
 * Si la localisation contient deja "&appid=", elle est utilisee telle quelle.
 * L'URL de base est lue depuis -Dopenweathermap.url=... (par defaut https://api.openweathermap.org/data/2.5/).
 */
final class OpenWeatherMapUrl {

	private static final Logger _log = LoggerFactory.getLogger(OpenWeatherMapUrl.class);

	static final String APPID_PROPERTY = "openweathermap.appid";
	static final String APPID_ENV = "OPENWEATHERMAP_APPID";
	static final String URL_PROPERTY = "openweathermap.url";
	static final String DEFAULT_URL = "https://api.openweathermap.org/data/2.5/";

	private OpenWeatherMapUrl() {
	}

	static URL build(final String endpoint, final String location) throws MalformedURLException {
		var query = location;
		// Only the exact "&appid=" substring counts as an existing key. The system property wins;
		// an empty property falls back to the environment variable.
		if (!query.contains("&appid=")) {
			var appid = System.getProperty(APPID_PROPERTY);
			if (appid == null || appid.isEmpty()) {
				appid = System.getenv(APPID_ENV);
			}
			if (appid != null && !appid.isEmpty()) {
				query = query + "&appid=" + appid;
			} else {
				// Without a key, the URL is still built, just without appid.
				_log.error("Clé OpenWeatherMap absente : ajouter &appid= à la localisation, -D{} ou {}",
						APPID_PROPERTY, APPID_ENV);
			}
		}
		// The base URL (ending with '/') comes from the system property; an empty one falls back to
		// the default.
		var base = System.getProperty(URL_PROPERTY);
		if (base == null || base.isEmpty()) {
			base = DEFAULT_URL;
		}
		// location is inserted unencoded, so callers pass a ready query string. units=metric is
		// what gives CurrentWeather °C and m/s.
		return new URL(base + endpoint
				+ "?" + query + "&mode=xml&units=metric&lang=fr");
	}

	static String read(final URL url) throws IOException {
		final var huc = (HttpURLConnection) url.openConnection();
		huc.setConnectTimeout(10000);
		huc.setReadTimeout(10000);
		huc.setInstanceFollowRedirects(true);
		// An HTTP error status makes getInputStream throw IOException; disconnect still runs.
		try (final var reader = new BufferedReader(
				new InputStreamReader(huc.getInputStream(), StandardCharsets.UTF_8))) {
			final var sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Line breaks are normalised to '\n'.
				sb.append(line).append('\n');
			}
			return sb.toString();
		} finally {
			huc.disconnect();
		}
	}
}
