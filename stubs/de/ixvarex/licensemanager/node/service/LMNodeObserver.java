// Stand-in for the maker's licence client, which no registry serves: it never grants a session.
package de.ixvarex.licensemanager.node.service;

import de.ixvarex.licensemanager.commons.bean.ErrorDetails;

/**
 * Callbacks of the licence client to the licensed node.
 */
public interface LMNodeObserver
{
    /** the node was authenticated at the licence manager: a licence session is granted */
    void clientAuthenticatedToServer();


    /** the licence manager is alive */
    void heartbeat();


    /** the licence session ended */
    void sessionStopped();


    /**
     * @param error what went wrong (refusal, lost connection, ...)
     */
    void alert(ErrorDetails error);
}
