package emds.util;

import emds.epi.decl.exceptions.ConfigurationException;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

public class MimeTypePattern
{

	private final String patternString;

	private final boolean ignoreSubType;

	private final Pattern pattern;

	private final boolean matchesHTML;

	/**
	 * Content type to assume for this pattern, or <code>null</code> if none
	 * can be derived from it.
	 */
	private final String defaultContentType;


	private MimeTypePattern( String patternString,
			boolean ignoreSubType, Pattern pattern,
			String defaultContentType )
	{
		this.patternString = patternString;
		this.ignoreSubType = ignoreSubType;
		this.pattern = pattern;
		// Case-insensitive substring test on the pattern text, so "text/html" and
		// "application/xhtml+xml" both count as HTML.
		matchesHTML = patternString.toLowerCase().contains( "html" );
		this.defaultContentType = defaultContentType;
	}


	@Override
	public String toString()
	{
		return "MimeTypePattern=" + patternString;
	}


	private boolean matchesAll()
	{
		return "*".equals( patternString );
	}


	public boolean isHTMLType()
	{
		return matchesHTML;
	}


	public String getDefaultContentType()
	{
		return defaultContentType;
	}


	public boolean matches( String contentTypeString )
	{
		if( matchesAll() )
			return true;

		if( contentTypeString == null )
			return false;

		// For a type-only pattern without wildcards, "text/html; charset=x" is cut to "text". A
		// string with no slash, or with a leading slash, is compared whole.
		if( ignoreSubType && ( pattern == null ) )
		{
			// Extract the type portion of the content type string
			int slashIdx = contentTypeString.indexOf( '/' );
			if( slashIdx > 0 )
			{
				contentTypeString = contentTypeString.substring( 0, slashIdx );
			}
		}

		if( pattern == null )
		{
			// Plain text w/o any wildcards therefore simply check for
			// a case-insensitive string equality
			int len = patternString.indexOf( ';' );
			if( len < 0 )
				len = patternString.length();
			// Compares a prefix of the pattern's length, ignoring case and any pattern parameters
			// after ';'. So "text/plain" matches "TEXT/PLAIN; charset=UTF-8".
			return contentTypeString
					.regionMatches(
						// ignoreCase
						true,
						// toffset
						0,
						// other
						patternString,
						// ooffset
						0,
						// len
						len );
		}
		// We can presume that the pattern is safe to compile. See static
		// function 'parsePattern' below.
		try
		{
			ContentType contentTyp = new ContentType( contentTypeString );
			String primary = contentTyp.getPrimaryType();
			String subType = contentTyp.getSubType();

			// Same as 'contentTypeString' above but without any parameters.
			String mimeType;
			if( !ignoreSubType && ( subType != null ) && !subType.isEmpty() )
			{
				StringBuilder builder = new StringBuilder();
				builder.append( primary );
				builder.append( '/' );
				builder.append( subType );
				mimeType = builder.toString();
			}
			else
				mimeType = primary;

			// Test whether the declared MIME type is covered by the pattern.
			return pattern.matcher( mimeType ).matches();
		}
		catch( ParseException e )
		{
			return false;
		}
	}


	public static MimeTypePattern parsePattern( String patternString )
			throws ConfigurationException
	{
		// A null or empty configuration yields null rather than a pattern, so callers must handle
		// null.
		if( ( patternString == null ) || patternString.isEmpty() )
			return null;

		// For ease in the rest of this algorithm, remove the trailing /*
		// if exists. If its found then it than we ignore subtype when
		// examining patterns, including the pattern looking simple string
		// equality.
		boolean ignoreSubType = false;
		if( patternString.endsWith( "/*" ) )
		{
			// Just the "type" portion is being considered
			patternString = patternString.substring(
				0, patternString.length() - 2 );
			ignoreSubType = true;
		}

		// Everything and anything
		if( patternString.equals( "*" ) )
			return new MimeTypePattern( "*",
				ignoreSubType, null, null );

		// Unless only the type portion is considered, the pattern must
		// contain a slash; its 'type' and 'subtype' portions are not
		// checked any further.
		if( !ignoreSubType )
		{
			int idx = patternString.indexOf( '/' );
			if( idx < 0 )
			{
				throw new ConfigurationException( "missing slash in mime pattern" );
			}
		}

		// Pattern contains no substitution symbols, then again we can assume
		// that MIME patterns will never be regex but don't forget to make it
		// case-insensitive
		String regex = patternString.replace( "*", ".*" );
		if( regex.equals( patternString ) )
		{
			// At this point, we've really only tested whether there is no
			// substitution pattern. Now we can test the validity of the
			// pattern and get a notion of the default content type if
			// wildcard turns out to be supplied. oTherwise, if the pattern
			// is not wildcarded, we have to adopt it as the default content
			// type as far as this function is concerned.
			String defaultContentType = null;
			if( ignoreSubType )
			{
				if( patternString.equalsIgnoreCase( "text" ) )
				{
					defaultContentType =  "text/plain";
				}
				else if( patternString.equalsIgnoreCase( "application" ) )
				{
					defaultContentType = "application/octet-stream";
				}
			}
			else
				defaultContentType = patternString;

			return new MimeTypePattern( patternString,
				ignoreSubType, null, defaultContentType );

		}

		try
		{
			Pattern p = Pattern.compile( regex, Pattern.CASE_INSENSITIVE );
			String defaultType = null;
			String lowPatternString = patternString.toLowerCase();
			if( lowPatternString.endsWith( "/xml" ) )
			{
				defaultType = "text/xml";
			}
			else if( lowPatternString.contains( "xml" ) )
			{
				defaultType = "application/xml";
			}
			return new MimeTypePattern( patternString,
				ignoreSubType, p, defaultType );
		}
		catch( PatternSyntaxException e )
		{
			throw new ConfigurationException( e );
		}
	}

}
