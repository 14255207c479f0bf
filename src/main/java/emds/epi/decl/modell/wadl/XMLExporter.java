/*
 * Writes a WADL document through the XMLEncoder base. The constructor makes elements
 * namespace-qualified, sets the WADL default namespace plus the xsd and orch prefixes, and writes
 * the XML declaration at once. writeResources wraps the resources tree in the application root,
 * and model nodes call writeParameters while exporting themselves.
 */
package emds.epi.decl.modell.wadl;

import emds.util.XMLEncoder;

import java.net.URL;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLExporter extends XMLEncoder {

	static final String namespaceURI = "http://wadl.dev.java.net/2009/02";
	static final String ORCHESTRA_NS= "http://vendor.example/orchestra/types";

	/**
	 * Set only by the three-argument constructor; null otherwise.
	 */
	private URL baseUrl;
	
	public XMLExporter(final XMLStreamWriter writer, final String encoding) throws XMLStreamException {
		super(writer);
		qualifyElements = true;
		setDefaultNamespace(namespaceURI);
		setNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
		setNamespace("orch", ORCHESTRA_NS);
		writer.writeStartDocument(encoding, "1.0");
	}

	public XMLExporter(final XMLStreamWriter writer, final String encoding, final URL baseUrl) throws XMLStreamException {
		this(writer, encoding);
		this.baseUrl = baseUrl;
	}
	
	public URL getBaseUrl() {
		return baseUrl;
	}
	
	public void writeResources(final Resources resources) throws XMLStreamException {
		startElement("application");
		// Namespace declarations are written right after the root start tag so their prefixes are
		// in scope for every element below it.
		rootNamespaceContext.serialize(writer);
		
		resources.export(this);
		endElement();
		writer.writeCharacters("\n");
		writer.writeEndDocument();
	}
	
	public void writeParameters(final List<Parameter> parameters) throws XMLStreamException {
		for (final Parameter parameter : parameters) {
			parameter.export(this);
		}
	}
}
