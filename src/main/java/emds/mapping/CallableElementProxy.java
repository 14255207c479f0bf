package emds.mapping;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.LookupTable;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.util.LocalizedStringRepository;
import emds.util.type.ArgumentType;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Stellvertreterobjekt zur Abbildung der Parameter des
 * zuzuordnenden externen Scenarioelements (Operation, Process, Query).
 */
public class CallableElementProxy implements ParameterOwner {

	/** Scenarioelementname. */
	private String elementName;

	/** Externes Scenarioelement. */
	private Reference<? extends ScenarioElement> callableElementRef;

	/** EingabeParameter des externen Scenarioelements. */
	private List<Parameter> inputParameters;

	/** AusgabeParameter des externen Scenarioelements. */
	private List<Parameter> outputParameters;

	/**
	 * Not clamped at zero. isReferenced is true only while the count is above zero.
	 */
	private int refCount = 0;
	
	/**
	 * @param callableElementRef
	 *            Referenz auf das externe Scenarioelement.
	 */
	public CallableElementProxy(Reference<? extends ScenarioElement> callableElementRef) {
		this.callableElementRef = callableElementRef;
		inputParameters = new ArrayList<Parameter>();
		outputParameters = new ArrayList<Parameter>();
	}
	
	/**
	 * Loads the referenced element through the PersistenceService. A missing scenario or element
	 * raises ConfigurationException before any list is touched.
	 */
	public void init() throws EpiBaseException {
		PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance(
	    		"PersistenceService",
	    		emds.epi.decl.server.baseservices.PersistenceService.class);
		ProcessScenarioReader scenario = persistenceService.getProcessScenarioReader(callableElementRef.getProcessScenarioID());
		ScenarioElement element = null;
		if (scenario != null) {
			element = scenario.load(callableElementRef);
		}
		
		if (element == null) {
			throw new ConfigurationException(LocalizedStringRepository.get("exception.failed_to_load_{0}", new Object[]{callableElementRef}));
		}
		
		elementName = element.getName();

		List<emds.util.type.Parameter> elementParameters = null;
		if (element instanceof Channel) {
			Channel channel = (Channel) element;
			// For a channel, the parameters come from the service interface of its default
			// operation.
			Reference<ServiceInterface> operationRef = channel.getDefaultOperation();
			ServiceInterface serviceInterface = scenario.load(operationRef);
			elementParameters = serviceInterface.getParameter();
		} else if (element instanceof ProcessModell) {
			ProcessModell processModel = (ProcessModell) element;
			elementParameters = processModel.getProperties();			
		} else if (element instanceof LookupTable) {
			elementParameters = new ArrayList<>();
			// Lookup-Tabellen haben einen festen Eingabeparameter KEY und einen Ausgabeparameter RESULT
			elementParameters.add(new emds.util.type.Parameter("KEY", SimpleTypes.STRING, emds.util.type.Parameter.UsagePattern.INPUT));
			elementParameters.add(new emds.util.type.Parameter("RESULT", SimpleTypes.STRING, emds.util.type.Parameter.UsagePattern.OUTPUT));
		}
				
		// Cleared before refilling, so calling init again does not duplicate parameters.
		inputParameters.clear();
		outputParameters.clear();
		for (emds.util.type.Parameter par : elementParameters) {
			// Parameters whose type is not an ArgumentType are skipped and appear in neither list.
			if (par.getType() instanceof ArgumentType) {
				ArgumentType type = (ArgumentType) par.getType();
				
				emds.util.type.Parameter.UsagePattern usage = par.getUsagePattern();
				// An IN_OUT parameter is added to both lists, as two separate Parameter objects.
				if ((usage == emds.util.type.Parameter.UsagePattern.INPUT) || (usage == emds.util.type.Parameter.UsagePattern.IN_OUT)) {
					// The fourth argument is the negation of isRequired.
					Parameter mappingPar = new Parameter(this, par.getName(), type, !par.isRequired());
					inputParameters.add(mappingPar);
				}

				if ((usage == emds.util.type.Parameter.UsagePattern.OUTPUT) || (usage == emds.util.type.Parameter.UsagePattern.IN_OUT)) {
					Parameter mappingPar = new Parameter(this, par.getName(), type, !par.isRequired());
					outputParameters.add(mappingPar);
				}
			}
		}
	}
	
	/**
	 * Liefert den Namen des Scenarioelements.
	 * 
	 * @return Scenarioelementname.
	 */
	public String getElementName() {
		return elementName;
	}

	/**
	 * Liefert das externe Elementscenario.
	 * 
	 * @return Externes Elementscenario.
	 */
	public Reference<? extends ScenarioElement> getCallableElementRef() {
		return callableElementRef;
	}

	/**
	 * Liefert den EingabeParameter mit dem uebergebenen Namen.
	 * 
	 * @param name
	 *            Name des Parameters.
	 * @return Parameter.
	 */
	public Parameter lookupParameter(String name) {
		// Only input parameters are searched, and the first match by simple name wins. name must
		// be non-null.
		for (Parameter par : inputParameters) {
			if (name.equals(par.getSimpleName())) {
				return par;
			}
		}
		return null;
	}

	@Override
	public Parameter getParameter(int index) {
		// An index past the end yields null.
		if (index >= inputParameters.size()) {
			return null;
		}
		return inputParameters.get(index);
	}


	/**
	 * Liefert den AusgabeParameter an der uebergebenen Position.
	 * 
	 * @param index
	 *            Position des Parameters.
	 * @return Parameter.
	 */
	public Parameter getOutputParameter(int index) {
		if (index >= outputParameters.size()) {
			return null;
		}
		return outputParameters.get(index);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Parameter> getOutputParameters() {
		return outputParameters;
	}


	/**
	 * Liefert den AusgabeParameter mit dem uebergebenen Namen.
	 * 
	 * @param name
	 *            Name des Parameters.
	 * @return Parameter.
	 */
	public Parameter lookupOutputParameter(String name) {
		for (Parameter par : outputParameters) {
			if (name.equals(par.getSimpleName())) {
				return par;
			}
		}
		return null;
	}

	/**
	 * Liefert die Anzahl der EingabeParameter.
	 * 
	 * @return Anzahl.
	 */
	@Override
	public int getParameterCount() {
		return inputParameters.size();
	}

	/**
	 * Liefert die EingabeParameter.
	 * 
	 * @return Eingabeparameter.
	 */
	@Override
	public List<Parameter> getParameters() {
		return inputParameters;
	}

	/**
	 * Liefert die Parameterposition des uebergebenen Parameters.
	 * 
	 * @param par
	 *            Parameter.
	 * @return Position.
	 */
	@Override
	public int getPositionof(Parameter par) {
		return inputParameters.indexOf(par);
	}

	/**
	 * Liefert true, wenn das CallableElementProxy referenziert wird.
	 * 
	 * @return true bei referenziertem Element.
	 */
	public boolean isReferenced() {
		return refCount > 0;
	}
	
	/**
	 * Erhoeht die Anzahl der Referenzierungen.
	 */
	public void increaseRefCount() {
		refCount++;
	}

	/**
	 * Erniedrigt die Anzahl der Referenzierungen.
	 */
	public void decreaseRefCount() {
		refCount--;
	}
	
}
