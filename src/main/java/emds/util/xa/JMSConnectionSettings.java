/*
 * Holds the settings of a JMS connection: driver class, broker URL and credentials, user
 * credentials, destination and extra properties. equals compares every field and the property map.
 * hashCode returns a value computed only by the copy constructor; setters leave it unchanged.
 */
package emds.util.xa;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class JMSConnectionSettings implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private String driverClass;
	private String brokerUrl;
	private String brokerUser;
	private String brokerPassword;
	private String userName;
	private String password;	
	private String destination;
	
	
	/**
	 * Extra settings beyond the named fields; equals compares them with Map.equals.
	 */
	private Map<String, String> additionProperties = new HashMap<String, String>();
	
	/**
	 * Returned by hashCode; only setHashCodeAndReturn changes it, so the no-argument constructor
	 * leaves it at its initial value.
	 */
	private int hashCodeValue = 0;
	
	public JMSConnectionSettings() {
		super();
	}

	/**
	 * Copies every field, and copies the property entries into this object's own map, so later
	 * changes to the source map do not reach the copy; each non-null field also feeds the hash.
	 */
	public JMSConnectionSettings(JMSConnectionSettings duplicate) {
		this.driverClass = this.setHashCodeAndReturn(duplicate.driverClass);
		this.brokerUrl = this.setHashCodeAndReturn(duplicate.brokerUrl);
		this.brokerUser = this.setHashCodeAndReturn(duplicate.brokerUser);
		this.brokerPassword = this.setHashCodeAndReturn(duplicate.brokerPassword);
		this.userName = this.setHashCodeAndReturn(duplicate.userName);
		this.password = this.setHashCodeAndReturn(duplicate.password);
		this.destination = this.setHashCodeAndReturn(duplicate.destination);
		
		this.additionProperties.putAll(duplicate.additionProperties);
	}

	/**
	 * Folds a non-null value into hashCodeValue and returns the value unchanged, so it can wrap
	 * each assignment in the copy constructor; a null value leaves the hash as it is.
	 */
	public String setHashCodeAndReturn(String value) {
		if(value==null) return value;
		hashCodeValue <<= 5 + value.hashCode();
		return value;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return hashCodeValue;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// null and objects of other types are unequal; subclasses pass this check.
		if(!(obj instanceof JMSConnectionSettings)) return false;
		JMSConnectionSettings other = (JMSConnectionSettings)obj;
		
		return
			checkEqual(this.driverClass, other.driverClass) &&
			checkEqual(this.brokerUrl, other.brokerUrl) &&
			checkEqual(this.brokerUser, other.brokerUser) &&
			checkEqual(this.brokerPassword, other.brokerPassword) &&
			checkEqual(this.userName, other.userName) &&
			checkEqual(this.password, other.password) &&
			checkEqual(this.destination, other.destination) &&
			this.additionProperties.equals(other.additionProperties);
	}

	/**
	 * Null-aware comparison: two nulls are equal, a single null is not.
	 */
	private boolean checkEqual(String val1, String val2) {
		if(val1==val2) return true;
		return val1 != null && val1.equals(val2);
	}

	public String getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(String driverClassName) {
		this.driverClass = driverClassName;
	}

	public String getBrokerUrl() {
		return brokerUrl;
	}

	public void setBrokerUrl(String buroker) {
		this.brokerUrl = buroker;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	/**
	 * Returns the live map, so changes made through it affect equals.
	 */
	public Map<String, String> getAdditionProperties() {
		return additionProperties;
	}

	/**
	 * Stores the given map itself, not a copy.
	 */
	public void setAdditionProperties(Map<String, String> additionProperties) {
		this.additionProperties = additionProperties;
	}

	public String getBrokerUser() {
		return brokerUser;
	}

	public void setBrokerUser(String bruser) {
		this.brokerUser = bruser;
	}

	public String getBrokerPassword() {
		return brokerPassword;
	}

	public void setBrokerPassword(String brpassword) {
		this.brokerPassword = brpassword;
	}
}
