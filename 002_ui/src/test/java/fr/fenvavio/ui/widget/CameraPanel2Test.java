package fr.fenvavio.ui.widget;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

public class CameraPanel2Test {

	public static void until(Callable<Boolean> ok) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (!ok.call()) {
			assertTrue(System.currentTimeMillis() < end, "timeout");
			Thread.sleep(50);
		}
	}

	/** Paints the widget as Swing would and returns the RGB at (x, y). */
	static int rgbAt(Widget w, int x, int y) throws Exception {
		BufferedImage img = new BufferedImage(w.getWidth(), w.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			Graphics2D g = img.createGraphics();
			w.paint(g);
			g.dispose();
		});
		return img.getRGB(x, y) & 0xFFFFFF;
	}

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
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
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
			until(() -> {
				int c = rgbAt(panel, 100, 90);
				return "cam".equals(panel.getTitleText()) && (c >> 16) > 200 && (c & 0xFFFF) < 0x4040;
			});
			serving.set(false);
			server.stop(0);
			until(() -> "cam (Not connected)".equals(panel.getTitleText()));
		} finally {
			panel.stop();
		}
	}
}
