package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageProperties;

import java.util.Map;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

public abstract class MimeHelper
{

	/**
	 * Extracts the subtype from a content type string.
	 *
	 * @param contentTypeText An ordinary content type string.
	 * @return The subtype, or <code>null</code>.
	 */
	public static final String getSubType( String contentTypeText )
	{
		if( contentTypeText == null || contentTypeText.length() == 0 )
			return null;

		try
		{
			// Parameters are parsed away, so "text/plain; charset=UTF-8" gives "plain". A value
			// that does not parse yields null instead of an exception.
			ContentType ct = new ContentType( contentTypeText );
			return ct.getSubType();
		}
		catch( ParseException e )
		{
			return null;
		}
	}


	/**
	 * Extracts the charset from a content type string or a message.
	 *
	 * @param msg
	 *            A message.
	 * @return The charset, or <code>null</code> if there no charset to be
	 *         determined.
	 */
	public static final String getCharset( Message msg )
			throws EpiBaseException
	{
		return getCharset( msg.getProperties() );
	}

	/**
	 * Extracts the charset from a content type string or a message.
	 *
	 * @param msgProperties
	 *            Map to message properties.
	 * @return The charset, or <code>null</code> if there no charset to be
	 *         determined.
	 */
	public static final String getCharset( MessageProperties msgProperties )
	{
		// The charset comes from Content-Type, or from the nonstandard ContentType when
		// Content-Type is missing or empty.
		return getCharset( getContentType( msgProperties ) );
	}


	/**
	 * Extracts the charset from a content type string or a message.
	 *
	 * @param contentTypeText An ordinary content type string.
	 * @return The charset, or <code>null</code>.
	 */
	public static final String getCharset( String contentTypeText )
	{
		if( contentTypeText == null || contentTypeText.length() == 0 )
			return null;

		try
		{
			ContentType ct = new ContentType( contentTypeText );
			// For "text/plain; charset=UTF-8" this gives "UTF-8"; a type without the parameter
			// gives null.
			return ct.getParameter( "charset" );
		}
		catch( ParseException e )
		{
			return null;
		}
	}


	/**
	 * Returns a filename associated to a message, if any.
	 *
	 * @param msg A message.
	 * @return A filename, or <code>null</code> if none is associated with the
	 *         message.
	 */
	public static final String getFilename( Message msg )
			throws EpiBaseException
	{
		return getFilename( msg.getProperties() );
	}


	/**
	 * Returns a filename associated to a message, if any.
	 *
	 * @param msgProperties Map to message properties.
	 * @return A filename, or <code>null</code> if none is associated with the
	 *         message.
	 */
	public static final String getFilename( MessageProperties msgProperties )
	{
		// Lookup order is the FILENAME property, then the Content-Disposition filename parameter,
		// then the Content-Type name parameter. The first non-null value wins.
		String filename = msgProperties.get( "FILENAME" );
		if( filename != null )
			return filename;

		String contentDisp = msgProperties.get(
			"Content-Disposition" );

		if( contentDisp != null )
		{
			try
			{
				ContentDisposition cd = new ContentDisposition( contentDisp );
				filename = cd.getParameter( "filename" );
				if( filename != null )
					return filename;
			}
			catch( ParseException e )
			{
				// continue with Content-Type v. name
			}
		}

		String contentTypeText =
				msgProperties.get( "Content-Type" );
		if( contentTypeText != null )
		{
			// Unlike the disposition step, a parse failure here ends the search with null.
			try
			{
				ContentType ct = new ContentType( contentTypeText );
				filename = ct.getParameter( "name" );
				return filename != null ? filename : null;
			}
			catch( ParseException e )
			{
				return null;
			}
		}

		return null;
	}


	/**
	 * @deprecated Use {@link #getCharset(String)} instead.
	 */
	@Deprecated
	public static final String getEncoding( String contentTypeText )
	{
		return getCharset( contentTypeText );
	}

