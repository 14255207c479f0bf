package emds.epi.impl.landscapedirectory;

import java.io.IOException;

/**
 * Handle for an acquired file lock; the holder is responsible for calling release.
 */
public interface Lock
{
   /**
    * Releases this file lock.
    * 
    * @throws IOException
    *            if an I/O error occurs
    */
   void release() throws IOException;
}
