package emds.util;

import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;

import java.util.HashMap;
import java.util.Map;

public class OrchestraVirtualMachineMemory {
	
	/** This value states the minimum period of time between two system
	 * events with a memory warning for the same engine type. */
	private static final long DELAY_OF_MEMORY_MESSAGE = 
			5 * (60*1000);	// 5min

	private static final double MEMORY_USAGE_DEFAULT = 0.95;
	
	/** Contains the last time that the memory warnings have been reported. */
	private static Map<String, Long> mapOfMemoryReport =
		new HashMap<String, Long>();

	/**
	 * The <b>relative</b> maximum amount of memory usage that is allowed for the 
	 * Orchestra Server. It is read from the master data parameter
	 * <code>runtime.maxMemoryUsage</code>, given in percent.
	 */
	private static double maxMemoryThreshold;


	static 
	{
		maxMemoryThreshold = MEMORY_USAGE_DEFAULT; 
	}


	public static void initializeMaxMemory ()
	{
		MasterdataService masterdataService = (MasterdataService)
			ServiceRegistry.getServiceInstance(
				"MasterdataService", 
				MasterdataService.class);

		String maxMemoryThresholdVal =
			masterdataService.getParameterValue("runtime.maxMemoryUsage");
		
		if (maxMemoryThresholdVal != null && maxMemoryThresholdVal.length() > 0)
		{
			// The parameter is given in percent, so "90" becomes 0.9. A non-numeric value throws
			// NumberFormatException.
			maxMemoryThreshold = Double.parseDouble(maxMemoryThresholdVal) / 100.0d;
		}
		
		// The accepted range is above 0.5 up to 1.0, so "50" is rejected and "51" is kept. A
		// missing parameter re-checks the current value instead.
		if (maxMemoryThreshold <= 0.5d || maxMemoryThreshold > 1.0d)
		{
			maxMemoryThreshold = MEMORY_USAGE_DEFAULT;
			LogHelper.logError(
				"Invalid value for memory usage found. Using standard" +
				"value " + maxMemoryThreshold);
		}
		
	}
	
	/**
	 * Method will overwrite the max memory Threshold, but it will stay 
	 * invisible to the users (not printed anywhere).
	 */
	public static void overwriteMaxMemoryThreshold (double value)
	{
		// This range is wider than in initializeMaxMemory: any value in (0, 1] is taken, and other
		// values are ignored without notice.
		if (value > 0.0d && value <= 1.0d)
		{
			maxMemoryThreshold = value;
		}
	}

	public static double getMaxMemoryThreshold ()
	{
		return OrchestraVirtualMachineMemory.maxMemoryThreshold;
	}

	
	public static boolean isMemoryUsageValid()
	{
		// Strict comparison, so usage exactly at the threshold counts as invalid.
		return getMemoryUsage() < getMaxMemoryThreshold ();
	}
	
	
	/**
	 * Calculates and returns the current threshold of used memory.
	 * 
	 * <code>(totalMem - freeMem) / maxMem</code>
	 * 
	 * @return The current threshold of memory usage (between 0.0 and 1.0).
	 */
	public static double getMemoryUsage ()
	{
		// Used heap over maximum heap. For example, 512 MB total with 128 MB free and a 1024 MB
		// maximum gives 0.375.
		return 
			(double) (Runtime.getRuntime().totalMemory() 
					- Runtime.getRuntime().freeMemory())
			/ Runtime.getRuntime().maxMemory();
	}
	
	
	/**
	 * Reports a warning about the memory usage by sending a SystemEvent,
	 * unless the last report for the same engine type is less than
	 * <code>DELAY_OF_MEMORY_MESSAGE</code> ago.
	 * 
	 * @param engineType Name of the service using the reporting functionality
	 * @param eventSource Filled {@link EventSource} object for the SystemEvent
	 * @param action Name for the event action
	 * @param description Description that will explain the current situation
	 */
	public static void warnMemoryUsage (String engineType, EventSource eventSource, 
			Enum<?> action, String description)
	{
		
		boolean needWarnMessage = false;
		
		synchronized (mapOfMemoryReport)
		{
			
			// The -1 entry makes the first warning for an engine type always pass the delay check.
			if (!mapOfMemoryReport.containsKey(engineType))
				mapOfMemoryReport.put(engineType, -1L);
	
			if (mapOfMemoryReport.get(engineType) <
					System.currentTimeMillis() - DELAY_OF_MEMORY_MESSAGE)
			{
				needWarnMessage = true;
				// The timestamp is set inside the lock, so concurrent callers for one engine type
				// publish at most once per five minutes. Publishing itself happens outside the
				// lock.
				mapOfMemoryReport.put(engineType, System.currentTimeMillis());
			}
		}
		if (needWarnMessage)
		{
			EventService eventService = (EventService)
					ServiceRegistry.getServiceInstance(
						"EventEngine", EventService.class);
			EventClient eventClient = eventService.getEventClient();
			
			SystemEvent tokenEvent = new SystemEvent(EventType.WARNING, eventSource,
					action, description, null, null);
		
			eventClient.publishEventEnforced(tokenEvent);
		}
	}
	
}
