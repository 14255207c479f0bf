/*
 * Endpoint that supports only the OrchestraService binding type and carries the
 * namespace-qualified name of the service it targets.
 */
package emds.epi.decl.service;

import emds.util.wsdl.BindingType;

import javax.xml.namespace.QName;

public class OrchestraEndpoint extends Endpoint {
	static final BindingType[] SUPPORTED_TYPES = new BindingType[] {BindingType.OrchestraService};
	
	private QName serviceName;
	
	
	public OrchestraEndpoint() {
		super(SUPPORTED_TYPES);
	}
	
	
	public QName getServiceName() {
		return serviceName;
	}
	public void setServiceName(QName serviceName) {
		this.serviceName = serviceName;
	}

}
