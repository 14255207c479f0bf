/*
 * Wraps an input stream and ignores close(), so the wrapped stream stays open for its owner.
 */
package emds.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NonClosingStream
	extends FilterInputStream
{

	public NonClosingStream( InputStream decorated )
	{
		super( decorated );
	}


	@Override
	public void close()
			throws IOException
	{
		// ignore
	}

}
