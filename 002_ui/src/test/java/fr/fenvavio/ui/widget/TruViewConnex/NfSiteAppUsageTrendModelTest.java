/*
 * Starts a local HTTP server whose reply body can be swapped mid-test and points an
 * NfSiteAppUsageTrendModel at it. The test never asks the model to fetch: it waits for the model's
 * own polling and then reads the results. It checks that PerfData rows end up sorted by descending
 * bytes, with rows lacking BytesTotal dropped and the "Other" table ignored. It also checks the
 * percentage shares, that an answer breaking the schema leaves the dataset unchanged, and that a
 * zero total gives zero shares.
 */
package fr.fenvavio.ui.widget.TruViewConnex;

import static fr.fenvavio.ui.SwingTests.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class NfSiteAppUsageTrendModelTest {

	/**
	 * The "Other" table always holds an ssh row of 999 bytes, and no expected dataset ever
	 * contains ssh, so only PerfData rows are counted.
	 */
	static String answer(String perfDataRows) {
		return "<response xmlns=\"http://www.flukenetworks.com/VpmConnex\"><resultDataSet>"
				+ "<table name=\"Other\">" + row("ssh", "999") + "</table>"
				+ "<table name=\"PerfData\">" + perfDataRows + "</table></resultDataSet></response>";
	}

	/**
	 * With null bytes the BytesTotal element is left out of the row entirely.
	 */
	static String row(String app, String bytes) {
		return "<row><value name=\"ApplicationName\">" + app + "</value>"
				+ (bytes == null ? "" : "<value name=\"BytesTotal\">" + bytes + "</value>") + "</row>";
	}

	@Test
	void pollsValidatedAnswersIntoSortedDatasetAndTellsListeners() throws Exception {
		// The dns row has no BytesTotal, which is why the dataset awaited below has two entries
		// and not three.
		AtomicReference<String> body = new AtomicReference<>(answer(row("http", "10") + row("dns", null) + row("smtp", "30")));
		AtomicInteger hits = new AtomicInteger();
		// Port 0 lets the system pick a free port, read back when building the model's URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			byte[] b = body.get().getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		NfSiteAppUsageTrendModel model = new NfSiteAppUsageTrendModel(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
		List<String> events = new CopyOnWriteArrayList<>();
		model.addUpdateListener(e -> events.add(e.getPropertyName()));
		try {
			// Waits for both the dataset and the events, since listeners may be told after the
			// dataset is already filled.
			await(() -> model.getDataset().size() == 2 && events.size() >= 2);
			assertEquals(List.of("smtp", "http"), new ArrayList<>(model.getDataset().keySet()));
			assertEquals(List.of(30.0, 10.0), new ArrayList<>(model.getDataset().values()));
			// Shares come from the total: 30 + 10 = 40, so 30 / 40 = 75 and 10 / 40 = 25.
			assertEquals(List.of(75.0, 25.0), new ArrayList<>(model.getPercentDataset().values()));
			assertEquals(List.of("update"), events.stream().distinct().toList());

			// an answer breaking the schema leaves the dataset as it was
			body.set(answer(row("x", "1") + "<comment/>"));
			// Every hit counted after h was served the altered body, and waiting for three of them
			// means the model has polled it repeatedly before the dataset is checked.
			int h = hits.get();
			await(() -> hits.get() >= h + 3);
			assertEquals(List.of("smtp", "http"), new ArrayList<>(model.getDataset().keySet()));

			// The single ftp row replaces smtp and http rather than being merged with them, and
			// its 0 bytes make the total zero.
			body.set(answer(row("ftp", "0")));
			await(() -> model.getDataset().containsKey("ftp"));
			assertEquals(List.of("ftp"), new ArrayList<>(model.getDataset().keySet()));
			// a zero total gives zero shares
			assertEquals(List.of(0.0), new ArrayList<>(model.getPercentDataset().values()));
		} finally {
			// Stopping the model and the server in finally releases the polling and the port even
			// when an assertion fails.
			model.stop();
			server.stop(0);
		}
	}
}
