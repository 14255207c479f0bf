package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.TechnicalException;

import java.io.Serializable;

/**
 * 
 * Additional context to be passed in objects implementing {@link StreamSplitter}
 * to persist the context of the splitter. This is used to support resuming of
 * streams after system restart.  May be <code>null</code>, if no persistence is
 * desired.
 * 
 */
public interface IPersistenceContext  {

	/**
	 * Name of the context entry that holds the persistence context.
	 */
	public static final String CONTEXT_NAME = "_PERSISTENCE_CONTEXT_";

	/**
	 * Stores the context <b>and</b> string parts produced so far. Note: the implementation
	 * of persistContextObject should ensure that each invocation replaces
	 * the complete state of {@link Serializable} representing the current context.  Otherwise
	 * the correct resume of streams is not guaranteed.  Note: If the implementation is stateless and only invokes
	 * an external API, the {@link Serializable}-parameter is not functionally useful.  However, it may make debugging
	 * the implementation really easy.
	 * @param o the {@link Serializable} representing the state.
	 * @throws TechnicalException
	 */
	public void persistContextObject(final Serializable o) throws TechnicalException;

	/**
	 * Returns the state last stored by persistContextObject. Call hasContextObject first to tell
	 * whether there is anything to resume.
	 */
	public Serializable loadContextObject() throws TechnicalException;

	public boolean hasContextObject() throws TechnicalException;
	
	/**
	 * Supplies the store for transient state such as a db connection, which is kept apart from the
	 * serialized context object.
	 */
	public void setPersistenceStore(IPersistenceStore store);
}
