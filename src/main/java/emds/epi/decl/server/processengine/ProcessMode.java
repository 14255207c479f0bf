package emds.epi.decl.server.processengine;

import java.io.Serializable;

/**
 * Encapsulates the runtime configuration for a process engine and given model(s).
 * 
 */
public class ProcessMode implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Stays 0 until setTraceMode is called, and no range is enforced on the value.
    */
   private short             traceMode;

   /**
    * Defines, if
    * 
    * - the amount of data and the number of traced steps
    * - whether process steps are generated
    * - whether the process variables should be traces
    * - the number of process variables and local variables
    * 
    * @return the trace mode
    */
   public short getTraceMode()
   {
      return this.traceMode;
   }

   /**
    * @param traceMode -The trace mode to set
    */
   public void setTraceMode(short traceMode)
   {
      this.traceMode = traceMode;
   }
}
