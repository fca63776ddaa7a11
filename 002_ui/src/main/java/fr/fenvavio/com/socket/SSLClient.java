package fr.fenvavio.com.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSL link to an NDS server. Each message is a 4-byte big-endian length followed by that many
 * bytes of UTF-8 XML, zlib-compressed while compression is enabled.
 */
public class SSLClient {

	private static final Logger _log = LoggerFactory.getLogger(SSLClient.class);

	private SSLSocket socket;
	private DataInputStream in;
	private DataOutputStream out;
	private boolean compression = false;

	/**
	 * Opens the link. A null store means the JVM default (javax.net.ssl.keyStore /
	 * javax.net.ssl.trustStore).
	 * 
	 * @param keyStorePath PKCS12 key store of this client, or null
	 * @param keyStorePassword password of both stores, or null
	 * @param trustStorePath PKCS12 store of the trusted certificates, or null
	 * @param host server address
	 * @param port server port
	 * @param timeout connect and read timeout in milliseconds
	 * @return false when the server cannot be reached or the handshake fails
	 */
	public boolean connect(String keyStorePath, String keyStorePassword, String trustStorePath, String host, int port,
			int timeout) throws UnrecoverableKeyException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
		final char[] password = keyStorePassword == null ? null : keyStorePassword.toCharArray();
		KeyManager[] keyManagers = null;
		if (keyStorePath != null) {
			final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(loadStore(keyStorePath, password), password);
			keyManagers = kmf.getKeyManagers();
		}
		TrustManager[] trustManagers = null;
		if (trustStorePath != null) {
			final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(loadStore(trustStorePath, password));
			trustManagers = tmf.getTrustManagers();
		}
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, trustManagers, null);

		close();
		try {
			socket = (SSLSocket) context.getSocketFactory().createSocket();
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setSoTimeout(timeout);
			socket.startHandshake();
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			return true;
		} catch (IOException e) {
			_log.warn("Connection to {}:{} failed: {}", host, port, e.toString());
			close();
			return false;
		}
	}

	private static KeyStore loadStore(String path, char[] password) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
		final KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream fis = new FileInputStream(path)) {
			store.load(fis, password);
		}
		return store;
	}

	public void enableCompression(boolean enable) {
		this.compression = enable;
	}

	/**
	 * Sends one message.
	 */
	public void write(String message) throws IOException {
		byte[] data = message.getBytes(StandardCharsets.UTF_8);
		if (compression) {
			final Deflater deflater = new Deflater();
			deflater.setInput(data);
			deflater.finish();
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			while (!deflater.finished()) {
				bos.write(buffer, 0, deflater.deflate(buffer));
			}
			deflater.end();
			data = bos.toByteArray();
		}
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	/**
	 * Reads one message.
	 * 
	 * @return the message, or null when the stream ends before a new message
	 */
	public String read() throws IOException {
		final int length;
		try {
			length = in.readInt();
		} catch (EOFException e) {
			return null;
		}
		if (length < 0) {
			throw new IOException("Invalid message length " + length);
		}
		byte[] data = new byte[length];
		in.readFully(data);
		if (compression) {
			final Inflater inflater = new Inflater();
			inflater.setInput(data);
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			try {
				while (!inflater.finished()) {
					final int n = inflater.inflate(buffer);
					if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
						throw new IOException("Truncated compressed message");
					}
					bos.write(buffer, 0, n);
				}
			} catch (DataFormatException e) {
				throw new IOException("Invalid compressed message", e);
			} finally {
				inflater.end();
			}
			data = bos.toByteArray();
		}
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * Closes the link; never throws.
	 */
	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				_log.debug("Close", e);
			}
		}
		socket = null;
		in = null;
		out = null;
	}
}
