package emds.util.file;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DirectoryCompressor
{
	

	private static Logger logger = Logger.getLogger("emds.epi.util");

	/**
	 * Stores our image-parent-directory
	 */
	private File parentFile;

	private ExtendedFileFilter compressFilter;

	private FileNameHandler fileNameHandler;

	// Maximum number of leaf directories compressed during one call of compress
	private int limitToCompress;
	
	/**
	 * If set to true, a corrupt existing zip does not abort compression; its entries are dropped instead
	 */
	private final boolean deleteZipOnError;
	
	public DirectoryCompressor(File parentFile, boolean deleteZipOnError, ExtendedFileFilter compressFilter, FileNameHandler fileNameHandler)
	{
		this.parentFile = parentFile;
		this.compressFilter = compressFilter;
		this.fileNameHandler = fileNameHandler;
		this.deleteZipOnError = deleteZipOnError;
	}

	/**
	 * Tries to compress all subfolders of the parent available within a maximum of 'limitToCompress' iterations
	 * 
	 * @param limitToCompress
	 */
	public void compress(int limitToCompress)
	{
		// Kept in a field so all recursive internalCompress calls share one countdown.
		this.limitToCompress = limitToCompress;
		internalCompress("", parentFile);
	}

	private void compressLeafNode(File directory)
	{
		DirectoryZipUtil zipUtil = null;
		try
		{
			zipUtil = new DirectoryZipUtil(directory, fileNameHandler.makeTargetName(directory), deleteZipOnError);
			zipUtil.exportDirectory();
			// Deletes the source files that are now in the zip; then the emptied directory and its
			// empty parents below parentFile are removed.
			zipUtil.cleanupDirectory();
			DirectoryHelper.clearDirectoryToUpper(parentFile, directory);
		} catch (IOException exception)
		{
			logger.log(Level.SEVERE, "Failed to compress directory " + directory.getAbsolutePath(), exception);
		}
	}
	
	private void internalCompress(String depth, File file)
	{
		File[] directories = file.listFiles(new DecoratedFileFilter(compressFilter));
		if (directories == null)
		{
			return;
		}
		for (File directory : directories)
		{
			// The inner-node check wins over isToBeProcessed.
			if (compressFilter.isInnerNode(directory))
			{
				internalCompress(depth + ".", directory);
			}
			else
			if (compressFilter.isToBeProcessed(directory))
			{
				compressLeafNode(directory);
				// Counted even when compressLeafNode only logged a failure.
				limitToCompress--;
			}
			// Checked after every entry, so an exhausted budget inside a subtree also stops each
			// caller. A limit of zero or less still lets one leaf be compressed.
			if (limitToCompress <= 0)
			{
				return;
			}
		}
	}
	
	public File getTargetDirectory()
	{
		return parentFile;
	}

}
