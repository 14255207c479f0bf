package emds.epi.decl.server.processengine;

/**
 * Actions which concern the entire process.
 */
public enum ProcessAction
{
   /**
    * This process End action is signalled if a process has successfully finished.
    */
   PROCESS_END;
}
