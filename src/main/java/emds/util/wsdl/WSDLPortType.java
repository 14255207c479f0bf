/*
 * Names a port type and collects its operations in insertion order; getOperations returns the live
 * list, so changes made through it alter this port type.
 */
package emds.util.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class WSDLPortType {

	private final List <WSDLOperation> operations = new ArrayList <WSDLOperation> ();
	private final QName name;
	
	public WSDLPortType (QName name) {
		this.name = name;
	}
	
	public void add (WSDLOperation operation) {
		operations.add (operation);
	}
	
	public List <WSDLOperation> getOperations () {
		return operations;
	}
	
	public QName getName () {
		return name;
	}
	
	public String toString () {
		return name.toString ();
	}
}
