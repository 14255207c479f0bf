// Stand-in for the maker's licence client, which no registry serves: it never grants a session.
package de.ixvarex.licensemanager.node.service;

import de.ixvarex.licensemanager.commons.bean.ErrorDetails;
import de.ixvarex.licensemanager.commons.exception.LMErrors;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Licence client that connects to no licence manager and therefore refuses every session request.
 */
class RefusingLMNodeService implements LMNodeService
{
    private static final Logger logger = Logger.getLogger("de.ixvarex.licensemanager");

    private final Properties properties = new Properties();
    private LMNodeObserver observer;


    @Override
    public synchronized void setProperties(Properties properties)
    {
        this.properties.clear();
        if (properties != null)
        {
            this.properties.putAll(properties);
        }
    }


    @Override
    public void requestSessionStart(LMNodeObserver observer)
    {
        String host;
        synchronized (this)
        {
            this.observer = observer;
            host = properties.getProperty("lm.node.manager.host", "not configured");
        }
        String message = "licence session refused: no licence manager connection is active (licence manager "
                + host + ")";
        logger.warning(message);
        if (observer == null)
        {
            return;
        }
        try
        {
            observer.alert(new ErrorDetails(LMErrors.CONN_NOT_ACTIVE.getCode(), message));
        }
        catch (RuntimeException e)
        {
            logger.log(Level.SEVERE, "licence observer failed on the refusal", e);
        }
    }


    @Override
    public void stopSession()
    {
        LMNodeObserver current;
        synchronized (this)
        {
            current = observer;
            observer = null;
        }
        if (current != null)
        {
            current.sessionStopped();
        }
    }
}
