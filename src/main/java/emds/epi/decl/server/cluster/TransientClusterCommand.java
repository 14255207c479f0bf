/*
 * Cluster command whose serveMethod returns a serializable result of type T. By default it takes
 * no global lock, runs on the master and throws on communication errors, while each subclass
 * decides how to treat a missing node.
 */
package emds.epi.decl.server.cluster;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;

public abstract class TransientClusterCommand<T extends Serializable> extends ClusterCommand {

    private static final long serialVersionUID = 1L;

    public abstract boolean wantExceptionOnMissingNode();

    /**
     * Defaults to true; override to return false so communication errors do not raise an
     * exception.
     */
    public boolean throwExceptionOnCommError() {
        return true;
    }

    public abstract T serveMethod() throws EpiBaseException;

    @Override
    public boolean needGlobalClusterLock() {
        return false;
    }

    /**
     * Defaults to true; override it to keep the command off the master.
     */
    public boolean executeOnMaster() {
        return true;
    }

}
