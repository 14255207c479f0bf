package emds.epi.decl.server.processengine;

import java.io.Serializable;

/**
 * During the process creation sequence, some resources and process identifier are preallocated to resume the
 * process in case of system failures. 
 * 
 */
public class PreAllocatedProcess implements Serializable
{
   /**
    * Keep this at 1L unless the serialized form changes incompatibly, because serialized instances
    * are matched against it.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Both fields stay mutable through setters, so an instance made with the default constructor
    * starts with both null and can be filled in later.
    */
   private String           processIdentifier;
   private String           processGroup;

   /**
    * Default Constructor
    */
   public PreAllocatedProcess()
   {
   }

   /**
    * Constructor
    * 
    * @param processIdentifier - process identifier
    * @param processGroup      - the name of the associated process group
    */
   public PreAllocatedProcess(String processIdentifier, String processGroup)
   {
      // Neither value is validated, so either may be null.
      this.processIdentifier = processIdentifier;
      this.processGroup = processGroup;
   }

   /**
    * @return processIdentifier  -   the process identifier
    */
   public String getProcessIdentifier()
   {
      return this.processIdentifier;
   }

   /**
    * @return processGroup  -  The  name of the associated process group
    */
   public String getProcessGroup()
   {
      return this.processGroup;
   }

   /**
    * @param processIdentifier - The process identifier to set
    */
   public void setProcessIdentifier(String processIdentifier)
   {
      this.processIdentifier = processIdentifier;
   }

   /**
    * @param processGroup - The process group to set
    */
   public void setProcessGroup(String processGroup)
   {
      this.processGroup = processGroup;
   }
}
