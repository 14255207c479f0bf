/*
 * Configures an SNMP send action with two optional string parameters, ItemId and itemValue, plus a
 * target host, community and OID. Properties from every configuration element pass through
 * setProperty. serializeConfiguration always writes all three back.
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
 * Action definition to send an SNMP message with an item id and value.
 */
public class SNMPSenderDef extends ActionDef {
	
	private String host;
	private String community; 
	private String snmpOid;

	@Override
	public void initDefaultParameters() {
		addParameter("ItemId", SimpleTypes.STRING, true);
		addParameter("itemValue", SimpleTypes.STRING, true);
		
	}

	@Override
	public String getRuntimeClass() {
		return "actions.SNMPSender"; 
	}
	
	/**
	 * The group argument is not examined, so properties are gathered from every configuration
	 * element in document order.
	 */
	@Override
	protected void loadConfiguration(String group, Element configNode) throws EpiBaseException, DOMException {
			// get child properties
			Element property = XMLHelper.getFirstChildElement(configNode, "property");
			while (property != null) {
				String name = property.getAttribute("name");
				String value = property.getAttribute("value");
				setProperty(name, value);
				// next property
				property = XMLHelper.getNextSiblingElement(property, "property");
			}
	}
	
	/**
	 * Unknown property names are ignored, and a repeated name overwrites the earlier value. The
	 * xml name "oid" fills snmpOid.
	 */
	private void setProperty(String name, String value) {
		if ("host".equals(name)) {
			host = value;
		} else if ("community".equals(name)) {
			community = value;
		} else if ("oid".equals(name)) {
			snmpOid = value;
		}
	}
	
	@Override
	protected void serializeConfiguration(XMLEncoder encoder) throws XMLStreamException {
		// Written even when no property was ever loaded, always in the fixed order host,
		// community, oid.
		encoder.startElement("configuration");
		writeProperty(encoder, "host", host);
		writeProperty(encoder, "community", community);
		writeProperty(encoder, "oid", snmpOid);
		encoder.endElement();
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getCommunity() {
		return community;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	public String getSnmpOid() {
		return snmpOid;
	}

	public void setSnmpOid(String snmpOid) {
		this.snmpOid = snmpOid;
	}
}
