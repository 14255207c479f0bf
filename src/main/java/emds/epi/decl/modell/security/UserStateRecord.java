package emds.epi.decl.modell.security;

import emds.epi.decl.modell.NamedReference;

import java.util.Date;

/**
 * Per user and scenario record of logon attempts, last logon and state.
 */
public class UserStateRecord {
	private static final long serialVersionUID = 1L;

	public UserStateRecord() {
		
	}
	
	/**
	 * The identifier of the ScenarioImpl the user tried to access
	 */
	private String scenarioID;
	
	/**
	 * The user
	 */
	private NamedReference<Credential> user;
	

	private int logonTries;

	
	/**
	 * When was the last time the user tried to logon to the system?
	 */
	private Date lastLogin;
	
	
	/**
	 * The state of the user
	 */
	private int state;
	
	public String getScenarioID() {
		return scenarioID;
	}

	public void setScenarioID(String scenarioID) {
		this.scenarioID = scenarioID;
	}
	
	public NamedReference<Credential> getUser() {
		return user;
	}

	public void setUser(NamedReference<Credential> user) {
		this.user = user;
	}

	public int getLogonTries() {
		return logonTries;
	}

	/**
	 * Only stored here. Nothing in this class counts or resets attempts.
	 */
	public void setLogonTries(int logonTries) {
		this.logonTries = logonTries;
	}

	public Date getLastLogin() {
		return lastLogin;
	}

	/**
	 * The Date is kept by reference, so a caller changing it changes this record.
	 */
	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}

	
	public int getState() {
		return state;
	}
	
	/**
	 * A plain int. This class gives its values no meaning.
	 */
	public void setState(int state) {
		this.state = state;
	}
	
}
