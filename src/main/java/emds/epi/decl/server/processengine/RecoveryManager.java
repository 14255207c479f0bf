package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.processengine.monitor.data.TokenRecoveryData;

import java.util.List;

/**
 * Access API to the recovery infrastructure
 * 
 * 
 */
public interface RecoveryManager extends ConfigurableObject
{

	/**
	 * Adds recovery infos for a token.
	 * 
	 * @param parentscope
	 * @param locals
	 * @throws EpiBaseException 
	 */
	public void addRecoveryInfo(TokenReference parentscope, VariableContainer locals) throws EpiBaseException;
	
	/**
	 * Evaluates if a decl.server.process token requires recovery data to be inserted while suspending.
	 * @param reference
	 * @throws EpiBaseException 
	 */
	public boolean requiresRecovery(TokenReference reference) throws EpiBaseException;

	/**
	 * Returns the local variables of a token.
	 * @param ref
	 * @throws EpiBaseException 
	 */
	public VariableContainer getLocalVariables(TokenReference ref) throws EpiBaseException;
	
	/**
	 * Returns the list of tokens which have entered suspended state and
	 * which waiting or a resume or skip signal to their objects.
	 * @param proc
	 * @throws EpiBaseException 
	 */
	public List<TokenRecoveryData> getRecoveryList(ProcessReference proc) throws EpiBaseException;
	
	/**
	 * Causes the recovery process to enter the token.
	 * @param scopeId
	 * @param defaultVars Variables to merge into the local variables of the decl.server.process
	 * @param localVars The local vars of the decl.server.process
	 * @throws EpiBaseException 
	 */
	public void recoverProcessToken(TokenReference scopeId, VariableContainer defaultVars, VariableContainer localVars) throws EpiBaseException;
	
	/**
	 * Causes the recovery process to skip a token.
	 * @param objID
	 * @param defaultVars Variables to merge into the local variables of the decl.server.process
	 * @param defaultLocalVars The local vars of the decl.server.process
	 * @throws EpiBaseException 
	 */
	public void skipProcessToken(TokenReference objID, VariableContainer defaultVars, VariableContainer defaultLocalVars) throws EpiBaseException;

	/**
	 * Deletes the given recovery information
	 * @param tokenScope
	 * @throws EpiBaseException 
	 */
	public void deleteRecoveryInformation(TokenReference tokenScope) throws EpiBaseException;
}
