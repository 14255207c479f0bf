package emds.util.file;

import java.io.File;
import java.io.FileFilter;

public class DirectoryHelper
{
	private int numberOfFilesToDelete = -1;

	private static class CheckEmptyDirFilter implements FileFilter
	{
		private boolean isEmpty = true;

		@Override
		public boolean accept(File file)
		{
			// Any call means the directory has an entry; returning false keeps listFiles from
			// collecting anything.
			isEmpty = false;
    		return false;
		}
		
		public boolean isEmpty()
		{
			return isEmpty;
		}
	}
	
	/**
	 * Clears the contents of a directory recursively limiting the number of files deleted
	 * 
	 * @param currentDirectory
	 * 		Current working directory denoting the upper limit of the search
	 * @param filter
	 * 		accepts typically leafNodes which contain image info at the lowest level
	 * @param limitFilesToDelete
	 * 		the count of files in a directory that may be deleted anyway
	 * @return
	 * 		the indeed number of deleted files
	 */
	public int clearDirectory(File currentDirectory, ExtendedFileFilter filter, int limitFilesToDelete)
	{
		numberOfFilesToDelete = limitFilesToDelete;
		clearDirectory(currentDirectory, filter);
		// Returns the number of files deleted while budget remains, else the limit: a limit of 10
		// with 3 deleted leaves 7 and returns 3.
		if (numberOfFilesToDelete > 0)
		{
			return (limitFilesToDelete - numberOfFilesToDelete);
		}
		return limitFilesToDelete;
	}
	
	/**
	 * Clears the contents of a directory recursively. If there is still more than numberOfFilesToDelete files available,
	 * we will not delete the corresponding directory. 
	 * 
	 * @param currentDirectory
	 * 		Current working directory denoting the upper limit of the search
	 * @param filter
	 * 		accepts typically leafNodes which contain image info at the lowest level
	 */
	private void clearDirectory(File currentDirectory, ExtendedFileFilter filter)
	{
		if (currentDirectory == null)
		{
			return;
		}
		
		File[] directories = currentDirectory.listFiles(new DecoratedFileFilter(filter));
		if (directories == null)
		{
			return;
		}
		for (File directory : directories)
		{
			if (filter.isToBeProcessed(directory))
			{
				// Only plain files are deleted and counted; subdirectories of a leaf stay.
				for (File file : directory.listFiles())
				{
					if (file.isFile())
					{
						file.delete();
						numberOfFilesToDelete--;
					}
					if (numberOfFilesToDelete <= 0)
					{
						break;
					}
				}
			}
			else
			if (filter.isInnerNode(directory))
			{
				clearDirectory(directory, filter);
			}
			// This only succeeds for an empty directory, so a leaf still holding files after the
			// budget ran out is kept.
			directory.delete();
			if (numberOfFilesToDelete <= 0)
			{
				return;
			}
		}
	}

	/**
	 * Deletes <code>currentDir</code> if it is empty and continues with its parents
	 * until a non-empty directory or <code>upperLimit</code> is reached.
	 */
	public static void clearDirectoryToUpper(File upperLimit, File currentDir)
	{
		CheckEmptyDirFilter myFilter = new CheckEmptyDirFilter();
		currentDir.listFiles(myFilter);
		if (myFilter.isEmpty())
		{
			currentDir.delete();
			File parent = currentDir.getParentFile();
			// upperLimit itself is never deleted here; File.equals compares paths, so both must be
			// given in the same form.
			if (parent.equals(upperLimit))
			{
				return;
			}
			clearDirectoryToUpper(upperLimit, parent);
		}
	}
	
	/**
	 * Removes the contents depth first but leaves currentDirectory itself.
	 */
	public static void removeDirectory(File currentDirectory)
	{
		if (currentDirectory == null)
		{
			return;
		}
		
		File[] files = currentDirectory.listFiles();
		if (files == null)
		{
			return;
		}
		
		for (File file : files)
		{
			if (file.isDirectory())
			{
				removeDirectory(file);
			}
			file.delete();
		}
	}
}
