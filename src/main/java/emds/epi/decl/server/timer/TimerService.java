package emds.epi.decl.server.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import javax.xml.namespace.QName;

/**
 * The TimerService offers functionality similar to a UNIX-CRON daemon<br><br>
 * 
 * The TimerService is intended to make it possible to periodically schedule tasks.
 */
public interface TimerService 
{
	
	/**
	 * Values for the mode argument of updateTiming.
	 */
	public static final int MODE_TIMING_CHANGED = 0;
	public static final int MODE_TIMING_DELETED = 1;
	public static final int MODE_TIMING_PAUSED=2;
	public static final int MODE_TIMING_RESUMED=3;
	public static final int MODE_TIMING_PAUSED_IDEMPOTENT = 4;
	public static final int MODE_TIMING_RESUMED_IDEMPOTENT = 5;
	public static final QName ANONYMOUS_TIMING = new QName("ANONYMOUS","ANONYMOUS");
	/**
	 * Values returned by getJobState. They overlap numerically with the MODE_TIMING_* values (0
	 * and 1), so the two sets must not be mixed. JOB_INVALID is negative so it cannot be confused
	 * with either state.
	 */
	public static final int JOB_PAUSED = 0;
	public static final int JOB_ACTIVE = 1;
	public static final int JOB_INVALID = -1;
		
	/**
	 * Register a new timer that calls the given object
	 * 
	 * @param executionObject The Object to call 
	 * @param timingIdentifier an identifier of the timer (which is used for it's registration 
	 *    	                     so unregistering is called with that key)
	 * @param timing the timing of the job
	 * @param timingDesc the extra metadata for the timer
	 * @throws EpiBaseException
	 */
	public void registerTimerJob(final TimerJob executionObject, final QName timingIdentifier,
			final Timing timing, TimingDesc timingDesc) throws EpiBaseException;


	/**
	 * Register a timing object with an anonymous key
	 * @param executionObject
	 * @param timing
	 * @throws EpiBaseException
	 */
	public void registerTimerJob(final TimerJob executionObject,
			final Timing timing) throws EpiBaseException;


	/**
	 * Unregister a timed event 
	 * 
	 * @param identifier The identifier of the job to unregister
	 * @throws EpiBaseException
	 */
	public void unRegisterTimerEvent(String identifier) throws EpiBaseException;		
	
	/**
	 * Be called by lifecycle
	 * @throws EpiBaseException
	 */
	public void startupService() throws EpiBaseException;
	
	/**
	 * Called also by lifecycle
	 * @throws EpiBaseException
	 */
	public void shutdownService() throws EpiBaseException;
	
	/**
	 * Finally called by lifecycle 
	 */
	public void releaseService();
	
	/**
	 * Check, if a job exists with the given identifier
	 * 
	 * @param identifier unique identifier to be checked
	 * @return <code>true</code>, if a job exists
	 * @throws EpiBaseException sth. goes wrong - see message for details
	 */
	public boolean checkJobExistence(String identifier) throws EpiBaseException;

	/**
	 * Check the syntactical validity of the timing expression
	 * 
	 * @param next the timing to check
	 * @throws EpiBaseException
	 */
	public void checkTiming(final Timing next) throws EpiBaseException;


	/**
	 * @return the type of the service
	 */
	String getType();

	/**
	 * Pause the timer
	 * @param timerIdentifier the identifier
	 */
	public void pauseJob(String timerIdentifier) throws TechnicalException;
	
	/**
	 * Resume the timer
	 * @param timerIdentifier the identifier
	 */
	public void resumeJob(final String timerIdentifier) throws TechnicalException;

	/**
	 * The mode is one of the MODE_TIMING_* constants. This takes a QName identifier, while
	 * pauseJob, resumeJob and getJobState take a String.
	 */
	void updateTiming(QName identifier, Timing timing, int mode)  throws EpiBaseException;

	/**
	 * Returns one of the JOB_* constants.
	 */
	int getJobState(String identifier);
}
