package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.landscape.data.EntryOption;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.impl.security.TwoWayPassword;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Database data for a SQL process
 */
public class DatabaseEnvironmentEntry extends EnvironmentEntry {
	/**
	 * shared logger
	 */
	protected static Logger logger = Logger.getLogger("emds.epi.runtime");
	/**
	 * the database URL for the database process.
	 */
	private String jdbcurl;
	/**
	 * the full qualified driver class name
	 */
	private String jdbcdriver;
	/**
	 * a database user
	 */
	private String user;
	/**
	 * a not yet encrypted password for the user
	 */
	private String password;
	/**
	 * the encrypted password (if encrypted)
	 */
	private String encryptedPwd;
	/**
	 * the selected schema for checks
	 */
	private String schema;
	/**
	 * the XADriver if we have one
	 */
	private String xadriver;

	
	/**
	 * a additional general properties
	 */
	private Map<String,String> additionProperties = new HashMap<String, String>();

	/**
	 * defines that populated the driver from the scenario
	 */
	private boolean driverScopeScenario;
	
	
	/**
	 * Konstruktor for the server API
	 * @param processSenarioId for real attributes and environment entries a database senario id can be store for later use
	 */
	public DatabaseEnvironmentEntry(String processSenarioID, long ID) {
		super(processSenarioID, ID);
	}
	
	/**
	 * The target receives only the encrypted password. A plain password is encrypted here without
	 * changing this entry's fields.
	 */
	@Override
	public void copyState(EnvironmentEntry environment) throws EpiBaseException {
		super.copyState(environment);
		DatabaseEnvironmentEntry entry = (DatabaseEnvironmentEntry) environment;
		entry.jdbcdriver = this.jdbcdriver;
		entry.jdbcurl = this.jdbcurl;
		entry.user = this.user;
		
		entry.driverScopeScenario = this.driverScopeScenario;
		
		String pwd = this.encryptedPwd;
		if (pwd == null && this.password != null) {
			TwoWayPassword pwdData = TwoWayPassword.createFromData(this.password);
			pwd = pwdData.getEncryptedPassword();
		}
		entry.encryptedPwd = pwd;
		entry.schema = this.schema;
		entry.xadriver = this.xadriver;
		// The target gets its own map, so later puts on either side do not affect the other. A
		// null map on this side leaves the target with an empty one.
		entry.additionProperties = new HashMap<>();
		if (this.additionProperties != null) {
			entry.additionProperties.putAll(this.additionProperties);
		}
		
	}
	
	@Override
	public String getAddressInfo() {
		return this.jdbcurl;
	}
	
	public String getJdbcurl() {
		return jdbcurl;
	}
	public void setJdbcurl(String jdbcurl) {
		this.jdbcurl = jdbcurl;
	}
	public String getJdbcdriver() {
		return jdbcdriver;
	}
	public void setJdbcdriver(String jdbcdriver) {
		this.jdbcdriver = jdbcdriver;
	}

	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getEncryptedPwd() {
		// Reading the encrypted password also encrypts a pending plain password. The plain copy is
		// dropped only once that succeeds.
		if (this.encryptedPwd == null && this.password != null) {
			try {
				this.storePassword(this.password);
				this.password = null;
			} catch (EpiBaseException e) {
				logger.log(Level.SEVERE,"failed to store password ", e);
			}
		}
		return encryptedPwd;
	}

	public void setEncryptedPwd(String encryptedPwd) {
		this.encryptedPwd = encryptedPwd;
	}

	public String getPassword() {
		// Calling this triggers the lazy encryption in getEncryptedPwd. When it succeeds, the
		// value returned is always decrypted from encryptedPwd.
		String data = this.getEncryptedPwd();
		if (data == null) {
			return this.password;
		}
		return TwoWayPassword.createFromEncryptedData(this.encryptedPwd).getPassword();
	}
	
