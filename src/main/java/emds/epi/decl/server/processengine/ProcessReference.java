package emds.epi.decl.server.processengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;

/**
 * ProcessReferences are used to hold as a sticky session data for the control flow.
 * The Explicit hold is used for the asynchron receiving of processes over nodes.
 * <br />
 */
public interface ProcessReference extends Serializable
{

   /**
    * @return <code>true</code> if the processModell is volatile and local
    */
   public boolean isVolatile();

   /**
    * @return nodeIdentifier -- the node identifier or <code>null</code>
    *         if the process reference is local, otherwise the sticky instance is the owner
    */
   public String getOwnerNode();

   /**
    * @return the uuid   -- the processes identifier
    */
   public String getProcessIdentifier();

   /**
    * @return Returns qos - the quality of service
    */
   public QualityOfService getQualityOfService();

   /**
    * Return the process instance, returns <code>null</code> in case of loosing the
    * process instance.
    * 
    * @return instance - the instance
    */
   public ProcessInstance getProcessInstance()
      throws EpiBaseException;

   /**
    * @return priority - the actual priority
    */
   public int getPriority();

   /**
    * Indicates the local last time this refence was referenced
    * @return referenceTime
    */
   public long getReferenceTime();

   /**
    * Indicates the identifier of the last global transaction ( usually identified by a GUID)
    * @return String - the identifier
    */
   public String getGlobalSessionIdentifier();

}
