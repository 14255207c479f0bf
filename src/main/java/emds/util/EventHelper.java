package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessContext;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;

import java.io.PrintWriter;
import java.io.StringWriter;

public class EventHelper {

	/**
	 * Notifies about event by sending a SystemEvent.
	 *
	 * @param eventType         the {@code EventType} to be used in the SystemEvent
	 * @param source            the {@code EventSource} to be used in the SystemEvent
	 * @param action            the {@code EventAction} to be used in the SystemEvent
	 * @param message           the EventMessage to be used in the SystemEvent.
	 *                          It uses {@code String.format} to format the Messageformat with the given arguments {@code messageArgs}
	 * @param messageArgs       the arguments used to format the message format
	 * @param scencarioContext  the {@code ScenarioContext} to be used in the SystemEvent
	 * @param errorContext      the {@code ErrorContext} to be used in the SystemEvent
	 */
	public static void notifyEvent(EventType eventType, EventSource source, EventAction action, String message,
								   ScenarioContext scencarioContext, ErrorContext errorContext,
								   Object... messageArgs) {

		// The event service is looked up by name on every call; nothing is cached in this class.
		EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine",
				EventService.class);
		EventClient eventClient = eventService.getEventClient();

		// The message is a format string even with no arguments, so a literal percent sign must be
		// written as "%%"; a pattern that does not fit the arguments throws before anything is
		// published.
		SystemEvent tokenEvent = new SystemEvent(eventType, source, action,
				String.format(message, messageArgs), scencarioContext,
				errorContext);
		eventClient.publishEventEnforced(tokenEvent);
	}

	/**
	 * Logs exception as system error, containing exception related
	 * attributes.
	 *
	 * @param scenarioEventType the <code>EventType</code> of this request
	 * @param eventSource       the <code>EventSource</code> of this request
	 * @param eventAction       the <code>EventAction</code> that this request is about
	 * @param message           the <code>message</code> of the request exception
	 * @param scenarioContext   the <code>ScenarioContext</code> of the request exception
	 * @param errorContext      the <code>ErrorContext</code> of the request exception (usually in case of exception)
	 */
	public static void logException(EventType scenarioEventType, EventSource eventSource, Enum<?> eventAction, String message,
									ScenarioContext scenarioContext, ErrorContext errorContext) {

		EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine",
				EventService.class);
		EventClient eventClient = eventService.getEventClient();

		// Unlike notifyEvent, the message is passed as is, without formatting.
		SystemEvent tokenEvent = new SystemEvent(scenarioEventType, eventSource, eventAction, message, scenarioContext, errorContext);
		eventClient.publishEventEnforced(tokenEvent);
	}

	/**
	 * Logs exception as system error, containing exception related
	 * attributes.
	 *
	 * @param scenarioEventType the <code>EventType</code> of this request
	 * @param eventSource       the <code>EventSource</code> of this request
	 * @param eventAction       the <code>EventAction</code> that this request is about
	 * @param msg               the <code>message</code> of the request exception
	 * @param scenario          the <code>ScenarioContext</code> of the request exception
	 */
	public static void logException(EventType scenarioEventType, EventSource eventSource, Enum eventAction, String msg,
									ScenarioContext scenario) {

		EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine",
				EventService.class);
		EventClient eventClient = eventService.getEventClient();
		SystemEvent tokenEvent = new SystemEvent(scenarioEventType, eventSource, eventAction, msg, scenario, null);
		eventClient.publishEventEnforced(tokenEvent);
	}


	/**
	 * Creation of the {@link ErrorContext}, containing the stack trace of the throwable.
	 * Additional exception information needs to be provided as parameter.
	 *
	 * @param action    performing action
	 * @param throwable described the problem happened
	 * @return The {@link ErrorContext} initialized from the provided <code>throwable</code>
	 */
	public static ErrorContext createFromThrowable(String action, Throwable throwable) {

		ErrorContext errorContext = new ErrorContext();
		errorContext.setExceptionType(throwable.getClass().getSimpleName());
		errorContext.setErrorAction(action);
		errorContext.setErrorMessage(throwable.getMessage());

		// The first frame is where the throwable was created; an empty trace leaves method, file,
		// class and line unset.
		StackTraceElement[] elements = throwable.getStackTrace();
		if (elements != null && elements.length > 0) {
			errorContext.setMethod(elements[0].getMethodName());
			errorContext.setFileName(elements[0].getFileName());
			errorContext.setClassName(elements[0].getClassName());
			errorContext.setLine(elements[0].getLineNumber());
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// printStackTrace also prints the cause chain and suppressed exceptions, so the stored
		// text covers all of them.
		throwable.printStackTrace(pw);
		pw.close();
		errorContext.setStackTrace(sw.getBuffer().toString());
		return errorContext;
	}

	/**
	 * Fills in the <code>elementContext</code> with the element loaded through the provided
	 * <code>reader</code>; in case <code>reader</code> is <code>null</code> then the name "N/A" is set.
	 *
	 * @param reader         provides session specific process handling capability
	 * @param reference      describes any reference to ProcessScenario element
	 * @param elementContext the ElementContext to be filled in
	 */
	public static void fillInElementContext(ProcessScenarioReader reader, Reference<?> reference,
											ElementContext elementContext) {

		ScenarioElement element = null;

		// Without a reader no load is tried; a null load result also ends in the name "N/A".
		if (reader != null) {
			element = reader.load(reference);
		}
		fillInElementContext(element, elementContext);
	}

	/**
	 * A null element yields only the name "N/A"; all other fields stay unset.
	 */
	public static void fillInElementContext(ScenarioElement element, ElementContext elementContext) {

		if (element == null) {
			elementContext.setName("N/A");
		} else {
			elementContext.setName(element.getName());
			elementContext.setReference(element.getQualifiedName().toString());
			elementContext.setType(element.getReference().getTypeName());
			// Only channels and message mappings get a sub-type: the channel type name, or the
			// mapping's class name.
			if (element instanceof Channel) {
				Channel channel = (Channel) element;
				elementContext.setSubType(channel.getChannelTypeName());
			} else if (element instanceof MessageMapping) {
				MessageMapping messageMapping = (MessageMapping) element;
				elementContext.setSubType(messageMapping.getClass().getSimpleName());
			}
		}
	}


	/**
	 * Fills in the ProcessContext with the FlowObject properties.
	 *
	 * @param flowObject     the flowObject
	 * @param processContext the ProcessContext to be filled in
	 */
	public static void fillInFlowObjectContext(FlowObject flowObject, ProcessContext processContext) {

		processContext.setActivityID(flowObject.getIdentifier());
		processContext.setActivityName(flowObject.getDisplayText());
		processContext.setActivityType(flowObject.getClass().getSimpleName());
	}

	/**
	 * Creates ElementContext using the process model of the provided <code>flowObject</code>
	 * and the flow object itself.
	 *
	 * @param flowObject provides process handling capability
	 * @return The {@link ElementContext} initialized from the provided <code>flowObject</code>
	 */
	public static ElementContext createElementContext(FlowObject flowObject) {

		ProcessContext processContext = new ProcessContext();

		// The process model serves as the scenario element, so name, reference and type describe
		// the model while the activity fields describe the flow object.
		EventHelper.fillInElementContext(flowObject.getProcessModell(), processContext);
		EventHelper.fillInFlowObjectContext(flowObject, processContext);

		return processContext;
	}

	/**
	 * Creates ElementContext using provided ProcessModel instance and <code>activity</code> id.
	 *
	 * @param processModell provides process handling capability
	 * @param activity      provides the reference to the flow object
	 * @return The {@link ElementContext} initialized from the provided <code>processModell</code> and <code>activity</code>
	 */
	public static ElementContext createElementContext(ProcessModell processModell, int activity) {

		ProcessContext processContext = new ProcessContext();

		fillInElementContext(processModell, processContext);
		// An unknown activity ID leaves the activity fields unset; the model fields are still
		// filled.
		FlowObject flwObject = processModell.getFlowObjectByID(activity);
		if (flwObject != null) {
			fillInFlowObjectContext(flwObject, processContext);
		}
		return processContext;
	}

	/**
	 * Creates ElementContext using provided ProcessScenarioReader instances,
	 * in case no <code>reader</code> is available or it cannot be obtained
	 * then the ElementContext with name "N/A" is created.
	 *
	 * @param reference describes the reference to the {@link ProcessModell}
	 * @param activity  the activity identifier
	 * @return The {@link ElementContext} initialized from the provided <code>reference</code> and <code>activity</code>
	 */
	public static ElementContext createElementContext(Reference<ProcessModell> reference, int activity) {

		PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		ProcessScenarioReader reader = null;
		ProcessModell processModell = null;
		ProcessContext elementContext = new ProcessContext();

		// A persistence failure sets the name to "N/A" instead of propagating.
		try {
			reader = persistenceService.getProcessScenarioReader(reference.getProcessScenarioID());
			if (reader == null) {
				elementContext.setName("N/A");
			} else {
				processModell = reader.load(reference);
				fillInElementContext(processModell, elementContext);
				FlowObject flwObject = processModell.getFlowObjectByID(activity);
				if (flwObject != null) {
					fillInFlowObjectContext(flwObject, elementContext);
				}

			}
		} catch (EpiBaseException e) {
			elementContext.setName("N/A");
		}

		return elementContext;
	}

	/**
	 * Creates ElementContext using provided ProcessScenarioReader instances,
	 * in case <code>reader</code> or <code>reference</code> are <code>null</code>
	 * then the ElementContext with name "N/A" is created.
	 *
	 * @param reference describes any reference to ProcessScenario element
	 * @return The {@link ElementContext} initialized from the provided <code>reader</code> and <code>reference</code>
	 */
	public static ElementContext createElementContext(Reference<?> reference) {

		PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		ProcessScenarioReader reader = null;
		ElementContext elementContext = new ElementContext();

		try {
			// A null reference gives the "N/A" context without asking the persistence service for
			// a reader.
			if (reference == null) {
				elementContext.setName("N/A");
			} else {

				// A null reader is passed on, and fillInElementContext then sets "N/A".
				reader = persistenceService.getProcessScenarioReader(reference.getProcessScenarioID());
				fillInElementContext(reader, reference, elementContext);
			}
		} catch (EpiBaseException e) {
			elementContext.setName("N/A");
		}

		return elementContext;
	}

	/**
	 * Creates <code>ScenarioContext</code> including the processor context of the <code>processor</code>
	 * and the initiator context of the <code>initiator</code> reference.
	 *
	 * @param processor provides process handling capability
	 * @param initiator reference to the initiating element
	 * @return provides the brief information about process scenario (model)
	 */
	public static ScenarioContext createScenarioContext(FlowObject processor, Reference<?> initiator) {

		// The processor's class name becomes the description, and its model's scenario ID the
		// scenario reference.
		return createScenarioContext(processor.getClass().getSimpleName(),
				processor.getProcessModell().getProcessScenarioID(),
				createElementContext(processor.getProcessModell(), processor.getID()),
				createElementContext(initiator));
	}

	/**
	 * Creates <code>ScenarioContext</code> element using provided parameters.
	 *
	 * @param description        The explicit description of the Scenario, optional parameter
	 * @param scenarioIdentifier The identifier of the Scenario, providing ScenarioContext description
	 * @param processor          The Processor ElementContext
	 * @param initiator          The Initiator ElementContext
	 * @return The {@link ScenarioContext} initialized from the provided parameters
	 */
	public static ScenarioContext createScenarioContext(String description, String scenarioIdentifier, ElementContext processor, ElementContext initiator) {

		PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		ScenarioInfo info = null;
		ScenarioContext context = new ScenarioContext();

		// On failure the description holds the exception message, and reference, initiator and
		// processor are left unset.
		try {
			info = persistenceService.getScenarioInfo(scenarioIdentifier);
			context.setName(info.getName());
			context.setReference(scenarioIdentifier);
			context.setDescription(description);
			context.setInitiator(initiator);
			context.setProcessor(processor);
		} catch (EpiBaseException e) {
			context.setName("N/A");
			context.setDescription(e.getMessage());
		}

		return context;
	}

	/**
	 * Creates ScenarioContext with the name "Runtime".
	 *
	 * @param description The explicit description of the Scenario, optional parameter
	 * @return The {@link ScenarioContext} initialized with the name "Runtime".
	 */
	public static ScenarioContext createScenarioContext(String description) {
		// No persistence lookup: the context carries only the fixed name and the description.
		ScenarioContext context = new ScenarioContext();
		context.setName("Runtime");
		context.setDescription(description);
		return context;
	}
}
