/*
 * Reads an XML configuration file once with JDOM, keeps the parsed tree in memory and edits it in
 * place, writing the whole tree back to the same file after each change. NDS servers are children
 * of the root's servers element; each is named after its server with spaces turned into
 * underscores and carries a name attribute. Update servers are server elements directly under the
 * root with type NDSUpdate, and client settings are children of a client element. Every changing
 * method prints the tree to standard output before saving. Readers copy child texts into NDSServer
 * or Client objects, while the two list methods return the document's own elements.
 */
package fr.fenvavio.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class NDSXmlConfiguration {

	/**
	 * Set only by readFile during construction. Every lookup starts at racine and expects the
	 * servers and client elements to exist under it.
	 */
	private Document document;
	private Element racine;
	private String m_file;

	/**
	 * A file that cannot be read or parsed throws IllegalArgumentException.
	 */
	public NDSXmlConfiguration(String file) {
		m_file = file;
		try {
			// readFile declares throws Exception, so wrapping it here lets the constructor declare
			// no checked exception.
			readFile(m_file);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read " + file, e);
		}
	}

	private void readFile(String fichier) throws Exception {

		SAXBuilder sxb = new SAXBuilder();
		// pas de chargement d'entités ni de DTD externes
		sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sxb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		// lecture du fichier et récupération de la racine XML
		document = sxb.build(new File(fichier));
		// The root is cached so that later methods need not go back through document to find it.
		racine = document.getRootElement();

	}

	/**
	 * Pretty-prints the current tree to standard output; an IOException is ignored, so printing
	 * never blocks the save that follows.
	 */
	private void affiche() {
		try {
			XMLOutputter sortie = new XMLOutputter(Format.getPrettyFormat());
			sortie.output(document, System.out);
		} catch (IOException e) {
		}
	}

	/**
	 * Opening the stream replaces the file's previous content with the whole pretty-printed tree,
	 * and try-with-resources closes it even when output fails.
	 */
	private void enregistre(String fichier) {
		try (FileOutputStream out = new FileOutputStream(fichier)) {
			XMLOutputter sortie = new XMLOutputter(Format.getPrettyFormat());
			sortie.output(document, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void addNVSServer(String sName, String sIp, String sPort, String sIp2, String sPort2, String sCertifcate,
			String sUsername, String sUserpassword, String sUpdateFile, String sExec, String sVersion) {
		// The element name is sName with spaces replaced, so "Main Server" becomes Main_Server,
		// while the attribute keeps the original text; JDOM throws IllegalNameException for names
		// that are not valid XML names.
		Element server = new Element(sName.replaceAll(" ", "_"));
		Element servers = racine.getChild("servers");
		servers.addContent(server);
		Attribute classe = new Attribute("name", sName);
		server.setAttribute(classe);
		// updateNVSServer finds the element again with getChild, which returns the first child of
		// that name, then fills the fields and saves. If an element of that name already existed,
		// that earlier one receives the fields.
		updateNVSServer(sName, sIp, sPort, sIp2, sPort2, sCertifcate, sUsername, sUserpassword, sUpdateFile, sExec,
				sVersion);
	}

	public List<?> getNVSServer() {
		// Keeps server elements under the root whose type is NVS or that have no type attribute.
		// Elements of other types, such as NDSUpdate, are dropped from this copy only, not from
		// the document.
		List<Element> listServer = new ArrayList<>(racine.getChildren("server"));
		// parcour des types de NVS
		Iterator<Element> i = listServer.iterator();
		while (i.hasNext()) {
			Element courant = i.next();
			if (courant.getAttributeValue("type") != null && courant.getAttributeValue("type").compareTo("NVS") != 0) {
				i.remove();
			}
		}
		return listServer;
	}

	public NDSServer[] getNDSServers() {
		Element servers = racine.getChild("servers");
		// Takes every child of servers, whatever its element name; a missing servers element
		// throws NullPointerException.
		List<Element> listServer = servers.getChildren();
		NDSServer[] retour = new NDSServer[listServer.size()];
		int j = 0;

		// parcour des types de NVS
		Iterator<Element> i = listServer.iterator();
		while (i.hasNext()) {
			Element courant = i.next();
			retour[j] = new NDSServer();
			// getChildText returns null for a missing child, so that field's NDSServer default is
			// replaced with null.
			retour[j].setName(courant.getAttributeValue("name"));
			retour[j].setPrimary_address(courant.getChildText("primary_ip"));
			retour[j].setPrimary_nvsPort(courant.getChildText("primary_port"));
			retour[j].setSecondary_address(courant.getChildText("secondary_ip"));
			retour[j].setSecondary_nvsPort(courant.getChildText("secondary_port"));
			retour[j].setCertificate(courant.getChildText("name"));
			retour[j].setUsername(courant.getChildText("username"));
			retour[j].setUserpassword(courant.getChildText("userpassword"));
			retour[j].setVersion(courant.getChildText("version"));
			retour[j].setUpdateFile(courant.getChildText("updatefile"));
			retour[j].setExec(courant.getChildText("exec"));
			// Certificate is set twice, and this later call with the certificate child's text is
			// the value kept.
			retour[j].setCertificate(courant.getChildText("certificate"));
			j++;
		}
		return retour;
	}

	public NDSServer getNDSServer(String sName) {
		Element servers = racine.getChild("servers");
		// Uses the same space-to-underscore conversion as addNVSServer, so either form of the name
		// finds the element.
		Element element = servers.getChild(sName.replaceAll(" ", "_"));

		NDSServer retour = new NDSServer();
		// When no element matches, the result keeps every NDSServer default instead of being null.
		if (element != null) {
			retour.setName(element.getAttributeValue("name"));
			retour.setPrimary_address(element.getChildText("primary_ip"));
			retour.setPrimary_nvsPort(element.getChildText("primary_port"));
			retour.setSecondary_address(element.getChildText("secondary_ip"));
			retour.setSecondary_nvsPort(element.getChildText("secondary_port"));
			retour.setCertificate(element.getChildText("name"));
			retour.setUsername(element.getChildText("username"));
			retour.setUserpassword(element.getChildText("userpassword"));
			retour.setVersion(element.getChildText("version"));
			retour.setUpdateFile(element.getChildText("updatefile"));
			retour.setExec(element.getChildText("exec"));
			retour.setCertificate(element.getChildText("certificate"));
		}
		return retour;
	}

	public void modifyNVSServer(String oldsName, String sName, String sIp, String sPort, String sIp2, String sPort2,
			String sCertifcate, String sUsername, String sUserpassword, String sUpdateFile, String sExec,
			String sVersion) {
		// Remove and add each save the file, so a rename writes twice. The new element starts
		// empty, so a null argument leaves that child absent instead of keeping the old value.
		removeNVSServer(oldsName);
		addNVSServer(sName, sIp, sPort, sIp2, sPort2, sCertifcate, sUsername, sUserpassword, sUpdateFile, sExec,
				sVersion);
	}

	public void updateNVSServer(String sName, String sIp, String sPort, String sIp2, String sPort2, String sCertifcate,
			String sUsername, String sUserpassword, String sUpdateFile, String sExec, String sVersion) {
		Element servers = racine.getChild("servers");
		// sName must be non-null and an element of that name must exist; otherwise a
		// NullPointerException is thrown before anything changes.
		Element server = servers.getChild(sName.replaceAll(" ", "_"));

		if (sName != null) {
			server.setAttribute("name", sName);
		}
		if (sIp != null) {
			// Each non-null value replaces the first child of that name and appends the new one at
			// the end, so updated children move to the end of the element; a null value leaves the
			// existing child as it is.
			server.removeChild("primary_ip");
			Element ip = new Element("primary_ip");
			ip.setText(sIp);
			server.addContent(ip);
		}
		if (sPort != null) {
			server.removeChild("primary_port");
			Element port = new Element("primary_port");
			port.setText(sPort);
			server.addContent(port);
		}
		if (sIp2 != null) {
			server.removeChild("secondary_ip");
			Element ip2 = new Element("secondary_ip");
			ip2.setText(sIp2);
			server.addContent(ip2);
		}
		if (sPort2 != null) {
			server.removeChild("secondary_port");
			Element port2 = new Element("secondary_port");
			port2.setText(sPort2);
			server.addContent(port2);
		}
		if (sCertifcate != null) {
			server.removeChild("certificate");
			Element certificate = new Element("certificate");
			certificate.setText(sCertifcate);
			server.addContent(certificate);
		}
		if (sUsername != null) {
			server.removeChild("username");
			Element username = new Element("username");
			username.setText(sUsername);
			server.addContent(username);
		}
		if (sUserpassword != null) {
			server.removeChild("userpassword");
			Element userpassword = new Element("userpassword");
			userpassword.setText(sUserpassword);
			server.addContent(userpassword);
		}
		if (sUpdateFile != null) {
			server.removeChild("updatefile");
			Element updateFile = new Element("updatefile");
			updateFile.setText(sUpdateFile);
			server.addContent(updateFile);
		}
		if (sExec != null) {
			server.removeChild("exec");
			Element exec = new Element("exec");
			exec.setText(sExec);
			server.addContent(exec);
		}
		if (sVersion != null) {
			server.removeChild("version");
			Element version = new Element("version");
			version.setText(sVersion);
			server.addContent(version);
		}

		// A file that cannot be written throws UncheckedIOException.
		affiche();
		enregistre(m_file);
	}

	public void removeNVSServer(String sName) {
		Element servers = racine.getChild("servers");
		// Removes every child with that element name, not only the first, then prints and saves.
		servers.removeChildren(sName.replaceAll(" ", "_"));
		affiche();
		enregistre(m_file);
	}

	public void addUpdateServer(String sName, String sIp, String sPort, String sIp2, String sPort2, String sCertifcate) {
		Element server = new Element("server");
		// Update servers go directly under the root, not under servers, and only the type
		// attribute tells them apart from other server elements.
		racine.addContent(server);

		Attribute classe = new Attribute("type", "NDSUpdate");
		server.setAttribute(classe);

		// The name is stored as a child element, and removeUpdateServer matches on that child.
		Element name = new Element("name");
		name.setText(sName);
		server.addContent(name);

		Element ip = new Element("primary_ip");
		ip.setText(sIp);
		server.addContent(ip);

		Element port = new Element("primary_port");
		port.setText(sPort);
		server.addContent(port);

		Element ip2 = new Element("secondary_ip");
		ip2.setText(sIp2);
		server.addContent(ip2);

		Element port2 = new Element("secondary_port");
		port2.setText(sPort2);
		server.addContent(port2);

		Element certificate = new Element("certificate");
		certificate.setText(sCertifcate);
		server.addContent(certificate);

		affiche();
		enregistre(m_file);
	}

	public List<?> getUpdateServer() {
		// Applies the same filter as getNVSServer but with NDSUpdate, so elements with no type
		// attribute are kept here as well.
		List<Element> listServer = new ArrayList<>(racine.getChildren("server"));

		Iterator<Element> i = listServer.iterator();

		while (i.hasNext()) {
			Element courant = i.next();
			if (courant.getAttributeValue("type") != null
					&& courant.getAttributeValue("type").compareTo("NDSUpdate") != 0) {
				i.remove();
			}
		}

		return listServer;
	}

	public void modifyUpdateServer(String sName, String sIp, String sPort, String sIp2, String sPort2,
			String sCertifcate) {
		// Removes every update server with this name, then adds one new element at the end of the
		// root, saving after each step.
		removeUpdateServer(sName);
		addUpdateServer(sName, sIp, sPort, sIp2, sPort2, sCertifcate);
	}

	public void removeUpdateServer(String sName) {
		// getChildren returns JDOM's live list, so removeIf detaches matching elements from the
		// document itself; an element is removed only when both its type and its name child match.
		racine.getChildren("server").removeIf(server -> "NDSUpdate".equals(server.getAttributeValue("type"))
				&& sName.equals(server.getChildText("name")));
		affiche();
		enregistre(m_file);
	}

	public void setClientConf(String sVersion, String sVersionDate, String sDhcpEnable, String sDhcpValue,
			String sAuto) {
		// A missing client element throws NullPointerException. Each of the five children is
		// replaced and re-added in a fixed order, so they end up after any other children as
		// version, versiondate, dhcpenable, dhcpvalue and auto.
		Element server = racine.getChild("client");

		server.removeChild("version");
		Element version = new Element("version");
		version.setText(sVersion);
		server.addContent(version);

		server.removeChild("versiondate");
		Element versionDate = new Element("versiondate");
		versionDate.setText(sVersionDate);
		server.addContent(versionDate);

		server.removeChild("dhcpenable");
		Element dhcpEnable = new Element("dhcpenable");
		dhcpEnable.setText(sDhcpEnable);
		server.addContent(dhcpEnable);

		server.removeChild("dhcpvalue");
		Element dhcpValue = new Element("dhcpvalue");
		dhcpValue.setText(sDhcpValue);
		server.addContent(dhcpValue);

		server.removeChild("auto");
		Element auto = new Element("auto");
		auto.setText(sAuto);
		server.addContent(auto);

		affiche();
		enregistre(m_file);
	}

	public Client getClientConf() {
		Client retour = new Client();

		Element server = racine.getChild("client");

		// Boolean.parseBoolean returns true only for "true" in any letter case, and a missing
		// child gives null text and therefore false.
		retour.setAuto(Boolean.parseBoolean(server.getChildText("auto")));
		retour.setDhcpEnable(Boolean.parseBoolean(server.getChildText("dhcpenable")));
		retour.setDhcpValue(server.getChildText("dhcpvalue"));
		retour.setVersion(server.getChildText("version"));
		retour.setVersion_date(server.getChildText("versiondate"));

		return retour;
	}
}
