// Stand-in for an IP camera (Axis / D-Link style MJPEG over HTTP), for CameraPanel2.main.
// Serves on 127.0.0.1:<port> an MJPEG stream (multipart/x-mixed-replace, each part with
// Content-Type and Content-Length) cycling through the JPEG files given on the command line.
// Usage: java stubs/camera/CameraServer.java <port> <jpg files...>

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class CameraServer {

	private static final String BOUNDARY = "myboundary";

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: java stubs/camera/CameraServer.java <port> <jpg files...>");
			System.exit(1);
		}
		int port = Integer.parseInt(args[0]);
		List<byte[]> frames = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			frames.add(Files.readAllBytes(Path.of(args[i])));
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int n = 0;; n = (n + 1) % frames.size()) {
					byte[] jpg = frames.get(n);
					String head = "--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n";
					out.write(head.getBytes(StandardCharsets.US_ASCII));
					out.write(jpg);
					out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
					out.flush();
					Thread.sleep(200);
				}
			} catch (Exception e) {
				// client gone
			}
		});
		server.start();
		System.out.println("MJPEG camera stand-in on http://127.0.0.1:" + port + "/ with " + frames.size() + " frame(s)");
	}
}
