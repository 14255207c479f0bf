package ixvarex.alert;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ChannelDescriptor;
import emds.epi.decl.modell.OrchestraModel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.esb.monitor.EnterpriseServiceRegistryAdmin;
import emds.epi.decl.server.esb.monitor.data.ESBIdentifier;
import emds.epi.decl.server.esb.monitor.data.SignalInfo;
import emds.epi.decl.server.esb.monitor.data.SignalPartner;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.modell.OrchestraModelImpl;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixvarex.alert.decl.AlertVariableSource;
import ixvarex.alert.decl.VariableDecl;
import ixvarex.alert.decl.VariableReference;
import ixvarex.alert.server.decl.AlertPublisher;
import ixvarex.alert.server.decl.AlertSubscriber;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

/**
 * Alert source for one sourceID. It keeps subscriptions and fans events out to them, and it
 * suggests property values for variable references from scenarios, scenario elements and ESB
 * signals.
 */
public class DefaultAlertSubscriptionHandler implements AlertVariableSource, AlertPublisher{

	private Set<String> hasAlert = new HashSet<String>();
	private List<AlertSubscription> subscriptions = new ArrayList<AlertSubscription>();
	private String sourceID;
			
	public DefaultAlertSubscriptionHandler(String sourceID) {
		this.sourceID = sourceID;
	}

	
	private class AlertSubscription{
		private AlertSubscriber subscriber;
		private VariableReference variableRef;
		
		public AlertSubscription( AlertSubscriber subscriber,  VariableReference variableRef) {
			this.subscriber = subscriber;
			this.variableRef = variableRef;
		}

		public AlertSubscriber getSubscriber() {
			return subscriber;
		}

		public VariableReference getVariableRef() {
			return variableRef;
		}

		public void onEventOccured(String variableSourceName, Reference<?> scenarioElement, Object notifyVal) {
			// if we have a subscription for the Variablesource generally, this is our chance
			// to check the Constraints as well

			if (!variableSourceName.equals(variableRef.getName()) ) return;
			
			// The event's reference is built from this subscription's declaration and the current
			// node, so the constraints are compared against the firing element's properties.
			VariableReference ref = AlertHelper.makeElementVarReference(
					variableRef.getVariableDeclaration(), 
					BaseNodeData.getNodeId(), scenarioElement );
			
			// if all constraints matched, fire event
			if (constraintsMatch(variableRef.getProperties(),ref.getProperties()) )
				subscriber.publish(ref,notifyVal);
		}
	}
	
	
	/**
	 * A constraint whose key is missing from eventProps counts as matched. Only a present value
	 * that differs rejects, so an empty constraint map matches every event.
	 */
	private static boolean constraintsMatch(Map<VariablePropertyDef, String> constraints,
			Map<VariablePropertyDef, String> eventProps) {
			
		for ( Map.Entry<VariablePropertyDef, String> constraint : constraints.entrySet() ){
			
			VariablePropertyDef constraintName = constraint.getKey();
			String constraintValue = eventProps.get(constraintName); 
			if ( constraintValue != null ) {
				// a matching value exits in eventProps, it is important to be able to subscribe only to special events
				if ( !constraintValue.equals(constraint.getValue()) )
					// no match because the constraint value and the eventProperty value differ
					return false;
			}
		}
		
		return true;
	}

	/**
	 * forwards the event occurence to all subscriptions, each of which publishes it
	 * if the variable name and the constraints match.
	 */
	public void onEventOccured(String variableSourceName, Reference<?> scenarioElement, Object notifyVal) throws EpiBaseException {
		// Each subscription decides for itself by variable name and constraints, so one event may
		// be published to several subscribers.
		for (AlertSubscription subscription : subscriptions){
		   subscription.onEventOccured(variableSourceName,scenarioElement, notifyVal);
		}		
	}

	@Override
	public String getVariableSourceId() {
		return sourceID;
	}
	
	
	
	/**
	 * Every entry of map must appear in container with an equal value. If map holds a key that
	 * container never sets, nothing passes. For example, {QNAME} against a scenario-only map is
	 * never included.
	 */
	private static boolean isMapIncluded(
			Map<VariablePropertyDef, String> map,
			Map<VariablePropertyDef, String> container) {
		for (Map.Entry<VariablePropertyDef, String> entry : map.entrySet()){
			if (!container.containsKey(entry.getKey())) return false;
			if (!container.get(entry.getKey()).equals(entry.getValue())) return false;
		}
		return true;
	}

