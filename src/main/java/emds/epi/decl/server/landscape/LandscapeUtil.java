/*
 * Tests a single environment entry by looking up its descriptor in the model, loading the
 * connection factory class named there through the descriptor's own class loader, constructing it
 * reflectively with the entry and calling its test method. Both overloads follow the same steps
 * and differ only in whether a credential reference is passed to the factory's test. The landscape
 * directory is told when a test starts and, in a finally block, when it ends, so once onTestStart
 * has returned, onTestEnd runs on success and failure alike.
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EntryDescriptor;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.OrchestraModel;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.util.LocalizedStringRepository;

import java.lang.reflect.Constructor;

public class LandscapeUtil {

  public static void testEntry(EnvironmentEntry entry) throws EpiBaseException {
    OrchestraModel model = OrchestraModelImpl.getInstance();
    // Descriptors are looked up by the entry's type name.
    EntryDescriptor connDescr = model.lookupEnvironmentDescriptor(entry.getEntryTypeName());
    // An unknown entry type fails here, before the directory is notified, so neither onTestStart
    // nor onTestEnd is called in that case.
    if (connDescr == null) {
      throw new ConfigurationException(
          LocalizedStringRepository.get("exception.the_landscape_entry_type_{0}_is_not_configured", entry.getEntryTypeName()));
    }
    // The directory is fetched from the service registry by its NAME constant and expected
    // interface.
    LandscapeDirectory dir = ServiceRegistry.getServiceInstance(LandscapeDirectory.NAME, LandscapeDirectory.class);
    dir.onTestStart(entry);
    try {
      // Loading through the descriptor's owning class loader finds factory classes visible to that
      // loader; the cast is unchecked, so a class that does not implement ConnectionFactory fails
      // with a ClassCastException when the new instance is assigned, which the catch below wraps.
      final Class<ConnectionFactory> cf = (Class<ConnectionFactory>) connDescr.getOwningClassLoader()
          .loadClass(connDescr.getConnectionFactoryClass());
      // Requires a public constructor taking exactly EnvironmentEntry; otherwise getConstructor
      // throws NoSuchMethodException, which becomes a TechnicalException.
      Constructor<ConnectionFactory> ctor = cf.getConstructor(EnvironmentEntry.class);
      ConnectionFactory eddf = ctor.newInstance(entry);
      eddf.testEntry();

    } catch (Exception e) {
      // Every exception from loading, construction or the test itself, including an
      // EpiBaseException from testEntry, is rethrown as a TechnicalException with the original as
      // cause.
      throw new TechnicalException(LocalizedStringRepository.get("exception.test_failed"), e, true);
    } finally {
      // Runs on both paths; if onTestEnd itself throws, that exception propagates in place of the
      // TechnicalException.
      dir.onTestEnd(entry);
    }
  }

  /**
   * Same sequence as the overload above; only the final call differs, passing the credential
   * reference to the factory's testEntry.
   */
  public static void testEntry(EnvironmentEntry entry, NamedReference<Credential> credential) throws EpiBaseException {
    OrchestraModel model = OrchestraModelImpl.getInstance();
    EntryDescriptor connDescr = model.lookupEnvironmentDescriptor(entry.getEntryTypeName());
    if (connDescr == null) {
      throw new ConfigurationException(
          LocalizedStringRepository.get("exception.the_landscape_entry_type_{0}_is_not_configured", entry.getEntryTypeName()));
    }
    LandscapeDirectory dir = ServiceRegistry.getServiceInstance(LandscapeDirectory.NAME, LandscapeDirectory.class);
    dir.onTestStart(entry);
    try {
      final Class<ConnectionFactory> cf = (Class<ConnectionFactory>) connDescr.getOwningClassLoader()
          .loadClass(connDescr.getConnectionFactoryClass());
      Constructor<ConnectionFactory> ctor = cf.getConstructor(EnvironmentEntry.class);
      ConnectionFactory eddf = ctor.newInstance(entry);
      eddf.testEntry(credential);

    } catch (Exception e) {
      throw new TechnicalException(LocalizedStringRepository.get("exception.test_failed"), e, true);
    } finally {
      dir.onTestEnd(entry);
    }
  }

}
