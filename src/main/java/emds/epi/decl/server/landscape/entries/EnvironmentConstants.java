package emds.epi.decl.server.landscape.entries;

import emds.util.LocalizedStringRepository;

/**
 * NOT_USED_VALUE is the stored marker for an unset directory or schema. NOT_USED_DISPLAY is the
 * localized text shown for it.
 */
public class EnvironmentConstants {
	/**
	 * The constant displayed if a directory value  
	 * or schema is not set 
	 */
	public static final String NOT_USED_DISPLAY = 
			LocalizedStringRepository.get("description.lt;not_usedgt;");
	/**
	 * A constant value representing a non set 
	 * directory value or schema value 
	 * (see {@link #NOT_USED_DISPLAY}) 
	 */
	public static final String NOT_USED_VALUE = "<empty>";
}
