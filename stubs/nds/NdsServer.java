/*
 * Stand-in for the NDS server that NdsPartnerWidget polls (fr.fenvavio.com.socket.SSLClient link).
 *
 * SSL server socket with a PKCS12 key store made by keytool. Each message is a 4-byte big-endian
 * length then that many bytes of UTF-8 XML; the reply is zlib-compressed when the request says
 * compress="true". A "partners summary" request gets <nds type="response" request="partners summary">
 * holding the <partner> of the requested id from the partners file (no partner when the id is unknown).
 *
 * Usage: java NdsServer.java <port> <keystore.p12> <storepass> <partners.xml>
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads the partners XML and a PKCS12 key store, opens a TLS server socket and serves each
 * accepted connection on its own thread. Each connection reads 4-byte length-prefixed UTF-8 XML
 * requests until end of stream and answers each one in the same framing, zlib-deflated when the
 * request text contains compress="true". Replies echo the request attribute and, for "partners
 * summary", copy every partner whose id matches the first requested partner; answer is
 * synchronized because all threads share the parsed partners Document.
 */
public class NdsServer {

	private static Document partners;

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("Usage: java NdsServer.java <port> <keystore.p12> <storepass> <partners.xml>");
			System.exit(2);
		}
		final int port = Integer.parseInt(args[0]);
		final char[] password = args[2].toCharArray();
		partners = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[3]));

		final KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream fis = new FileInputStream(args[1])) {
			ks.load(fis, password);
		}
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);

		final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port);
		System.out.println("NDS stand-in listening on port " + server.getLocalPort());
		while (true) {
			final Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	private static void serve(Socket client) {
		try (client;
				DataInputStream in = new DataInputStream(client.getInputStream());
				DataOutputStream out = new DataOutputStream(client.getOutputStream())) {
			while (true) {
				final int length;
				try {
					length = in.readInt();
				} catch (EOFException e) {
					return;
				}
				final byte[] data = new byte[length];
				in.readFully(data);
				final String request = new String(data, StandardCharsets.UTF_8);
				System.out.println("< " + request);
				final String reply = answer(request);
				System.out.println("> " + reply);
				byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
				if (request.contains("compress=\"true\"")) {
					final Deflater deflater = new Deflater();
					deflater.setInput(bytes);
					deflater.finish();
					final ByteArrayOutputStream bos = new ByteArrayOutputStream();
					final byte[] buffer = new byte[4096];
					while (!deflater.finished()) {
						bos.write(buffer, 0, deflater.deflate(buffer));
					}
					deflater.end();
					bytes = bos.toByteArray();
				}
				out.writeInt(bytes.length);
				out.write(bytes);
				out.flush();
			}
		} catch (Exception e) {
			System.err.println("Client: " + e);
		}
	}

	private static synchronized String answer(String request) throws Exception {
		final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		final Document reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		final Element nds = reply.createElement("nds");
		nds.setAttribute("type", "response");
		nds.setAttribute("request", root.getAttribute("request"));
		reply.appendChild(nds);
		final Element asked = (Element) root.getElementsByTagName("partner").item(0);
		if ("partners summary".equals(root.getAttribute("request")) && asked != null) {
			final NodeList list = partners.getDocumentElement().getElementsByTagName("partner");
			for (int i = 0; i < list.getLength(); i++) {
				final Element partner = (Element) list.item(i);
				if (partner.getAttribute("id").equals(asked.getAttribute("id"))) {
					nds.appendChild(reply.importNode(partner, true));
				}
			}
		}
		final StringWriter sw = new StringWriter();
		final var transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(reply), new StreamResult(sw));
		return sw.toString();
	}
}