	public void storePassword(String password) throws EpiBaseException {
		// This does not clear the plain password field. Because encryptedPwd is now set,
		// getPassword decrypts this value and ignores the plain one.
		this.encryptedPwd = TwoWayPassword.createFromData(password).getEncryptedPassword();
	}

	@Override
	public void intAddProperties(List<LandscapeEntryValue> data)
			throws EpiBaseException {
		List<EntryOption> driverScope = new ArrayList<EntryOption>();
		driverScope.add(new EntryOption("Load driver from scenario", "true"));
		driverScope.add(new EntryOption("Use standard driver", "false"));

		data.add(new LandscapeEntryValue("URL", this.jdbcurl, "JDBC Database URL",0,false));
		data.add(new LandscapeEntryValue("Driver", this.jdbcdriver,"JDBC Database driver class",0,false));
		data.add(new LandscapeEntryValue("User", this.user, "Database User",0,false));
		data.add(new LandscapeEntryValue("Password", this.getPassword(), "Database Password",0,true));
		data.add(new LandscapeEntryValue("Schema", this.schema, "Database schema (optional)",0,false));
		data.add(new LandscapeEntryValue("XADriver", this.xadriver, "XA driver",0,false));
		
		data.add(new LandscapeEntryValue("Scope", Boolean.toString(this.driverScopeScenario),"Scope",2, driverScope, false));
	}

	@Override
	public void intSetProperties(List<LandscapeEntryValue> properties, int mode)
			throws EpiBaseException {
		for (LandscapeEntryValue prop : properties) {
			if (prop.getName().equals("URL")) {
				setJdbcurl(prop.getValue());
			} else if (prop.getName().equals("Driver")) {
				setJdbcdriver(prop.getValue());
			} else if (prop.getName().equals("User")) {
				setUser(prop.getValue());
			} else if (prop.getName().equals("Password")) {
				// Incoming passwords are stored encrypted at once and never kept in plain form.
				this.storePassword(prop.getValue());
			} else if (prop.getName().equals("Schema")) {
				setSchema(prop.getValue());
			} else if (prop.getName().equals("XADriver")) {
				setXadriver(prop.getValue());
			} else if (prop.getName().equals("Scope")) {
				// Anything other than "true", ignoring case, gives false. A missing Scope value
				// therefore selects the standard driver.
				this.setDriverScopeScenario(Boolean.parseBoolean(prop.getValue()));
			}
		}
		
	}
	
	/**
	 * the DB schema
	 * @return the schema
	 */
	public String getSchema() {
		// An empty schema counts as not set and reads as null, the same as an unset schema.
		return "".equals(this.schema) ? null : this.schema;
	}
	/**
	 * Configure the used database schema
	 * @param schema the schema to set
	 */
	public void setSchema(String schema) {
		this.schema = schema;
	}
	/**
	 * Instrumentation to store a not encrypted password.
	 * After calling storePassword this method will return null
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * the XA JDBC driver class for this database
	 * @return the xadriver
	 */
	public String getXadriver() {
		return xadriver;
	}

	/**
	 * Configures the XA driver for this database process
	 * @param xadriver the xadriver to set
	 */
	public void setXadriver(String xadriver) {
		this.xadriver = xadriver;
	}
	/**
	 * @return the additionProperties
	 */
	public Map<String, String> getAdditionProperties() {
		return additionProperties;
	}
	/**
	 * @param additionProperties the additionProperties to set
	 */
	public void setAdditionProperties(Map<String, String> additionProperties) {
		// The map is stored as given, not copied. copyState tolerates a null map.
		this.additionProperties = additionProperties;
	}
	/**
	 * @return true if we use the driver from the scenario
	 */
	public boolean isDriverScopeScenario() {
		return driverScopeScenario;
	}
	/**
	 * the scope of the driver is for one scenario only.
	 * @param driverScopeScenario the driverScopeScenario to set
	 */
	public void setDriverScopeScenario(boolean driverScopeScenario) {
		this.driverScopeScenario = driverScopeScenario;
	}
}
