/*
 * Adds to the message constructor a way to append content as a CDATA section.
 */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

public interface ExtendedMessageConstructor extends MessageConstructor {


  public void addCDATASection(String content) throws EpiBaseException;
  
}
