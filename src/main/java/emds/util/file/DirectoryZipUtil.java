/*
 * Packs the plain files of a source folder into a zip target. It writes a fresh archive to a
 * ".tmp" sibling, copies in the entries of any existing target first, and then swaps the temporary
 * file into place through a ".tmp.del" rename. Before each merge, source files already present in
 * the target zip are deleted, so repeated exports move files into the archive. Callers that build
 * a zip themselves use openTemporaryZip, addEntryToZipStream and finishTemporaryZip in that order,
 * and call deleteTemporaryFileOnError when a step fails.
 */
package emds.util.file;

import emds.epi.impl.util.ResourceHelper;
import emds.util.StreamHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class DirectoryZipUtil
{	
	static final Logger logger = Logger.getLogger("emds.runtime.messagestore.archive");

	final private File targetFile;
	/**
	 * Both derived from targetFile: tmpFile receives the archive being written, and
	 * tmpFileToDelete briefly holds the previous target during the swap.
	 */
	final private File tmpFile;
	final private File tmpFileToDelete;
	/**
	 * Stays null with the one-argument constructor, which makes cleanupDirectory return without
	 * effect.
	 */
	private File sourceFolder;
	/**
	 * When true, a ZipException while reading the existing target is logged and the merge goes on
	 * with the entries copied before it.
	 */
	private boolean deleteCorruptZip;
	/**
	 * Payload written into each file that main generates.
	 */
	final static String DATA = "1443254325434354434534dsfajklfsdakl\u00f6sdafoiuewr94231443254325434354434534dsfajklfsdakl\u00f6sdafoiuewr94231443254325434354434534dsfajklfsdakl\u00f6sdafoiuewr94231443254325434354434534dsfajklfsdakl\u00f6sdafoiuewr94231443254325434354434534dsfajklfsdakl\u00f6sdafoiuewr94231443254325434354434534dsfajklfsdakl\u00f6sdafoiuewr94231443254325434354434534dsfajklfsdakl\u00f6sdafoiuewr94231443254325434354434534dsfajklfsdakl\u00f6sdafoiuewr94231443254325434354434534dsfajklfsdakl\u00f6sdafoiuewr94231443254325434354434534dsfajklfsdakl\u00f6sdafoiuewr9423";

	/**
	 * Only derives file names and creates nothing on disk; for "/x/a.zip" it yields "/x/a.zip.tmp"
	 * and "/x/a.zip.tmp.del".
	 */
	public DirectoryZipUtil(File targetFile)
	{
		this.targetFile = targetFile;
		this.tmpFile = new File(targetFile.getAbsolutePath() + ".tmp");
		this.tmpFileToDelete = new File(targetFile.getAbsolutePath() + ".tmp.del");
	}
	
	public DirectoryZipUtil(File sourceFolder, File targetFile, boolean deleteZipOnError) {
		this(targetFile);
		this.sourceFolder = sourceFolder;
		this.deleteCorruptZip = deleteZipOnError;
	}
	
	/**
	 * Streams every entry of zipIn into out in archive order, reusing each ZipEntry, and returns
	 * how many were copied; a read failure aborts with the exception, leaving the earlier entries
	 * already in out.
	 */
	private int copyExistingEntriesToZip(ZipInputStream zipIn, ZipOutputStream out) throws IOException
	{
		ZipEntry entry = zipIn.getNextEntry();
		int counter = 0;
		while (entry != null)
		{
			// copy already zipped entries!
			out.putNextEntry(entry);
			StreamHelper.copyToStream(zipIn, out);
			entry = zipIn.getNextEntry();
			counter++;
		}		
		return counter;
	}

	
	/**
	 * Opens a zip stream on the temporary file, optionally copying the entries of an existing target zip.
	 * 
	 * @param copyExistingZipFile
	 * @return the opened zip stream
	 * @throws IOException 
	 */
	public ZipOutputStream openTemporaryZip(boolean copyExistingZipFile) throws IOException
	{
		// The temporary file is created or truncated before the target is inspected, so even a
		// failed merge leaves a .tmp file for deleteTemporaryFileOnError to remove.
		FileOutputStream fOut = new FileOutputStream(tmpFile);
		ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fOut));
		zipOut.setLevel(Deflater.BEST_COMPRESSION);
		if (targetFile.exists())
		{
			if (copyExistingZipFile)
			{
				ZipInputStream zipIn = null;
				try
				{
					// Removes source files already archived in the target before its entries are
					// copied; this opens the target with ZipFile, so a broken archive can already
					// fail here with a ZipException.
					cleanupDirectory();
					zipIn = new ZipInputStream(new FileInputStream(targetFile));
					copyExistingEntriesToZip(zipIn, zipOut);
				}
				catch (IOException ex)
				{
					// Only a ZipException is tolerated, and only with deleteCorruptZip; the
					// returned stream then holds just the entries copied before the failure, and
					// the rest of the old archive is gone once the target is replaced.
					if (deleteCorruptZip && ex instanceof ZipException)
					{
						logger.info("Failed to copy zip file; deleting corrupt entries of " + targetFile.getAbsolutePath());
					}
					else
					{
						logger.warning("Failed to copy zip file " + targetFile.getAbsolutePath());
						throw ex;
					}
				}
				finally
				{
					ResourceHelper.close(zipIn);
				}
			}
			else
			{
				// Without copying, the old target is removed so the new archive replaces it
				// outright.
				targetFile.delete();
			}
		}
		return zipOut; 
	}
	
	/**
	 * Renames the temporary file, so the stream from openTemporaryZip should be closed first to
	 * get all of its data onto disk.
	 */
	public boolean finishTemporaryZip()
	{
		boolean renamed = false;
		if (targetFile.exists())
		{
			// Clears a leftover from an earlier swap, because renameTo may fail when the
			// destination exists.
			tmpFileToDelete.delete();
			// If the target cannot be moved aside, the new archive is discarded and the old target
			// stays.
			if (!targetFile.renameTo(tmpFileToDelete))
			{
				tmpFile.delete();
			}
			else
			if (!tmpFile.renameTo(targetFile))
			{
				// Puts the old target back when the new archive cannot take its place.
				tmpFileToDelete.renameTo(targetFile);
				tmpFile.delete();
			}
			else
			{
				renamed = true;
			}
			tmpFileToDelete.delete();
		}
		else
		{
			if (!tmpFile.renameTo(targetFile))
			{
				tmpFile.delete();
			}
			else
			{
				renamed = true;
			}
		}
		// length() is also 0 for a missing target, so a failed rename here ends in false as well.
		if (targetFile.length() == 0)
		{
			targetFile.delete();
			return false;
		}
		return renamed;
	}
	
	
	/**
	 * Adds an entry to a given zip target.
	 * 
	 * @param filename
	 * @param fIn
	 * @param zipOut
	 * @throws IOException
	 */
	public void addEntryToZipStream(String filename, InputStream fIn, ZipOutputStream zipOut) throws IOException
	{

		try
		{
			// fIn is closed in the finally block in every case, so the caller hands the stream
			// over.
			ZipEntry zipEntry = new ZipEntry(filename);
			// if an entry already exists, throw ZipException
			zipOut.putNextEntry(zipEntry);
			StreamHelper.copyToStream(fIn, zipOut);
		}
		catch (ZipException ex)
		{
			// A name already written to this stream is skipped: putNextEntry reports it with a
			// ZipException whose message contains "duplicate entry:". Because old entries are
			// copied first, the archived version wins. Any other ZipException is logged and
			// rethrown.
			if (!ex.getMessage().contains("duplicate entry:"))
			{
				String errMsg = String.format("Failed to add entry %s to zip file %s", filename, targetFile.getAbsolutePath());
				logger.warning(errMsg);
				throw ex;
			}
		}
		finally
		{
			ResourceHelper.close(fIn);
		}
	}
	
	/**
	 * Leaves targetFile untouched, so a failed build keeps the previous archive.
	 */
	public void deleteTemporaryFileOnError()
	{
		if (tmpFile.exists())
		{
			tmpFile.delete();
		}
	}

	/**
	 * Exports all files within directory given in <code>sourceFolder</code> to
	 * a zip file specified by <code>targetFile</code>.
	 * 
	 * @return number of files added to the zip, 0 if the zip could not be written
	 * @throws IOException
	 */
	public int exportDirectory() throws IOException
	{

		FileOutputStream fOut = null;
		ZipOutputStream zipOut = null;
		int count = 0;

		try
		{
			// Only the top level is listed; subdirectories are skipped in the loop below, not
			// descended into.
			File[] sourceFiles = sourceFolder.listFiles();

			// check to make sure this is a directory 
			if (sourceFiles == null)
			{
				throw new IOException("Path " + sourceFolder + " " +
						"denotes no directory or an I/O error occurred");
			}

			// do not create empty zip files
			if (sourceFiles.length == 0)
			{
				// An empty folder returns before tmpFile is created, so an existing target and its
				// source folder stay as they are.
				return 0;
			}

			fOut = new FileOutputStream(tmpFile);
			zipOut = new ZipOutputStream(new BufferedOutputStream(fOut));

			if (targetFile.exists())
			{
				ZipInputStream zipIn = null;
				try
				{
					// Runs after sourceFiles was listed, so files it deletes still appear in the
					// array; the exists() check in the loop skips them.
					cleanupDirectory();
					zipIn = new ZipInputStream(new FileInputStream(targetFile));
					copyExistingEntriesToZip(zipIn, zipOut);
				}
				catch (IOException ex)
				{
					// Same tolerance rule as in openTemporaryZip.
					if (deleteCorruptZip && ex instanceof ZipException)
					{
						logger.info("Failed to copy zip file; deleting corrupt entries of " + targetFile.getAbsolutePath());
					}
					else
					{
						logger.warning("Failed to copy zip file " + targetFile.getAbsolutePath());
						throw ex;
					}
				}
				finally
				{
					ResourceHelper.close(zipIn);
				}
			}

			zipOut.setLevel(Deflater.BEST_COMPRESSION);
			for (File file : sourceFiles)
			{
				if (!file.isDirectory())
				{
					// skip vanished files and temporary files
					if (file.exists() && !file.getName().endsWith(".tmp"))
					{
						// Opened outside the try, so a file vanishing between exists() and here
						// throws FileNotFoundException; the outer catch then drops the temporary
						// file and rethrows.
						InputStream fIn = new BufferedInputStream(new FileInputStream(file));
						try
						{
							ZipEntry zipEntry = new ZipEntry(file.getName());

							// if an entry already exists, throw ZipException
							zipOut.putNextEntry(zipEntry);

							StreamHelper.copyToStream(fIn, zipOut);
							
						}
						catch (ZipException ex)
						{
							// A name copied from the old archive is skipped, so its archived
							// content is kept and the source file is not added again.
							if (!ex.getMessage().contains("duplicate entry:"))
							{
								String errMsg = String.format("Failed to copy file %s to zip file %s", file.getAbsolutePath(), targetFile.getAbsolutePath());
								logger.warning(errMsg);
								throw ex;
							}
						}
						finally
						{
							ResourceHelper.close(fIn);
						}
						// Incremented even for a skipped duplicate, so count is the number of
						// non-directory, non-.tmp files read.
						count++;
					}
				}
			}
			// Closing writes the end of the archive before the rename below; on success fOut is
			// closed through zipOut.
			zipOut.close();
		}
		catch (IOException ioe)
		{
			// Any failure while building discards the temporary file and leaves the target as it
			// was.
			ResourceHelper.close(zipOut);
			zipOut = null;
			ResourceHelper.close(fOut);
			fOut = null;
			if (tmpFile.exists())
			{
				tmpFile.delete();
			}
			throw ioe;
		}
		
		// Same swap as finishTemporaryZip. If the target was moved to .tmp.del but tmpFile cannot
		// replace it, the old target is restored and the method returns 0.
		if (targetFile.exists())
		{
			tmpFileToDelete.delete();
			if (!targetFile.renameTo(tmpFileToDelete))
			{
				tmpFile.delete();
				count = 0;
			}
			else
			if (!tmpFile.renameTo(targetFile))
			{
				tmpFileToDelete.renameTo(targetFile);
				tmpFile.delete();
				count = 0;
			}
			tmpFileToDelete.delete();
		}
		else
		{
			if (!tmpFile.renameTo(targetFile))
			{
				tmpFile.delete();
				count = 0;
			}
		}
		if (targetFile.length() == 0)
		{
			targetFile.delete();
		}
		
		return count;
	}

	/**
	 * Deletes every source file whose name matches an entry in the target zip. It returns without
	 * effect when there is no source folder or no target, and a corrupt target throws when ZipFile
	 * opens it.
	 */
	public void cleanupDirectory() throws ZipException, IOException
	{
		if (sourceFolder == null)
		{
			return;
		}
		if (!targetFile.exists())
		{
			return;
		}
		ZipFile zipFile = new ZipFile(targetFile);
		Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
		
		ZipEntry entry = null;
		File childFile = null;
		try
		{
			while (zipEntries.hasMoreElements())
			{
				entry = zipEntries.nextElement();
				childFile = new File(sourceFolder, entry.getName());
				if (childFile.exists())
				{
					childFile.delete();
				}
			}  
		}
		finally
		{
			if (zipFile != null)
			{
				zipFile.close();
			}
		}
	}
	
	
	/**
	 * Loops forever. Each round writes 100 files named entry_n holding DATA, with n starting at
	 * rand.nextInt() % 1000 and thus between -999 and 1098, then exports between two-second
	 * pauses. Freshly written files whose names are already archived are deleted by
	 * cleanupDirectory without being added again.
	 */
	public static void main(String[] args) throws IOException
	{
		String basePath = "\\\\fileserver.example/share/archive/data";
		String basePath2 = "\\\\fileserver.example/share/archive/compress"; 
		File baseDir = new File(basePath);
		File zipFile = new File(basePath2 + "/compress.zip"); 
		DirectoryZipUtil zipUtil = new DirectoryZipUtil(baseDir, zipFile, false);
		System.out.println("Startnow");
		Random rand = new Random(System.currentTimeMillis());
		while (true)
		{
			int entryStart = rand.nextInt() % 1000;
			for (int i = 0; i < 100; i++)
			{
				FileOutputStream fOut = new FileOutputStream(new File(baseDir ,"entry_" + (entryStart+ i)));
				fOut.write(DATA.getBytes("UTF-8"));
				fOut.close();
			}
			try
			{
				Thread.sleep(2000);
				zipUtil.exportDirectory();
				System.out.println("SUCCESS");
				Thread.sleep(2000);
			}
			catch (Exception ex)
			{
				// Exceptions whose message contains "SimulatedError" are not printed; any other
				// gets a stack trace, and the loop continues either way.
				if (!ex.getMessage().contains("SimulatedError"))
				{
					ex.printStackTrace();
				}
			}
		}
	}
}
