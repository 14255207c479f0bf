package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * Server-local handle under which message data is uploaded.
 */
public class UploadHandle implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public UploadHandle()
    {
    }
}
