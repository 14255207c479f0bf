/*
 * Declares a lookup that maps one input string to an output string.
 */
package emds.epi.decl.server.mapping;

import emds.epi.decl.exceptions.EpiBaseException;

public interface LookupTableHandler {

  public String lookup(String input) throws EpiBaseException;

}
