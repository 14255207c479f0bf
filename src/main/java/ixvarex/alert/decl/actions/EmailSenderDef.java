/*
 * Holds the SMTP settings and the receiver and sender addresses for an e-mail action whose two
 * parameters, subject and body, are required strings. The base class initialize hands each
 * configuration element to loadConfiguration, which reads only the one whose group is smtp_server,
 * property by property. serializeConfiguration writes the same group name and property names back,
 * so a written definition reloads into the same fields.
 */
package ixvarex.alert.decl.actions;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.security.TwoWayPassword;
import emds.epi.impl.util.XMLHelper;
import emds.util.XMLEncoder;
import emds.util.type.SimpleTypes;

import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 *
 * Action definition to create an Email with a subject and body.
 */
public class EmailSenderDef extends ActionDef {
	/**
	 * Matched on load and written on save. A configuration element without a group attribute
	 * arrives as "default" and is skipped here.
	 */
	private final static String smtpGroup = "smtp_server";
	
	public final static String PAR_NAME_SUBJECT = "subject";
	public final static String PAR_NAME_BODY = "body";
	
	// configuration data
	private String host;
	/**
	 * Stays 0 until a port property is read or setPort is called, and 0 is then written out as
	 * "0".
	 */
	private int port;
	private String user;
	private TwoWayPassword password;
	private String receiver;
	private String sender;
	
	@Override
	public String getRuntimeClass() {
		return "actions.EmailSender"; 
	}
	
	@Override
	public void initDefaultParameters() {
		addParameter(PAR_NAME_SUBJECT, SimpleTypes.STRING, false);
		addParameter(PAR_NAME_BODY, SimpleTypes.STRING, false);
	}

	@Override
	protected void loadConfiguration(String group, Element configNode) throws EpiBaseException, DOMException {
		if (smtpGroup.equals(group)) {
			// get child properties
			Element property = XMLHelper.getFirstChildElement(configNode, "property");
			while (property != null) {
				String name = property.getAttribute("name");
				String value = property.getAttribute("value");
				setProperty(name, value);
				property = XMLHelper.getNextSiblingElement(property, "property");
			}
		}
	}
	
	/**
	 * Maps one property name to its field. Unknown names are ignored, and a repeated name
	 * overwrites the earlier value.
	 */
	private void setProperty(String name, String value) {
		if ("host".equals(name)) {
			host = value;
		} else if ("port".equals(name)) {
			// Integer.parseInt throws NumberFormatException for an empty or non-numeric value,
			// which ends initialize.
			port = Integer.parseInt(value);
		} else if ("user".equals(name)) {
			user = value;
		} else if ("password".equals(name)) {
			try {
				// The stored value is in encrypted form and is decrypted here;
				// serializeConfiguration turns it back into that form through
				// getEncryptedPassword.
				password = TwoWayPassword.createFromEncryptedData(value);
			} catch (SecurityException e) {
				logger.log(Level.WARNING, "failed to decrypt password", e);
				password = TwoWayPassword.createFromData(user);
			}
		} else if ("receiver".equals(name)) {
			receiver = value;
		} else if ("sender".equals(name)) {
			sender = value;
		}
	}
	
	@Override
	protected void serializeConfiguration(XMLEncoder encoder) throws XMLStreamException {
		encoder.startElement("configuration");
		encoder.writeAttribute("group", smtpGroup);
		
		writeProperty(encoder, "host", host);
		writeProperty(encoder, "port", Integer.toString(port));
		writeProperty(encoder, "user", user);
		
		try {
			// With no password set, the property is left out entirely rather than written empty.
			if (password != null) {
				String pw = password.getEncryptedPassword();
				writeProperty(encoder, "password", pw);
			}
		} catch (EpiBaseException e) {
			// The failure is only logged, so the configuration element is still closed and
			// written, just without a password property.
			logger.log(Level.WARNING, "failed to encrypt password", e);
		}
		
		writeProperty(encoder, "receiver", receiver);
		writeProperty(encoder, "sender", sender);
		
		encoder.endElement();
	}
	
	@Override
	public boolean isValid() {
		// Validity rests only on the base check for a non-empty parameter list, which
		// initDefaultParameters already fills.
		if (!super.isValid()) {
			return false;
		}
		
		return true;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public TwoWayPassword getPassword() {
		return password;
	}

	public void setPassword(TwoWayPassword password) {
		this.password = password;
	}
}
