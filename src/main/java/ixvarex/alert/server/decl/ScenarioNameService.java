package ixvarex.alert.server.decl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.Service;

/**
 * service resolving names and subtypes of scenarios and scenario
 * elements.
 */
public interface ScenarioNameService extends Service {

    /**
     * Constant name of this service; it equals the interface's simple name.
     */
    static final String NAME = "ScenarioNameService";

    /**
     * retrieves name of the scenario with the given scenarioId;
     * @param scenarioId identifier of the scenario;
     * @return name of the scenario or identifier if title cannot be found; 
     * @throws EpiBaseException unknown exceptions;
     */
    String getScenarioName(String scenarioId)throws EpiBaseException;


    /**
     * return name of bp model elements (e.g. Applications, Forms,...) for
     * the requested element. Result will be prefixed by a key with a colon. e.g.:
     * App: vindictiv or Form: FreeForm or Message: SOS
     * @param reference of element
     * @return name of artefact
     * @throws EpiBaseException unknown exceptions;
     */
    String getElementName(Reference<? extends ScenarioElement> reference) throws EpiBaseException;

    /**
     * return subtype of artefact
     * @param reference of element
     * @return subtype of artefact or ""
     * @throws EpiBaseException unknown exceptions;
     */
    String getSubType(Reference<? extends ScenarioElement> reference) throws EpiBaseException;

}
