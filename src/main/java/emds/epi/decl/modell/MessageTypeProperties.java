package emds.epi.decl.modell;

import emds.mapping.type.BasicNamespaceContext;

import java.util.Collection;

import javax.xml.namespace.QName;

/**
 * Defines common methods of a Message Type Proxy and 
 * a Root Element Definition
 * 
 */
public interface MessageTypeProperties {

	QName getName();
	
	String getTargetNamespace();
	
	BasicNamespaceContext getNamespaceContext();
	
	boolean isExpandable();

	boolean isTypeImported();
	
	String getTypeName();
	
	QName getTypeQName();
	
	/**
	 * Can be null. MessageType then falls back to CSV or XML.
	 */
	MessageFormat getDefaultFormat();

	boolean isElementImported();
	
	boolean isElementFormQualified();
	
	Collection<Reference<XMLSchema>> getReferencedSchemas();
	
	Reference<XMLSchema> getIncludedSchema();
	
}
