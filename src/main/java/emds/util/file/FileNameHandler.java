/*
 * Maps a given file to the target File derived from it.
 */
package emds.util.file;

import java.io.File;

public interface FileNameHandler
{

	File makeTargetName(File fileName);
}
