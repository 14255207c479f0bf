/*
 * Serves environment settings during designing by passing reads to the MasterdataService from the
 * registry. Changes are refused, and metadata answers are fixed: nothing is modifiable, the type
 * is "STRING" and groups have no values. loadConfiguration starts scenario logging when the
 * masterdata value logging.scenario.enabled is "true". Group names are read from the parameters
 * map of the masterdata service, which must therefore be an OrchestraBaseService.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingListener;
import emds.epi.decl.server.baseservices.EnvironmentSettingValues;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.log.context.EmdsLogger;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Service fuer die Umgebungseinstellungen waehrend des Scenario 
 * und Plugin Editierens gedacht.
 * 
 *
 */
public class EnvironmentSettingsServiceDesigner implements EnvironmentSettingsService  {

	/**
	 * Masterdata keys read by loadConfiguration.
	 */
	static final String LOGGING_CONFIG = "logging.scenario.config";
	static final String LOGGING_ENABLED = "logging.scenario.enabled";

	/**
	 * Obtained once at construction; releaseService passes the release on to it.
	 */
	MasterdataService masterService = (MasterdataService) ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);

	
	@Override
	public void releaseService() {
		masterService.releaseService();
	}
	

	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		// hasParameterValue is tested first so a missing key never reaches getParameterValue; the
		// comparison ignores case, so "TRUE" also enables logging.
		if (masterService.hasParameterValue(LOGGING_ENABLED) && (masterService.getParameterValue(LOGGING_ENABLED).equalsIgnoreCase("true")) ) {
			String loggingConfig = masterService.getParameterValue(LOGGING_CONFIG);
			ClassLoader loader = this.getClass().getClassLoader();
			// The configured value is first resolved as a classpath resource; if found, its URL
			// path is decoded (e.g. "%20" becomes a space), otherwise the value is used as a path
			// as it stands.
			URL url = loader.getResource(loggingConfig);
			String path = loggingConfig;
			if (url != null) {
				path = URLDecoder.decode(url.getPath(), "UTF-8");
			}	
			EmdsLogger.initScenarioLoging(path);			
		} 
	}

	@Override
	public boolean hasParameterValue(String name) {
		return masterService.hasParameterValue(name);		
	}

	@Override
	public String getParameterValue(String name) {
		return masterService.getParameterValue(name);
	}

	@Override
	public String getParameterValueWithDefault(String name, String defaultValue) throws EpiBaseException {
		return masterService.getParameterValueWithDefault(name, defaultValue);
	}

	@Override
	public List<String> getAllGroupNames() throws EpiBaseException {
		// Throws ClassCastException if the masterdata service is of another type; the keys of its
		// parameters map are copied in that map's iteration order.
		OrchestraBaseService orcService = (OrchestraBaseService) masterService;
		List<String> groupNames = new ArrayList<String>();
		Iterator<String> iterator = orcService.parameters.keySet().iterator();
		while (iterator.hasNext()) {
			groupNames.add(iterator.next());
		}
		return groupNames;
	}

	@Override
	public Map<String, String> getGroup(String name) throws EpiBaseException {
		return masterService.getGroup(name);
	}
	
	@Override
	public boolean containsGroup(String name) throws EpiBaseException {
		return masterService.containsGroup(name);
	}

	/**
	 * Always throws, so imports and admin updates fail in the designer.
	 */
	@Override
	public List<String> updateParameters(Map<String, String> parameters)
			throws EpiBaseException {
		// Im Designer nicht moeglich!
		throw new TechnicalException("Not possible for designer", false);		
	}

	@Override
	public boolean isParameterModifiable(String name) throws EpiBaseException {
		return false;
	}

	@Override
	public void registerListener(EnvironmentSettingListener listener) {
	}

	@Override
	public int getMilliseconds(String parameterName, String parameterValue, String defaultStrVal) {
		return masterService.getMilliseconds(parameterName, parameterValue, defaultStrVal);		
	}


	@Override
	public boolean isParameterRuntimeModifiable(String name)
			throws EpiBaseException {
		return false;
	}


	@Override
	public String getParameterType(String name) throws EpiBaseException {
		return "STRING";
	}


	/**
	 * Always empty, so a settings overview built from it lists groups without any settings.
	 */
	@Override
	public List<EnvironmentSettingValues> getValuesForGroup(String groupName) {
		return new ArrayList<EnvironmentSettingValues>();
	}


	/**
	 * The template is ignored.
	 */
	@Override
	public void attachEnvironmentTemplate(InputStream in)
			throws EpiBaseException {
	}


	@Override
	public long getLongParameterValueWithDefault(String name,
			long defaultValue) throws EpiBaseException {
		// e.g. "15" gives 15, while null, "", "abc" or a value beyond the long range gives
		// defaultValue.
		String parameterValue = getParameterValue(name);
		if(parameterValue == null || parameterValue.length() == 0) {
			return defaultValue;
		} else {
			try {
				return Long.parseLong(parameterValue);
			} catch(Exception e) {
				return defaultValue;
			}
		}
	}


	@Override
	public int getIntParameterValueWithDefault(String name, int defaultValue)
			throws EpiBaseException {
		// Same rules as the long variant; "3000000000" exceeds the int range, so defaultValue is
		// returned.
		String parameterValue = getParameterValue(name);
		if(parameterValue == null || parameterValue.length() == 0) {
			return defaultValue;
		} else {
			try {
				return Integer.parseInt(parameterValue);
			} catch(Exception e) {
				return defaultValue;
			}
		}
	}
	
	
}
