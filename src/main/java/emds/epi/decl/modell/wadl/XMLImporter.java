/*
 * A pull-parser cursor shared by the readFrom and initFrom methods of the WADL model classes. The
 * constructor positions it on the application root and rejects any other root element.
 * readResources walks the top-level children. Each model class advances with readNextTag and
 * confirms its own end tag with requireEndTag. Helpers resolve prefixed names against the
 * namespace context taken at the root, gather nested element text and skip unknown subtrees.
 */
package emds.epi.decl.modell.wadl;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.util.OrchestraFactoryLoader;

import java.io.InputStream;
import java.util.logging.Logger;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

public class XMLImporter {
	private static final Logger logger = Logger.getLogger("emds.epi.graph.wadl");

	static final String wadlNamespaceURI = "http://wadl.dev.java.net/2009/02";

	private XMLStreamReader xmlReader;
	private NamespaceContext namespaces;

	public enum ImportMode {
		CLIENT, SERVICE;
	};

	private Doc doc = null;
	private final ImportMode mode;

	public XMLImporter(final InputStream inputStream, final ImportMode mode) throws XMLStreamException {
		this.mode = mode;
		final XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();
		
		xmlReader = factory.createXMLStreamReader(inputStream);
		// nextTag skips leading whitespace and comments; require then throws XMLStreamException
		// unless the root is application in the WADL namespace.
		xmlReader.nextTag();
		xmlReader.require(XMLStreamReader.START_ELEMENT, wadlNamespaceURI, "application");
		namespaces = xmlReader.getNamespaceContext();
	}

	/**
	 * Compares the local name only and ignores the namespace; the cursor must be on a start or end
	 * tag, since getLocalName throws IllegalStateException otherwise.
	 */
	public boolean currentElementIs(final String checkedName) {
		final String localName = xmlReader.getLocalName();
		return checkedName.equals(localName);
	}

	public int readNextTag() throws XMLStreamException {
		return xmlReader.nextTag();
	}

	public void requireStartTag(final String localName) throws XMLStreamException {
		xmlReader.require(XMLEvent.START_ELEMENT, wadlNamespaceURI, localName);
	}

	public void requireEndTag(final String localName) throws XMLStreamException {
		xmlReader.require(XMLEvent.END_ELEMENT, wadlNamespaceURI, localName);
	}
	
	/**
	 * For example "xsd:string" gives a QName in the namespace bound to xsd with local part
	 * "string". A name without a colon, or starting with one such as ":x", becomes a QName with no
	 * namespace holding the whole string.
	 */
	public QName translate(final String prefixedName) {
		if (prefixedName == null)
			return null;
		final int colidx = prefixedName.indexOf(':');
		if (colidx > 0) {
			final String prefix = prefixedName.substring(0, colidx);
			final String localName = prefixedName.substring(colidx + 1);
			final String namespace = namespaces.getNamespaceURI(prefix);
			return new QName(namespace, localName, prefix);
		}

		return new QName(prefixedName);
	}

	public String getAttribute(final String localName) {
		// A null namespace matches the attribute by its local name alone.
		return xmlReader.getAttributeValue(null, localName);
	}

	/**
	 * Concatenates the text of the current element and all its descendants, leaving the cursor on
	 * the element's end tag.
	 */
	public String readContentText() throws XMLStreamException {
		if (xmlReader.getEventType() != XMLEvent.START_ELEMENT)
			throw new XMLStreamException("parser must be on START_ELEMENT to read next text", xmlReader.getLocation());

		final StringBuilder buf = new StringBuilder();
		collectContentText(buf);
		return buf.toString();
	}

	private void collectContentText(final StringBuilder buf)
			throws XMLStreamException {
		int eventType = xmlReader.next();
		while (eventType != XMLEvent.END_ELEMENT) {
			switch (eventType) {
			case XMLEvent.CDATA:
			case XMLEvent.CHARACTERS:
			case XMLEvent.ENTITY_REFERENCE:
			case XMLEvent.SPACE:
				buf.append(xmlReader.getText());
				break;

			case XMLEvent.PROCESSING_INSTRUCTION:
			case XMLEvent.COMMENT:
				// ignore
				break;
			case XMLEvent.END_DOCUMENT:
				throw new XMLStreamException("unexpected end of document when reading element text content", xmlReader.getLocation());

			case XMLEvent.START_ELEMENT:
				// The recursive call consumes the nested element up to its end tag, so this loop
				// then continues with the outer element's content.
				collectContentText(buf);
				break;

			default:
				throw new XMLStreamException("Unexpected event type " + eventType, xmlReader.getLocation());
			}
			eventType = xmlReader.next();
		}
	}

	public Doc getDoc() {
		return doc;
	}

	public ImportMode getImportMode() {
		return mode;
	}

	/**
	 * Resets doc and returns the last resources element read, or null if there is none. Unknown
	 * top-level elements are logged and skipped, including their content.
	 */
	public Resources readResources() throws XMLStreamException, ConfigurationException {
		doc = null;
		Resources resources = null;
		while(readNextTag() == XMLEvent.START_ELEMENT) {
			if (currentElementIs("doc")) {
				doc = Doc.readFrom(this);
				requireEndTag("doc");
				continue;
			}

			if (currentElementIs("resources")) {
				resources = new Resources();
				resources.initFrom(this);
				xmlReader.require(XMLEvent.END_ELEMENT, wadlNamespaceURI,
						"resources");
				continue;
			}
			final String localName = xmlReader.getLocalName();
			logger.warning("ignoring wadl element " + localName);
			skipContent();
			xmlReader.require(XMLEvent.END_ELEMENT, wadlNamespaceURI, localName);
		}
		return resources;
	}

	/**
	 * Consumes everything up to the current element's end tag; each nested element must close with
	 * the same name and namespace it opened with.
	 */
	public void skipContent() throws XMLStreamException {
		int eventType = xmlReader.next();
		while (eventType != XMLEvent.END_ELEMENT) {
			if (eventType == XMLEvent.START_ELEMENT) {
				final String localName = xmlReader.getLocalName();
				final String namespaceURI = xmlReader.getNamespaceURI();
				skipContent();
				xmlReader.require(XMLEvent.END_ELEMENT, namespaceURI, localName);
			}
			eventType = xmlReader.next();
		}
	}

	/**
	 * Prints the current element name and input line to standard output, which needs the cursor on
	 * a start or end tag.
	 */
	public void printLocation() {
		final String localName = xmlReader.getLocalName();
		final Location loc = xmlReader.getLocation();
		final String info = String.format("%s at line %d", localName, loc.getLineNumber()); 
		System.out.println(info);
	}
}