	/**
	 * generate all scenarios that match all filters and return the convenient map
	 * @param filterMap filters to apply, or null for no filtering
	 * @throws EpiBaseException 
	 */
	private static <T extends ScenarioElement> List<Map<VariablePropertyDef, String>>  generateScenarios(Map<VariablePropertyDef, String> filterMap ) throws EpiBaseException {
		PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		List<Map<VariablePropertyDef, String>> result = new ArrayList<Map<VariablePropertyDef, String>>();
		for (ScenarioInfo scenarioInfo : persistenceService.getScenarios()){
			Map<VariablePropertyDef, String> elementProps = new HashMap<VariablePropertyDef, String>();
			elementProps.put(VariablePropertyDef.SCENARIO_ID, scenarioInfo.getScenarioIdentifier());
			elementProps.put(VariablePropertyDef.SCENARIO_NAME, scenarioInfo.getName());
			
			// A null filterMap keeps every scenario.
			if (filterMap != null)
				if (!isMapIncluded(filterMap,elementProps)) continue;
			result.add(elementProps);
		}
		return result;
	}
	
	/**
	 * generate all scenario elements throughout all scenarios, filter them using the filterMap and
	 * return the list
	 * @param filterMap
	 * @param varname 
	 * @throws EpiBaseException 
	 */
	private static <T extends ScenarioElement> List<Map<VariablePropertyDef, String>> generateAllScenarioElements(Class<T> elementType, Map<VariablePropertyDef, String> filterMap, String varname) throws EpiBaseException {

		boolean ingoingChannelsOnly  = varname.startsWith("CHANNEL.IN");
		boolean outgoingChannelsOnly = varname.startsWith("CHANNEL.OUT");
		
		
		OrchestraModel orchestraModell = OrchestraModelImpl.getInstance(); // we need that to query ChannelDescriptors 
		
		PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		PersistenceProvider<T> persistenceProvider = persistenceService.getPersistenceProvider(elementType);
		List<Map<VariablePropertyDef, String>> result = new ArrayList<Map<VariablePropertyDef, String>>();
		for (ScenarioInfo scenarioInfo : persistenceService.getScenarios()){
			
			// Scenario filters are checked before loading the scenario's elements, so excluded
			// scenarios are never loaded. filterMap must not be null here.
			if (filterMap.containsKey(VariablePropertyDef.SCENARIO_ID)) 
				if (!filterMap.get(VariablePropertyDef.SCENARIO_ID).equals(scenarioInfo.getScenarioIdentifier()))
						continue; // filtered
					
			if (filterMap.containsKey(VariablePropertyDef.SCENARIO_NAME)) 
					if (!filterMap.get(VariablePropertyDef.SCENARIO_NAME).equals(scenarioInfo.getName()))
						continue; // filtered
			
			List<T> elements = persistenceProvider.loadScenarioElements(scenarioInfo.getScenarioIdentifier());
			for (ScenarioElement element : elements){
				Map<VariablePropertyDef, String> elementProps = new HashMap<VariablePropertyDef, String>();

				elementProps.put(VariablePropertyDef.SCENARIO_ID,   scenarioInfo.getScenarioIdentifier());
				elementProps.put(VariablePropertyDef.SCENARIO_NAME, scenarioInfo.getName());
				elementProps.put(VariablePropertyDef.SOURCE_ID,     element.getReference().toString());
				elementProps.put(VariablePropertyDef.SOURCE_NAME,   element.getName());
				elementProps.put(VariablePropertyDef.SOURCE_TYPE,   element.getType());
				if (element instanceof Channel){
					Channel channel = (Channel) element;
					elementProps.put(VariablePropertyDef.SOURCE_SUBTYPE, channel.getChannelTypeName()); // NOTE subtype is for channels/participants the channeltypename
					
					ChannelDescriptor channelDesc = orchestraModell.lookupChannelType(channel.getChannelTypeName());
					
					// This continue skips the element before the final filter, so a channel of the
					// wrong direction is never returned.
					if (ingoingChannelsOnly  &&  !channelDesc.isIngoingChannel() ) continue;	// We're looking for Ingoing channels and the current channel isn't so we can filter it.	
					if (outgoingChannelsOnly &&   channelDesc.isIngoingChannel() ) continue;	// We're looking for Outgoing channels and the current channel isn't so we can filter it.	
				}
				
				if (isMapIncluded(filterMap, elementProps))
				result.add(elementProps);			
			}
		}
		return result;
	}
	
