/*
 * Server-side method that adds a service mapping, an asynchronous flag and a synchronous timeout
 * to the shared method state. Its clone shares the same ServiceMapping object but copies the
 * timeout into a new Duration. getReferencedElements first collects the request and response
 * content types, then appends the mapping's references.
 */
package emds.epi.decl.modell.wadl;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceMapping;
import emds.util.Duration;

import java.util.List;

public class Method extends AbstractMethod {
    private ServiceMapping serviceMapping;
    private boolean asynchronous;
    private Duration synchronousTimeout;

    public Method (MethodName name) {
        super(name);
    }
    
    protected Method() {
    }
    
    @Override
    protected Method cloneMethod() {
        Method result = new Method();
        super.copyStateTo(result);
        // The mapping is shared rather than copied, so a change to it shows in both the original
        // and the clone.
        result.serviceMapping = serviceMapping;
        result.asynchronous = asynchronous;
        if (synchronousTimeout != null) {
            // A new Duration is made, so the clone's timeout is a separate object from the
            // original's.
            result.synchronousTimeout = new Duration(synchronousTimeout);
        }
        return result;
    }

    @Override
    void getReferencedElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        super.getReferencedElements(scenario, referenceList);
        // Without a mapping, only the content types from the request and responses are collected.
        if (serviceMapping != null) {
            serviceMapping.getReferenceElements(null, referenceList);
        }
    }

    public ServiceMapping getServiceMapping() {
        return serviceMapping;
    }

    public void setServiceMapping(ServiceMapping serviceMapping) {
        this.serviceMapping = serviceMapping;
    }

    public boolean isAsynchronous() {
        return asynchronous;
    }

    public void setAsynchronous(boolean asynchronous) {
        this.asynchronous = asynchronous;
    }

    public void setSynchronousTimeout(Duration synchronousTimeout) {
        this.synchronousTimeout = synchronousTimeout;
    }

    public Duration getSynchronousTimeout() {
        return synchronousTimeout;
    }

}
