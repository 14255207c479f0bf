/*
 * Abstracts a file or directory on some file system, identified by its protocol. Callers can
 * navigate, list, create, stream, rename, move and delete entries without knowing the backing
 * storage. Every operation that touches storage declares IOException, while the name, path and
 * protocol accessors do not.
 */
package emds.epi.impl.landscapedirectory;

import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Pattern;

public interface OrchestraFile
{
   String getName();

   String getAbsolutePath();

   String getFsProtocol();

   OrchestraFile getParentDirectory() throws IOException;

   void mkdirs() throws IOException;

   OrchestraFile createEntry(String filename) throws IOException;

   boolean createNewFile() throws IOException;

   boolean exists() throws IOException;

   void delete() throws IOException;

   /**
    * Filters entries by a regular-expression Pattern and a depth limit, and returns a List, unlike
    * the array-returning overloads.
    */
   List<OrchestraFile> listFiles(Pattern filePattern, int maxDepth) throws IOException;

   OrchestraFile[] listFiles(FilenameFilter filter) throws IOException;

   OrchestraFile[] listFiles() throws IOException;

   boolean isDirectory() throws IOException;

   InputStream getInputStream() throws IOException;

   OutputStream getOutputStream() throws IOException;

   OutputStream getOutputStreamForAppend() throws IOException;

   /**
    * Unlike getOutputStreamForAppend, the returned stream can be reset and closed, which discards
    * what was written through it.
    */
   OrchestraOutputStream getOrchestraAppendStream() throws IOException;

   OrchestraFile renameFile(String newFileName) throws IOException;

   /**
    * Moves the file (or directory content) to another filesystem
    * 
    * @param aTarget
    * @throws IOException
    */
   void moveTo(OrchestraFile aTarget) throws IOException;

   long getSize() throws IOException;

   long getLastModified() throws IOException;
}
