/*
 * Configures a logging action with one required text parameter, plus the level name and logger
 * name used for the entry. Both have defaults and are always written back as properties of a
 * single configuration element.
 */
package ixvarex.alert.decl.actions;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.util.XMLHelper;
import emds.util.XMLEncoder;
import emds.util.type.SimpleTypes;

import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Action definition to create a log message with a passed text.
 */
public class LogWriterDef extends ActionDef {
	/**
	 * Kept as a level name string. Loaded values are stored as given and are not checked against
	 * java.util.logging.Level.
	 */
	private String logLevel = Level.WARNING.getName(); 
	/**
	 * Same name as the logger the base class uses for its own messages.
	 */
	private String loggerName = "ixvarex.alert";

	@Override
	public String getRuntimeClass() {
		return "actions.LogWriter"; 
	}
	
	@Override
	public void initDefaultParameters() {
		addParameter("text", SimpleTypes.STRING, false);
	}
	
	/**
	 * Reads properties from every configuration element, whatever its group. A later level or
	 * logger property replaces an earlier one, and other names are ignored.
	 */
	@Override
	protected void loadConfiguration(String group, Element configNode) throws EpiBaseException, DOMException {
			// get child properties
			Element property = XMLHelper.getFirstChildElement(configNode, "property");
			while (property != null) {
				String name = property.getAttribute("name");
				String value = property.getAttribute("value");
				if ("level".equals(name)) {
					logLevel = value;
				}
				if ("logger".equals(name)) {
					loggerName = value;
				}
				// next property
				property = XMLHelper.getNextSiblingElement(property, "property");
			}
	}
	
	@Override
	protected void serializeConfiguration(XMLEncoder encoder) throws XMLStreamException {
		encoder.startElement("configuration");
		writeProperty(encoder, "level", logLevel);
		writeProperty(encoder, "logger", loggerName);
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
	 * Level of the log entry
	 * Allowed values: OFF, SEVERE,WARNING,INFO,CONFIG,FINE,FINER,FINEST, ALL
	 * @return the logLevel
	 */
	public String getLogLevel() {
		return logLevel;
	}

	/**
	 * @param level the logLevel to set
	 */
	public void setLogLevel(String level) {
		this.logLevel = level;
	}

	public String getLoggerName() {
		return loggerName;
	}
	
	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}
	
}
