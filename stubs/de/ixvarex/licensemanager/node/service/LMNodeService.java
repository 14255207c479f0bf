// Stand-in for the maker's licence client, which no registry serves: it never grants a session.
package de.ixvarex.licensemanager.node.service;

import de.ixvarex.licensemanager.commons.exception.LMException;

import java.util.Properties;

/**
 * Licence client of a node.
 */
public interface LMNodeService
{
    /**
     * @param properties connection settings of the licence manager (host, ports, licence file)
     */
    void setProperties(Properties properties);


    /**
     * Asks for a licence session; the answer comes through the observer's callbacks.
     * 
     * @param observer receives the answer
     */
    void requestSessionStart(LMNodeObserver observer);


    /**
     * Ends the licence session, if any.
     * 
     * @throws LMException if the session cannot be ended
     */
    void stopSession() throws LMException;
}
