/*
 * Describes one service: its WSDL composition, name, description and provider reference, the type
 * EnterpriseServiceRegistry.getServiceInfo returns for a provider reference. All four fields are
 * set in the constructor and read only through getters, so a record does not change after it is
 * built.
 */
package emds.epi.decl.server.esb;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceProvider;
import emds.util.wsdl.WSDLComposition;

/**
 * Informationen zu einem Service
 *
 */
public class ServiceInfoRecord {
    private WSDLComposition wsdlComposition;
    private String name;
    private String description;
    private Reference<ServiceProvider> serviceProvider;

    public ServiceInfoRecord(WSDLComposition wsdlComposition, String name, String description, Reference<ServiceProvider> serviceProvider) {
        this.wsdlComposition = wsdlComposition;
        this.name = name;
        this.description = description;
        this.serviceProvider = serviceProvider;
    }

    public WSDLComposition getWsdlComposition() {
        return wsdlComposition;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Reference<ServiceProvider> getServiceProvider() {
        return serviceProvider;
    }
}
