/*
 * Ties a schema key to the parsed schema element, its target namespace and the URL it was read
 * from, all fixed when constructed.
 */
package emds.util.wsdl;

import java.net.URL;

import org.w3c.dom.Element;

public class SchemaReference {
	
	private Element schemaData;
	
	private String targetNamespace;

	private URL schemaEntity;
	
	private SchemaKey schemaKey;
	
	public SchemaReference(SchemaKey schemaKey, String targetNamespace, Element schemaData, URL schemaEntity) {
		this.schemaKey = schemaKey;
		this.targetNamespace = targetNamespace;
		this.schemaData = schemaData;
		this.schemaEntity = schemaEntity;
	}
	
	public Element getSchemaData() {
		return schemaData;
	}
	
	public URL getSchemaEntity() {
		return schemaEntity;
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}
	
	public SchemaKey getSchemaKey() {
		return schemaKey;
	}
	
}
