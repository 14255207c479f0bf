/*
 * A token event that carries the complete contents of the variable containers as well as the delta
 * sets of its parent. setVariables first records every value of each container in its own sets,
 * then hands the same containers to the parent, which reads and resets their change sets. clone
 * adds copies of the complete sets to the parent's copies.
 */
package emds.epi.decl.server.event;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.ProcessVariable;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.HashSet;
import java.util.Set;

/**
 *         enthält die Prozessvariablen komplett
 * 
 */
public class ProcessTokenEventFull extends ProcessTokenEvent {
  private static final long serialVersionUID = 1L;
  private Set<ProcessVariable> processVariablesFull;
  private Set<ProcessVariable> localVariablesFull;

  public ProcessTokenEventFull(final EventType eventType, final EventSource eventSource, final Enum<?> eventAction, final ProcessToken processToken,
      final int activity, final OrchestraLink orchestraLink) {
    super(eventType, eventSource, eventAction, processToken, activity, orchestraLink);
  }

  public ProcessTokenEventFull(final EventType eventType, final EventSource eventSource, final Enum<?> eventAction,  final TokenReference tokenRef,
      final int activity, final OrchestraLink orchestraLink) {
    super(eventType, eventSource, eventAction, tokenRef, activity, orchestraLink);
  }
  
  /**
   * The complete sets are filled before the parent call, which calls resetChangeSet on the
   * containers, so both views come from the same container state. Each variable is stamped with
   * processID here and again by the parent for any variable that is also in the change set.
   */
  public void setVariables(VariableContainer processVariables, VariableContainer localVariables, boolean wantSnapShot) {
    if (processVariables != null) {
      this.processVariablesFull = processVariables.getAllValues();
      for (ProcessVariable var : this.processVariablesFull) {
        var.setProcessID(processID);
      }
    } 
    if (localVariables != null) {
      this.localVariablesFull = localVariables.getAllValues();
      for (ProcessVariable var : this.localVariablesFull) {
        var.setProcessID(processID);
      }
    }
    // Passing wantSnapShot on keeps the parent's completeShapshot flag and delta sets consistent
    // with a plain ProcessTokenEvent.
    super.setVariables(processVariables, localVariables, wantSnapShot);
  }
  
  public Set<ProcessVariable> getProcessVariablesFull() {
    return processVariablesFull;
  }

  public Set<ProcessVariable> getLocalVariablesFull() {
    return localVariablesFull;
  }

  public ProcessTokenEventFull clone () throws CloneNotSupportedException
   {
    // The parent clone already copies the delta sets. This adds separate copies of the complete
    // sets, still holding the same variable objects.
    ProcessTokenEventFull e = (ProcessTokenEventFull) super.clone ();

    if (processVariablesFull != null) e.processVariablesFull = new HashSet<ProcessVariable> (processVariablesFull);
    if (localVariablesFull != null)   e.localVariablesFull = new HashSet<ProcessVariable> (localVariablesFull);

    return e;
   }
  
 }
