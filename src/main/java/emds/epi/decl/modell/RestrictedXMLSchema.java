/*
 * Serializes a root element definition to an ISO-8859-1 encoded XML document in memory and stores
 * the resulting bytes as this schema's content.
 */
package emds.epi.decl.modell;

import emds.mapping.type.RootElementDef;
import emds.util.OrchestraFactoryLoader;

import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class RestrictedXMLSchema extends XMLSchemaContent {

	public RestrictedXMLSchema(String processSenarioID, long ID) {
		super(processSenarioID, ID);
	}

	public void setContent(RootElementDef contentDef) {
		ByteArrayOutputStream output = new ByteArrayOutputStream(20000);
		XMLOutputFactory factory = OrchestraFactoryLoader.newXMLOutputFactory();
		try {
			XMLStreamWriter streamWriter = factory.createXMLStreamWriter(output, "ISO-8859-1");
			contentDef.writeXMLMessageDocument("ISO-8859-1", streamWriter, false);
			streamWriter.close();
		} catch (XMLStreamException xse) {
			// Stream failures are rethrown unchecked, so setContent declares no checked exception
			// and setSchema is not reached.
			throw new IllegalStateException(xse);
		}
		byte[] content = output.toByteArray();
		setSchema(content);
	}

}
