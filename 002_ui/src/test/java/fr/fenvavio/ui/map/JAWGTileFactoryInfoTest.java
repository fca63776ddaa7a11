/*
 * Checks JAWGTileFactoryInfo against a local HttpServer. A DefaultTileFactory built on it loads a
 * tile from the static endpoint. The request carries the service zoom, the tile centre as
 * latitude,longitude, a 256x256 size, the layer, png format and the token. A further check shows
 * the token can instead come from the jawg.accesstoken system property.
 */
package fr.fenvavio.ui.map;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.Tile;

import com.sun.net.httpserver.HttpServer;

class JAWGTileFactoryInfoTest {

	@Test
	void tileFactoryLoadsTilesFromTheStaticEndpoint() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Every request gets the same 8x8 PNG, so a loaded image of width 8 proves it came from
		// this server.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		LinkedBlockingQueue<String> queries = new LinkedBlockingQueue<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each query string is queued for inspection once the tile has loaded.
		server.createContext("/static", ex -> {
			queries.add(ex.getRequestURI().getQuery());
			ex.sendResponseHeaders(200, png.size());
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		server.start();
		DefaultTileFactory factory = new DefaultTileFactory(new JAWGTileFactoryInfo("jawg",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/static", "tok"));
		try {
			// the viewer's zoom 18 is the service's zoom 1, where the tile (1, 0) is the north-east quarter
			Tile tile = factory.getTile(1, 0, 18);
			// Tiles load asynchronously, so the test polls for up to 5 s.
			for (long end = System.currentTimeMillis() + 5000; !tile.isLoaded() && System.currentTimeMillis() < end;)
				Thread.sleep(20);
			assertTrue(tile.isLoaded());
			assertEquals(8, tile.getImage().getWidth());
			String query = queries.poll();
			Matcher m = Pattern.compile("zoom=1&center=(.+),(.+)&size=256x256&layer=jawg-dark&format=png&access-token=tok")
					.matcher(query);
			assertTrue(m.matches(), query);
			// The centre of the north-east quarter at zoom 1 is at Mercator y = π/2, giving
			// latitude atan(sinh(π/2)) ≈ 66.51°, and at longitude 90.
			assertEquals(Math.toDegrees(Math.atan(Math.sinh(Math.PI / 2))), Double.parseDouble(m.group(1)), 1e-9);
			assertEquals(90, Double.parseDouble(m.group(2)), 1e-9);
		} finally {
			factory.dispose();
			server.stop(0);
		}
	}

	@Test
	void tokenFromSystemProperty() {
		// The constructor used here takes no token.
		System.setProperty("jawg.accesstoken", "prop");
		try {
			assertTrue(new JAWGTileFactoryInfo("n", "http://127.0.0.1/s").getTileUrl(1, 2, 3)
					.endsWith("&access-token=prop"));
		} finally {
			System.clearProperty("jawg.accesstoken");
		}
	}
}
