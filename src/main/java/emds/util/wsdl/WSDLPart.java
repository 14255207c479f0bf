package emds.util.wsdl;

import javax.xml.namespace.QName;

/**
 * A wsdl Message is made of several parts.
 */
public class WSDLPart {
	/**
	 * A part refers either to a schema type or to a schema element, told apart by isType.
	 */
	private String name;
	private QName typeElement;
	private boolean isType;
	private WSDL owner;

	
	/**
	 * Create a new part of a message.
	 * @param name name of the part.
	 * @param typeElement QName of the type or element
	 * @param isType true if the type is a xsd:type
	 */
	public WSDLPart (String name, QName typeElement, boolean isType) {
		this.name = name;
		this.typeElement = typeElement;
		this.isType = isType;
	}
	
	/**
	 * Normally called from WSDLMessage.setOwner together with the other parts of the same message.
	 */
	public void setOwner (WSDL owner) {
		this.owner = owner;
	}
	
	public WSDL getOwner () {
		return owner;
	}
	
	public String getName () {
		return name;
	}
	
	public QName getTypeElement () {
		return typeElement;
	}
	
    /**
     * True if Part is a type.
     * @return true if type
     */
	public boolean isType () {
		return isType;
	}
}
