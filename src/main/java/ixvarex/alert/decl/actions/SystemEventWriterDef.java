/*
 * Configures an action that raises a server event from one required text parameter. The event type
 * is kept as the name of an EventType constant. Only the eventType property is read from
 * configuration, and it is always written back.
 */
package ixvarex.alert.decl.actions;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.event.EventType;
import emds.epi.impl.util.XMLHelper;
import emds.util.XMLEncoder;
import emds.util.type.SimpleTypes;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Action definition to create a server event with a passed text.
 */
public class SystemEventWriterDef extends ActionDef {
	/**
	 * Defaults to the INFO constant's name. Loaded values are stored as given and are not checked
	 * against EventType.
	 */
	private String eventType = EventType.INFO.name();
	
	@Override
	public void initDefaultParameters() {
		addParameter("text", SimpleTypes.STRING, false);
	}

	@Override
	public String getRuntimeClass() {
		return "actions.SystemEventWriter";
	}
	
	/**
	 * Every configuration element is read, whatever its group. Properties other than eventType are
	 * skipped, and the last eventType wins.
	 */
	@Override
	protected void loadConfiguration(String group, Element configNode) throws EpiBaseException, DOMException {
			// get child properties
			Element property = XMLHelper.getFirstChildElement(configNode, "property");
			while (property != null) {
				String name = property.getAttribute("name");
				String value = property.getAttribute("value");
				if ("eventType".equals(name)) {
					eventType = value;
				}
				// next property
				property = XMLHelper.getNextSiblingElement(property, "property");
			}
	}
	
	@Override
	protected void serializeConfiguration(XMLEncoder encoder) throws XMLStreamException {
		encoder.startElement("configuration");
		writeProperty(encoder, "eventType", eventType);
		encoder.endElement();
	}

	@Override
	public boolean isValid() {
		if (!super.isValid()) {
			return false;
		}
		
		return true;
	}
	
	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
	
}
