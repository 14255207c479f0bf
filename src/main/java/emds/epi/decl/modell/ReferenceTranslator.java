package emds.epi.decl.modell;

import emds.epi.decl.exceptions.TechnicalException;

import java.util.Map;

/**
 * Manages and stores the reference map for updates on references.
 * 
 * 
 */
public class ReferenceTranslator
{

	/**
	 * all references for which we update the elements. 
	 */
	private Map<Reference<?>, Reference<?>> referenceMap;
	
	/**
	 * the flag that we executed translation successfully.
	 */
	private boolean deliverdTranslation = false;

	/**
	 * Flag which indicats that all references must be mapped, and if a unmped references occurs exception
	 * is thrown.
	 */
	private boolean	mustTranslate;

	/**
	 * Creates a new translator for references.
	 * 
	 * @param mustTranslate true if all references must be mapped and an exception should thrown if not.
	 * @param referenceMap the mapping of the references.
	 */
	public ReferenceTranslator( boolean mustTranslate, Map<Reference<?>, Reference<?>> referenceMap)
	{
		this.mustTranslate = mustTranslate;
		// The map is kept as given, not copied, so later changes to it affect lookups. Keys match
		// by Reference.equals, which ignores the alias.
		this.referenceMap = referenceMap;
	}

	/**
	 * Returns true if the map contains the translation for a dedicated reference.
	 * 
	 * @param original the original reference.
	 * @return true if a translation for the reference exists.
	 */
	public boolean containsTranslation( Reference<?> original )
	{
		return( referenceMap.containsKey( original ));
	}
	
	/**
	 * Transelates the old reference to the new one.
	 * 
	 * @param original the original reference.
	 * @return the translated reference or the original one, if we can't translate.
	 * @throws TechnicalException if mustTranslate is true, and reference is not available.
	 */
	public Reference<?> translateReference(Reference<?> original) throws TechnicalException
	{
		// Null passes through even when mustTranslate is set.
		if (original == null) return (null);
		if (referenceMap.containsKey(original))
		{
			// Only a successful lookup here sets the flag; containsTranslation never does. The
			// flag stays set until resetTranslationFlag is called.
			deliverdTranslation = true;
			// A key mapped to null yields null.
			return (referenceMap.get(original));
		}
		if( mustTranslate )
		{
			throw( new TechnicalException( "Translation is not possible", false ));
		}
		return (original);
	}

	/**
	 * @return true if a real translation happens since the flag is reseted with method {@link #resetTranslationFlag()}.
	 */
	public boolean isDeliverdTranslation()
	{
		return this.deliverdTranslation;
	}

	/**
	 * Resets the flag that a translation is delivered.
	 */
	public void resetTranslationFlag()
	{
		this.deliverdTranslation = false;
	}

}
