package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

/** A persistent message properties object represents the persistent properties known for
 * a specific Message instance.
 */
public interface PersistentMessageProperties extends MessageProperties {
        
    /** Save the modified properties to the persistent store.
     * @throws EpiBaseException if saving fails
     */
    public void save() throws EpiBaseException;
}
