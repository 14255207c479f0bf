/*
 * Reads a sequence of pages, each an int size followed by that many bytes and ended by a
 * non-positive size, and returns their bytes as one continuous stream.
 */
package emds.util;

import java.io.IOException;
import java.io.InputStream;

public class PagedInputStream
	extends InputStream
{

	private InputStream in;

	private byte[] currentData;

	int offset = 0;


	public PagedInputStream( InputStream in )
			throws IOException
	{
		this.in = in;
		loadPage();
	}


	@Override
	public int read()
			throws IOException
	{
		if( currentData == null )
			return -1;

		if( offset >= currentData.length )
			loadPage();

		if( currentData == null )
			return -1;

		return 0xFF & currentData[offset++];
	}


	private void loadPage()
			throws IOException
	{
		int size = StreamHelper.readInt( in );
		if( size > 0 )
			currentData = StreamHelper.read( in, size );
		else
			currentData = null;
		offset = 0;
	}


	@Override
	public void close()
			throws IOException
	{
		super.close();
		// Reads the remaining pages up to the terminator so the wrapped stream ends up just past
		// this paged data; the wrapped stream itself is not closed.
		while( currentData != null )
			loadPage();
	}

}
