/*
 * Instantiates a FileLockFactory implementation by class name through a supplied class loader.
 * Every failure is turned into a ConfigurationException carrying a localized message.
 */
package emds.epi.impl.landscapedirectory;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.landscape.FileLockFactory;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

public class LockFactoryHelper
{

   public static FileLockFactory createInstance(ClassLoader classLoader, String className) throws ConfigurationException
   {
      try
      {
         Class<? extends FileLockFactory> factoryClass = (Class<? extends FileLockFactory>)classLoader.loadClass(className);
         // newInstance needs an accessible no-argument constructor. Its failures, and any other
         // exception apart from a missing class, land in the second catch. Only the
         // class-not-found case is also logged before it is rethrown.
         return factoryClass.newInstance();
      }
      catch (ClassNotFoundException e)
      {
         LogHelper.logError("Failed to load FileLockFactory", e);
         throw new ConfigurationException(LocalizedStringRepository.get("exception.failed_to_load_filelockfactory_class_{0}", className), e);
      }
      catch (Exception e)
      {
         throw new ConfigurationException(LocalizedStringRepository.get("exception.failed_to_instantiate_filelockfactory_{0}", className), e);
      }
   }

}
