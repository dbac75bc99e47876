/*
 * Copies in 8192-byte chunks until read returns -1 at end of stream; the output is neither flushed
 * nor closed.
 */
package com.welteno.mocha.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil
{
	/**
	 * Copies what remains of the input to the output; neither is closed.
	 */
	public static void copy( InputStream in, OutputStream out ) throws IOException
	{
		byte[] buffer = new byte[ 8192 ];
		int read;
		while ( ( read = in.read( buffer ) ) > 0 )
		{
			out.write( buffer, 0, read );
		}
	}
}
