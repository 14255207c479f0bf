/*
 * Callback pair for landscape changes, registered per type name through
 * LandscapeDirectory.registerChangeListener: isInteresting filters by entry reference, and
 * onEnvironmentEntryChanged receives the changed entry and may throw.
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;

public interface LandscapeChangeListener {

  boolean isInteresting(Reference<EnvironmentEntry> envRef);

  void onEnvironmentEntryChanged(EnvironmentEntry environmentEntry) throws EpiBaseException;

}
