package emds.epi.decl.server.cluster;

import emds.epi.decl.server.baseservices.Service;

/**
 * Service that exposes a locally held service of type T.
 */
public interface LocalClusterService<T extends Service> extends Service {

    public T getLocalService();

}
