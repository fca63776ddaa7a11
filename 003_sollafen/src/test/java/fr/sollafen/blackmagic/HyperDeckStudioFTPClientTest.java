/*
 * Before each test, starts a FakeFtpServer on an in-memory Unix file system with one file at the
 * root and three in /clips: a matching a.mp4, b.txt and a hidden .c.mp4. Each test then drives
 * HyperDeckStudioFTPClient against that server, covering listing, the output of main, and
 * downloads. The download helper records every callback as a string, so a test compares the whole
 * sequence of start, progress, success and fail.
 */
package fr.sollafen.blackmagic;

import static org.junit.jupiter.api.Assertions.*;

import fr.sollafen.hippsystems.HSCallBack;
import fr.sollafen.hippsystems.HSCallBackResponseBase;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

class HyperDeckStudioFTPClientTest {

	/**
	 * 3000 characters, so with the 1000-byte step passed to downloadFile a transfer reports three
	 * progress values.
	 */
	static final String CLIP = "0123456789".repeat(300);
	FakeFtpServer server;
	/**
	 * When set, the progress callback interrupts the thread running the download, which is
	 * expected to fail the transfer.
	 */
	boolean interruptOnProgress;
	@TempDir
	Path dir;

	@BeforeEach
	void start() {
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new FileEntry("/root.mp4", "r"));
		fs.add(new FileEntry("/clips/a.mp4", CLIP));
		fs.add(new FileEntry("/clips/b.txt", "b"));
		fs.add(new FileEntry("/clips/.c.mp4", "c"));
		server = new FakeFtpServer();
		// Port 0 picks a free port, read back through getServerControlPort when building the
		// client.
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("anonymous", "anonymous", "/"));
		server.setFileSystem(fs);
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	HyperDeckStudioFTPClient client(String dest, String regex) throws Exception {
		return new HyperDeckStudioFTPClient("127.0.0.1", server.getServerControlPort(), dest, regex);
	}

	@Test
	void listsMatchingFilesOneLevelDown() throws Exception {
		// Only a.mp4 is expected: root.mp4 sits at the top level rather than one level down, b.txt
		// fails the pattern, and .c.mp4 matches but is hidden.
		List<HyperDeckFile> files = client("./", ".*\\.mp4").listFiles();
		assertEquals(1, files.size());
		assertEquals("a.mp4", files.get(0).getName());
		assertEquals("clips", files.get(0).getPath());
		assertEquals(CLIP.length(), files.get(0).getSize());
	}

	@Test
	void mainTakesHostAndPortFromArgs() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			// main is expected to print each name framed by -> and <-, including b.txt from clips,
			// and nothing from the root.
			HyperDeckStudioFTPClient.main(new String[] { "127.0.0.1", "" + server.getServerControlPort() });
		} finally {
			System.setOut(out);
		}
		String s = buf.toString();
		assertTrue(s.contains("->a.mp4<-") && s.contains("->b.txt<-") && !s.contains("root"), s);
	}

	/**
	 * Builds the HyperDeckFile by hand in clips with the full clip size, and downloads it into
	 * "out" under the temporary directory with a pattern accepting any name.
	 */
	List<String> download(String name) throws Exception {
		HyperDeckFile f = new HyperDeckFile();
		f.setName(name);
		f.setPath("clips");
		f.setSize(CLIP.length());
		List<String> events = new ArrayList<>();
		client(dir.resolve("out").toString(), ".*").downloadFile(f, new HSCallBack<HSCallBackResponseBase>() {
			public void onStart(HSCallBackResponseBase r) { events.add("start"); }
			public void onProgress(HSCallBackResponseBase r) {
				events.add("" + r.getProgress());
				if (interruptOnProgress) Thread.currentThread().interrupt();
			}
			public void onSuccess(HSCallBackResponseBase r) { events.add("success"); }
			public void onFail(HSCallBackResponseBase r) { events.add("fail " + r.getFailReason()); }
		}, 1000);
		return events;
	}

	@Test
	void downloadsWithProgress() throws Exception {
		Files.createDirectory(dir.resolve("out"));
		// Progress is expected rounded up: 1000 / 3000 gives 34.0, 2000 / 3000 gives 67.0 and 3000
		// / 3000 gives 100.0.
		assertEquals(List.of("start", "34.0", "67.0", "100.0", "success"), download("a.mp4"));
		assertEquals(CLIP, Files.readString(dir.resolve("out/a.mp4")));

		// an interrupt fails the transfer midway; the part already read is written out and closed
		interruptOnProgress = true;
		// The interrupt comes in the first progress callback, so the events are start, 34.0 and
		// then the failure, and the file keeps the first 1000 bytes.
		List<String> cut = download("a.mp4");
		assertTrue(cut.get(2).startsWith("fail"), cut.toString());
		assertEquals(1000, Files.size(dir.resolve("out/a.mp4")));
	}

	@Test
	void failsOnMissingFileAndOnEscapingName() throws Exception {
		Files.createDirectory(dir.resolve("out"));
		// A missing file gives only start then fail, with no progress.
		List<String> missing = download("none.mp4");
		assertEquals(2, missing.size());
		assertTrue(missing.get(1).startsWith("fail Can't retrieve file none.mp4"), missing.get(1));
		// The name ../a.mp4 would resolve outside "out" into the temporary directory itself, so
		// the test checks that it is refused and that no file appears there.
		List<String> escaping = download("../a.mp4");
		assertTrue(escaping.get(1).contains("Invalid file name ../a.mp4"), escaping.get(1));
		assertFalse(Files.exists(dir.resolve("a.mp4")));
	}
}
