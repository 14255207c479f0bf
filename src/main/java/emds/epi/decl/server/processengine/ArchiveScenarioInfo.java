package emds.epi.decl.server.processengine;

/**
 * Statistic information per scenario within an LTA-Archive
 * 
 */
public class ArchiveScenarioInfo
{
   /**
    * Set only by the constructor and never changed, because there is no setter.
    */
   private String scenarioID;
   // Number of completed processes
   private int processed;
   // Number of aborted processes
   private int aborted;

   /**
    * The processed and aborted counters start at zero until their setters are called.
    */
   public ArchiveScenarioInfo(String scenarioID)
   {
      this.scenarioID = scenarioID;
   }

   public String getScenarioID()
   {
      return scenarioID;
   }

   public int getProcessed()
   {
      return processed;
   }

   public void setProcessed(int processed)
   {
      this.processed = processed;
   }

   public int getAborted()
   {
      return aborted;
   }

   public void setAborted(int aborted)
   {
      this.aborted = aborted;
   }
}
