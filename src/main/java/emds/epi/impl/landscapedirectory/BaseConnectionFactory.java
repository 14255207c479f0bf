/*
 * Wraps one environment entry and serves it through the ConnectionFactory interface, with an
 * option to replace it for the current runtime context. The constructor keys the entry by its
 * qualified name. overwriteEntryLocal stores a replacement under that key in the RuntimeContext,
 * and getEntry looks there first before falling back to the configured entry. Dynamic overwrite
 * must be switched on with setSupportsDynamicOverwrite before overwriteEntryLocal is called,
 * otherwise it throws. The testEntry methods here throw, because testing is not supported at this
 * level.
 */
package emds.epi.impl.landscapedirectory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.impl.context.RuntimeContext;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BaseConnectionFactory implements ConnectionFactory
{
   protected static Logger logger = Logger.getLogger("emds.epi.runtime");   
   
   protected EnvironmentEntry environmentEntry;
   /**
    * Qualified name of the wrapped entry, used as the RuntimeContext key so that overrides for
    * different entries do not collide.
    */
   private String contextName;
   /**
    * Off by default, so getEntry ignores the context and overwriteEntryLocal throws until it is
    * enabled.
    */
   private boolean supportsDynamicOverwrite = false;
   
   public BaseConnectionFactory(EnvironmentEntry environmentEntry) throws EpiBaseException
   {
      this.environmentEntry = environmentEntry;
      this.contextName = environmentEntry.getQualifiedName().toString();
   }

   public boolean isSupportsDynamicOverwrite()
   {
      return supportsDynamicOverwrite;
   }

   public void setSupportsDynamicOverwrite(boolean supportsDynamicOverwrite)
   {
      this.supportsDynamicOverwrite = supportsDynamicOverwrite;
   }
   
   public void overwriteEntryLocal(EnvironmentEntry localEntry) throws TechnicalException
   {
      if (this.supportsDynamicOverwrite)
      {
         RuntimeContext context = RuntimeContext.obtainContext();
         context.addContextObject(this.contextName, localEntry);
      }
      else
      {
         throw new TechnicalException("Dynamic overwrite of environment entry not supported", false);
      }
   }

   @Override
   public <T extends EnvironmentEntry> T getTypedEntry(Class<T> requiredType)
   {
      EnvironmentEntry entry = getEntry();
      // Class.cast throws ClassCastException if the current entry, which may be a context
      // override, is not of requiredType.
      return (T)requiredType.cast(entry);
   }

   @Override
   public EnvironmentEntry getEntry()
   {
      if (this.supportsDynamicOverwrite)
      {
         RuntimeContext context = RuntimeContext.obtainContext();
         if (context.containsContextObject(contextName))
         {
            try
            {
               // If retrieval from the context fails, the error is logged and the configured entry
               // is returned instead.
               return context.getContextObject(contextName, EnvironmentEntry.class);
            }
            catch (EpiBaseException e)
            {
               logger.log(Level.SEVERE, "failed to retrieve entry from context: " + contextName, e);
            }
         }
      }

      return environmentEntry;
   }

   @Override
   public void testEntry() throws EpiBaseException
   {
      throw new TechnicalException("A " + environmentEntry.getEntryTypeName() + " can not be tested", false);
   }

   @Override
   public void testEntry(NamedReference<Credential> credentials) throws EpiBaseException
   {
      // The credentials are ignored and this delegates to testEntry(), so a subclass that
      // overrides only the no-argument form changes the behaviour of both.
      testEntry();
   }

}
