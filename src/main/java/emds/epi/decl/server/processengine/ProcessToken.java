package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;

import java.io.Serializable;

/**
 * A ProcessToken represents a running decl.server.process.
 */
public interface ProcessToken extends VariableContainer
{

   /**
    * Tells if the token was in "ended" state or if the token has never been started.
    */
   public boolean isEnded();
   
   /**
    * Tells if the token lives as volatile entitiy
    */
   public boolean isVolatile();
   
   /**
    * Tells if the token is in a consistent state and the surrounding tokens can access
    * it's state.
    */
   public boolean isStateConsistent(TokenReference toAccess);

   /**
    * Returns the instance bound to the token
    */
   public ProcessInstance getProcessInstance();
   
   /**
    * Returns the parent token (if existant)
    * @return the token, or null if this is a root token
    */
   public ProcessToken getParentToken() throws EpiBaseException;
   
   
   /**
    * Gives the current token a signal. This will place the vars in the token state.
    * @param signal
    * @param parentVars 
    */
   public void signal(ProcessSignal signal, VariableContainer parentVars) throws EpiBaseException;
   
   /**
    * The token is a VariableContainer itself and also hands one out here; signal places the passed
    * variables in the token state.
    */
   public VariableContainer getVariables();
   
   /**
    * The reference identifies the token fully.
    */
   public TokenReference getTokenReference();
   
   /**
    * The UUID of the token. Useful in loggings and for identifying
    * the owner process without having an TokenReference object.
    */
   public String getTokenIdentifier();
   
   /**
    * Gives access to the current decl.server.processstate, if it has been set.
    * @return current decl.server.processstate or null
    */
   public ProcessObject getCurrentState();
   
   
   /**
    * Int counterpart of getCurrentState, which may return null while no state has been set.
    */
   public int getCurrentStateId();
   
   /**
    * Sets the current process state.
    * @param newState
    */
   public void setCurrentState(ProcessObject newState);
   
   /**
    * Returns the process model associated with this token
    */
   public Reference<ProcessModell> getProcessModellReference();


   /**
    * An internal variable is shared among all tokens of a decl.server.process.
    * 
    * @param varName
    * @param value
    */
   public void setInternalVariable(String varName, Serializable value);
   
   /**
    * Internal variables are shared among all tokens of a process, so a value set through one token
    * is seen by the others.
    */
   public Serializable getInternalVariable(String varName);
   
   /**
    * Lets callers test for an internal variable without fetching its value.
    */
   public boolean hasInternalVariable(String varName);
   
   /**
    * Sends the recursive terminate signal to all child tokens.
    * 
    * @throws EpiBaseException 
    */
   public void terminate() throws TechnicalException, EpiBaseException;

   /**
    * Returns the count of currently running child tokens.
    */
   public int getActiveChilds();
   
   /**
    * Flags the token as already being warned a failure.
    * @param warned
    */
   public void setWarned(boolean warned);

   /**
    * Returns the number of processed signals and increases this counter
    * by one.
    */
   int getAndIncrementSignalCounter();

}
