/*
 * Turns a QName into the text written for operation inputs and outputs.
 */
package emds.util.wsdl.xml;

import javax.xml.namespace.QName;

public interface QNameStringBuilder {
	public String getStringForQName (QName name);
}
