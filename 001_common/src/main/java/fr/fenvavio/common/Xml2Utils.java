package fr.fenvavio.common;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderXSDFactory;

/**
 * Builds JDOM documents from XML text, without external entities nor DTDs.
 */
public class Xml2Utils {

	private Xml2Utils() {
	}

	public static Element getRootElement(String xml) throws JDOMException, IOException {
		return getDocument(xml).getRootElement();
	}

	public static Document getDocument(String xml) throws JDOMException, IOException {
		return secure(new SAXBuilder()).build(new StringReader(xml));
	}

	/**
	 * The document is validated against the given XSD while it is parsed.
	 */
	public static Document getDocument(Reader reader, URL schema) throws JDOMException, IOException {
		return secure(new SAXBuilder(new XMLReaderXSDFactory(schema))).build(reader);
	}

	private static SAXBuilder secure(SAXBuilder sxb) {
		// pas de chargement d'entités ni de DTD externes
		sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sxb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return sxb;
	}
}
