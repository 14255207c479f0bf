// Stand-in for the maker's licence client, which no registry serves: it never grants a session.
package de.ixvarex.licensemanager.node.service;

/**
 * Hands out the node's licence client.
 */
public class LMNodeServiceFactory
{
    private static final LMNodeService instance = new RefusingLMNodeService();


    private LMNodeServiceFactory()
    {
    }


    public static LMNodeService getLMNodeService()
    {
        return instance;
    }
}
