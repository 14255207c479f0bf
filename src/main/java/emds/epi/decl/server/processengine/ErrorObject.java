package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.message.Message;

import java.io.Serializable;

/**
 * An error object. Can be used as data within processes. Holds information about the error code and its textual 
 * representation
 */
public class ErrorObject implements Serializable, AssignmentListener
{
   /**
    * Keep this at 1L unless the serialized form changes incompatibly, because serialized instances
    * are matched against it.
    */
   private static final long serialVersionUID = 1L;
   private String errorCode;
   private String errorMessage;
   // Optional Scenario Context
   private ScenarioContext scenarioContext;
   // Optional error context
   private ErrorContext errorContext;
   // Optional: a generated output message
   private Message message;

   /**
    * Optional error code indicating a process abort caused by a redeployment
    */
   public static final String PROC_ABORT_REDEPLPY = "ABORT.REDEPLOY";
   /**
    * Used, if the code for this object is not known
    */
   public static final String DEFAULT_CODE = "ERROR";
   /**
    * Used, if the error message is not known
    */
   public static final String DEFAULT_MESSAGE = "Not available";

   /**
    * Constructor
    */
   public ErrorObject()
   {
      // Falls back to DEFAULT_CODE and DEFAULT_MESSAGE, so an instance built this way starts with
      // a non-null code and message.
      this(DEFAULT_CODE, DEFAULT_MESSAGE, null, null);
   }

   /**
    * Constructor
    * 
    * @param errorCode  - error code information
    * @param errorMessage  - an error text
    */
   public ErrorObject(String errorCode, String errorMessage)
   {
      this(errorCode, errorMessage, null, null);
   }

   /**
    * Construtor
    * 
    * @param errorCode       - Error code
    * @param errorMessage    - Error message
    * @param scenarioContext - Optional: Scenario Context
    * @param errorContext    - Optional: Error Context
    */
   public ErrorObject(String errorCode, String errorMessage, ScenarioContext scenarioContext, ErrorContext errorContext)
   {
      // No null checks are made. If code or message is null, toString prints "null" inside the
      // brackets. The message field is never set here; only setMessage assigns it.
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
      this.errorContext = errorContext;
      this.scenarioContext = scenarioContext;
   }

   public String getErrorCode()
   {
      return errorCode;
   }

   public void setErrorCode(String errorCode)
   {
      this.errorCode = errorCode;
   }

   public String getErrorMessage()
   {
      return errorMessage;
   }

   public void setErrorMessage(String errorMessage)
   {
      this.errorMessage = errorMessage;
   }

   @Override
   public String toString()
   {
      // Only code and message are rendered; the contexts and the message object are left out. The
      // default instance gives two lines: "ErrorCode: [ERROR]" and "ErrorDetail: [Not available]".
      return new StringBuilder().append("ErrorCode: [").append(this.errorCode).append("]\n").append("ErrorDetail: [").append(this.errorMessage).append("]").toString(); //$NON-NLS-1$
   }

   /**
    * @return  -  the Optional Scenario Context
    */
   public ScenarioContext getScenarioContext()
   {
      return this.scenarioContext;
   }

   /**
    * @param scenarioContext - Optional Scenario Context to set
    */
   public void setScenarioContext(ScenarioContext scenarioContext)
   {
      this.scenarioContext = scenarioContext;
   }

   /**
    * @return  - the Optional error context
    */
   public ErrorContext getErrorContext()
   {
      return this.errorContext;
   }

   /**
    * @param errorContext - Optional error context to set
    */
   public void setErrorContext(ErrorContext errorContext)
   {
      this.errorContext = errorContext;
   }

   /**
    * @return  -  Optional a generated output message
    */
   public Message getMessage()
   {
      return this.message;
   }

   /**
    * @param message  - Optional a generated output message
    */
   public void setMessage(Message message)
   {
      this.message = message;
   }

   @Override
   public void onDataAssigned(Object data, Object referer) throws EpiBaseException
   {
      // Forwards only when a message is set and it also implements AssignmentListener; otherwise
      // the call does nothing. The incoming data argument is not passed on, and the message
      // receives itself as data.
      if (this.message != null)
      {
         if (this.message instanceof AssignmentListener)
            ((AssignmentListener) this.message).onDataAssigned(message, referer);
      }
   }
}
