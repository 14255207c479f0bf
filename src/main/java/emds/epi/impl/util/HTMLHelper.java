package emds.epi.impl.util;

import java.io.UnsupportedEncodingException;

/**
 * Contains helper functions for HTML-files.
 *
 */
public class HTMLHelper {
		
	
	/**
	 * Analyses an HTML-file for a contained content-header.
	 * If no charset definition is found, only the plain mime-type is returned.
	 * @param htmlFileContent as byte-array, the content of the file
	 * @return mime-type for content given as a string containing optionally a character encoding specification.
	 * Returns null if no content-type can be found.
	 */
	static public String parseContentTypeFromHeader(byte[] htmlFileContent) {
		
		// Shorter input cannot hold "<!DOCTYPE HTML" plus one more byte. The length check also
		// guarantees that the two leading bytes read below exist.
		if(htmlFileContent.length < 15)  return null;
		if(htmlFileContent[0] != '<')    return null;
		if( (htmlFileContent[1] != '!') &&
		    (htmlFileContent[1] != 'h') &&
		    (htmlFileContent[1] != 'H') ) return null;       // only "!" or "h" or "H" are valid here
		
		int headLen = 600;
		if(htmlFileContent.length < headLen) headLen = htmlFileContent.length;
		
		String head;
		try {
			// first get at most 600 Bytes for header analysis
			head = new String(htmlFileContent, 0, headLen, "ISO-8859-1");
			// Upper-casing makes the prefix and CHARSET matches case-insensitive. The charset name
			// is returned in upper case, e.g. "charset=utf-8" gives "text/html; charset=UTF-8".
			head = head.toUpperCase();
			
			boolean isHTML = (head.startsWith("<!DOCTYPE HTML") || head.startsWith("<HTML"));
			if( ! isHTML) return null;
			
			// now construct the result string
			StringBuilder builder = new StringBuilder();
			builder.append("text/html");
			
			// search for charset definition, only trivial, but intends to be fast and performant
			int ci = head.indexOf("CHARSET");
			// indexOf returns -1 when there is no match. A match at position 5 or earlier is
			// ignored as well.
			if(ci > 5) {
				// Skip the seven letters of "CHARSET".
				ci += 7;
				builder.append("; charset=");
				
				char ch = head.charAt(ci);
				while((ch == '=') || Character.isWhitespace(ch) )  {
					ci++;
					if(ci < headLen) {
						ch = head.charAt(ci);
					} else {
						// better return nothing, than a wrong result
						return null;
					}
				}
				
				if((ch == '"') || (ch == '\'') ) {
					ci++;
					if(ci < headLen) {
						ch = head.charAt(ci);
					} else {
						// better return nothing, than a wrong result
						return null;
					}
				}
				
				// If the name runs to the end of the 600-byte head, null is returned rather than a
				// possibly truncated charset.
				while((ch == '-') || (ch == '_') || (ch == '.') || (ch == ':') || Character.isLetterOrDigit(ch) ) {
					builder.append(ch);
					ci++;
					if(ci < headLen) {
						ch = head.charAt(ci);
					} else {
						// better return nothing, than a wrong result
						return null;
					}
				}
			}
			
			return builder.toString();
			
		} catch (UnsupportedEncodingException e) {
			// should never be the case
			return null;
		}
		
		
	}
}
