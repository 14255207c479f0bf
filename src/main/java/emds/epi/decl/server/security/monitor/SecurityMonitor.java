package emds.epi.decl.server.security.monitor;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.security.monitor.data.AuthenticationData;
import emds.epi.decl.server.security.monitor.data.CredentialData;
import emds.epi.decl.server.security.monitor.data.GroupData;
import emds.epi.decl.server.security.monitor.data.MonitorUser;
import emds.epi.decl.server.security.monitor.data.RoleData;
import emds.epi.decl.server.security.monitor.data.UserState;
import emds.webservice.factory.ExportServiceMethod;

import java.util.List;

/**
 * This is a Monitor to view and edit security related objects.
 */
public interface SecurityMonitor extends Service {

	/**
	 * Registry name of this monitor service. In the ExportServiceMethod annotations below,
	 * parameterNames gives the exported parameter names in the order of the Java parameters. These
	 * names are plain strings, independent of the Java names, and some differ on purpose:
	 * copyCredential exports credentialId as "userIdentifier", and addCredential exports credData
	 * as "authList". Renaming a Java parameter leaves the exported name as it is. Editing the
	 * string changes what callers must send, so it has to keep the same count and order as the
	 * signature. logOff and loginUser carry no ExportServiceMethod annotation; they act on the
	 * calling user's session object. loginUser receives the password as plain text, protected only
	 * by https on the way in. For the scenario queries, the scenario identifier must not be null;
	 * an empty identifier addresses the global configuration. getCredentials returns a non-null
	 * list unless a scenario error is thrown.
	 */
	public final static String NAME = "SecurityMonitor";
	
	/**
	 * Exports a credential to another client. The other client
	 * is a SAP client which is closet to the given SAP client. Normaly
	 * it means the same or the first prepending client. If no client can
	 * could be found exists in the SAP Instance the credential is exported
	 * but not saved in a database.
	 * 
	 * @param scenarioID
	 * @param credentialId
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames="scenarioIdentifier,userIdentifier")
	void copyCredential(String scenarioID, String credentialId)
	  throws EpiBaseException;

	/**
	 * Retrieves all user states of the credentials in the given scenario.
	 * 
	 * @param scenarioID Not <code>null</code> scenario identifier.
	 *   An empty string returns the names of the global configuration.
	 * @return List of all names.
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames="scenarioIdentifier")
	List<UserState> getUserStates(ScenarioIdentifier scenarioID)
	  throws EpiBaseException;

	/**
	 * Retrieves all defined user groups in the given scenario.
	 * 
	 * @param scenarioID Not <code>null</code> scenario identifier.
	 *   An empty string returns the names of the global configuration.
	 * @return List of all names.
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames="scenarioIdentifier")
	List<GroupData> getGroups(ScenarioIdentifier scenarioID)
			throws EpiBaseException;

	/**
	 * Retrieves all defined roles in the given scenario.
	 * 
	 * @param scenarioID Not <code>null</code> scenario identifier.
	 *   An empty string returns the names of the global configuration.
	 * @return List of all names.
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames="scenarioIdentifier")
	List<RoleData> getRoles(ScenarioIdentifier scenarioID)
			throws EpiBaseException;

	/**
	 * Returns a list of all credentials in the given scenario.
	 * @param scenarioID corresponding scenarioID
	 * @return not <code>null</code> list if no scenario error doesn't occur.
	 * @throws EpiBaseException if any scenario error occurred
	 */
	@ExportServiceMethod(parameterNames="scenarioIdentifier")
	List<CredentialData> getCredentials(ScenarioIdentifier scenarioID)
			throws EpiBaseException;

	/**
	 * Returns the content of the selected authentication data from the server.
	 * 
	 * @param type
	 *            the type of the selected authentication data
	 * @return the receive server item
	 */
	@ExportServiceMethod(parameterNames="type,userIdentifier")
	AuthenticationData getAuthenticationData(String type, String userIdentifier)
			throws EpiBaseException;

	/**
	 * Adds a new credential to the database.
	 * 
	 * @param user
	 *            new user DO
	 * @param credData
	 *            list of new authentication data objects
	 * @param scenarioIDs
	 *            list of new scenario ids
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames="user,authList,scenarioIDs")
	void addCredential(CredentialData user, List<AuthenticationData> credData,
			List<String> scenarioIDs) throws EpiBaseException;

	/**
	 * Adds a new group domain object to server database.
	 * @param group the new group DO
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames="group")
	void addGroup(GroupData group) throws EpiBaseException;

	/**
	 * Deletes a group from server database.
	 * @param group the name of the group
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames="group")
	void deleteGroup(String group) throws EpiBaseException;

	/**
	 * Updates an existing group with new values.
	 * @param group the updated group object
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames="group")
	void updateGroup(GroupData group) throws EpiBaseException;

	/**
	 * Remove the credentials from the database.
	 * @param credID to be removed credential ID
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames="userIdentifier")
	void removeCredentials(String credID) throws EpiBaseException;

	/**
	 * Updates values of an existing credential.
	 * @param user the updated credential object
	 * @param changeOrUpdate list of updated/added authenticationdata objects
	 * @param toRemove list of ID´s of the removable authenticationdata objects
	 * @param scenarioIDs the content of the secnarioID TextArea at client side
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames="user,changeOrUpdate,toRemove,scenarioIDs")
	void saveCredentials(CredentialData user,
			List<AuthenticationData> changeOrUpdate, List<String> toRemove,
			List<String> scenarioIDs) throws EpiBaseException;

	/**
	 * Resets the number of wrong logins of the specified userId.
	 * @param userId the ID of the credential to reset
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames="userId")
	void resetUserState(String userId) throws EpiBaseException;

	/**
	 * Sets a new password for the specified credential.
	 * The the old password shall match, before the password is changed.
	 * 
	 * @param userId ID of the user, requesting a password change.
	 * @param oldPwd old password of the user
	 * @param newPwd new password of the user
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames="userId,oldPassword,newPassword")
	void changePassword(String userId, String oldPwd, String newPwd)
			throws EpiBaseException;

	/**
	 * Performs a logout for the calling user (session object).
	 */
	void logOff();

	/**
	 * Performs a login for the calling user (session object).
	 * @param userID the name(ID) of the user
	 * @param passwd the password of the user
	 * 		  The password is plaintext. It is only encrypted via https.
	 * @return the new corresponding user obj to be saved in session
	 * @throws EpiBaseException
	 */
	MonitorUser loginUser(String userID, String passwd)
			throws EpiBaseException;
}
