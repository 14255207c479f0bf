/*
 * Wraps a schema DOM element; getNamespace reads its targetNamespace attribute.
 */
package emds.util.wsdl;

import org.w3c.dom.Element;

public class WSDLType {
	private Element content;
	
	public WSDLType (Element content) {
		this.content = content;
	}
	public String getNamespace () {
		return content.getAttribute ("targetNamespace");
	}
	
	public Element getContent () {
		return content;
	}
}
