/*
 * Mutable serializable holder for one process instance's runtime data: identifiers, start event,
 * state, revision, group, node, transaction reference and the variables that came with the
 * triggering event. Every field is set through the constructor or its setter and read back
 * unchanged by its getter, with no checks or derived values. The object can only be serialized
 * when the VariableContainer held in eventVariables is itself serializable, since that field is
 * not transient.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.server.processengine.VariableContainer;

import java.io.Serializable;

/**
 * Class holding the runtime state of a process
 */
public class ProcessRuntimeState implements Serializable
{
   private static final long serialVersionUID = 1L;

   private String ID;
   private int startEvent;
   private int state;
   /**
    * Stored by reference, so later changes made through the container are seen through this state.
    */
   private VariableContainer eventVariables;
   private String processReference;
   private String processModell;
   private String globalTransaction;
   private boolean standalone;
   private String nodeID;
   private long revision;
   private String processGroup;

   /**
    * Leaves every field at its default (null, 0 or false) for the setters to fill.
    */
   public ProcessRuntimeState()
   {

   }

   /**
    * Sets every field except nodeID, which stays null until setNodeID is called. The initialState
    * argument becomes state.
    */
   public ProcessRuntimeState(String ID, int startEvent, int initialState, VariableContainer eventVariables,
                              String processReference, String processModell, String globalTransaction,
                              boolean standalone, long revision, String processGroup)
   {
      this.ID = ID;
      this.startEvent = startEvent;
      this.eventVariables = eventVariables;
      this.processReference = processReference;
      this.processModell = processModell;
      this.globalTransaction = globalTransaction;
      this.standalone = standalone;
      this.state = initialState;
      this.revision = revision;
      this.processGroup = processGroup;
   }

   public String getID()
   {
      return ID;
   }

   public void setID(String id)
   {
      ID = id;
   }

   public boolean isStandalone()
   {
      return standalone;
   }

   public void setStandalone(boolean standalone)
   {
      this.standalone = standalone;
   }

   public int getStartEvent()
   {
      return startEvent;
   }

   public void setStartEvent(int startEvent)
   {
      this.startEvent = startEvent;
   }

   public VariableContainer getEventVariables()
   {
      return eventVariables;
   }

   public void setEventVariables(VariableContainer eventVariables)
   {
      this.eventVariables = eventVariables;
   }

   public String getProcessReference()
   {
      return processReference;
   }

   public void setProcessReference(String processReference)
   {
      this.processReference = processReference;
   }

   public String getProcessModell()
   {
      return processModell;
   }

   public void setProcessModell(String processModell)
   {
      this.processModell = processModell;
   }

   public int getState()
   {
      return state;
   }

   public void setState(int state)
   {
      this.state = state;
   }

   public String getGlobalTransaction()
   {
      return globalTransaction;
   }

   public void setGlobalTransaction(String globalTransaction)
   {
      this.globalTransaction = globalTransaction;
   }

   public String getNodeID()
   {
      return nodeID;
   }

   public void setNodeID(String nodeID)
   {
      this.nodeID = nodeID;
   }

   public long getRevision()
   {
      return this.revision;
   }

   public void setRevision(long revision)
   {
      this.revision = revision;
   }

   public void setProcessGroup(String processGroup)
   {
      this.processGroup = processGroup;
   }

   public String getProcessGroup()
   {
      return processGroup;
   }

}
