/*
 * Holds one port of a service: its name, the QName of the binding it uses, and protocol-specific
 * port data that is set separately after construction.
 */
package emds.util.wsdl;

import javax.xml.namespace.QName;

public class WSDLPort {
	private QName binding;
	private ProtocollPortData endpointData;
	private String name;
	
	public WSDLPort (String name, QName binding) {
		this.binding = binding;
		this.name = name;
	}
	
	/**
	 * Null until setPortData is called.
	 */
	public ProtocollPortData getPortData () {
		return endpointData;
	}
	
	public void setPortData (ProtocollPortData endpointData) {
		this.endpointData = endpointData;
	}
	
	public QName getBinding () {
		return binding;
	}
	
	public String getName () {
		return name;
	}
	
	public String toString () {
		return name + " " + binding;
	}
}
