/*
 * Each test starts from a fresh temporary file holding three servers: one typed NVS, one typed
 * NDSUpdate and one untyped. Changes go through one NDSXmlConfiguration instance. A new instance
 * then re-reads the file to prove the changes reached disk.
 */
package fr.fenvavio.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.jdom2.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NDSXmlConfigurationTest {

	@TempDir
	Path dir;
	/**
	 * Path of the file that is rewritten before every test.
	 */
	String file;

	@BeforeEach
	void writeFile() throws Exception {
		file = dir.resolve("conf.xml").toString();
		Files.writeString(Path.of(file), "<conf><servers/><client/><server type=\"NVS\"><name>nvs</name></server>"
				+ "<server type=\"NDSUpdate\"><name>upd one</name></server><server><name>plain</name></server></conf>");
	}

	/**
	 * Joins the name child of each element in list order. The lists come back untyped, so each
	 * entry is cast to Element.
	 */
	static String names(List<?> servers) {
		return servers.stream().map(s -> ((Element) s).getChildText("name")).collect(Collectors.joining(","));
	}

	@Test
	void nvsServersFollowedOnDisk() {
		NDSXmlConfiguration conf = new NDSXmlConfiguration(file);
		conf.addNVSServer("Main server", "127.0.0.1", "8443", "localhost", "9443", "cert.p12", "bob", "pw",
				"v.xml", "x.jar", "1.2");
		conf.addNVSServer("b", "127.0.0.2", "1", "h", "2", "c", "u", "p", "f", "e", "3");
		// Null arguments are expected to keep the stored values. Here only the address changes and
		// the port stays "1".
		conf.updateNVSServer("b", "127.0.0.3", null, null, null, null, null, null, null, null, null);
		NDSServer b = new NDSXmlConfiguration(file).getNDSServer("b");
		assertEquals("127.0.0.3", b.getPrimary_address());
		assertEquals("1", b.getPrimary_nvsPort());
		// Renames server b to "c d" and replaces its other values.
		conf.modifyNVSServer("b", "c d", "127.0.0.4", "5", "h", "6", "c", "u", "p", "f", "e", "4");
		conf.removeNVSServer("Main server");

		NDSXmlConfiguration read = new NDSXmlConfiguration(file);
		NDSServer[] all = read.getNDSServers();
		// The test expects only the renamed server to remain after Main server is removed.
		assertEquals(1, all.length);
		assertEquals("c d", all[0].getName());
		assertEquals("127.0.0.4", all[0].getPrimary_address());
		assertEquals("4", read.getNDSServer("c d").getVersion());
		// Unknown names yield a server object with an empty name and port "443" rather than null.
		assertEquals("", read.getNDSServer("b").getName());
		assertEquals("443", read.getNDSServer("unknown").getPrimary_nvsPort());
	}

	@Test
	void typedAndUntypedServersListedWithoutLoss() {
		NDSXmlConfiguration conf = new NDSXmlConfiguration(file);
		// The untyped server appears in both lists. Listing NVS servers again after the update
		// list gives the same result, so building one list does not take entries from the other.
		assertEquals("nvs,plain", names(conf.getNVSServer()));
		assertEquals("upd one,plain", names(conf.getUpdateServer()));
		assertEquals("nvs,plain", names(conf.getNVSServer()));
		conf.addUpdateServer("u2", "127.0.0.1", "21", "localhost", "2121", "c");
		NDSXmlConfiguration read = new NDSXmlConfiguration(file);
		assertEquals("nvs,plain", names(read.getNVSServer()));
		// The added update server is appended at the end of the update list and does not appear
		// among the NVS servers.
		assertEquals("upd one,plain,u2", names(read.getUpdateServer()));
	}

	@Test
	void updateServersFollowedOnDisk() {
		NDSXmlConfiguration conf = new NDSXmlConfiguration(file);
		conf.addUpdateServer("upd two", "127.0.0.1", "21", "localhost", "2121", "c");
		conf.modifyUpdateServer("upd two", "127.0.0.9", "22", "localhost", "2122", "c2");
		conf.removeUpdateServer("upd one");
		// Removing a name that is not present is expected to pass without an exception.
		conf.removeUpdateServer("unknown");

		List<?> read = new NDSXmlConfiguration(file).getUpdateServer();
		assertEquals("plain,upd two", names(read));
		assertEquals("127.0.0.9", ((Element) read.get(1)).getChildText("primary_ip"));
		assertEquals("c2", ((Element) read.get(1)).getChildText("certificate"));
	}

	@Test
	void clientSettingsWrittenThenRead() throws Exception {
		// The assertions below show that "TRUE" reads as enabled and "no" reads as not auto.
		new NDSXmlConfiguration(file).setClientConf("2.1", "2024-05-01", "TRUE", "dhcp-1", "no");
		Client c = new NDSXmlConfiguration(file).getClientConf();
		assertEquals("2.1", c.getVersion());
		assertEquals("2024-05-01", c.getVersion_date());
		assertTrue(c.isDhcpEnable());
		assertEquals("dhcp-1", c.getDhcpValue());
		assertFalse(c.isAuto());

		// a save that cannot be written is reported, not dropped
		NDSXmlConfiguration conf = new NDSXmlConfiguration(file);
		// The configuration is loaded before the file is replaced by a directory, so the save
		// reaches the write step and fails there.
		Files.delete(Path.of(file));
		Files.createDirectory(Path.of(file));
		assertThrows(UncheckedIOException.class, () -> conf.setClientConf("2.2", "2024-06-01", "false", "d", "true"));
	}
}