	/**
	 * returns a list of all signals that are published through the ESBService
	 * @param filterMap
	 * @throws EpiBaseException 
	 */
	private static List<Map<VariablePropertyDef, String>> generateAllSignals(Map<VariablePropertyDef, String> filterMap) throws EpiBaseException {
		EnterpriseServiceRegistryAdmin enterpriseAdmin = (EnterpriseServiceRegistryAdmin) ServiceRegistry.getServiceInstance("EnterpriseServiceRegistryAdmin", EnterpriseServiceRegistryAdmin.class);
		List<Map<VariablePropertyDef, String>> result = new ArrayList<Map<VariablePropertyDef, String>>();
		for (ESBIdentifier identifier : enterpriseAdmin.getAllSignals()){
			Map<VariablePropertyDef, String> data = new HashMap<VariablePropertyDef, String>();
			// Only QNAME is set, so a filter holding any other key excludes every signal.
			data.put(VariablePropertyDef.QNAME, identifier.getIdentifier());
			if (isMapIncluded(filterMap, data))			
				result.add(data);
		}
		return result;
	}

	/**
	 * returns a list of all signals-on-topic that are published through the ESBService
	 * @param filterMap
	 * @throws EpiBaseException 
	 */
	private static List<Map<VariablePropertyDef, String>> generateAllTopics(Map<VariablePropertyDef, String> filterMap) throws EpiBaseException {
		EnterpriseServiceRegistryAdmin enterpriseAdmin = (EnterpriseServiceRegistryAdmin) ServiceRegistry.getServiceInstance("EnterpriseServiceRegistryAdmin", EnterpriseServiceRegistryAdmin.class);
		List<Map<VariablePropertyDef, String>> result = new ArrayList<Map<VariablePropertyDef, String>>();

		for (SignalInfo signalInfo : enterpriseAdmin.getAllSignalInfos()){
				// One entry per receiving process model. A signal without receivers contributes
				// nothing.
				for (SignalPartner signalPartner : signalInfo.getReceiver()){
					Map<VariablePropertyDef, String> data = new HashMap<VariablePropertyDef, String>();
					data.put(VariablePropertyDef.QNAME     , signalInfo.getSignalName().getIdentifier());
					data.put(VariablePropertyDef.SOURCE_ID ,  signalPartner.getProcessModellRef().toString());
					data.put(VariablePropertyDef.SOURCE_NAME, signalPartner.getProcessModelName());
					data.put(VariablePropertyDef.SOURCE_TYPE, "ProcessModell");
					if (isMapIncluded(filterMap, data))			
						result.add(data);					
				}
		}
		return result;
	}
	
