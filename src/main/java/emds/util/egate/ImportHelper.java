package emds.util.egate;

public class ImportHelper
{
	// escape character
	public static char ESC1 = '!';
	
	/**
	 * Splits <tt>name</tt> by <tt>parentName</tt>
	 * 
	 * @param parentName
	 *            A String i.e., "birth" or "death"
	 * @param name
	 *            i.e., "birth-2011-123" or 08150815-123_1_1"
	 * @return index of the connector ("-" or "_"), or -1, if <tt>name</tt> does not begin with and is not continued by <tt>parentName</tt> correctly
	 */
	public static int split(String parentName, String name)
	{
		int idx;
		int plen;
		int nlen;
		// Only a '-' may follow parentName, then a run of digits, possibly empty. Example:
		// ("birth", "birth-2011-123") gives plen 5, digits at 6 to 9, and returns 10.
		if (!name.startsWith(parentName))
		{
			return -1;
		}
		plen = parentName.length();
		nlen = name.length();
		if (nlen <= plen)
		{
			return -1;
		}
		char cn = name.charAt(plen);
		if (cn != '-')
		{
			return -1;
		}
		idx = plen + 1;
		while (idx < nlen)
		{
			cn = name.charAt(idx);
			if (!Character.isDigit(cn))
			{
				if (cn != '-' && cn != '_')
				{
					return -1;
				}
				return idx;
			}
			idx++;
		}
		return -1;
	}

	/**
	 * Encodes String for usage as value in Repository
	 * 
	 * @param value
	 * 			pure String   
	 * @return encoded String
	 * 			encoded String
	 */
	public static String encodeRepr(String value)
	{
		//Encode '\\' '\r' '\n' and '\t' literally
		StringBuilder builder = new StringBuilder();
		int len = value.length();
		for (int idx = 0; idx < len; idx++)
		{
			char c = value.charAt(idx);
			// The backslash is doubled so decodeRepr can tell a literal backslash followed by 'n'
			// from an encoded newline.
			switch (c)
			{
				case '\\':
					builder.append("\\\\");
					break;
				case '\r':
					builder.append("\\r");
					break;
				case '\n':
					builder.append("\\n");
					break;
				case '\t':
					builder.append("\\t");
					break;
				default:
					builder.append(c);
			}
		}
		return builder.toString();
	}
	
	/**
	 * Decodes given String for usage as value in application
	 * 
	 * @param repr
	 * 			 encoded String
	 * @return value
	 * 			value
	 */
	public static String decodeRepr(String repr)
	{
		StringBuilder builder = new StringBuilder();
		int slen = repr.length();
		boolean isSlash = false;
		for (int idx = 0; idx < slen; idx++)
		{
			char c = repr.charAt(idx);
			// A backslash followed by any other character is dropped and that character kept; a
			// lone trailing backslash yields nothing.
			if (c == '\\' && !isSlash)
			{
				isSlash = true;
			}
			else
			{
				// escaped \r, \n and \t are turned back into control characters
				if (isSlash)
				{
					switch (c)
					{
						case 'r':
							c = '\r';
							break;
						case 'n':
							c = '\n';
							break;
						case 't':
							c = '\t';
							break;
					}
				}
				isSlash = false;
				builder.append(c);
			}
		}
		return builder.toString();
	}
	
	public static String escape(String str)
	{
		StringBuilder builder = new StringBuilder();
		int len = str.length();
		for (int idx = 0; idx < len; idx++)
		{
			char c = str.charAt(idx);
			// Each ';', '=' and ESC1 gets an ESC1 prefix, so "a=b!" becomes "a!=b!!". ESC1 is a
			// mutable static, so reassigning it changes this for all callers.
			if (c == ';' || c == '=' || c == ESC1)
			{
				builder.append(ESC1);
			}
			builder.append(c);
		}
		return builder.toString();
	}
}
