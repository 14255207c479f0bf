/*
 * Three levels of schema validation, each rendered by toString as a localized description that is
 * looked up once, when the enum class is initialized.
 */
package emds.mapping;

import emds.util.LocalizedStringRepository;

/**
 * How much validation has to be done compared to a XML schema
 * 
 */
public enum ValidationType {
	NO,
	SIMPLE,
	DETAILED;
	/**
	 * Holds each constant's localized description, indexed by ordinal.
	 */
	public static final String[] NAMES;
	static final String NO_VALIDATION = LocalizedStringRepository.get("description.no_validation");
	static final String SIMPLE_VALIDATION = LocalizedStringRepository.get("description.check_cardinality");
	static final String STRICT_VALIDATION = LocalizedStringRepository.get("description.strict_validation");
	
	static{
		// The static block runs after the constants and the three description fields are
		// initialized, so toString already returns the looked-up texts here.
		NAMES = new String[ValidationType.values().length];
		ValidationType[] values = ValidationType.values();
		for(int index=0; index < NAMES.length; ++index)
			NAMES[index] = values[index].toString(); 
	}

	@Override
	@SuppressWarnings("boxing")
	final public String toString()
	{
		if (this == NO) return NO_VALIDATION;
		if (this == SIMPLE) return SIMPLE_VALIDATION;
		if (this == DETAILED) return STRICT_VALIDATION;
		return super.toString();
	}

	final public String getTypeName(){
		// Gives the same text as toString, read from the precomputed array.
		return NAMES[ordinal()];
	}
	
}
