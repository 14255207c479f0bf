package emds.epi.decl.server.common;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.VariableContainer;

import java.io.Serializable;

/**
 * Interface to notify inner {@link Callable} implementations that an operation has been
 * finished.
 * 
 */
public interface EndOfOperationHandler extends Serializable {

	/**
	 * Notification about operation completion.  The inner implementation must eventually
	 * release locks for the given {@link VariableContainer}.
	 * Note, that the {@link VariableContainer} as a whole is not serializable (except 
	 * it is a {@link Serializable} {@link VariableContainerImpl}).  The {@link EndOfOperationHandler}
	 * must extract the desired content itself.
	 * @param variableContainer current {@link VariableContainer}, may be <code>null</code>.
	 * @throws EpiBaseException 
	 */
	void operationCompleted(VariableContainer variableContainer) throws EpiBaseException;

	/**
	 * Notification about operation failure for some reason, e.g. a timeout. 
	 * The inner implementation must eventually release locks for the given 
	 * {@link VariableContainer}.
	 * Note, that the {@link VariableContainer} as a whole is not serializable (except 
	 * it is a {@link Serializable} {@link VariableContainerImpl}).  The {@link EndOfOperationHandler}
	 * must extract the desired content itself.
	 * @param variableContainer current {@link VariableContainer}, may be <code>null</code>.
	 * @throws EpiBaseException 
	 */
	void operationFailed(VariableContainer variableContainer) throws EpiBaseException;

	/**
	 * Implementations should return some kind of node identifier in this
	 * EpiEngine cluster.  If the implementation has e.g. locks on
	 * some instances, the locks are only valid on the node that can access
	 * these instances.  In this case the node identifier must be stored in order
	 * to be able to eventually rollback the locks.
	 * @return a node identifier, may be <code>null</code>.
	 */
	String getResponseNode();

}