	/**
	 * Some serializers require an explicit 'Content-Encoding' parameter. If it
	 * is not available in the properties, we must compute it from the
	 * 'Content-Type' property.
	 *
	 * @param msg A message.
	 * @return The encoding parameter value from the message's content type.
	 *         Computes its value if not already known or safely derivable from
	 *         message's content type.
	 */
	public static final String inferCharset(
			Message msg,
			String serializerCharset )
			throws EpiBaseException
	{
		// No charset specified in configuration?
		if( serializerCharset == null || serializerCharset.length() == 0 )
		{
			// Check out the message's declared encoding
			String charset = getCharset( msg );
			// The message charset is consulted only when nothing is configured, so a configured
			// value always wins. The result is null or empty when neither source has one.
			if( charset != null )
				return charset;
		}

		// If we got so far, then stick to what was configured
		return serializerCharset;
	}

	/**
	 * Extracts the value of the message's <code>ContentType</code> property.
	 * In addition to examining the <code>Content-Type</code>, this
	 * function is aware of a non-standard <code>ContentType</code>
	 * property that are, in a very few cases, found in the wild.
	 *
	 * @param msgProperties Map to the knwon message properties.
	 * @return The message's declared MIME type, or <code>null</code>.
	 */
	public static final String getContentType(
		MessageProperties msgProperties )
	{
		// Only an absent or empty Content-Type falls back to ContentType, and that value is used
		// only if isInvalidType accepts it. A present Content-Type is returned unchecked. An empty
		// one comes back as is when the fallback is rejected.
		String contentTypeText = msgProperties.get(
			"Content-Type" );
		if( ( contentTypeText == null ) || ( contentTypeText.length() == 0 ) )
		{
			String contentType2 = msgProperties.get(
				"ContentType" );
			if( !isInvalidType( contentType2 ) )
				contentTypeText = contentType2;
		}
		return contentTypeText;
	}

	

	/**
	 * Extracts a MIME content type. This function is aware of
	 * the following properties:
	 * <ul>
	 *  <li><code>Content-Type</code></li>
	 *  <li>nonstandard <code>ContentType</code></li>
	 * </ul>
	 *
	 * @param properties
	 *            Map to message properties.
	 * @param defaultType
	 *            The fallback type if any.
	 * @return The content type, which may be <code>defaultType</code>.
	 */
	public static final String getContentType(
			Map<String, String> properties, String defaultType )
	{
		// Unlike the MessageProperties overload, presence of the key decides. An empty or invalid
		// Content-Type value is returned as is, and defaultType is not used.
		if( properties.containsKey( "Content-Type" ) )
			return properties.get( "Content-Type" );

		if( properties.containsKey( "ContentType" ) )
		{
			String contentType2 = properties.get(
				"ContentType" );
			if( !isInvalidType( contentType2 ) )
				return contentType2;
		}
		return defaultType;
	}

	/**
	 * Tests whether a declared MIME type needs to be overridden
	 * with a
	 * more appropriate type. A valid type must include a type adn subtype
	 * and neither may be wildcarded.
	 *
	 * @param declaredType
	 *            A declared MIME type.
	 * @return <code>true</code> if the type is somehow defective, such as
	 *         specifying an empty string, a wildcard, a missing subtype
	 *         (that is, it does not contain a '/'), or it ends with the word
	 *         "binary".
	 */
	public static final boolean isInvalidType( String declaredType )
	{
		if( declaredType == null )
			return true;

		return  ( declaredType.length() == 0 )
				||

				declaredType.endsWith( "/*" )
				||

		// this rejects types that do not contain '/'; we already know
		// the string is not null nor empty
				!declaredType.contains( "/" )
				||

				declaredType.endsWith( "binary" );
	}

