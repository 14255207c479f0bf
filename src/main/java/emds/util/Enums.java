package emds.util;

import java.util.HashSet;
import java.util.Set;

public class Enums {


	/**
	 * Searches the value within enum by name.
	 *
	 * @param name         name of the enum constant, if null then defaultValue is returned (no exception thrown)
	 * @param enumType     class of the enum
	 * @param defaultValue of the enum
	 * @return the named enum constant or defaultValue
	 */
	public static <T extends Enum<T>> T searchValueIgnoreCase(String name, Class<T> enumType, T defaultValue) {

		T[] values = enumType.getEnumConstants();
		for (T val : values) {
			// equalsIgnoreCase returns false for null, so a null name falls through to
			// defaultValue.
			if (val.name().equalsIgnoreCase(name)) {
				return val;
			}
		}
		return defaultValue;
	}

	/**
	 * Converts the names into enums, the name of the constant must match case-insensitive
	 *
	 * @param names    the name array
	 * @param enumType the class of the enum
	 * @return the set of matching enum values, empty if none match
	 */
	public static <T extends Enum<T>> Set<T> searchEnumListIgnoreCase(String names[], Class<T> enumType) {

		Set<T> set = new HashSet<T>();

		// * means all
		if (names.length == 1 && names[0].equals("*")) {
			// The wildcard applies only as the sole entry; "*" among other names matches no
			// constant.
			T[] values = enumType.getEnumConstants();
			for (T val : values) {
				set.add(val);
			}
			return set;
		}


		// otherwise name must match case-insensitive
		for (int i = 0; i < names.length; i++) {
			// Unknown names are skipped, and repeated names collapse into one set entry.
			T value = searchValueIgnoreCase(names[i], enumType, null);
			if (value != null) {
				set.add(value);
			}
		}
		return set;
	}

	/**
	 * Converts the names into enums, the name of the constant must match case-insensitive
	 *
	 * @param names    comma separated list of enum values
	 * @param enumType the class of the enum
	 * @return the set of matching enum values, empty if none match
	 */
	public static <T extends Enum<T>> Set<T> searchEnumListIgnoreCase(String names, Class<T> enumType) {

		// Entries are not trimmed, so "A, B" looks up "A" and " B", and the latter matches no
		// constant.
		String list[] = names.split(",");

		return searchEnumListIgnoreCase(list, enumType);
	}

	public static <T extends Enum<T>> T fromOrdinal(int ordinal, Class<T> enumType) {

		// Out-of-range ordinals give null instead of throwing.
		if (ordinal < 0) {
			return null;
		}
		T[] values = enumType.getEnumConstants();
		if (ordinal >= values.length) {
			return null;
		}
		return values[ordinal];
	}
}
