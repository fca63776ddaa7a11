/*
 * Serves an image over local HTTP to the image viewer and checks what it paints. The magenta half
 * of the image becomes transparent, letting the widget background show through. Data no reader can
 * decode keeps the last image, and an error response paints dark gray. The server counts requests
 * so the test can wait for further polls.
 */
package fr.fenvavio.ui.widget;

import static fr.fenvavio.ui.SwingTests.rgbAt;
import static fr.fenvavio.ui.SwingTests.await;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class ImageViewerTest {

	/** Same colour, give or take the smoothing of the stretched image. */
	static boolean near(int rgb, int expected) {
		// Compares the blue, green and red bytes; each may differ by at most 4. For example,
		// 0x00FC00 is near 0x00FF00.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((rgb >> shift & 0xFF) - (expected >> shift & 0xFF)) > 4)
				return false;
		return true;
	}

	@Test
	void showsServedImageWithColourRemovedAndDarkWhenUnreadable() throws Exception {
		// A 2x1 image, green on the left and magenta on the right, stretched over the 200x100
		// widget so each half fills 100 pixels.
		BufferedImage src = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		src.setRGB(0, 0, 0x00FF00);
		src.setRGB(1, 0, 0xFF00FF);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(src, "png", png);
		AtomicReference<byte[]> body = new AtomicReference<>(png.toByteArray());
		AtomicInteger hits = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			byte[] b = body.get();
			// A null body answers 404 with no content; otherwise the bytes are sent with their
			// length.
			ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
			if (b != null)
				ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		// Magenta is passed as the colour to remove.
		ImageViewer viewer = new ImageViewer(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"), 100, Color.MAGENTA);
		viewer.setBounds(0, 0, 200, 100);
		try {
			// The left half, at x=50, shows the green pixel once the first poll has been painted.
			await(() -> near(rgbAt(viewer, 50, 60), 0x00FF00));
			// the magenta half is transparent: the widget background shows through
			assertTrue(near(rgbAt(viewer, 150, 60), 0x143164));

			// data no reader understands: the previous image stays
			body.set("not an image".getBytes());
			int h = hits.get();
			// Waits for three more requests after the body changes, so the viewer has polled the
			// undecodable data more than once.
			await(() -> hits.get() >= h + 3);
			assertTrue(near(rgbAt(viewer, 50, 60), 0x00FF00));

			body.set(null);
			// The 404 makes the viewer paint dark gray, compared without its alpha byte.
			await(() -> rgbAt(viewer, 50, 60) == (Color.DARK_GRAY.getRGB() & 0xFFFFFF));
		} finally {
			viewer.stop();
			server.stop(0);
		}
	}
}
