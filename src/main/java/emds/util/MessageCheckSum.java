/*
 * Computes a fingerprint of a message's content by hashing it with a chosen digest algorithm.
 * getFingerprint writes either the raw byte stream or the serialized DOM document into a private
 * OutputStream that passes every byte to a MessageDigest instead of storing it. It then encodes
 * the digest as hex or Base64 through encode. The content representation is closed afterwards.
 */
package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.util.Base64;
import emds.epi.impl.util.XMLHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

public class MessageCheckSum
{

	/**
	 * Discards the bytes written to it and only folds them into the digest, so the content is
	 * hashed without being buffered.
	 */
	private static class MessageDigestOutputStream
		extends OutputStream
	{

		MessageDigest messageDigest = null;

		MessageDigestOutputStream( String algorithm )
				throws NoSuchAlgorithmException
		{
			messageDigest = MessageDigest.getInstance( algorithm );
		}


		@Override
		public void write( int value )
				throws IOException
		{
			messageDigest.update( (byte) value );
		}


		@Override
		public void write( byte[] b )
				throws IOException
		{
			messageDigest.update( b );
		}


		@Override
		public void write( byte[] b, int off, int len )
				throws IOException
		{
			messageDigest.update( b, off, len );
		}


		/**
		 * MessageDigest.digest() also resets the digest, so a second call returns the hash of no
		 * input.
		 */
		byte[] getDigest()
		{
			return messageDigest.digest();
		}

	}


	public static String getFingerprint( Message message )
			throws EpiBaseException
	{
		// Defaults to MD5 with Base64 output.
		return getFingerprint( message, "MD5", false );
	}


	public static String getFingerprint( Message message,
			String algorithm, boolean asHex )
			throws EpiBaseException
	{
		ContentRepresentation content = null;
		try
		{
			MessageDigestOutputStream digsteStream =
					new MessageDigestOutputStream( algorithm );
			// Unstructured messages are hashed as their raw bytes. Structured ones are hashed as
			// whatever bytes XMLHelper.writeNode serializes the DOM to.
			if( !message.isStructured() )
			{
				StreamRepresentation stream =
						message.getContent( StreamRepresentation.class );
				InputStream in = stream.getStream();
				content = stream;
				StreamHelper.copyToStream( in, digsteStream );
			}
			else
			{
				DOMRepresentation stream =
						message.getContent( DOMRepresentation.class );
				content = stream;
				XMLHelper.writeNode( digsteStream, stream.getDocument() );
			}

			return encode( digsteStream.getDigest(), asHex );
		}
		catch( Exception e )
		{
			// Every failure is wrapped the same way, including an unknown algorithm name or a read
			// error.
			throw new TechnicalException(
				"Failed to compute fingerprint of message", e, false );
		}
		finally
		{
			// Runs whether or not hashing succeeded; content stays null if getContent failed.
			if( content != null )
				content.close();
		}
	}


	public static String encode( byte[] digest, boolean asHex )
	{
		return asHex ? Hex.encodeHexString( digest ) :
				Base64.encodeBytes( digest );
	}
}
