/*
 * Service that resolves connection factories for environment entries, either from a typed
 * reference plus the expected factory interface or from entry type, system and environment names.
 * It also brackets entry tests with onTestStart and onTestEnd, which LandscapeUtil calls in that
 * order with onTestEnd in a finally block, accepts overwritten entries, and keeps change listeners
 * by type name.
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.Service;

public interface LandscapeDirectory extends Service {

  String NAME = "LandscapeDirectory";

  <T extends ConnectionFactory> T getConnectionFactory(Reference<? extends EnvironmentEntry> ref, Class<T> connectionType)
      throws EpiBaseException;

  ConnectionFactory getConnectionByNameFactory(String environmentEntryType, String systemName, String environmentName)
      throws EpiBaseException;

  void onTestStart(EnvironmentEntry envEntry) throws EpiBaseException;

  void onTestEnd(EnvironmentEntry envEntry) throws EpiBaseException;

  void overwriteEnvironmentEntry(EnvironmentEntry newProps) throws EpiBaseException;

  /**
   * Removal takes the same type name as registration, so a listener is removed under the name it
   * was registered with.
   */
  void registerChangeListener(String typeName, LandscapeChangeListener changeListener);

  void removeChangeListener(String typeName, LandscapeChangeListener changeListener);

}
