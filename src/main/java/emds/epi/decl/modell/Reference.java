package emds.epi.decl.modell;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.namespace.QName;

/**
 * Implementation of an reference of the meta information of an process scenario. It is used to
 * store the reference to an element in the environment.
 * <p>
 * The reference holds the superclass type, and all meta information about the element.
 * 
 * 
 */
public class Reference<T extends ScenarioElement>
	implements Cloneable, Serializable
{

	/**
	 * The serial version id.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Additional type, which can be used as type string to indicate a undefined reference or no
	 * non reference value at all.
	 */
	public static String REF_TYPE_UNDEFINED = "UNDEFINED";

	/**
	 * The unique identifier of the referenced element.
	 */
	private long refID;

	/**
	 * Identifier of the process scenario in which the reference is valid.
	 */
	private String refScenarioID;

	/**
	 * Type of the element which is referenced. It not must the runtime type of the referenced
	 * element.
	 */
	private String refType;

	/**
	 * an alias in the target string, used to describe different meta data because technical
	 * elements can refer to elements like RESTMethodInterface inside XSD.
	 */
	private String alias;

	/**
	 * Constructor which creates the reference for the defined element. The type and the ID of the
	 * element are taken to build the full class name.
	 * 
	 * @param referencedElement the referenced element from which all data are copied.
	 */
	public Reference(T referencedElement)
	{
		// The alias stays null, so a reference made from an element never carries one.
		refID = referencedElement.getID();
		refScenarioID = referencedElement.getProcessScenarioID();
		refType = referencedElement.getType();
	}

	/**
	 * Creates the identification for the selected process scenario. The generated object can't be
	 * directly resolved.
	 * 
	 * @param refScenarioID the identifier of the process scenario to which this process scenario is
	 *           referencing.
	 * @param refType the type of the element to refer.
	 * @param refID the identifier of the element to refer.
	 */
	public Reference(String refScenarioID, String refType, long refID)
	{
		this.refID = refID;
		this.refScenarioID = refScenarioID;
		this.refType = refType;
	}

	/**
	 * Creates the identification for the selected process scenario. The generated object can't be
	 * directly resolved.
	 * 
	 * @param refScenarioID the identifier of the process scenario to which this process scenario is
	 *           referencing.
	 * @param refType the type of the element to refer.
	 * @param refID the identifier of the element to refer.
	 * @param alias the name of the alias.
	 */
	public Reference(String refScenarioID, String refType, long refID, String alias)
	{
		this.refID = refID;
		this.refScenarioID = refScenarioID;
		this.refType = refType;
		this.alias = alias;
	}

	/**
	 * @return the name of an alias of an element.
	 */
	public String getAlias()
	{
		return alias;
	}

	/**
	 * {@inheritDoc} .
	 */
	@Override
	public Reference<T> clone()
	{
		// A shallow copy is enough, because the fields are a long and immutable Strings.
		try
		{
			@SuppressWarnings("unchecked")
			Reference<T> cloned = (Reference<T>) super.clone();
			return cloned;
		}
		catch (CloneNotSupportedException exception)
		{
			// can't happen
			return null;
		}
	}

	/**
	 * Returns the type name, describing the class of the referenced element.
	 * 
	 * @return the type name of the referenced element.
	 */
	public String getTypeName()
	{
		return refType;
	}

	/**
	 * Returns true if the selected type fits to the reference type.
	 * 
	 * @param typeName the type name to check.
	 * 
	 * @return true or false.
	 */
	public boolean hasType(String typeName)
	{
		// refType must not be null here.
		return refType.equals(typeName);
	}

	/**
	 * Returns the process scenario ID, in which the processed element is located.
	 * 
	 * @return the process scenario ID.
	 */
	public String getProcessScenarioID()
	{
		return refScenarioID;
	}

	/**
	 * Returns the local unique identifier of the element in the defined scenario.
	 * 
	 * @return the unique identifier.
	 */
	public long getID()
	{
		return refID;
	}

	/**
	 * Returns the qualified name of an element, use the namespace as the scenario id and the
	 * runtime type of the element and the local name as the unique identifier of the element.
	 * 
	 * @return the OM - QName for the referenced element.
	 */
	public javax.xml.namespace.QName getQualifiedName()
	{
		return ReferenceFactory.buildQualifiedName(refScenarioID, refType, refID, alias);
	}

	/**
	 * Returns the string representation of the qualified name.
	 * 
	 * @return the OM - QName string for the referenced element.
	 */
	@Override
	public String toString()
	{
		// With scenario "S1", type "PartnerConfiguration" and id 7 this gives
		// "{S1:PartnerConfiguration}7". With alias "a" it gives "{S1:PartnerConfiguration}7#a".
		QName qualifiedName = getQualifiedName();

		return qualifiedName.toString();
	}

	/**
	 * Returns a hash code, used for hash tables.
	 * 
	 * @return created hashCode.
	 */
	@Override
	public int hashCode()
	{
		// Only the low 32 bits of the id are used, so 0x100000005 hashes to 5. References that are
		// equal share refID and therefore the hash. Changing refID through changeLocalIdentifier
		// changes the hash, so do not change a reference while it is a key in a hash map or set.
		return (int) refID;
	}

	/**
	 * Returns true if the two references are equal, same type, scenarioID and unique identifier are
	 * the same.
	 * 
	 * @param obj the object to compare with.
	 * @return equal status of the two references.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Reference))
			return false;
		Reference<T> other = (Reference<T>) obj;
		// The alias is not compared, so references that differ only by alias are equal. refType
		// and refScenarioID must be non-null.
		return (refID == other.refID) && (refType.equals(other.refType)) && (refScenarioID.equals(other.refScenarioID));
	}

	/**
	 * Changes the scenario identifier without touching anything else.
	 * 
	 * @param scenarioIdentifier the new scenario identifier.
	 */
	public void changeScenarioIdentifier(String scenarioIdentifier)
	{
		// This changes equality but not hashCode.
		this.refScenarioID = scenarioIdentifier;
	}

	/**
	 * Changes the local identifier of the reference.
	 * 
	 * @param refID the new reference identifier.
	 */
	public void changeLocalIdentifier(long refID)
	{
		this.refID = refID;
	}

	/**
	 * Changes the scenario identifier for a list of reference.
	 * 
	 * @param referenceList the list of references.
	 * @param scenarioIdentifier the new scenario identifier.
	 */
	public static void changeReference(Collection<? extends Reference> referenceList, String scenarioIdentifier)
	{
		// Null entries are skipped. The references are changed in place, so every holder of them
		// sees the new scenario.
		for (Reference<?> reference : referenceList)
		{
			if (reference != null)
			{
				reference.changeScenarioIdentifier(scenarioIdentifier);
			}
		}
	}

	/**
	 * @return true if the dirty bit is set in the identifier of the reference.
	 */
	public boolean isReferenceDirty()
	{
		// This tests bit 62 only (value 2^62). The bit remains part of refID, so it also takes
		// part in equals, hashCode and the qualified name.
		return (refID & 0x4000000000000000L) != 0L;
	}
}
