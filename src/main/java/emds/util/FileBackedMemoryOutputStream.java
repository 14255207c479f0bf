package emds.util;

import emds.epi.impl.util.ResourceHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * Special {@link OutputStream} for caching data, which can not be lost (like
 * stream or temporary content). The user is the caller, which is responsible for
 * removing the temporary files by himself.
 * 
 */
public class FileBackedMemoryOutputStream extends OutputStream 
{
	private ByteArrayOutputStream bOut = null; // When the data is only in memory, it is in this stream.
	private FileOutputStream fOut = null; // When the data is written to a file, it will finally be a file output stream.
	private File tempPath = null; // Where the temporary file will go, if necessary.
	private File tempFile = null; // Reference to the file, which should be deleted, if possible.
	private int maxSize = 0; // Maximum size of the memory buffer. 
	private int count = 0; // Total amount of bytes written.
	private InputStream in = null;
	
	/**
	 * Constructor.
	 * 
	 * @param size The minimum allocation size of the target stream.
	 * @param tempPath Path of the temporary folder, where big files will be written.
	 */
	public FileBackedMemoryOutputStream(int size, File tempPath)
	{
		this.bOut = new ByteArrayOutputStream(size);
		this.tempPath = tempPath;
		this.maxSize = size;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException 
	{
		getTargetStream(1).write(b);
		// count includes bytes written before and after the switch to the file, so it is the total
		// stream length.
		this.count ++;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException 
	{
		getTargetStream(b.length).write(b);
		this.count = this.count + b.length;
	}

	/**
	 * Return the target stream. The stream will be a {@link ByteArrayOutputStream} or 
	 * a {@link FileOutputStream}.
	 * 
	 * @param newDataSize
	 * @return Target stream
	 * @throws IOException
	 */
	private OutputStream getTargetStream(int newDataSize) throws IOException
	{
		// Once a file has been opened, every later write goes to it. The stream never switches
		// back to memory.
		if(this.fOut != null)
		{
			return this.fOut;
		}
		
		// Data stays in memory while the buffered bytes plus the new chunk fit into maxSize. With
		// size 1024 and 1000 bytes buffered, a 24-byte write stays in memory and a 25-byte write
		// moves everything to a file.
		if(this.bOut.size() + newDataSize <= this.maxSize)
		{
			return this.bOut;
		}
		
		// The file goes into tempPath. A null tempPath makes File.createTempFile use the default
		// temporary directory.
		this.tempFile = File.createTempFile("ORC_", "_MSG.tmp", this.tempPath); // Create temporary file name.
		
		this.fOut = new FileOutputStream(this.tempFile);
		// Closing a ByteArrayOutputStream has no effect, so its buffer can still be read below.
		this.bOut.close();
		
		// The buffered bytes go to the file first, so the caller's chunk is appended after them in
		// write order.
		this.fOut.write(this.bOut.toByteArray(), 0, this.bOut.size());
		
		return this.fOut;
	}	
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException 
	{
		getTargetStream(len).write(b, off, len);
		this.count = this.count + len;
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException
	{
		this.bOut.close();
		if(this.fOut != null)
		{
			this.fOut.close();
		}
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#flush()
	 */
	public void flush() throws IOException
	{
		// A size of 0 never exceeds maxSize, so flushing never moves the data to a file.
		getTargetStream(0).flush();
	}
	
	
	/**
	 * Return an input stream, which points to either a {@link ByteArrayInputStream}
	 * or a {@link FileInputStream}.
	 * @return
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException
	{
		if(this.tempFile != null)
		{
			// Only the stream opened last is remembered for release to close.
			this.in = new FileInputStream(this.tempFile);
			return this.in;
		}
		
		// In memory mode every call returns an independent stream over a copy of the buffer.
		return new ByteArrayInputStream(this.bOut.toByteArray(), 0, bOut.size());
	}
	
	/**
	 * Release all resources, this object used for.
	 */
	public void release()
	{
		// Memory-only data needs no cleanup, so only the temporary file case does any work.
		if(this.tempFile != null)
		{
			ResourceHelper.close(this.in);
			this.tempFile.delete();
		}
	}
	
	/**
	 * Get the total count of written bytes into this stream.
	 * @return
	 */
	public int getCount()
	{
		return this.count;
	}
}
