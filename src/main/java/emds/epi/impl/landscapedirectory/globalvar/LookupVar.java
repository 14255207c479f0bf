/*
 * Reads a scenario's global variables by fetching the "Global variable" entry of the given name
 * from the LandscapeDirectory. Both methods perform the same lookup and differ only in which
 * accessor they call on the entry.
 */
package emds.epi.impl.landscapedirectory.globalvar;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.GlobalVariable;

public class LookupVar
{

   /**
    * Returns the variable as the String from GlobalVariable.getValue.
    */
   public static String getValue(String variableName, String scenarioIdentifier) throws EpiBaseException
   {
      LandscapeDirectory landscapeDirectory = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
      ConnectionFactory factory= landscapeDirectory.getConnectionByNameFactory(scenarioIdentifier, variableName, "Global variable");
      return ((GlobalVariable)factory.getEntry()).getValue();
   }

   /**
    * Returns GlobalVariable.getVariableValue as an Object, rather than the String form that
    * getValue gives.
    */
   public static Object getVariableValue(String variableName, String scenarioIdentifier) throws EpiBaseException
   {
      LandscapeDirectory landscapeDirectory = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
      ConnectionFactory factory= landscapeDirectory.getConnectionByNameFactory(scenarioIdentifier, variableName, "Global variable");
      return ((GlobalVariable)factory.getEntry()).getVariableValue();
   }

}