	/**
	 * Extracts the value of <code>ContentType</code> from either a message
	 * or a message properties map, and parses its value.
	 *
	 * @param contentTypeText
	 *            MIME content type text. This may be <code>null</code> or
	 *            text that is otherwise invalid and needs to be replaced,
	 *            e.g. a wildcarded type (like "image/*").
	 * @param charsetName
	 *            MIME message encoding or <code>null</code>. For text types
	 *            it takes precedence over the charset found in
	 *            <code>msgProperties</code>.
	 * @param msgProperties
	 *            Map to additional hints.
	 * @param defaultType
	 *            Content type as supplied in the adapter configuration. Even
	 *            though probably preferrable, it might have no bearing on the
	 *            outcome of this parsing task.
	 * @return A newly parsed content type, based on supplied hints.
	 */
	public static final ContentType inferContentType(
			String contentTypeText, String charsetName,
			MessageProperties msgProperties, String defaultType )
			throws ParseException
	{
		// Not yet set or the property is defective ...
		boolean unDefinedType =
				isInvalidType( contentTypeText )
						||
						"application/octet-stream".equals( contentTypeText );

		// ... then check to see if there is anything remotely usable
		// in the message properties.
		if( unDefinedType )
			contentTypeText = getContentType( msgProperties );

		// Could still not find it ...
		if( contentTypeText == null || contentTypeText.length() == 0 )
		{
			// ... then fall back to a binary type if the adapter
			// configuration is defective
			if( isInvalidType( defaultType ) )
				contentTypeText = "application/octet-stream";
			// ... otherwise go with whatever is in the adapter
			// configuration
			else
				contentTypeText = defaultType;
		}

		// Parse what ever type was finally selected
		ContentType contentType =
				new ContentType( contentTypeText );

		// Is text? Check first if encoding was supplied by the
		// serializer
		if( "text".equals(
			contentType.getPrimaryType() ) )
		{
			// For text types the caller's charset replaces any charset parameter. Otherwise an
			// existing parameter is kept, and only a missing one is filled from the message
			// properties. Non-text types never get a charset added.
			if( charsetName != null && charsetName.length() > 0 )
				contentType.setParameter( "charset", charsetName );
			else
			{
				String parCharset = contentType.getParameter( "charset" );
				if( parCharset == null )
				{
					// Reads the charset from Content-Type, or ContentType, in the properties. If
					// neither has one, the type is returned without a charset.
					charsetName = getCharset( msgProperties );
					if( charsetName != null )
						contentType.setParameter( "charset", charsetName );
				}
			}
		}

		// Done. A content type that is always non-null, acceptably
		// parsable, and carries as much hints as we could find
		// from supplied and derived data.
		return contentType;
	}

	/**
	 * Derives a working MIME message type from whatever meta data is available.
	 *
	 * @param msg A message.
	 * @param defaultType Content type as supplied in the adapter
	 *            configuration deployment descriptor. This may be
	 *            <code>null</code> or invalid, in which case it tries with
	 *            other sources.
	 * @param charsetName
	 *            Charset to override the value of <code>Content-Type</code>,
	 *            if any. Specify <code>null</code> if no overriding is
	 *            necessary.
	 */

	public static final ContentType inferContentType(
			Message msg, String defaultType, String charsetName )
			throws EpiBaseException
	{
		// Here a usable configured defaultType comes before the message's properties, unlike the
		// String overload. The properties are read only when defaultType is invalid or
		// application/octet-stream.
		boolean unDefinedType =
				isInvalidType( defaultType )
						||
						"application/octet-stream".equals( defaultType );

		String contentTypeText = null;

		if( unDefinedType )
		{
			MessageProperties msgProperties = msg.getProperties();
			// Start with whatever declared type is in the message
			contentTypeText = getContentType( msgProperties );
		}
		else
			contentTypeText = defaultType;

		// With no type from either source, application/octet-stream is used. A type taken from the
		// properties is not checked further before parsing.
		if( contentTypeText == null || contentTypeText.length() == 0 )
			contentTypeText = "application/octet-stream";

		try
		{
			ContentType contentType = new ContentType( contentTypeText );
			// Only an explicit charsetName is applied, and only to text types. Unlike the String
			// overload, the message's own charset is not consulted here.
			if( charsetName != null && charsetName.length() > 0
					&& "text".equals(
						contentType.getPrimaryType() ) )
			{
				contentType.setParameter( "charset", charsetName );
			}
			return contentType;
		}
		catch( ParseException e )
		{
			// Parse failures surface as TechnicalException carrying the offending text.
			throw new TechnicalException(
				"failed to parse content type " + contentTypeText,
				e, false );
		}
	}

}
