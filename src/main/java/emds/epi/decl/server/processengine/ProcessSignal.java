package emds.epi.decl.server.processengine;

import java.io.Serializable;

/**
 * Signal for changing the state of the decl.server.process token and
 * optionally provides the name of the outgoing edge for state changes.
 * 
 */
public class ProcessSignal implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static ProcessSignal SUCCESS = new ProcessSignal(ProcessSignalType.SUCESS);
   public static ProcessSignal LOOPEND = new ProcessSignal(ProcessSignalType.SUCESS, "LOOPEND");
   public static ProcessSignal ERROR = new ProcessSignal(ProcessSignalType.ERROR);
   public static ProcessSignal TIMEOUT = new ProcessSignal(ProcessSignalType.TIMER, "TIMEOUT");

   
   private ProcessSignalType signalType;
   private String outgoingEdge;

   /**
    * The edge is stored with its type in braces in front, so TIMEOUT gives "{TIMER}TIMEOUT" and
    * LOOPEND gives "{SUCESS}LOOPEND". String concatenation turns a null edge into "null", so
    * SUCCESS gives "{SUCESS}null".
    */
   public ProcessSignal(ProcessSignalType signalType, String outgoingEdge)
   {
      this.signalType = signalType;
      // The outgoing signal name is prefixed with the signal type
      this.outgoingEdge = "{"+signalType.toString()+"}" + outgoingEdge;
   }
   
   /**
    * Passes a null edge, which the main constructor turns into the text "null" after the prefix.
    */
   public ProcessSignal(ProcessSignalType signalType)
   {
      this(signalType, null);
   }

   public ProcessSignalType getSignalType()
   {
      return signalType;
   }
   

   public String getOutgoingEdge()
   {
      return outgoingEdge;
   }

}
