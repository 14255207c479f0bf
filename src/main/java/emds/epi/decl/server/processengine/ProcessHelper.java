package emds.epi.decl.server.processengine;

import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.impl.baseservice.BaseNodeData;

/**
 * Basic helper methods for processes
 */
public class ProcessHelper
{

   /**
    * Extract node from process identifier
    * 
    * @param processIdentifier String - process identifier
    * @return NodeId String, <code>null</code> if nodeId could not be extracted
    */
   public static String extractNode(String processIdentifier)
   {

      // A null identifier throws NullPointerException here. Persistent identifiers carry no node,
      // and the null result makes createProcessIdentifier fall back to the local node.
      if (processIdentifier.startsWith(ProcessEngine.PREFIX_PERSISTENT))
      {
         return null;
      }
      // Any identifier that is not persistent is cut the same way; whether it really starts with
      // PREFIX_VOLATILE is not checked. With a prefix of length n, the node is the text from index
      // n up to the first '_' found from index n+1 on. If there is no such '_', indexOf returns -1
      // and substring throws StringIndexOutOfBoundsException.
      return processIdentifier.substring(ProcessEngine.PREFIX_VOLATILE.length(), processIdentifier.indexOf('_', (ProcessEngine.PREFIX_VOLATILE.length() + 1)));
   }

   /**
    * Return the queue name of the associated modell. This could be the name of 
    * a serial or parallel queue, or null if the queue should be the default one.
    *  
    * @param model ProcessModell   - the process model
    * @return String - the queue name. A null value indicates the default queue for the scheduler.
    */
   public static String getQueueName(ProcessModell model)
   {
      // Only models that are both FIFO and event-FIFO get the named sequential queue. Every other
      // model gets null, which means the scheduler's default queue.
      if (!model.isFifo())
         return null;
      if (model.isEnsureEventFifo())
         return "Fifo.Sequential";
      return null;
   }

   /**
    * From the process identifier, derive the runtime identifier and the
    * place of specification (local - global)
    * 
    * @param processIdentifier String - the process identifier
    * @return ProcessIdentifier
    */
   public static ProcessIdentifier createProcessIdentifier(String processIdentifier)
   {
      String node = ProcessHelper.extractNode(processIdentifier);
      // A null node means a persistent identifier, so the process is attributed to the local node.
      if (node == null)
      {
         return new ProcessIdentifier(processIdentifier, BaseNodeData.getNodeId());
      }
      else
      {
         return new ProcessIdentifier(processIdentifier, node);
      }
   }
}
