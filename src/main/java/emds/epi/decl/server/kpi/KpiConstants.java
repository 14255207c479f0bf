/*
 * Shared string names for KPI dimensions, one KPI class, and the business event classes raised for
 * signals, channels, processes, memory and CPU, and system events.
 */
package emds.epi.decl.server.kpi;

public interface KpiConstants
{
	/**
	 * Dimension names; each extended name joins its base dimension name and a field with a dot, as
	 * SCENARIO.NAME does beside SCENARIO.
	 */
	public static final String BUS_DIM_SCENARIO = "SCENARIO";
	public static final String BUS_EXT_DIM_SCENARIO_NAME = "SCENARIO.NAME";
	public static final String BUS_DIM_NODE = "NODE";
	public static final String BUS_DIM_REFERENCE = "REFERENCE";
	public static final String BUS_EXT_DIM_REFERENCE_NAME = "REFERENCE.NAME";
	public static final String BUS_EXT_DIM_REFERENCE_TYPE = "REFERENCE.TYPE";
	public static final String BUS_EXT_DIM_REFERENCE_SUBTYPE = "REFERENCE.SUBTYPE";
	public static final String BUS_DIM_GROUP = "BUSINESSGROUP";
	public static final String BUS_DIM_SIGNAL = "SIGNAL";
	
	/**
	 * A KPI class name that shares the CHANNEL.OUT.INVOCATION prefix with the outbound invocation
	 * event class.
	 */
	public static final String BUS_KPI_CLASS_CHANNEL_OUT_INVOCATION_QUEUESIZE = 
																"CHANNEL.OUT.INVOCATION.QUEUESIZE";
	
	
	
	/**
	 * Event classes for the signal lifecycle: publish, receive, process, queue and dequeue.
	 */
	public static final String BUS_EVENT_CLASS_SIGNAL_PUBLISH = "SIGNAL.PUBLISH";
	public static final String BUS_EVENT_CLASS_SIGNAL_RECEIVED = "SIGNAL.RECEIVED";
	public static final String BUS_EVENT_CLASS_SIGNAL_PROCESSED = "SIGNAL.PROCESSED";
	public static final String BUS_EVENT_CLASS_SIGNAL_QUEUED = "SIGNAL.QUEUED";
	public static final String BUS_EVENT_CLASS_SIGNAL_DEQUEUED = "SIGNAL.DEQUEUED";
	
	
	/**
	 * Inbound channel invocation events; the OK and ERR outcomes append a suffix to the invocation
	 * name.
	 */
	public static final String BUS_EVENT_CLASS_CHANNEL_IN_INVOCATION = 	"CHANNEL.IN.INVOCATION";
	public static final String BUS_EVENT_CLASS_CHANNEL_IN_OK = 			"CHANNEL.IN.INVOCATION.OK";
	public static final String BUS_EVENT_CLASS_CHANNEL_IN_ERR = 			"CHANNEL.IN.INVOCATION.ERR";
	public static final String BUS_EVENT_CLASS_CHANNEL_RESET = 			"CHANNEL.RESET";
	/**
	 * Outbound invocation events follow the same pattern, with enqueue, dequeue and a queue reset
	 * also under CHANNEL.OUT.
	 */
	public static final String BUS_EVENT_CLASS_CHANNEL_OUT_INVOCATION = 	"CHANNEL.OUT.INVOCATION";
	public static final String BUS_EVENT_CLASS_CHANNEL_OUT_OK =			"CHANNEL.OUT.INVOCATION.OK";
	public static final String BUS_EVENT_CLASS_CHANNEL_OUT_ERR = 			"CHANNEL.OUT.INVOCATION.ERR";
	public static final String BUS_EVENT_CLASS_CHANNEL_OUT_ENQUEUE = 		"CHANNEL.OUT.ENQUEUE";
	public static final String BUS_EVENT_CLASS_CHANNEL_OUT_DEQUEUE = 		"CHANNEL.OUT.DEQUEUE";
	public static final String BUS_EVENT_CLASS_CHANNEL_QUEUE_RESET = 		"CHANNEL.OUT.QUEUE.RESET";
	
	/**
	 * Process lifecycle events, all under the PROCESS prefix.
	 */
	public static final String BUS_EVENT_PROCESS_CREATED =				"PROCESS.CREATED";
	public static final String BUS_EVENT_PROCESS_PAUSED_RUNNING =		"PROCESS.PAUSED_RUNNING";
	public static final String BUS_EVENT_PROCESS_WARNING =				"PROCESS.WARNING";
	public static final String BUS_EVENT_PROCESS_ABORTED =				"PROCESS.ABORTED";
	public static final String BUS_EVENT_PROCESS_PAUSED_ABORTED =		"PROCESS.PAUSED_ABORTED";
	public static final String BUS_EVENT_PROCESS_COMPLETED =			"PROCESS.COMPLETED";
	public static final String BUS_EVENT_PROCESS_WARNING_RESUMED =	"PROCESS.WARNING_RESUMED";
	public static final String BUS_EVENT_PROCESS_WARNING_ABORTED =	"PROCESS.WARNING_ABORTED";
	
	
	/**
	 * Resource events for VM and system memory, available and used, and for CPU usage.
	 */
	public static final String BUS_EVENT_CLASS_VM_MEMORY_AVAIL = "VM.MEM.AVAIL";
	public static final String BUS_EVENT_CLASS_VM_MEMORY_USED = "VM.MEM.USED";
	public static final String BUS_EVENT_CLASS_SYS_MEMORY_AVAIL = "SYS.MEM.AVAIL";
	public static final String BUS_EVENT_CLASS_SYS_MEMORY_USED = "SYS.MEM.USED";
	public static final String BUS_EVENT_CLASS_CPU_USAGE = "SYS.CPU";
	
	/**
	 * System events at three severities: info, warning and error.
	 */
	public static final String BUS_EVENT_SYSTEM_EVENT_INFO = "SYSTEM.EVENT.INFO";
	public static final String BUS_EVENT_SYSTEM_EVENT_WARNING = "SYSTEM.EVENT.WARNING";
	public static final String BUS_EVENT_SYSTEM_EVENT_ERROR = "SYSTEM.EVENT.ERROR";
}
