/*
 * Holds the process model, process object id, variable set, sender and link of an event, set once
 * in the constructor and exposed only through getters. Its event target is the process category,
 * so it is routed like other process events.
 */
package emds.epi.decl.server.event;

import emds.epi.decl.server.processengine.ProcessVariable;

import java.util.Set;

public class FilterRejectedEvent extends Event {

  private static final long serialVersionUID = 1L;
  
  
  private String processModell;
  private int processObjetID;
  private Set<ProcessVariable> eventVariables;
  private String eventSender;
  private String eventLink;

  /**
   * The variable set is stored as passed, so later changes by the caller are visible through
   * getEventVariables.
   */
  public FilterRejectedEvent(String processModell, int processObjetID, Set<ProcessVariable> eventVariables, String eventSender, String eventLink) {
    super();
    this.processModell = processModell;
    this.processObjetID = processObjetID;
    this.eventVariables = eventVariables;
    this.eventSender = eventSender;
    this.eventLink = eventLink;
  }

  /* (non-Javadoc)
   * @see emds.epi.decl.server.event.Event#getEventTarget()
   */
  @Override
  public String getEventTarget() {
    // Reporting the process category here routes this event like ProcessEvent rather than to the
    // system category.
    return EventService.EVENT_CATEGORY_PROCESS;
  }

  public String getProcessModell() {
    return processModell;
  }

  public int getProcessObjetID() {
    return processObjetID;
  }

  public Set<ProcessVariable> getEventVariables() {
    return eventVariables;
  }

  public String getEventSender() {
    return eventSender;
  }

  public String getEventLink() {
    return eventLink;
  }
}
