/*
 * Extends the message builder so that its content can be loaded from a file.
 */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.File;

public interface FileMessageBuilder extends MessageBuilder {

  public void loadFile(File file) throws EpiBaseException;

}
