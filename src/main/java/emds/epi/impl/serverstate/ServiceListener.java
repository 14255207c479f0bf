/*
 * Runs one named server action against the service whose name was set by initialize, so initialize
 * must be called before notifyServerAction. Each notification looks the service up in the registry
 * and, if it is a ManagedService, turns the action string into the matching lifecycle callback,
 * with arguments taken from the details map. The deployment manager gets a "started" entry before
 * the dispatch and a "finished" entry after it. If an EpiBaseException is thrown, it gets an ERROR
 * entry instead, and the exception is rethrown.
 */
package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.baseservices.ManagedService;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.data.DeploymentInfo;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceListener implements ServiceEventAdapter
{
   private static Logger logger = Logger.getLogger("emds.runtime");
   /**
    * Set by initialize and used both for the registry lookup and for every deployment log entry.
    */
   String serviceName;

   @Override
   public void initialize(String serviceName)
   {
      this.serviceName = serviceName;
   }

   @Override
   public void notifyServerAction(String serverAction, Map<String, Object> details,
         DeploymentManager deploymentManager) throws EpiBaseException
   {
      logger.info("notifyServerAction:" + serverAction + " to service : " + serviceName);
      deploymentManager.addEntry(DeploymentInfo.INFO, serviceName, serverAction + " started ");
      try
      {
         // The service is looked up again on each notification. If it is not a ManagedService, no
         // callback runs, yet "finished" is still recorded.
         Service serviceInstance = ServiceRegistry.getServiceInstance(serviceName, Service.class);
         if (serviceInstance instanceof ManagedService)
         {
            ManagedService service = (ManagedService) serviceInstance;
            if (serverAction.equals("DEPLOY"))
            {
               // DEPLOY and REDEPLOY read a ProcessScenario object under "ProcessScenario". The
               // other scenario actions read a String name under "ProcessScenarioName". A value of
               // the wrong type causes a ClassCastException, which this method does not catch.
               ProcessScenario processScenario = (ProcessScenario) details.get("ProcessScenario");
               service.onDeploy(processScenario, deploymentManager);
            }
            else if (serverAction.equals("REDEPLOY"))
            {
               ProcessScenario processScenario = (ProcessScenario) details.get("ProcessScenario");
               service.onReDeploy(processScenario, deploymentManager);
            }
            else if (serverAction.equals("UNDEPLOY"))
            {
               String processScenario = (String) details.get("ProcessScenarioName");
               service.onUnDeploy(processScenario, deploymentManager);
            }
            else if (serverAction.equals("INSTALL"))
            {
               // Only the presence of the key "ALL" matters, not its value. For example, {"ALL":
               // false} still takes the install-everything branch.
               if (details.containsKey("ALL"))
               {
                  service.install(deploymentManager);
               }
               else
               {
                  String processScenario = (String) details.get("ProcessScenarioName");
                  service.install(processScenario, deploymentManager);
               }
            }
            else if (serverAction.equals("UNINSTALL"))
            {
               String processScenario = (String) details.get("ProcessScenarioName");
               service.unInstall(processScenario, deploymentManager);
            }
            else if (serverAction.equals("ACTIVATE_PROCESS_SCENARIO"))
            {
               String processScenario = (String) details.get("ProcessScenarioName");
               service.activateScenario(processScenario, deploymentManager);
            }
            else if (serverAction.equals("DEACTIVATE_PROCESS_SCENARIO"))
            {
               String processScenario = (String) details.get("ProcessScenarioName");
               service.deActivateScenario(processScenario, deploymentManager);
            }
            else if (serverAction.equals("STARTUP"))
            {
               service.startup(deploymentManager);
            }
            else if (serverAction.equals("SHUTDOWN"))
            {
               service.shutdown(deploymentManager);
            }
            else if (serverAction.equals("CONTAINER.STARTUP"))
            {
               service.startupContainer(deploymentManager);
            }
            else if (serverAction.equals("CONTAINER.SHUTDOWN"))
            {
               service.shutdownContainer(deploymentManager);
            }
            else
            {
               // Matching is exact and case-sensitive, so "deploy" or any unknown action ends up
               // here with the whole details map.
               service.onExtendedCommand(serverAction, details, deploymentManager);
            }
         }
         deploymentManager.addEntry(DeploymentInfo.INFO, serviceName, serverAction + " finished");
      }
      catch (EpiBaseException e)
      {
         // Only EpiBaseException is logged and recorded here. Runtime exceptions such as
         // ClassCastException skip both steps, leaving a "started" entry with no closing entry.
         logger.log(Level.SEVERE, "Failed to notify server action", e);
         deploymentManager.addEntry(DeploymentInfo.ERROR, serviceName,
               "Error: " + e.getLocalizedMessage());
         throw e;
      }
   }
}
