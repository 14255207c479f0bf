/*
 * Creates XMLDocumentConstructor instances, each set to write to a file inside one fixed
 * directory.
 */
package emds.mapping.data;

import emds.epi.decl.server.message.MessageConstructor;

import java.io.File;

import javax.xml.namespace.QName;

/**
 * used for creating new XML document's
 * 
 *
 */
public class StructuredContentFactory {

	private File directory;
	
	private StructuredContentFactory(String directoryPath){
		this.directory = new File(directoryPath);
	}
	
	/**
	 * Returns a new factory on every call; nothing is cached.
	 */
	public static StructuredContentFactory getInstance(String directoryPath){
		return new StructuredContentFactory(directoryPath);
	}
	
	public MessageConstructor newConstructor(QName rootElementName){
		
		XMLDocumentConstructor result = new XMLDocumentConstructor(rootElementName);
		String localName = rootElementName.getLocalPart();
		// The file is named by the root's local part alone, with no namespace and no extension.
		// For example, root {urn:x}Order gives the file "Order", so roots that share a local part
		// share a file.
		File outputFile = new File(this.directory, localName);
		result.setOutputFile(outputFile);
		return result;		
	}
}
