package emds.epi.impl.timer;

/**
 * generates unique identifiers for jobs in timer service
 * 
 */
public class TimerJobIDGenerator
{

   /** Counter that ensures, that ID's are unique. */
   private static long counter = 0;

   /**
    * returns a unique id for use in timer service
    */
   public static synchronized String generateID(String name)
   {
      // A null name becomes "JOB". The synchronized counter keeps IDs from the same millisecond
      // distinct, e.g. "JOB_<millis>_4" then "JOB_<millis>_5".
      return (name != null ? name : "JOB") + "_" + System.currentTimeMillis() + "_" + counter++;
   }
}
