/*
 * Identifies a schema either by its source URL or, for inline schemas, by its target namespace.
 * Equality, hash and text use only the field of the mode this key was built in.
 */
package emds.util.wsdl;

import java.net.URL;

public class SchemaKey {
	
	private String targetNamespace;
	
	private boolean isInternal;
	
	private URL schemaEntity;
	
	public SchemaKey(URL schemaEntity) {
		this.schemaEntity = schemaEntity;
		this.isInternal = false;
	}
	
	public SchemaKey(String targetNamespace) {
		this.targetNamespace = targetNamespace;
		this.isInternal = true;
	}
	
	public URL getSchemaEntity() {
		return schemaEntity;
	}
	
	public boolean isInline() {
		return isInternal;
	}
	
	@Override
	public int hashCode() {
		if (isInternal) {
			return targetNamespace.hashCode();
		} else {
			return schemaEntity.hashCode();
		}
	}
	
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SchemaKey))
			return false;
		SchemaKey s = (SchemaKey)other;
		if (isInternal) {
			return s.targetNamespace.equals(targetNamespace);
		} else {
			return s.schemaEntity.equals(schemaEntity);
		}
	}
	
	/**
	 * Inline keys print as "#(namespace)", for example "#(urn:a)". External keys print their URL.
	 */
	@Override
	public String toString() {
		if (isInternal) {
			return "#("+targetNamespace+")";
		} else {
			return schemaEntity.toString();
		}
	}
}
