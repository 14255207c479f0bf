package emds.epi.decl.server.processengine;

/**
 * 
 * The types of Events possible within the ProcessEngine
 *
 */
public enum EventActionsProcess
{
   /**
    * This event is fired, if a process definition is to be deployed
    */
   DEPLOY_PROCESS_MODELL,
   /**
    * This event is fired if a process definition shall be undeployed
    */
   UNDEPLOY_PROCESS_MODELL,
   /**
    * This event is fired on creation of a process for a specific process model
    */
   CREATE_PROCESS,
   /**
    * This event is fired if a process is finished (successfully ended or aborted)
    */
   FINISH_PROCESS,
   /**
    * This event is fired if a process token is entering a process activity
    */
   ON_ENTER_ACTIVITY,
   /**
    * This event is fired if a process token is leaving a process activity
    */
   ON_LEAVE_ACTIVITY,
   /**
    * This event is fired if a process model is being installed
    */
   INSTALL_PROCESS_MODELL,
   /**
    * This event is fired on creation of a token for a specific process instance
    */
   ON_CREATE_TOKEN,
   /**
    * This event is fired if a process token was finished
    */
   ON_FINISH_TOKEN,
   /**
    * This event is fired if a process is to be aborted
    */
   ON_ABORT_PROCESS,
   /**
    * This event is fired if the Process Engine requires a manual recover operation
    */
   ON_NEED_MANUAL_RECOVERY,
   /**
    * This event is fired if a process requires recovery
    */
   ON_RECOVER,
   /**
    * This event is fired on skip operations
    */
   ON_SKIP,
   /**
    * This event is fired for information purpose
    */
   ON_INFO,
   /**
    * This event is fired on assignment of a business key value
    */
   ON_ASSIGN_BUSINESS_KEY,
   /**
    * This event is fired if a token is in an invalid state
    */
   INVALID_TOKEN_STATE,
   /**
    * This event is fired, if a subprocess is started
    */
   ON_SUBPROCESS_STARTED,
   /**
    * This event is fired, if a subprocess is finished
    */
   ON_SUBPROCESS_FINISHED,
   /**
    * This event is fired on start of the execution of a process model
    */
   START_EXECUTION,
   /**
    * This event is fired if a transaction is started
    */
   TRANSACTION_START,
   /**
    * This event is fired if a transaction was rolled back
    */
   TRANSACTION_ROLLBACK,
   /**
    * This event is fired if a transaction was committed
    */
   TRANSACTION_COMMIT,
   /**
    * This event is fired if a transaction has an error
    */
   TRANSACTION_ERROR,
   /**
    * This event is fired, if a transaction was prepared
    */
   TRANSACTION_PREPARED,
   /**
    * This event is fired, if a transaction is attached
    */
   TRANSACTION_ATTACH,
   /**
    * This event is fired if a signal is sent to a waiting cell
    */
   ON_SIGNAL_SEND_TO_CELL,
   /**
    * This event is fired if a process is to be restarted
    */
   RESTART_PROCESS,
   /**
    * This event is fired, if a process is to be transfered to another node within an orchestra cluster
    */
   SEND_PROCESS_TO_NODE,
   /**
    * This event is fired, if a process is transfered from another node within an Orchestra cluster
    */
   RECV_PROCESS_FROM_NODE,
   /**
    * This event is fired, if an external event is to be dispatched
    */
   ON_DISPATCH_EXTERNAL_EVENT,
   /**
    * This event is fired, if a business key value is to be initialized
    */
   ON_INIT_BUSINESS_KEY;
}
