package emds.epi.impl.landscapedirectory;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * FilterOutputStream which support the method to reset the output stream. Reset means that the stream is aborted and all data which
 * were written are removed. 
 *
 */
public abstract class OrchestraOutputStream extends FilterOutputStream
{
   /**
    * Writes pass through to out via FilterOutputStream, which writes byte by byte unless a
    * subclass overrides the array writes.
    */
   protected OrchestraOutputStream(OutputStream out)
   {
      super(out);
   }

   /**
    * remove all data and close the output stream
    */
   abstract public void resetAndClose() throws IOException;

}
