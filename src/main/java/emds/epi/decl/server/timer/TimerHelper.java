package emds.epi.decl.server.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.TimerTrigger;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Static helpers that build TimingDesc entries for channels and process flow objects, and filter
 * the timer service's registrations of one scenario by owner type.
 */
public class TimerHelper 
{

	/**
	 * Create a new TimerDescription for the given Channel
	 * @param channel the channel
	 * @return the description
	 */
    public static TimingDesc createFromChannel(Channel channel)
    {
    	// The detail name is an empty string, not null, so TimingDesc.toString still prints the
    	// detail column: a channel type "FTP" shows as "[FTP]".
    	return new TimingDesc(channel.getQualifiedName(),OWNER_TYPE_CHANNEL,channel.getName(),channel.getChannelTypeName(),"");

    }
    
    /**
     * Find all Timings which belong to the given OWNER_TYPE
     * @param scenario The scenario to analyse
     * @param type owner type 
     * @return a Map containing all found Timings
     * @throws EpiBaseException
     */
    public static Map<QName,Timing> filterTimings(String scenario, String type) throws EpiBaseException
    {
		// The service is looked up again on every call.
		TimerFactory timerservice = (TimerFactory)
				ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
        List<TimingDesc> timingdesc = timerservice.getRegisteredTimings(scenario);
		
        Map<QName,Timing> result = new HashMap<QName, Timing>();
        
        for (TimingDesc d : timingdesc)
        {
        	// The type must not be null. A description whose owner type is null is simply skipped.
        	if (type.equals(d.getOwnerType()))
        	{
        		// Each match costs one extra getTiming call. If an identifier occurs twice, the
        		// later timing replaces the earlier one in the map.
        		result.put(d.getIdentifier(), timerservice.getTiming(d.getIdentifier()));
        	}
        }

        return result;
    }
    
    /**
     * Retrieve the timing descriptions for all timings which belong to the given owner-type
     * @param scenario the scenario to analyse
     * @param type owner type
     * @return a List containing all found TimingDescs
     * @throws EpiBaseException
     */
    public static List<TimingDesc> filterTimingDesc(String scenario, String type) throws EpiBaseException
    {
		TimerFactory timerservice = (TimerFactory)
				ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
        List<TimingDesc> timingdesc = timerservice.getRegisteredTimings(scenario);
		
        List<TimingDesc> result = new ArrayList<TimingDesc>();
        
        for (TimingDesc desc : timingdesc)
        {
        	if (type.equals(desc.getOwnerType()))
        	{
        		result.add(desc);
        	}
        }

        return result;
    }
    
    /**
     * Overloaded Version of createFromFlowObject(FlowObject)
     * @param event The Event
     * @return A new TimingDesc which fits the Event
     */
    public static TimingDesc createFromEvent(Event event)
    {
    	String type = "";
    	// Any event type not listed here leaves the detail type as an empty string.
    	switch (event.getEventType())
    	{
    	case START:
    		type = "Start event";
    		break;
    	case INTERMEDIATE:
    		type = LocalizedStringRepository.get("description.intermediate_event");
    		break;
    	case END:
    		type = "End event";
    		break;
    	}
    	
    	return new TimingDesc(event.getUniqueName(),OWNER_TYPE_PROCESS, getOwnerName(event),type,getDetailName(event));

    }
    
    /**
     * Retrieve the owner name for the given FlowObject
     * 
     * @param flowObject
     * @return The Owner Name
     */
    public static String getOwnerName(FlowObject flowObject)
    {
    	// Overloads are chosen at compile time, so this check is needed to route an Event held as
    	// a FlowObject to the Event-specific version.
    	if (flowObject instanceof Event)
    	{
    		Event event = (Event)flowObject;
    		return getOwnerName(event);
    	}
    	return flowObject.getProcessModell().getName();
    }
    
    /**
     * overloaded version of getOwnerName(FlowObject Object)
     * @param event
     * @return The Owner Name
     */
    public static String getOwnerName(Event event)
    {
		
    	if (event.getTrigger() instanceof TimerTrigger)
    	{
    		TimerTrigger timerTrigger = (TimerTrigger)event.getTrigger();
    		// An event without a timer trigger or without a timing falls back to its display text.
    		if (timerTrigger.getTiming()!= null)
    		{
        		String result = event.getProcessModell().getName()+"/"+timerTrigger.getTiming().getDescription();
        		// Cut to 250 characters plus "...", so the result is at most 253 characters; for
        		// example, a 300-character name becomes 253.
        		if (result.length()>255)
        		{
        			result = result.substring(0, 250)+"...";
        		}
        		return result;
    		}
    	}
    	return  event.getDisplayText();

    }
    
    /**
     * Get the Detail Name for a FlowObject
     * @param flowObject the FlowObject
     * @return The Detail Name
     */
    public static String getDetailName(FlowObject flowObject)
    {
    	if (flowObject instanceof Event)
    	{
    		Event event = (Event)flowObject;
    		return getDetailName(event);
    	}
    	return flowObject.getProcessModell().getName();
    }

    /**
     * Get the Detail Name for an Event
     * @param event the Event
     * @return The Detail Name
     */
    public static String getDetailName(Event event)
    {
		
    	if (event.getTrigger() instanceof TimerTrigger)
    	{
    		TimerTrigger timerTrigger = (TimerTrigger)event.getTrigger();
    		if (timerTrigger.getTiming()!= null)
    		{
    			// No separator is added here: process "P" and description "daily" give "Pdaily",
    			// while getOwnerName gives "P/daily".
    			String result= event.getProcessModell().getName()+timerTrigger.getTiming().getDescription();
    			
        		if (result.length()>255)
        		{
        			result = result.substring(0, 250)+"...";
        		}

        		return result;
    		}
    	}
    	return event.getDisplayText();

    }
    
    /**
     * Create a new TimerDescription for the given FlowObject
     * 
     * @param object the FlowObject
     * @return the description
     */
    public static TimingDesc createFromFlowObject(FlowObject object)
    {
    	// The detail type is the runtime class's simple name. createFromEvent puts a readable
    	// event-type label here instead.
    	return new TimingDesc(object.getUniqueName(),OWNER_TYPE_PROCESS, getOwnerName(object),object.getClass().getSimpleName(),getDetailName(object));
    }
    
    /**
     * Timer belongs to a Channel
     */
    public static final  String OWNER_TYPE_CHANNEL = "Channel";
    
    /**
     * Timer belongs to a Process Model
     */
    public static final String OWNER_TYPE_PROCESS = "Processmodell";

	/**
	 * Find the identifiers of all paused timings which belong to the given owner type
	 * @param scenario the scenario to analyse
	 * @param type owner type
	 * @return the identifiers of the paused timings
	 * @throws EpiBaseException 
	 */
	public static Set<QName> getPausedTimings(String scenario, String type) throws EpiBaseException {
		   TimerFactory timerservice = (TimerFactory)
				ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
	        List<TimingDesc> timingdesc = timerservice.getRegisteredTimings(scenario);
			
	        Set<QName> result = new HashSet<QName>();
	        
	        for (TimingDesc desc : timingdesc)
	        {
	        	// Both conditions must hold; a running timing of the right type is not included.
	        	if (type.equals(desc.getOwnerType()) && desc.isPaused())
	        	{
	        		result.add(desc.getIdentifier());
	        	}
	        }
	        return result;
	}
}
