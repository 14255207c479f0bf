/*
 * Keeps an in-memory cache of environment settings, keyed by group name and then by parameter
 * name, and answers lookups from it before falling back to the master data service.
 * loadConfiguration fills the cache in three steps: first the database rows for this node, then
 * template XML entries not yet cached (inserted into the database, then the cache), then the
 * master data "environment" source, which replaces cached entries of the same name.
 * updateParameters validates every change, writes the changes to the database, updates the cache
 * and notifies the registered listeners when at least one runtime-modifiable value changed.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingListener;
import emds.epi.decl.server.baseservices.EnvironmentSettingValues;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.util.EnvironmentSettingsType;
import emds.epi.impl.security.TwoWayPassword;
import emds.epi.impl.util.ResourceHelper;
import emds.util.ClasspathResourceFinder;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.SQLStatementRepository;

import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EnvironmentSettingsServiceImpl implements EnvironmentSettingsService {
	
	/**
	 * Both services are fetched from the registry while the instance is being built, so the
	 * registry must already hold them; the constructor then reads the node id through
	 * masterService.
	 */
	private MasterdataService masterService = (MasterdataService) ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);
	private RuntimeDatabaseService dbService = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
	
	/**
	 * Filled only by registerListener and read only by updateCacheAndListeners.
	 */
	private List<EnvironmentSettingListener> listeners = new ArrayList<EnvironmentSettingListener>();
	
	/**
	 * Read once in the constructor; it scopes every database load, insert and update to this node.
	 */
	private String nodeid;
	
	public EnvironmentSettingsServiceImpl() {
		nodeid = masterService.getParameterValue("runtime.nodeid");
	}

	/**
	 * The inner maps are plain HashMaps keyed by parameter name without its group, created on
	 * first use by whichever loader meets the group first.
	 */
	private ConcurrentHashMap<String, Map<String, EnvironmentSettingValues>> cache = new ConcurrentHashMap<String, Map<String, EnvironmentSettingValues>>();

	/* 
	 * 
	 * SQL Statements
	 * 
	 */
	private static final String LOAD_SETTINGS = SQLStatementRepository.get("emds.epi.impl.baseservice.environmentsettingsservice.LOAD_ALL");
	/**
	 * INSERT takes eight values in this order: group, name, value, timestamp, node id, type,
	 * runtime-modifiable flag, modifiable flag, with the flags written as 1 or 0. UPDATE takes
	 * value, group, name and node id.
	 */
	private static final String INSERT = SQLStatementRepository.get("emds.epi.impl.baseservice.environmentsettingsservice.INSERT_PARAMETER");
	private static final String UPDATE = SQLStatementRepository.get("emds.epi.impl.baseservice.environmentsettingsservice.UPDATE_PARAMETER");

	
	public void releaseService() {
		// nothing to do
	}

	/**
	 * The order matters: database rows go first so the template step sees those names as present
	 * and skips them, and the environment source goes last so its values overwrite same-named
	 * entries.
	 */
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		loadDatabaseContent();
		checkForXMLUpdates();
		loadContentFromEnvSettings();
		
	}
	
	public void loadContentFromEnvSettings()  throws EpiBaseException  {
		for (String groupName : masterService.getGroupNamesFromSource("environment")) {
			Map<String, String> values = masterService.getGroupFromSource("environment", groupName);
			if (!cache.containsKey(groupName)) {
				cache.put(groupName, new HashMap<String, EnvironmentSettingValues>());
			}
			Map<String, EnvironmentSettingValues> groupSettings = cache.get(groupName);
			for (Map.Entry<String, String> entry : values.entrySet()) {
				// Entries from the environment source get false for both flags, so
				// isParameterModifiable reports false for them and updateParameters rejects them;
				// their type is inferred from the value text.
				EnvironmentSettingValues record = new EnvironmentSettingValues(groupName + "." + entry.getKey(), entry.getValue(), false, false, EnvironmentSettingsServiceHelper.analyseValueType(entry.getValue()));
				groupSettings.put(entry.getKey(), record);
			}
		}

	}

	
	public void attachEnvironmentTemplate(InputStream in)  throws EpiBaseException {
		checkAndUpdateFromXMLTemplate(in);
	}
	
	/**
	 * checks if there are updates to be read from a configuration file
	 */
	private void checkForXMLUpdates() throws EpiBaseException {
		// Each resource the finder reports under this path is handed to
		// checkAndUpdateFromXMLTemplate, so every template goes through the same insert and cache
		// path.
		ClasspathResourceFinder.findRessources("config/environment_settings_template.xml", new ClasspathResourceFinder.RessourceHook() {
			@Override
			public void onRessuourceFound(ClassLoader loader, URL url, InputStream in) throws ConfigurationException {
				checkAndUpdateFromXMLTemplate(in);
			}
		});
	}

	private void checkAndUpdateFromXMLTemplate(InputStream inputStream)
			throws ConfigurationException {
		Connection connection = null;
		PreparedStatement stmt = null;
		try {
			EnvironmentSettingsReader reader = new EnvironmentSettingsReader(false, true);
			reader.initialize(inputStream);
			connection = dbService.getConnection("default");

			stmt = connection.prepareStatement(INSERT);

			for (EnvironmentSettingValues entry : reader.getAllEntries()) {
				// Only names missing from the cache are inserted, which keeps values already
				// loaded from the database.
				if (!hasLocalParameterValue(entry.getFullName()) ) {
					stmt.setString(1, EnvironmentSettingsServiceHelper.extractGroupName(entry.getFullName()));
					stmt.setString(2,EnvironmentSettingsServiceHelper.extractParameterName(entry.getFullName()));
					stmt.setString(3, entry.getConfigValue());
					stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
					stmt.setString(5, nodeid);
					stmt.setString(6, entry.getType());
					stmt.setInt(7, entry.isRuntimeModifiable() ? 1 : 0);
					stmt.setInt(8, entry.isModifiable() ? 1 : 0);
					stmt.executeUpdate();
				}
			}
			// The cache is changed only after this commit succeeds. The insert loop leaves the
			// cache untouched, so the same check below picks the same entries.
			connection.commit();
			
			//update cache
			for (EnvironmentSettingValues entry : reader.getAllEntries()) {
				if (!hasLocalParameterValue(entry.getFullName()) ) {
					String groupName = EnvironmentSettingsServiceHelper.extractGroupName(entry.getFullName());
					if (!cache.containsKey(groupName)) {
						cache.put(groupName, new HashMap<String, EnvironmentSettingValues>());
					}
					Map<String, EnvironmentSettingValues> groupSettings = cache.get(groupName);
					groupSettings.put(EnvironmentSettingsServiceHelper.extractParameterName(entry.getFullName()), entry);
				}
			}

		} catch (Exception e) {
			// Any failure rolls back every insert of this template; an error during rollback is
			// dropped so the original cause is the one wrapped.
			try {
				if (connection != null) {
					connection.rollback();
				}
			} catch (SQLException e1) {
			}
			throw new ConfigurationException("Failed to load template", e);

		} finally {
			ResourceHelper.close(stmt);
			dbService.releaseConnection(connection);
		}
	}

	@Override
	public boolean hasParameterValue(String name) {
		if (hasLocalParameterValue(name)) {
			return true;
		} else {
			return masterService.hasParameterValue(name);
		}
	}

	/**
	 * Looks only at the cache, never at the master service; unlike hasParameterValue.
	 */
	public boolean hasLocalParameterValue(String name) {
		String group = EnvironmentSettingsServiceHelper.extractGroupName(name); 
		String localName = EnvironmentSettingsServiceHelper.extractParameterName(name);
		if (!cache.containsKey(group)) {
			return false;
		}
		return cache.get(group).containsKey(localName);
	}

	@Override
	public String getParameterValue(String name) {
		String group = EnvironmentSettingsServiceHelper.extractGroupName(name); 
		String localName = EnvironmentSettingsServiceHelper.extractParameterName(name);
		String value = null;
		// The node id is always taken from the master service, even when a cached entry of that
		// name exists.
		if (name.equals("runtime.nodeid")) {
			// ensure that node id is from the backend
			return masterService.getParameterValue(name);
		}
		// A cached entry wins; otherwise the master service supplies the value, which may be null.
		if (hasLocalParameterValue(name)) {
			value = cache.get(group).get(localName).getAcutalValue();
		} else {
			value = masterService.getParameterValue(name);
		}

		return value;
	}

	public String getParameterValueWithDefault(String name, String defaultValue) throws EpiBaseException {
		String value = getParameterValue(name);
		// An empty string counts as missing. Database nulls are stored as "" on load, so such
		// parameters return the default here.
		if (value == null || value.length() == 0) {
			return defaultValue;
		} else {
			return value;
		}
	}

	@Override
	public List<String> getAllGroupNames()  throws EpiBaseException {
		Set<String> result = new HashSet<String>();
		try {
			// A set merges cached and master group names without duplicates; the list order is not
			// defined.
			Set<String> names = cache.keySet();
			result.addAll(names);
			result.addAll(getGroupNamesFromMaster());
			return new ArrayList<String>(result);
		} catch (Exception e) {
			throw new TechnicalException(e, true);
		}
	}

	@Override
	public Map<String, String> getGroup(String name) throws EpiBaseException {
		Map<String, String> result = new HashMap<String, String>();
		Map<String, EnvironmentSettingValues> group = cache.get(name);
		if (group !=null) {
			// get combined result
			for (String key : group.keySet()) {
				result.put(key, group.get(key).getAcutalValue());
			}
		}
		// Master values are added after cached ones, so on a shared key the master value replaces
		// the cached one.
		if (masterService.containsGroup(name)) {
			// get result
			result.putAll(masterService.getGroup(name));
		}
		return result;
	}
	
	public boolean containsGroup(String name) {
		if (!cache.containsKey(name)) {
			return masterService.containsGroup(name);
		}
		return true; 
		
	}

	@Override
	public boolean isParameterModifiable(String name) throws EpiBaseException {
		// A missing group or entry raises a NullPointerException, which is caught, so unknown
		// names count as not modifiable.
		try {
			EnvironmentSettingValues val = cache.get(EnvironmentSettingsServiceHelper.extractGroupName(name)).get(EnvironmentSettingsServiceHelper.extractParameterName(name));
			return val.isModifiable();
		} catch (Exception e) {
			return false; 
		}
	}

	@Override
	public boolean isParameterRuntimeModifiable(String name)  throws EpiBaseException {
		try {
			EnvironmentSettingValues val = cache.get(EnvironmentSettingsServiceHelper.extractGroupName(name)).get(EnvironmentSettingsServiceHelper.extractParameterName(name));
			return val.isRuntimeModifiable();
		} catch (Exception e) {
			return false; 
		}
	}
	
	private List<String> getGroupNamesFromMaster() {
		return masterService.getGroupNamesFromSource("environment");
	}

	
	@Override
	public List<String> updateParameters(Map<String, String> parameters) throws EpiBaseException {
		//check arguments 
		Connection connection = null;
		PreparedStatement stmt = null;
		StringBuffer messageText = new StringBuffer();
		// This first pass only validates; nothing is written unless every parameter passes, and
		// each failure adds one line to the message.
		for (String parameter : parameters.keySet()) {
			if (isParameterModifiable(parameter)) {
				String value = parameters.get(parameter);
				String requiredType = getParameterType(parameter);
				
				// auto encryption
				if (requiredType != null &&  requiredType.equals("ENCRYPTED")) {
					// An ENCRYPTED value that is not yet encrypted is replaced in the caller's
					// map, so that form is what gets written; the type check below uses the value
					// as passed in.
					if (!TwoWayPassword.isEncryptedValue(value)) {
						parameters.put(parameter, TwoWayPassword.createFromData(value).getEncryptedPassword());
					}
				}
				//check type
				if (!EnvironmentSettingsType.isValidValue(requiredType, value)) {
					messageText.append(
							LocalizedStringRepository.get("error.parameter_{0}_has_invalid_value", new Object[] {parameter, value, requiredType }
							) +"\n");
				}
			} else {
				messageText.append(
						LocalizedStringRepository.get("error.parameter_{0}_not_modifiable", new Object[] { parameter}
						) +"\n");
			}
		}
		

		// Validation errors are thrown before any connection is opened.
		if (messageText.length()>0) {
			throw new TechnicalException(messageText.toString(), true);
		}
		
		try {
			connection = dbService.getConnection("default");
			
			//process all parameter updates
			for (String parameter : parameters.keySet()) {
				if (isParameterModifiable(parameter)) {
					String value = parameters.get(parameter);
					// The previous statement is closed before a new one is prepared for each
					// parameter; the last one is closed in finally.
					ResourceHelper.close(stmt);
					stmt = connection.prepareStatement(
							UPDATE
							);
					stmt.setString(1, value);
					stmt.setString(2, EnvironmentSettingsServiceHelper.extractGroupName(parameter));
					stmt.setString(3, EnvironmentSettingsServiceHelper.extractParameterName(parameter));
					stmt.setString(4, nodeid);
					stmt.execute();
				}
			}
			
			//update caches
			List<String> notRuntimeModifiable = updateCacheAndListeners(
					parameters);
			connection.commit();
			
			// Names listed here are stored but take effect only at the next startup.
			return notRuntimeModifiable;
		} catch (Exception sql) {
			try {
				if (connection != null) {
					connection.rollback();
				}
			} catch (SQLException e) {
			}
			throw new TechnicalException(sql, true);
		} finally {
			ResourceHelper.close(stmt);
			dbService.releaseConnection(connection);
		}
	}

	/**
	 * Runtime-modifiable entries get the new value now; the others are marked for the next startup
	 * and listed. Listeners get the whole map once if any runtime change happened. Example: {"a.x"
	 * runtime-modifiable, "a.y" not} sets a.x, returns ["a.y"] and calls each listener once with
	 * both entries.
	 */
	private List<String> updateCacheAndListeners(Map<String, String> parameters) throws EpiBaseException {
		List<String> notRuntimeModifiable = new ArrayList<String>();
		boolean runtimeChange = false;
		for (String parameter : parameters.keySet()) {
			String value = parameters.get(parameter);
			// A cached entry is expected here; updateParameters only calls this after every name
			// passed isParameterModifiable, which needs one.
			EnvironmentSettingValues val = cache.get(EnvironmentSettingsServiceHelper.extractGroupName(parameter)).get(EnvironmentSettingsServiceHelper.extractParameterName(parameter));
			if (isParameterRuntimeModifiable(parameter)) {
				val.setConfigValue(value);
				runtimeChange = true;
			} else {
				//mark for change on next start
				val.setChangedForNextStartup(true);
				val.setNextStartupValue(value);
				notRuntimeModifiable.add(parameter);
			}
		}
		
		if (runtimeChange) {
			for (EnvironmentSettingListener l : listeners) {
				l.settingsChanged(parameters);
			}
		}
		return notRuntimeModifiable;

		
	}

	@Override
	public String getParameterType(String name) throws EpiBaseException {
		// Returns null when neither the cache nor the master service knows the name, and "STRING"
		// when only the master knows it or when the cached type is null.
		if (!hasParameterValue(name)) {
			return null;
		}
		String value = null;
		try {
			value = cache.get(EnvironmentSettingsServiceHelper.extractGroupName(name)).get(EnvironmentSettingsServiceHelper.extractParameterName(name)).getType();
		} catch (Exception e) {
			return "STRING";
		}
		
		if (value == null) {
			value = "STRING";
		}
		return value;
	}
	
	public void registerListener(EnvironmentSettingListener listener) {
		listeners.add(listener);
	}

	@Override
	public int getMilliseconds(String pParameterName, String pParameterValue,
			String pDefaultValue) {
		return masterService.getMilliseconds(pParameterName, pParameterValue, pDefaultValue);
	}

	/**
	 * Result columns are read as 1 group, 2 name, 3 value, 4 runtime-modifiable, 5 modifiable and
	 * 6 type.
	 */
	private void loadDatabaseContent() throws EpiBaseException {
		Connection connection = dbService.getConnection("default");
		PreparedStatement prepStatement = null;
		ResultSet resSet = null;
		try {
			prepStatement = connection.prepareStatement(LOAD_SETTINGS);
			prepStatement.setString(1, nodeid);
			resSet = prepStatement.executeQuery();
			while (resSet.next()) {
				String group = resSet.getString(1);
				String name = resSet.getString(2);
				String value = resSet.getString(3);
				boolean modifiable = resSet.getBoolean(5);
				boolean runtimeModifiable = resSet.getBoolean(4);
				String type = resSet.getString(6);

				if (value == null) {
					value = "";
				}
				if (!cache.containsKey(group)) {
					cache.put(group, new HashMap<String, EnvironmentSettingValues>());
				}
				Map<String, EnvironmentSettingValues> groupSettings = cache.get(group);
				// A row whose record cannot be built is logged and skipped, and loading goes on
				// with the next row.
				try {
					groupSettings.put(name, new EnvironmentSettingValues(group + "." + name, value,modifiable,runtimeModifiable, type));
				} catch (Exception e) {
					LogHelper.logError("EnvironmentSettingValues group: " + group + " - name: " +name + " - value: "
							+ value, e);
				}
			}
		} catch (Exception e) {
			// The exception's flag is true only when the cause is an SQLException.
			throw new TechnicalException(e, e instanceof SQLException);
		} finally {
			ResourceHelper.close(resSet);
			ResourceHelper.close(prepStatement);
			dbService.releaseConnection(connection);
		}
	}



	@Override
	public List<EnvironmentSettingValues> getValuesForGroup(String groupName) {
		// The list is new, but the records in it are the cached objects themselves.
		if (cache.containsKey(groupName)) {
			return new ArrayList<EnvironmentSettingValues>(
			cache.get(groupName).values());
		} else {
			return new ArrayList<EnvironmentSettingValues>();
		}
	}
	
	public long getLongParameterValueWithDefault(String name, long defaultValue) throws EpiBaseException {
		String parameterValue = getParameterValue(name);
		try {
			// Null, empty or non-numeric text returns the default. For example, "42" gives 42,
			// while "abc" throws NumberFormatException, which is caught, so the default is
			// returned.
			if ((parameterValue == null) || (parameterValue.length() == 0))
				return defaultValue;
			return Long.parseLong(parameterValue);
		} catch (Exception e) {
		}
		return defaultValue;
	}

  public int getIntParameterValueWithDefault(String name, int defaultValue) throws EpiBaseException {
    String parameterValue = getParameterValue(name);
    try {
      // Values that are not numbers or fall outside the int range fail to parse and yield the
      // default.
      if ((parameterValue == null) || (parameterValue.length() == 0))
        return defaultValue;
      return Integer.parseInt(parameterValue);
    } catch (Exception e) {
    }
    return defaultValue;
  }	
}
