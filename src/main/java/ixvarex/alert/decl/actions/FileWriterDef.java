/*
 * Configures a file-writing action that takes one required text parameter, with a target path, a
 * character encoding and an optional newline value. Properties are read from every configuration
 * element regardless of group. They are written back only when a path is set.
 */
package ixvarex.alert.decl.actions;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.util.XMLHelper;
import emds.util.XMLEncoder;
import emds.util.type.SimpleTypes;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Action definition to create a file with a passed text content.
 */
public class FileWriterDef extends ActionDef {
	
	// configuration data
	private String filepath;
	/**
	 * Kept when no encoding property is read; ISO-8859-1 is a standard Java charset name.
	 */
	private String encoding = "ISO-8859-1";
	private String newline;

	@Override
	public String getRuntimeClass() {
		return "actions.FileWriter"; 
	}
	
	@Override
	public void initDefaultParameters() {
		addParameter("text", SimpleTypes.STRING, false);
	}
	
	/**
	 * The group argument is not examined. With several configuration elements, a later property of
	 * the same name overwrites an earlier one.
	 */
	@Override
	protected void loadConfiguration(String group, Element configNode) throws EpiBaseException, DOMException {
			// get child properties
			Element property = XMLHelper.getFirstChildElement(configNode, "property");
			while (property != null) {
				String name = property.getAttribute("name");
				String value = property.getAttribute("value");
				if (name.equals("path")) {
					filepath = value;
				} else if (name.equals("encoding")) {
					encoding = value;
				} else if (name.equals("newline")) {
					newline = value;
				}
				// next property
				property = XMLHelper.getNextSiblingElement(property, "property");
			}
	}
	
	@Override
	protected void serializeConfiguration(XMLEncoder encoder) throws XMLStreamException {
		// Without a path nothing is written at all, so a set encoding or newline is lost too. On
		// reload the encoding is back to ISO-8859-1.
		if (filepath == null || filepath.length() <= 0)
			return;
		
		encoder.startElement("configuration");

		writeProperty(encoder, "path", filepath);
		writeProperty(encoder, "encoding", encoding);
		// Stays null, and is therefore omitted, unless a newline property was read or setNewline
		// was called.
		if (newline != null) {
			writeProperty(encoder, "newline", newline);
		}
		encoder.endElement();
	}
	
	@Override
	public boolean isValid() {
		if (!super.isValid()) {
			return false;
		}
		
		return true;
	}

	/**
	 * The path where to put the file.
	 * @return the path
	 */
	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getNewline() {
		return newline;
	}

	public void setNewline(String newline) {
		this.newline = newline;
	}
}
