/*
 * Classifies directories as inner nodes or leaves ready for processing.
 */
package emds.util.file;

import java.io.File;

public interface ExtendedFileFilter
{
	boolean isToBeProcessed(File entry);

	boolean isInnerNode(File directory);
}
