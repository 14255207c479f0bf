/*
 * Accepts only directories that the wrapped ExtendedFileFilter reports as inner nodes or as ready
 * for processing; plain files are rejected outright.
 */
package emds.util.file;

import java.io.File;
import java.io.FileFilter;

public class DecoratedFileFilter implements FileFilter
{
	private ExtendedFileFilter extendedFilter;

	public DecoratedFileFilter(ExtendedFileFilter extendedFilter)
	{
		this.extendedFilter = extendedFilter;
	}

	@Override
	public boolean accept(File entry)
	{
		if (!entry.isDirectory())
		{
			return false;
		}
		return extendedFilter.isInnerNode(entry) || extendedFilter.isToBeProcessed(entry);
	}
}
