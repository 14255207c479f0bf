package emds.epi.decl.server.housekeeping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.util.Duration;

import java.util.Calendar;

/**
 * A configurable housekeeping job. Its JobExecutionStrategy posts the queue events and calls
 * executeHouseKeeping, which itself must post none.
 */
public interface HouseKeepingJob extends ConfigurableObject {

	/**
	 * @return name of the job
	 */
	public String getName();

	public boolean isParameterRelevantForJob(String parameter);

	public Duration getCleanUpDuration();

	public Duration getPollingDuration();

	public JobExecutionStrategy getStrategy();

	public Calendar getStartTime();

	public Calendar getEndTime();

	/**
	 * Execute the housekeeping job. Optional the messages statistic parameter will be filled with information about the duration.
	 * 
	 * @param statistic
	 *            optional for duration informations.
	 * @return description for statistic
	 */
	String executeHouseKeeping(HouseKeepingStatistic statistic) throws EpiBaseException;

}
