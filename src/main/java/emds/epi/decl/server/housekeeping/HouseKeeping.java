package emds.epi.decl.server.housekeeping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.webservice.factory.ExportServiceMethod;

import java.util.List;

/**
 * Service for executing housekeeping jobs.
 * 
 * 
 */
public interface HouseKeeping extends Service {

	/**
	 * Name under which the housekeeping service is known.
	 */
	public final static String NAME = "HouseKeepingService";

	public void executeHousekeepingJobDirect(String jobName)
			throws EpiBaseException;

	/**
	 * Returns every housekeeping job the service holds.
	 */
	public List<HouseKeepingJob> getAllJobs();

	/**
	 * @eannotation.service_method description="Return information about houskeeping;;" query-parameters="true"
	 * */
	@ExportServiceMethod(parameterNames = { "" })
	List<String> getHouseKeepingStatistic();

	/**
	 * Message Queue Listener Method: Handle house keeping events remove finished housekeeping jobs from the system queue.
	 * 
	 * @param statistic
	 */
	public void onJobExecuted(HouseKeepingStatistic statistic);

}
