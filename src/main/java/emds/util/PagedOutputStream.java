/*
 * Collects written bytes into fixed-size pages and writes each one to the wrapped stream as an int
 * length followed by the bytes. close writes the last partial page and then -1 as the terminator.
 */
package emds.util;

import java.io.IOException;
import java.io.OutputStream;

public class PagedOutputStream
	extends OutputStream
{

	private byte[] page;
	private OutputStream out;
	private int pageSize;
	private int pos = 0;


	public PagedOutputStream( OutputStream out, int pageSize )
	{
		this.out = out;
		this.pageSize = pageSize;
		page = new byte[ pageSize ];
	}


	@Override
	public void write( int value )
			throws IOException
	{
		// A full page is only written when the next byte arrives.
		if( pos >= pageSize )
			switchPage();

		page[ pos++ ] = (byte) value;
	}


	private void switchPage()
			throws IOException
	{
		StreamHelper.writeInt( out, pos );
		out.write( page, 0, pos );
		pos = 0;
	}


	@Override
	public void close()
			throws IOException
	{
		if( pos > 0 )
		{
			StreamHelper.writeInt( out, pos );
			out.write( page, 0, pos );
		}
		StreamHelper.writeInt( out, -1 );
	}

}
