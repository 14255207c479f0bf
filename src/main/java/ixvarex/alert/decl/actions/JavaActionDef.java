/*
 * Carries Java source and the class names it imports for a custom action with one required text
 * parameter. Imports and code come from child elements of each configuration element and are
 * written back in the same shape, imports first.
 */
package ixvarex.alert.decl.actions;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.util.XMLHelper;
import emds.util.XMLEncoder;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Action definition to perform custom Java code.
 */
public class JavaActionDef extends ActionDef {
	
	// configuration data
	private String code;
	/**
	 * Only appended to by loadConfiguration, so each configuration element, and each repeated
	 * initialize call, adds its entries to those already held.
	 */
	private List<String> imports = new ArrayList<String>();

	@Override
	public String getRuntimeClass() {
		return "actions.JavaAction"; 
	}
	
	@Override
	public void initDefaultParameters() {
		super.addParameter("text", SimpleTypes.STRING, false);
	}

	/**
	 * Each configuration element must contain a code child, since its text is read without a null
	 * check. With several elements, the last code wins.
	 */
	@Override
	protected void loadConfiguration(String group, Element configNode) throws EpiBaseException, DOMException {
			// get import elements
			Element importNode = XMLHelper.getFirstChildElement(configNode, "import");
			while (importNode != null) {
				// The element's whole text content is taken as one class name.
				String className = importNode.getTextContent();
				imports.add(className);
				importNode = XMLHelper.getNextSiblingElement(importNode, "import");
			}
			// get code node
			Element codeNode = XMLHelper.getFirstChildElement(configNode, "code");
			// extract content
			code = codeNode.getTextContent();
	}
	
	@Override
	protected void serializeConfiguration(XMLEncoder encoder) throws XMLStreamException {
		encoder.startElement("configuration");
		
		// Writes one import element per list entry, in list order, each holding the class name as
		// text.
		for (String className : imports) {
			encoder.startElement("import");
			encoder.writeTextContent(className);
			encoder.endElement();
		}
		encoder.startElement("code");
		encoder.writeTextContent(code);
		encoder.endElement();
		
		encoder.endElement();
	}
	
	@Override
	public boolean isValid() {
		if (!super.isValid()) {
			return false;
		}
		
		return true;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<String> getImports() {
		return imports;
	}

	public void setImports(List<String> imports) {
		this.imports = imports;
	}
}
