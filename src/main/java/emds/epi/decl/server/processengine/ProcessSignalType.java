package emds.epi.decl.server.processengine;

/**
 * Signal for changing the state of the decl.server.process token
 */
public enum ProcessSignalType
{
   /**
    * Signals that the work of the state has finished and the token can proceed
    * to the next decl.server.process-state.
    */
   SUCESS,
   /**
    * Signals that an error has occured and an error-event should be sent
    */
   ERROR,

   /**
    * Signals that a timing event occured.
    */
   TIMER;
}
