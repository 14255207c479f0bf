package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * If an exception occurs in the process, the token enters the suspended state
 * until it is either resumed or skipped. To support recovery
 * an object of the decl.server.process instances must implement this interface.
 *
 *
 */
public interface RecoverableObject
{

   /**
    * Called when a decl.server.process reaches the suspended state.
    * @param token
    * @throws EpiBaseException 
    */
   public void suspendProcessToken(ProcessToken token) throws EpiBaseException;
   
   /**
    * Resumes the suspended decl.server.process.
    * 
    * @param token
    * @param localVars
    */

   public void recoverProcessToken(ProcessToken token, VariableContainer localVars) throws EpiBaseException;
   
  
   /**
    * Skips this object
    * @param token
    * @param localVars
    */
   public void skipProcessToken(ProcessToken token, VariableContainer localVars) throws EpiBaseException;
   
}
