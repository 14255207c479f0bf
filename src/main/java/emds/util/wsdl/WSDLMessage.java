package emds.util.wsdl;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A wsdl message wrapper.
 */
public class WSDLMessage {
	/**
	 * The owner is kept here and also pushed down to every part by setOwner.
	 */
	private QName name;
	private List <WSDLPart> parts;
	private WSDL owner;
	
	/**
	 * Create a new wsdl message.
	 * @param name QName for the message type.
	 * @param parts list of parts
	 */
	public WSDLMessage (QName name, List <WSDLPart> parts) {
		this.name = name;
		this.parts = parts;
	}
	
	/**
	 * Parts may be null; then only this message gets the owner.
	 */
	public void setOwner (WSDL owner) {
		this.owner = owner;
		if (parts != null) {
			for (WSDLPart part : parts) {
				part.setOwner (owner);
			}
		}
	}
	
	public WSDL getOwner () {
		return owner;
	}
	
	public QName getName () {
		return name;
	}
	
	public List<WSDLPart> getParts () {
		return parts;
	}
	
	/**
	 * Returns the first part whose name equals the argument, or null if none does; parts must be
	 * non-null here.
	 */
	public WSDLPart lookupPart (String name) {
		for (WSDLPart part : parts) {
			if (part.getName ().equals (name)) {
				return part;
			}
		}
		return null;
	}

}
