package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Every representation holds resources of its own, so close must be called when the caller is done
 * with it.
 */
public interface ContentRepresentation {


	/**
	 *
	 * Returns a uniqe name of this message representation.
	 *
	 * @return
	 */
	public String getRepresentationName();


	/**
	 *
	 * Free all resources owned by this message representation.
	 *
	 * @throws EpiBaseException
	 */
	public void close() throws EpiBaseException;

}
