package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a helper to handle {@link ServiceInterface} and {@link Parameter}
 */
public class ServiceInterfaceUtil {
	
	/**
	 * The same two Parameter objects are added to every interface built by this instance, so a
	 * change to one is seen by all of them.
	 */
	private final Parameter requestMessage = new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.INPUT, true,"Request message");
	private final Parameter responseMessage = new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.OUTPUT, true,"Response message");
	private ProcessScenario processScenario;

	/**
	 * Constructor to bind the {@link ProcessScenario} to this class
	 * @param processScenario
	 */
	public ServiceInterfaceUtil(ProcessScenario processScenario){
		this.processScenario = processScenario;
	}
	
	/**
	 * Create a default interface to be used with this channel
	 * @param channel the channel to define an interface for
	 * @param exchangePattern the exchange pattern to use
	 * @param code not used; the interface is always named DEFAULT_INTERFACE
	 * @param createDefaults create default properties
	 * @param params additional properties
	 * @throws EpiBaseException 
	 */
	public void createDefaultServiceInterface(Channel channel,ServiceExchangePattern exchangePattern,String code,boolean createDefaults,List<Parameter> params) throws EpiBaseException
	{
		// One reference serves as the channel's default and is also added to its interface list.
		Reference<ServiceInterface> defaultOperation = createServiceInterface(exchangePattern, "DEFAULT_INTERFACE",createDefaults,params);
		channel.setDefaultInterface(defaultOperation);
		channel.addInterface(processScenario,defaultOperation);
	}
	
	/**
	 * Create a {@link ServiceInterface} based on the {@link ServiceExchangePattern}
	 * @param exchangePattern
	 * @param code
	 * @param createDefaultParameters create the {@link Parameter} defined by the {@link ServiceExchangePattern}
	 * @return {@link Reference} of the new {@link ServiceInterface}
	 * @throws EpiBaseException 
	 */
	public Reference<ServiceInterface> createServiceInterface(ServiceExchangePattern exchangePattern,String code, boolean createDefaultParameters, List<Parameter> params) throws EpiBaseException {
		
		// A null list becomes an empty one. A list passed in is changed in place when the default
		// messages are appended below.
		if(params == null){
			params = new ArrayList<Parameter>();
		}
		if(createDefaultParameters){
			// Patterns with a response get request and response messages, REQUEST and NOTIFY only
			// the request message, others none. A null pattern throws NullPointerException here
			// when defaults are requested.
			switch (exchangePattern) {
			case REQUEST:
			case NOTIFY:
				params.add(requestMessage);
				break;
	
			case REQUEST_RESPONSE:
			case SOLICIT_RESPONSE:
				params.add(requestMessage);
				params.add(responseMessage);
				break;
			default:
				// do nothing
			}
		}
		
		ServiceInterface serviceInterface = processScenario.create(ServiceInterface.class);
		serviceInterface.setName(code);
		serviceInterface.setExchangePattern(exchangePattern);
		serviceInterface.setParameter(params);
		// Stored before the reference is returned, so the reference points to a persisted
		// interface.
		processScenario.store(serviceInterface);
		
		return serviceInterface.getReference();
	}
	
	public void reInitInterface(Reference<ServiceInterface> refInterface,ServiceExchangePattern exchangePattern,List<Parameter> params) throws EpiBaseException
	{
		// Works on a copy, so the caller's list is untouched. Unlike createServiceInterface, the
		// default messages are always added.
		List<Parameter> newParams = new ArrayList<Parameter>();
		newParams.addAll(params);
		switch (exchangePattern) {
			case REQUEST:
			case NOTIFY:
				newParams.add(requestMessage);
				break;
	
			case REQUEST_RESPONSE:
			case SOLICIT_RESPONSE:	
				newParams.add(requestMessage);
				newParams.add(responseMessage);
				break;
			default:
				// do nothing
			}

		// Only the pattern and parameters are replaced; the name is kept.
		ServiceInterface serviceInterface = processScenario.load(refInterface); 
		serviceInterface.setExchangePattern(exchangePattern);
		serviceInterface.setParameter(newParams);
		processScenario.store(serviceInterface);

	}
	
	
	/**
	 * find a {@link Parameter} in the List and return the first occurrence with the same name
	 * @param parameters 
	 * @param name
	 * @return
	 */
	public static Parameter findParameter(List<Parameter> parameters,String name){
		for(Parameter parameter: parameters){
			// Returns null when no name matches. A parameter with a null name throws
			// NullPointerException here.
			if(parameter.getName().equals(name)){
				return parameter;
			}
		}
		return null;
	}
	
	/**
	 * Create a {@link List} of {@link ServiceInterface} {@link Reference}s with a single {@link Reference}
	 * @param serviceInterface to place in the {@link Reference} {@link List}
	 * @return
	 */
	public static List<Reference<ServiceInterface>> createSingleList(Reference<? extends ServiceInterface> serviceInterface)
	{
		List<Reference<ServiceInterface>> result = new ArrayList<Reference<ServiceInterface>>();
		// Unchecked cast: a reference typed for a subtype is stored as
		// Reference<ServiceInterface>.
		result.add((Reference<ServiceInterface>) serviceInterface);
		return result;
	}

	/**
	 * Get the properties of the {@link Reference} to a {@link ServiceInterface}
	 * @param ref {@link Reference}
	 * @return {@link List} of {@link Parameter}
	 */
	public List<Parameter> getProperties(Reference<? extends ServiceInterface> ref){
		ServiceInterface serviceInterface = processScenario.load(ref);
		return serviceInterface.getParameter();
	}

	/**
	 * Replace the parameter of the {@link ServiceInterface} specified by its {@link Reference}
	 * @param interfaceReference {@link Reference}
	 * @param parmList the {@link Parameter} to set
	 * @throws EpiBaseException
	 */
	public void prepareInterface(Reference<ServiceInterface> interfaceReference, List<Parameter> parmList) throws EpiBaseException {
		ServiceInterface serviceInterface = processScenario.load(interfaceReference);
		// Parameters are set exactly as given; no default messages are added.
		serviceInterface.setParameter(parmList);
		processScenario.store(serviceInterface);
	}

	/**
	 * Prepare the {@link Reference} of a {@link ServiceInterface} with two more {@link List}s of {@link Parameter} as input and output 
	 * @param interfaceReference
	 * @param request INPUT {@link Parameter}
	 * @param response OUTPUT {@link Parameter}
	 * @throws EpiBaseException
	 */
	public void prepareInterface(Reference<ServiceInterface> interfaceReference, List<Parameter> request, List<Parameter> response) throws EpiBaseException {
		List<Parameter>temp = new ArrayList<Parameter>();
    	// Request entries pass INPUT_FILTER and response entries OUTPUT_FILTER. Request entries
    	// come first in the combined list.
    	temp.addAll(TypeHelper.filterParameters(request, TypeHelper.INPUT_FILTER, false));
    	temp.addAll(TypeHelper.filterParameters(response, TypeHelper.OUTPUT_FILTER, false));
		ServiceInterface serviceInterface = processScenario.load(interfaceReference);
		serviceInterface.setParameter(temp);
		processScenario.store(serviceInterface);
	}
	
	
}
