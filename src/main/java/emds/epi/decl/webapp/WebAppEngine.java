package emds.epi.decl.webapp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;

import java.io.File;

/**
 * Service that starts the web applications shipped in application packages.
 */
public interface WebAppEngine extends Service
{
    /**
     * Looks for web applications in a directory and starts them.
     * 
     * @param applicationPackage the name of the application package the directory belongs to
     * @param directory the directory to search
     * @param redeploy whether web applications already started are started again
     * @throws EpiBaseException if a web application cannot be started
     */
    void checkDirectoryForWebApps(String applicationPackage, File directory, boolean redeploy) throws EpiBaseException;
}
