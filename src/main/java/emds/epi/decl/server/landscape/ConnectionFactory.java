/*
 * Declares the common contract for objects that wrap one environment entry: read it back,
 * optionally typed, overwrite it locally, and test it with or without a named credential
 * reference.
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;

/**
 * LandscapeUtil creates implementations reflectively through a public constructor taking an
 * EnvironmentEntry, so implementations tested there need one.
 */
public interface ConnectionFactory {

  boolean isSupportsDynamicOverwrite();

  void overwriteEntryLocal(EnvironmentEntry environmentEntry) throws TechnicalException;

  EnvironmentEntry getEntry();

  <T extends EnvironmentEntry> T getTypedEntry(Class<T> cls);

  /**
   * LandscapeUtil calls this while the directory is between onTestStart and onTestEnd.
   */
  void testEntry() throws EpiBaseException;

  void testEntry(NamedReference<Credential> credential) throws EpiBaseException;

}
