/*
 * Runs a local TLS server that speaks a length-prefixed XML protocol and checks what the partner
 * widget shows from the summaries it polls. The key store is made by keytool in a temporary
 * directory, and the JVM trusts it through system properties that are cleared afterwards. Each
 * request names a partner id; the reply is that partner's summary, deflated when the request asks
 * for compression. The tests read the value labels row by row, send the widget replies by hand,
 * and check the title shown when no server answers.
 */
package fr.fenvavio.ui.widget;

import static fr.fenvavio.ui.SwingTests.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The widget polls an SSL server started here with a key store made by keytool; the JVM trusts it
 * through javax.net.ssl.trustStore.
 */
class NdsPartnerWidgetTest {

	/**
	 * Every reply starts with this root, which names the request it answers.
	 */
	static final String HEAD = "<nds type=\"response\" request=\"partners summary\">";
	static final Map<String, String> PARTNERS = Map.of(
			"P1", HEAD + "<partner description=\"Partner One\"><txdispo unit=\"%\">99.5</txdispo>"
					+ "<penality unit=\"EUR\">12</penality><ims outof=\"true\">3661</ims><incident status=\"current\">"
					+ "<status>DOWN</status><duration>90061</duration><gtr outof=\"false\">7200</gtr></incident></partner></nds>",
			"P2", HEAD + "<partner description=\"Partner Two\"><txdispo unit=\"%\">100</txdispo>"
					+ "<penality unit=\"EUR\">0</penality><ims outof=\"false\">60</ims></partner></nds>");
	/**
	 * Pulls the partner id out of the request XML.
	 */
	static final Pattern ID = Pattern.compile("<partner id=\"([^\"]*)\"");

	@TempDir
	static Path dir;
	static ServerSocket server;

	@BeforeAll
	static void startServer() throws Exception {
		// keytool, from the running JDK, writes an EC key pair with CN=localhost to a PKCS12 store
		// valid for 2 days; the test fails unless it exits with 0.
		final var store = dir.resolve("nds.p12").toString();
		final var keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "nds", "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		final var ks = KeyStore.getInstance("PKCS12");
		try (var in = new FileInputStream(store)) {
			ks.load(in, "changeit".toCharArray());
		}
		final var kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		final var context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		// Bound to loopback, with a backlog of 10, on a port the system picks.
		server = context.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		// The same store is used as the client trust store, so the widget accepts the server's own
		// certificate.
		System.setProperty("javax.net.ssl.trustStore", store);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		final var thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept();
						var in = new DataInputStream(s.getInputStream());
						var out = new DataOutputStream(s.getOutputStream())) {
					// A request is a 4-byte length followed by that many UTF-8 bytes.
					final var request = new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
					final var m = ID.matcher(request);
					// A known id gets its summary, an unknown id gets an empty nds root, and a
					// request without an id gets an empty reply.
					var reply = (m.find() ? PARTNERS.getOrDefault(m.group(1), HEAD + "</nds>") : "")
							.getBytes(StandardCharsets.UTF_8);
					// The deflated bytes replace the plain ones, so the length written below is
					// the compressed length.
					if (request.contains("compress=\"true\"")) {
						final var bos = new ByteArrayOutputStream();
						try (var z = new DeflaterOutputStream(bos)) {
							z.write(reply);
						}
						reply = bos.toByteArray();
					}
					// The reply uses the same framing as the request: a length, then the bytes.
					out.writeInt(reply.length);
					out.write(reply);
				} catch (Exception e) {
					// next client
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	/**
	 * Rows are read from the widget's first child. Each row holds a caption then a value, except
	 * row 3, whose value comes first; row 2 maps to index 5 and row 3 to index 6.
	 */
	static JLabel value(final NdsPartnerWidget w, final int row) {
		// inset panel: caption and value per row, the incident row (3) has its value first
		return (JLabel) ((JComponent) w.getComponent(0)).getComponent(2 * row + (row == 3 ? 0 : 1));
	}

	@Test
	void showsThePartnerSummaryPolledOverSsl() throws Exception {
		final var w = new NdsPartnerWidget("127.0.0.1", server.getLocalPort());
		w.setBounds(0, 0, 500, 200);
		w.setRequestId("P1");
		w.start();
		// The title becomes the partner description once the first summary is shown.
		await(() -> w.getTitleText().equals("Partner One"));
		// start() again replaces the polling thread, and a stop() right after it ends both
		w.start();
		w.stop();
		// Polling threads are named Partner, and none may survive the restart followed by a stop.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Partner")));
		assertEquals("99.5 %", value(w, 0).getText());
		assertEquals("12 EUR", value(w, 1).getText());
		// IMS 3661 s is 1 h, 1 min and 1 s; its outof="true" turns it red.
		assertEquals("1h 1m 1s", value(w, 2).getText());
		assertEquals(Color.red, value(w, 2).getForeground());
		assertEquals("DOWN", value(w, 4).getText());
		assertEquals(Color.red, value(w, 4).getForeground());
		// GTR 7200 s gives 2h 0m 0s, shown in green because outof is false.
		assertEquals("2h 0m 0s", value(w, 5).getText());
		assertEquals(Color.green, value(w, 5).getForeground());
		// The incident duration 90061 s is 86400 s (1 j) plus 3661 s.
		assertEquals("1j 1h 1m 1s", value(w, 6).getText());

		// an unknown partner, or a reply to another request or with another root, changes nothing shown
		w.setRequestId("NOPE");
		// The reply for the unknown id has an empty root, and the three hand-made replies have the
		// wrong request or root.
		w.updateInfo(w.tempGetInfos());
		w.updateInfo("<nds request=\"other\"><partner description=\"X\"/></nds>");
		w.updateInfo("<other request=\"partners summary\"><partner description=\"Y\"/></other>");
		w.updateInfo("<other><partner description=\"Z\"/></other>");
		await(() -> true);
		// Title and values still come from P1.
		assertEquals("Partner One", w.getTitleText());
		assertEquals("1h 1m 1s", value(w, 2).getText());

		// a partner without incident still shows its IMS; the incident values are cleared
		w.setRequestId("P2");
		// The reply for P2 is fetched with the new request id and applied directly.
		w.updateInfo(w.tempGetInfos());
		await(() -> w.getTitleText().equals("Partner Two"));
		// IMS 60 s prints as 1m 0s, in green because outof is false.
		assertEquals("1m 0s", value(w, 2).getText());
		assertEquals(Color.green, value(w, 2).getForeground());
		assertEquals("", value(w, 4).getText());
		assertEquals("", value(w, 6).getText());
	}

	@Test
	void deadServerShowsTheFailureTitle() throws Exception {
		final int port;
		// The socket is closed right after binding, so its port is free and nothing listens on it.
		try (var free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		final var w = new NdsPartnerWidget("127.0.0.1", port);
		w.setRequestId("P1");
		w.start();
		await(() -> w.getTitleText().equals("Connexion fail or no input data"));
		w.stop();
		// Stopping after a failure leaves the value panel hidden.
		assertFalse(w.getComponent(0).isVisible());
	}
}
