/*
 * Describes one process token as an event: its process id, token id, activity number, model
 * reference as text, an optional info text, link and business event, and optionally sets of
 * process and local variables. The constructors take the identifiers from plain values, from a
 * ProcessToken or from a TokenReference. setVariables then fills the variable sets from
 * VariableContainers and stamps each variable with this event's process id. clone gives the copy
 * its own variable sets, but the variables inside them are shared.
 */
package emds.epi.decl.server.event;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.ProcessVariable;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.HashSet;
import java.util.Set;

/**
 *         enthält (optional) die Prozessvariablen
 * 
 */

public class ProcessTokenEvent extends Event implements Cloneable
 {
  private static final long   serialVersionUID   = 1L;
  /**
   * Static, so every instance and every caller sees the same value. It is only read and written
   * through isDeltaMode and setDeltaMode.
   */
  private static boolean      deltaMode = true;
  /**
   * The two values completeShapshot can take: 1 for a full snapshot, 0 for a delta.
   */
  private static short        FULL_SNAPHSOT     = 1;
  private static short        DELTA_SNAPHSOT    = 0;

  protected String            processID;
  private int                 activity;
  private String              tokenID;
  private String              processModell;
  protected Set<ProcessVariable>     processVariables;
  protected Set<ProcessVariable>     localVariables;

  private String              infoField;
  private OrchestraLink       orchestraLink;
  /**
   * Stays at 0 (delta) unless setVariables is called with wantSnapShot true on a non-null process
   * container, or the setter is used.
   */
  private short               completeShapshot = DELTA_SNAPHSOT;    // default
  private BusinessEvent        businessEvent;

  
  /**
   * 
   * Event beschreibt einen Token's. Die ProcessreferencID muss direkt angegeben werden.
   * 
   * @param eventType
   * @param eventSource Quelle welche den Event erzeugt hat
   * @param eventAction
   * @param processInstance
   * @param tokenIdentifier
   * @param activity
   * @param processModell
   * @param infoField
   */
  public ProcessTokenEvent(final EventType eventType,
                           final EventSource eventSource,
                           final Enum<?> eventAction,
                           final String processInstance,
                           final String tokenIdentifier,
                           final int activity,
                           final OrchestraLink orchestraLink,
                           final Reference<ProcessModell> processModell,
                           final String infoField)
   {
    super(eventType, eventSource, eventAction);
    this.processID = processInstance;
    this.tokenID = tokenIdentifier;
    this.activity = activity;
    // Only the string form of the model reference is kept, so a null reference fails here. This
    // constructor is the only one that sets infoField; the others leave it null.
    this.processModell = processModell.toString();
    this.infoField = infoField;
    this.orchestraLink = orchestraLink;
   }

  /**
   * 
   * Event beschreibt einen Token's.
   * 
   * @param eventType
   * @param eventSource Quelle welche den Event erzeugt hat
   * @param eventAction
   * @param activity
   */
  public ProcessTokenEvent(final EventType eventType,
                           final EventSource eventSource,
                           final Enum<?> eventAction,
                           final ProcessToken processToken,
                           final int activity,
                           final OrchestraLink orchestraLink)
   {
    super(eventType, eventSource, eventAction);
    // The process id is read from the token's process instance, so the token must already have
    // one.
    this.processID = processToken.getProcessInstance().getProcessIdentifier ();
    this.tokenID = processToken.getTokenIdentifier ();
    this.activity = activity;
    this.processModell = processToken.getProcessModellReference().toString();
    this.orchestraLink = orchestraLink;
   }

  /**
   * 
   * Event beschreibt einen Token's.
   * 
   * @param eventType
   * @param eventSource Quelle welche den Event erzeugt hat
   * @param eventAction
   * @param activity
   */
  
  public ProcessTokenEvent(final EventType eventType,
                           final EventSource eventSource,
                           final Enum<?> eventAction,
                           final TokenReference tokenRef,
                           final int activity,
                           final OrchestraLink orchestraLink)
   {
    super(eventType, eventSource, eventAction);
    // Same fields as the ProcessToken constructor, but the process id comes from the reference's
    // process reference.
    this.processID = tokenRef.getProcessReference().getProcessIdentifier ();
    this.tokenID = tokenRef.getTokenIdentifier ();
    this.activity = activity;
    this.processModell = tokenRef.getProcessModell().toString();
    this.orchestraLink = orchestraLink;
   }

 
  public short getCompleteShapshot() {
    return completeShapshot;
  }

  public void setCompleteShapshot(short completeShapshot) {
    this.completeShapshot = completeShapshot;
  }

  public String getProcessID() {
    return processID;
  }

  public void setProcessID(String processID) {
    this.processID = processID;
  }

  public String getTokenID() {
    return tokenID;
  }

  public void setTokenID(String tokenID) {
    this.tokenID = tokenID;
  }

  public int getActivity() {
    return activity;
  }

  public void setActivity(int activity) {
    this.activity = activity;
  }

  public String getInfoField() {
    return infoField;
  }

  public void setInfoField(String infoField) {
    this.infoField = infoField;
  }

  public Set<ProcessVariable> getProcessVariables() {
    return processVariables;
  }

  /**
   * Stores the given set itself, so later changes by the caller show up in this event.
   */
  public void setProcessVariables(Set<ProcessVariable> processVariables) {
    this.processVariables = processVariables;
  }

  public Set<ProcessVariable> getLocalVariables() {
    return localVariables;
  }

  public void setLocalVariables(Set<ProcessVariable> localVariables) {
    this.localVariables = localVariables;
  }

  /**
   * 
   *          true -> snapshot ! full, false : only last change (delta)
   */
  public void setVariables(VariableContainer processVariables, VariableContainer localVariables, boolean wantSnapShot) {
    // Each container is handled only when it is non-null; a null container leaves the matching set
    // as it was.
    if (processVariables != null) {
      if (wantSnapShot) {
        // The snapshot case sets the flag only when a process container is given. It marks the
        // change set before it is read, so the read below can return more than the last changes.
        processVariables.invalidateChangeSet();
        completeShapshot = FULL_SNAPHSOT;
      }

      // The values are read before resetChangeSet, so this event keeps what the container held at
      // this point.
      this.processVariables = processVariables.getChangeSetValues();
      
      processVariables.resetChangeSet();
      
      // Each variable gets this event's processID, so processID must be set before this call.
      for (ProcessVariable var : this.processVariables) {
        var.setProcessID(processID);
      }
    } 
    if (localVariables != null) {
      // Local variables never use the snapshot path: wantSnapShot only affects the process
      // container.
      this.localVariables = localVariables.getChangeSetValues();

      localVariables.resetChangeSet();
      
      for (ProcessVariable var : this.localVariables) {
        var.setProcessID(processID);
      }
    }
  }

  public String getProcessModell() {
    return processModell;
  }

  public void setProcessModell(String processModell) {
    this.processModell = processModell;
  }

  /**
   * A fixed target for every token event, unlike SystemEvent, where the target can be changed.
   */
  public String getEventTarget ()
   {
    return "PROCESS_EVENT";
   }

  public static boolean isDeltaMode() {
    return deltaMode;
  }

  public static void setDeltaMode(boolean deltaMode) {
    ProcessTokenEvent.deltaMode = deltaMode;
  }

  public OrchestraLink getOrchestraLink() {
    return orchestraLink;
  }

  public void setOrchestraLink(OrchestraLink orchestraLink) {
    this.orchestraLink = orchestraLink;
  }

  /**
   * The inherited clone is followed by new HashSets, so adding or removing entries in the copy
   * does not touch this event's sets. The ProcessVariable objects themselves stay shared.
   */
  public ProcessTokenEvent clone () throws CloneNotSupportedException
   {
    ProcessTokenEvent e = (ProcessTokenEvent) super.clone ();

    if (processVariables != null) 
      e.processVariables = new HashSet<ProcessVariable> (processVariables);

    if (localVariables != null) 
      e.localVariables = new HashSet<ProcessVariable> (localVariables);

    return e;
   }

  /**
   * Takes only the inherited clone, without the set copies that clone makes.
   */
  public Object cloneWithoutVars () throws CloneNotSupportedException
   {
    ProcessTokenEvent e = (ProcessTokenEvent) super.clone ();
    return e;
   }

  public void setBusinessEvent(BusinessEvent businessEvent) {
    this.businessEvent = businessEvent;
  }

  public BusinessEvent getBusinessEvent() {
    return businessEvent;
  }
 }
