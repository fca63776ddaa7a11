/*
 * Streams a solid red JPEG as multipart/x-mixed-replace from a local HTTP server and checks that
 * the camera panel paints it. Once the server is stopped, the title is expected to change to the
 * not-connected text. Restarting and then stopping the panel at once must leave no reader threads
 * running.
 */
package fr.fenvavio.ui.widget;

import static fr.fenvavio.ui.SwingTests.await;
import static fr.fenvavio.ui.SwingTests.rgbAt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class CameraPanel2Test {

	@Test
	void showsFramesOfTheStreamThenNotConnectedOnceItIsGone() throws Exception {
		BufferedImage red = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(red, "jpg", jpg);
		byte[] frame = jpg.toByteArray();
		AtomicBoolean serving = new AtomicBoolean(true);
		// Port 0 lets the system pick a free port, which the panel's URL reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Each part is introduced by "--b" and carries one JPEG with its length. A part is
			// written every 50 ms until serving is cleared or the client goes away.
			ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=b");
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody()) {
				while (serving.get()) {
					out.write(("--b\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes());
					out.write(frame);
					out.write("\r\n".getBytes());
					out.flush();
					Thread.sleep(50);
				}
			} catch (Exception e) {
				// client gone
			}
		});
		server.start();
		CameraPanel2 panel = new CameraPanel2("http://127.0.0.1:" + server.getAddress().getPort() + "/", null, null);
		panel.setBounds(0, 0, 200, 160);
		panel.setTitleText("cam");
		panel.start();
		try {
			await(() -> {
				int c = rgbAt(panel, 100, 90);
				// The centre pixel must be strongly red with little green or blue, allowing for
				// JPEG loss, while the title stays as set.
				return "cam".equals(panel.getTitleText()) && (c >> 16) > 200 && (c & 0xFFFF) < 0x4040;
			});
			// The handler loop ends first, then the server, so the panel's stream breaks.
			serving.set(false);
			server.stop(0);
			// After losing the stream the panel appends "(Not connected)" to its title.
			await(() -> "cam (Not connected)".equals(panel.getTitleText()));

			// start() again replaces the reader thread, and a stop() right after it ends both
			panel.start();
			panel.stop();
			// Reader threads are named starting with "Camera IP=", so none of them may remain.
			await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Camera IP=")));
		} finally {
			panel.stop();
		}
	}
}
