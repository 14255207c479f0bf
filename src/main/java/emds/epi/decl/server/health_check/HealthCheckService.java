package emds.epi.decl.server.health_check;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.health_check.data.CheckData;
import emds.epi.decl.server.health_check.data.ConfigData;
import emds.epi.decl.server.health_check.data.Result;
import emds.webservice.factory.ExportServiceMethod;

import java.io.InputStream;
import java.util.List;

/**
 * Performs checks of the health of the system by executing a list of configured checks. The results will
 * be compared with a configured value. If the results is out of range an error will be returned. The last results can be viewed in a list.
 *
 * @eannotation.service description="HealthCheck"
 */
public interface HealthCheckService extends Service {
	
	/**
	 * Name under which this service is known; changing it changes the name callers must use.
	 */
	String NAME = "HealthCheckService";
	
	/**
	 * Role names for using and for administering health checks. They are plain strings, so they
	 * must match the role names configured elsewhere exactly.
	 */
	public static final String ROLE_USE_HEALTHCHECK = "HealthCheckUser"; 
	public static final String ROLE_ADMIN_HEALTHCHECK = "HealthCheckAdmin"; 

	
	/**
	 * @eannotation.service_method description="storeCheckList"
	 * @param input
	 * @param filename
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames={"input,fileName"})
	void storeCheckList(final InputStream input, final String filename) throws EpiBaseException;
	
	/**
	 * @eannotation.service_method description="getList"
	 * @return
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames={""})
	byte[] getCheckList() throws EpiBaseException;
	
	/**
	 * @eannotation.service_method description="	"
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames={""})
	void createChecks() throws EpiBaseException;
	
	
	/**
	 * @eannotation.service_method description="executeChecks"
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames={""})
	void executeChecks() throws EpiBaseException;
	
	
	/**
	 * @eannotation.service_method description="Set Config"
	 * @param config
	 * @return boolean
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames={"config"})
	boolean setConfig(final ConfigData config) throws EpiBaseException;
	
	
	/**
	 * @eannotation.service_method description=""
	 * @return
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames={""})
	List<CheckData> getActualChecks() throws EpiBaseException;
	
	
	/**
	 * @eannotation.service_method description=""
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames={"list,isFiltered,justEnabled"})
	void executeFilteredList(List<CheckData> list, String isFiltered, boolean justEnabled) throws EpiBaseException;
	
	
	/**
	 * @eannotation.service_method description=""
	 * @param check
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames={"storeCheck"})
	void storeCheck(CheckData check) throws EpiBaseException;
	
	
	/**
	 * @eannotation.service_method description=""
	 * @param data
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames={"data"})
	void delete(CheckData data) throws EpiBaseException;
	
	/**
	 * @eannotation.service_method description=""
	 * @param check
	 * @return List<CheckData>
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames={"check"})
	public List<CheckData> getHistoryForSingleCheck(CheckData check) throws EpiBaseException;
	
	
	/**
	 * @eannotation.service_method description=""
	 * @return List<List<CheckData>>
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames={""})
	public List<List<CheckData>> getExecutionHistory() throws EpiBaseException;
	
	
	/**
	 * @eannotation.service_method description="setEnabled"
	 * @param element
	 * @param b
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames={"element,b"})
	public void setEnabled(CheckData element, boolean b) throws EpiBaseException;
	
	
	/**
	 * @eannotation.service_method description=""
	 * @param data
	 * @return
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames={"data"})
	public Result testCheck(CheckData data) throws EpiBaseException;
	
	
	
}
