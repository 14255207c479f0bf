package emds.util;

import emds.epi.decl.server.processengine.VariableContainer;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * There are same standard helper methods, to log errors.
 * 
 */
public class LogHelper {

	/**
	 * The logger.
	 */
	private static Logger logger = Logger.getLogger("emds.runtime");

	/**
	 * Log an error. This method comes with an exception.
	 * 
	 * @param message
	 * @param t
	 */
    public static void logError(String message, Throwable t)
    {
    	logger.log(Level.SEVERE, message, t);
    }
	
	/**
	 * Log an error. This method comes without an exception.
	 * 
	 * @param message
	 */
    public static void logError(String message)
    {
    	logger.log(Level.SEVERE, message);
    }

    /**
     * Log an warning. This method comes with an exception.
     * 
     * @param message
     * @param t
     */
    public static void logWarning(String message, Throwable t)
    {
    	logger.log(Level.WARNING, message, t);
    }
	
    /**
     * Log all the provided variables, if the given log level is enabled.
     * 
     * @param level
     * @param context
     * @param vars
     */
    public static void logVars(Level level, String context, VariableContainer vars)
	{
    	// The check uses the given level, but the output below is always logged at INFO.
    	if(!logger.isLoggable(level))
    	{
    		return;
    	}
    	
    	StringBuilder logInfo = new StringBuilder();
    	
    	// Everything goes into a single log record, one line per variable.
    	logInfo.append("    Context    : "+context+"\n");
    	
    	if(vars != null)
    	{
	    	Map<String,Object> variables = vars.getProperties();

	    	for(String key:variables.keySet())
	    	{
	    		Object value = variables.get(key);
	    		
    			logInfo.append("    "+key);
	    		// Null values are shown as "<null>", and all others use toString.
	    		logInfo.append(" = ["+(value==null ? "<null>" : value.toString())+"]");
	    		logInfo.append("\n");
	    	}
    	} else {
    		// A null container is logged explicitly rather than skipped.
    		logInfo.append("No variables set\n");
    	}
    	
    	logger.log(Level.INFO, logInfo.toString());
	}
}