	/**
	 * query all possible values for the given queryProp in the context of the given varRef 
	 * 
	 * @param variableReference
	 * @param queryProperty
	 * @throws EpiBaseException 
	 */
	public static List<Map<VariablePropertyDef, String>> getValues(VariableReference variableReference, VariablePropertyDef queryProperty) throws EpiBaseException {
		Map<VariablePropertyDef, String> props = variableReference.getProperties();
		
		// if we can determine all possible scenario data, then exit here
		
		
		Map<VariablePropertyDef, String> filterMap = null; // These properties we will use for filtering/constraining the query to generate the possible values
		
		// Scenario queries are answered before the variable name is looked at, so they ignore the
		// variable kind. A SCENARIO_NAME query lists all scenarios unfiltered.
		if (queryProperty == VariablePropertyDef.SCENARIO_NAME) return generateScenarios(null); // There is no need to filter this one; consider: Queries for the SCENARIO_NAME return the corresponding values...
		
		if (queryProperty == VariablePropertyDef.SCENARIO_ID){
			// the scenarioId is looked up and affected by the NAME
			
			if (props.containsKey(VariablePropertyDef.SCENARIO_NAME)) {
				filterMap = new EnumMap<VariablePropertyDef, String>(VariablePropertyDef.class);
				filterMap.put(VariablePropertyDef.SCENARIO_NAME, props.get(VariablePropertyDef.SCENARIO_NAME));
			}
			return generateScenarios(filterMap);
		}

		final String varname = variableReference.getName();
		
		// All other Property lookups are affected by every variable Property
		filterMap = new EnumMap<VariablePropertyDef, String>(VariablePropertyDef.class);
		// Every given property constrains the query except the one asked for. For example, props
		// {SCENARIO_NAME=A, SOURCE_ID=x} with query SOURCE_NAME leaves the filter
		// {SCENARIO_NAME=A}.
		filterMap.putAll(props);
		filterMap.remove(queryProperty);
		
		
		// NOTE this would be the right place to implement the semantic/etither-or links of variable-properties
		// To implement the do not-query-what-I-give-you rule, please base it on the idea, that you skip all
		// request that just return the values that you did already provide...
		if (queryProperty == VariablePropertyDef.SOURCE_NAME) filterMap.remove(VariablePropertyDef.SOURCE_ID);
		if (queryProperty == VariablePropertyDef.SOURCE_TYPE) filterMap.remove(VariablePropertyDef.SOURCE_SUBTYPE);
		
		
		// if the query is looking for a part of the system, and we appear to be able to help, then look for it...
		// Here we assume, that the first part of the querymask defines the Part of the system that has been targeted
		// and that the last part is the actual value we're looking for (so we should not look in that part, but in the 
		// context of that part of the system, defined by the parts before...
		if (varname.startsWith("CHANNEL")){
			return generateAllScenarioElements(Channel.class,filterMap,varname);
		}
		if (varname.startsWith("PROCESS")){
			// An empty varname turns off the channel direction filtering, which applies only to
			// Channel elements anyway.
			return generateAllScenarioElements(ProcessModell.class, filterMap,"");
		}
		if ( varname.startsWith("SIGNAL")){
			// Only the exact name SIGNAL.PUBLISHED lists published signals. Every other SIGNAL
			// name lists receivers per signal.
			if (varname.equals("SIGNAL.PUBLISHED"))
				return generateAllSignals(filterMap);
			else
				return generateAllTopics(filterMap);
		}
		if (varname.startsWith("SYSTEM")) {
			// generateScenarios sets only the scenario ID and name. Any other property left in
			// filterMap therefore filters out every scenario.
			return generateScenarios(filterMap);
		}
		
		return new ArrayList<Map<VariablePropertyDef,String>>(); // we don't know so return no values/no suggestions	
	}
	
	@Override
	public List<String> getAllowedValues(VariableReference variableReference, VariablePropertyDef queryProperty) throws EpiBaseException {
		
		List<Map<VariablePropertyDef,String>> data = getValues(variableReference, queryProperty);
		
		// The set removes duplicate values, so the order of the returned list is not defined. An
		// entry lacking queryProperty adds null.
		Set<String> result = new HashSet<String>();
		
		for (Map<VariablePropertyDef,String> entry : data){
			result.add(entry.get(queryProperty));
		}
		return new ArrayList<String>(result);
	}
	
	

	@Override
	public void subscribe(AlertSubscriber subscriber, Set<VariableReference> variableRefs) {
		for (VariableReference varRef : variableRefs){
			// References whose declaration belongs to another variable source are dropped without
			// notice. Repeated calls are not deduplicated, so the same pair can publish twice.
			if (varRef.getVariableDeclaration().getVariableSource().equals(sourceID))
				subscriptions.add(new AlertSubscription(subscriber, varRef));
		}
		rebuildSignalMap();
		
	}

	@Override
	public void resendEvents() {
		// We have no means to resend events, but that's okay
	}

	private void rebuildSignalMap() {
		// The name set is rebuilt from scratch after every subscribe and unsubscribe, so it always
		// mirrors the current subscriptions.
		hasAlert.clear();
		for (AlertSubscription sub : subscriptions) hasAlert.add(sub.getVariableRef().getName());
	}

	@Override
	public void unsubscribe(AlertSubscriber subscriber) {
		List<AlertSubscription> toDel = new ArrayList<AlertSubscription>();
		
		// Matches by identity. Matches are collected first and removed afterwards so the list is
		// not modified while it is iterated.
		for (AlertSubscription subscript : subscriptions)
			if (subscript.getSubscriber()==subscriber) 
					toDel.add(subscript);
		
		subscriptions.removeAll(toDel);
		
		rebuildSignalMap();
	}

	@Override
	public List<VariableDecl> getVariablesDeclarations() {
		return null;
		
	}

}
