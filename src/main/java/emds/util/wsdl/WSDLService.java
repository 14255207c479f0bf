/*
 * Groups the ports of one named service. Ports are added one at a time or replaced wholesale by
 * setPorts, which keeps the given list object itself.
 */
package emds.util.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class WSDLService {
	private List <WSDLPort> ports = new ArrayList <WSDLPort> ();
	private QName name;
	
	
	/**
	 * The service starts out with just this one port.
	 */
	public WSDLService (WSDLPort port, QName name) {
		this.ports.add (port);
		this.name = name;
	}
	
	public WSDLService (QName name) {
		this.name = name;
	}
	
	public void add (WSDLPort port) {
		ports.add (port);
	}
	
	public void setPorts (List <WSDLPort> ports) {
		this.ports = ports;
	}
	
	public List<WSDLPort> getPorts () {
		return ports;
	}
	
	public QName getName () {
		return name;
	}
	
	public String toString () {
		return name.toString ();
	}
}
