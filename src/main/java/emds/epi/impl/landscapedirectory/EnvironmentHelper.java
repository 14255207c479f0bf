/*
 * Static helpers that build EntryOption lists for configuration choices and resolve landscape
 * entries, credentials and timeouts through services looked up in ServiceRegistry. Option lists
 * may start with a "not used" option whose value is "<empty>". findReferenceByLocalId treats that
 * value like a missing reference and maps it to null. Each helper fetches its service on every
 * call and keeps no state of its own.
 */
package emds.epi.impl.landscapedirectory;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.data.EntryOption;
import emds.epi.decl.server.security.SecurityService;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.List;

public class EnvironmentHelper
{
   static final String NOT_USED_DISPLAY = LocalizedStringRepository.get("description.lt;not_usedgt;");
   static final String NOT_USED_VALUE = "<empty>";

   /**
    * Returns null, not an empty list, when SecurityService is not registered or the credential
    * lookup throws OrchestraSecurityException. Otherwise it lists the credentials whose type
    * equals type exactly, each shown by its name and carrying its qualified reference name as the
    * value. Example: with allowEmpty true and two credentials, of which one matches, the result
    * has two options, with the "not used" option first.
    */
   public static List<EntryOption> getOptionList(String scenarioIdentifier, boolean allowEmpty, String type) throws EpiBaseException
   {
      SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
      List<EntryOption> options = new ArrayList<EntryOption>();
      if (securityService == null)
         return null;

      try
      {
         List<Credential> creds = securityService.getCredentials(scenarioIdentifier);
         if (allowEmpty)
         {
            options.add(new EntryOption(NOT_USED_DISPLAY, NOT_USED_VALUE));
         }
         for (Credential cred : creds)
         {
            if (type.equals(cred.getType()))
               options.add(new EntryOption(cred.getName(), cred.getReference().getQualifiedName().toString()));
         }

      }
      catch (OrchestraSecurityException e)
      {
         return null;
      }
      return options;
   }


   /**
    * A null, empty or "<empty>" reference means no credential was selected and yields null without
    * consulting the security service. A reference that does not resolve raises
    * ConfigurationException.
    */
   public static NamedReference<Credential> findReferenceByLocalId(String scenario, String reference) throws EpiBaseException
   {
      if (reference == null || reference.length() == 0 || reference.equals(NOT_USED_VALUE))
         return null;
      SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
      Credential user = securityService.lookupCredential(new NamedReference<Credential>(scenario, reference));
      if (user == null)
         throw new ConfigurationException("Failed to resolve user credential");
      return user.getNamedReference();
   }

   /**
    * Each string becomes an option whose display text and value are the same. With wantEmpty, the
    * "not used" option comes first, so {"a","b"} gives three options.
    */
   public static List<EntryOption> buildOptions(boolean wantEmpty, String[] data)
   {
      List<EntryOption> options = new ArrayList<EntryOption>();
      if (wantEmpty)
      {
         options.add(new EntryOption(NOT_USED_DISPLAY, NOT_USED_VALUE));
      }
      for (String value : data)
      {
         options.add(new EntryOption(value, value));
      }

      return options;
   }

   /**
    * Uses each constant's name() as both the display text and the value, in array order, and adds
    * no empty option.
    */
   public static List<EntryOption> buildOptions(Enum<?>[] data)
   {
      List<EntryOption> options = new ArrayList<EntryOption>();
      for (Enum<?> value : data)
      {
         options.add(new EntryOption(value.name(), value.name()));
      }

      return options;
   }

   /**
    * Returns null when the landscape has no factory for that name and type. The cast to T is
    * erased, so a wrong T only fails where the caller uses the result.
    */
   public static <T> T getEnvironmentEntry(String scenarioID, String name, String type) throws EpiBaseException
   {
      T entry = null;
      LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
      ConnectionFactory factory = landscape.getConnectionByNameFactory(scenarioID, name, type);
      if (factory != null)
         entry = (T)factory.getEntry();
      return entry;
   }

   public static int getDefaultTimeoutMillis(String parameterName, String defaultValue)
   {
      EnvironmentSettingsService environmentService = ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);

      String attrValue = environmentService.getParameterValue(parameterName);
      
      // Hands both the configured value and defaultValue to
      // EnvironmentSettingsService.getMilliseconds, which produces the millisecond result.
      return environmentService.getMilliseconds(parameterName, attrValue, defaultValue);
   }
}
