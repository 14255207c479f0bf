package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

/** Adapter which adapts the Quality of service */
public interface QualityOfServiceAdapter<T> {

    /**
     * Make this object persistent.
     * @return the persistent counterpart
     */
    public T makePersistent() throws EpiBaseException;
}
