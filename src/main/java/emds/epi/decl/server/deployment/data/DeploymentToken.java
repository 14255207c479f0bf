/*
 * Serializable pair of a token string and a node id, built either empty or with both values at
 * once.
 */
package emds.epi.decl.server.deployment.data;

import java.io.Serializable;

/**
 * Identifies a deployment operation on a node; the protocol of the operation is kept under it.
 */
public class DeploymentToken implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String tokenData;
    private String nodeId;

    public DeploymentToken()
    {
    }

    public DeploymentToken(String tokenData, String nodeId)
    {
        this.tokenData = tokenData;
        this.nodeId = nodeId;
    }

    public String getTokenData()
    {
        return tokenData;
    }

    public void setTokenData(String tokenData)
    {
        this.tokenData = tokenData;
    }

    public String getNodeId()
    {
        return nodeId;
    }

    public void setNodeId(String nodeId)
    {
        this.nodeId = nodeId;
    }

    @Override
    public String toString()
    {
        // Prints only the token data, so two tokens with equal data but different node ids print
        // the same.
        return tokenData;
    }
}
