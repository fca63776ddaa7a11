/*
 * Serves an RSS feed from a local HTTP server and checks what the panel lists. The title is read
 * from the channel, items older than the maximum age are left out, and undated items are kept. A
 * later fetch drops items missing from the new feed. The labels are read on the Swing event
 * thread.
 */
package fr.fenvavio.ui.widget;

import static fr.fenvavio.ui.SwingTests.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class RssSimpleJPanelTest {

	/** The channel title, then the item labels from the top. */
	static List<String> shown(RssSimpleJPanel panel) throws Exception {
		List<String> l = new ArrayList<>();
		// Reads on the event thread and casts every child to JLabel, so the panel must hold only
		// item labels.
		SwingUtilities.invokeAndWait(() -> {
			l.add(panel.getTitleText());
			for (Component c : panel.getComponents())
				l.add(((JLabel) c).getText());
		});
		return l;
	}

	@Test
	void showsServedFeedNewestFirstAndDropsItemsGoneFromALaterFetch() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		long now = System.currentTimeMillis();
		String recent = "<item><title>Recent</title><pubDate>" + f.format(new Date(now - 600_000)) + "</pubDate></item>\n";
		// The body is encoded in ISO-8859-1 as declared, so the accented channel title checks that
		// the declared encoding is honoured. %s is replaced by the optional recent item.
		String feed = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<rss><channel><title>Actualités</title>\n%s"
				+ "<item><title>Undated</title></item>\n"
				+ "<item><title>Too old</title><pubDate>" + f.format(new Date(now - 7_200_000)) + "</pubDate></item>\n"
				+ "</channel></rss>\n";
		AtomicReference<String> body = new AtomicReference<>(feed.formatted(recent));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Each request sends whatever body is current, so changing the reference changes the
			// next fetch.
			byte[] b = body.get().getBytes(StandardCharsets.ISO_8859_1);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		RssSimpleJPanel panel = new RssSimpleJPanel(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"), null, null);
		// A maximum age of 3600 s keeps Recent (600 s old) and drops Too old (7200 s old).
		panel.setMaxAge(3600);
		panel.setBounds(0, 0, 300, 200);
		panel.start();
		try {
			await(() -> shown(panel).size() > 1);
			// The undated item is listed before the dated one.
			assertEquals(List.of("Actualités", "Undated", "Recent"), shown(panel));

			body.set(feed.formatted(""));
			// Calling start() again makes the panel fetch the feed without Recent.
			panel.start();
			await(() -> !shown(panel).contains("Recent"));
			// Recent is removed, and Undated stays as the only item.
			assertEquals(List.of("Actualités", "Undated"), shown(panel));
		} finally {
			panel.stop();
			server.stop(0);
		}
	}
}
