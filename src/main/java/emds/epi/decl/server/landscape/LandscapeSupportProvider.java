/*
 * Lifecycle hooks for a provider: initialize and release bracket its use, and three callbacks
 * receive new, changed and deleted environment entries.
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;

public interface LandscapeSupportProvider {

  void initialize() throws EpiBaseException;

  void release();

  void onNewEntry(EnvironmentEntry environmentEntry);

  void onChangeEntry(EnvironmentEntry environmentEntry);

  void onDeleteEntry(EnvironmentEntry environmentEntry);

}
