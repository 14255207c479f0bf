/*
 * EndpointImpl variant whose supported binding types are fixed to OrchestraService alone.
 */
package emds.epi.decl.service;

import emds.util.wsdl.BindingType;

public class OrchestraEndpointImpl extends EndpointImpl {
	
	static final BindingType[] SUPPORTED_TYPES = new BindingType[] {BindingType.OrchestraService};
	
	
	public OrchestraEndpointImpl() {
		super(SUPPORTED_TYPES);
	}

}
