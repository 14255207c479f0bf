/*
 * A Service that returns an ExternalService client for a scenario element reference and may throw
 * EpiBaseException.
 */
package emds.epi.decl.server.esb;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.Service;

public interface ExternalServiceRegistry extends Service {
    String NAME = "ExternalServiceRegistry";

    ExternalService getServiceClient(Reference<? extends ScenarioElement> entityScenarioElement) throws EpiBaseException;
}
