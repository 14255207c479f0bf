/*
 * Builds process token events and publishes them through the event client of the service
 * registered as "EventEngine". Each publish method creates a ProcessTokenEvent, or a
 * ProcessTokenEventFull when ProcessTokenEvent.isDeltaMode() is false, and attaches the local
 * variables and info field. Most then hand the event to submitProcessTokenEvent, which picks the
 * enforced channel for ERROR events and the normal one otherwise. Overloads taking a ProcessToken
 * decide through wantSnapShot whether the event carries a snapshot, which advances that token's
 * signal counter. Overloads taking a TokenReference pass no token and never request one. The
 * snapshot interval is static state shared by all callers.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessEvent;
import emds.epi.decl.server.event.ProcessTokenEvent;
import emds.epi.decl.server.event.ProcessTokenEventFull;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;

public class ProcessEventHelper
{
   static final int SNAPSHOT_DEFAULT = 500; // default 500 events
   /**
    * Shared by every thread and token, and changed only through overwriteSnapshotSize.
    */
   private static int snapShotSize = SNAPSHOT_DEFAULT; // actual snapshot size set to that default

   /**
    * A value of -1 turns snapshots off. Any other value is used as a modulus, so 0 makes
    * wantSnapShot throw ArithmeticException for a non-null token.
    */
   public static void overwriteSnapshotSize(int ss)
   {
      snapShotSize = ss;
   }

   /**
    * Returns true when the counter value returned by the token is a multiple of snapShotSize, for
    * example 0, 500 and 1000 with the default. A null token gives false, and with -1 the counter
    * is not advanced.
    */
   public static boolean wantSnapShot(ProcessToken token)
   {
      // if snapshot size is -1 no snapshot
      if (snapShotSize == -1)
         return false;

      // else check modulo zero
      return (token != null && token.getAndIncrementSignalCounter() % snapShotSize == 0);
   }

   public static void publishProcessTokenEvent(EventType eventType, EventSource eventSource, Enum<?> eventAction, TokenReference processToken, int activity, String infoField, VariableContainer localvars) throws EpiBaseException
   {
      // Without a ProcessToken, setVariables gets a null token and no snapshot, so only the local
      // variables are attached.
      ProcessTokenEvent processEvent = createProcessTokenEvent(eventType, eventSource, eventAction, processToken, activity, null);
      processEvent.setVariables(null, localvars, false);
      processEvent.setInfoField(infoField);

      submitProcessTokenEvent(processEvent, (eventType == EventType.ERROR));
   }

   /**
    * Same as the overload above, except that the orchestra link is passed into the event.
    */
   public static void publishProcessTokenEvent(EventType eventType, EventSource eventSource, Enum<?> eventAction, TokenReference processToken, int activity, String infoField, VariableContainer localvars, OrchestraLink orchestraLink) throws EpiBaseException
   {
      ProcessTokenEvent processEvent = createProcessTokenEvent(eventType, eventSource, eventAction, processToken, activity, orchestraLink);
      processEvent.setVariables(null, localvars, false);
      processEvent.setInfoField(infoField);

      submitProcessTokenEvent(processEvent, (eventType == EventType.ERROR));
   }

   public static void submitProcessEvent(ProcessEvent processEvent) throws EpiBaseException
   {
      // The service is looked up on every call rather than cached.
      EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
      EventClient eventClient = eventService.getEventClient();

      eventClient.publishEvent(processEvent);
   }

   // publishes the event through the enforced channel
   public static void submitProcessEventForced(ProcessEvent processEvent)
   {
      EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
      EventClient eventClient = eventService.getEventClient();

      eventClient.publishEventEnforced(processEvent);
   }

   /**
    * isError selects publishEventEnforced. The publish methods pass true only for EventType.ERROR
    * events.
    */
   public static void submitProcessTokenEvent(ProcessTokenEvent processEvent, boolean isError) throws EpiBaseException
   {
      EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
      EventClient eventClient = eventService.getEventClient();

      if (isError)
      {
         eventClient.publishEventEnforced(processEvent);
      }
      else
      {
         eventClient.publishEvent(processEvent);
      }
   }

   private static ProcessTokenEvent createProcessTokenEvent(EventType eventType, EventSource eventSource, Enum<?> eventAction, ProcessToken processToken, int activity)
   {
      ProcessTokenEvent processEvent;
      // Delta mode creates the plain event; otherwise the full variant is built. Both get no
      // orchestra link.
      if (ProcessTokenEvent.isDeltaMode())
      {
         processEvent = new ProcessTokenEvent(eventType, eventSource, eventAction, processToken, activity, null);
      }
      else
      {
         processEvent = new ProcessTokenEventFull(eventType, eventSource, eventAction, processToken, activity, null);
      }
      return processEvent;
   }


   private static ProcessTokenEvent createProcessTokenEvent(EventType eventType, EventSource eventSource, Enum<?> eventAction, TokenReference processToken, int activity, OrchestraLink link)
   {
      ProcessTokenEvent processEvent;
      if (ProcessTokenEvent.isDeltaMode())
      {
         processEvent = new ProcessTokenEvent(eventType, eventSource, eventAction, processToken, activity, link);
      }
      else
      {
         processEvent = new ProcessTokenEventFull(eventType, eventSource, eventAction, processToken, activity, link);
      }
      return processEvent;
   }


   public static void publishProcessTokenEvent(EventType eventType, EventSource eventSender, Enum<?> eventAction, ProcessToken processToken, int activity, VariableContainer localvars, String infoField) throws EpiBaseException
   {
      ProcessTokenEvent processEvent = createProcessTokenEvent(eventType, eventSender, eventAction, processToken, activity);
      // wantSnapShot is called once per event here, so each publish through this overload advances
      // the token's signal counter.
      processEvent.setVariables(processToken, localvars, wantSnapShot(processToken));
      processEvent.setInfoField(infoField);

      submitProcessTokenEvent(processEvent, (eventType == EventType.ERROR));

   }

   public static void publishProcessTokenEvent(EventType eventType, EventSource eventSender, Enum<?> eventAction, ProcessToken processToken, int activity, VariableContainer localvars, String infoField, BusinessEvent businessEvent) throws EpiBaseException
   {
      ProcessTokenEvent processEvent = createProcessTokenEvent(eventType, eventSender, eventAction, processToken, activity);
      processEvent.setVariables(processToken, localvars, wantSnapShot(processToken));
      processEvent.setInfoField(infoField);
      // Same as the overload above, except that the business event is attached before submission.
      processEvent.setBusinessEvent(businessEvent);

      submitProcessTokenEvent(processEvent, (eventType == EventType.ERROR));

   }

   /**
    * Always uses the enforced channel, whatever the event type, and declares no checked exception.
    */
   public static void publishProcessTokenEventEnforced(EventType eventType, EventSource eventSource, Enum<?> eventAction, ProcessToken processToken, int activity, VariableContainer localvars, String infoField)
   {
      ProcessTokenEvent processEvent = createProcessTokenEvent(eventType, eventSource, eventAction, processToken, activity);
      EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
      EventClient eventClient = eventService.getEventClient();
      processEvent.setVariables(processToken, localvars, wantSnapShot(processToken));
      processEvent.setInfoField(infoField);

      eventClient.publishEventEnforced(processEvent);
   }
}
