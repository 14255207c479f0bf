package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * A parameter of a process or activity, with its value for recovery.
 */
public class VariableDeclaration implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public VariableDeclaration()
    {
    }
}
