package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * An element of a process scenario, identified by scenario ID, type name and local ID.
 */
public interface ScenarioElement extends ReferenceManager {

	public static final String DESCRIPTION = "desc";
	public static final String IS_IMPORTED = "IS_IMPORTED";
	public static final String AUTO_DELETE = "AUTO_DELETE";

	/**
	 * Readers compare only against PROP_TRUE, so any other stored value counts as false.
	 */
	public static final String PROP_TRUE = "YES";
	public static final String PROP_FALSE = "FALSE";

	/**
	 * Bit 62 of an ID marks the element dirty, and VALID_ID_MASK clears it. For example,
	 * 0x4000000000000005 is dirty and masks to 5.
	 */
	public static final long ELEMENT_IS_DIRTY_BIT = 0x4000000000000000L;
	public static final long VALID_ID_MASK        = ~ELEMENT_IS_DIRTY_BIT;

	public List<Reference<?>> getOwnedElements(ProcessScenarioReader scenario);

	public void setRevisionNumber(long revisionNumber);

	public long getRevisionNumber();

	public String getType();

	public String getProcessScenarioID();

	public long getID();

	String getAlternateID();

	public QName getQualifiedName();

	public void setName(String name);

	public String getName();

	public void setDescription(String description);

	public String getDescription();

	public Reference getReference();

	public NamedReference getNamedReference();

	public void setGroup(Reference<Group> group);

	public Reference<Group> getGroup();

	public boolean isReferencedBy(Reference reference);

	public void onRemove(ProcessScenario scenario) throws EpiBaseException;

	/**
	 * Die Felder, die sich sowohl in INFO-Meine als auch
	 * im Element befinden, werden von dieser Methode mit Info-Daten beschrieben.
	 * @param info
	 */
	public void initFromInfoProperties(ScenarioElementInfo info);

	/**
	 * Die Felder, die sich sowohl in INFO-Meine als auch
	 * im Element befinden, werden nach Info kopiert.
	 * @param info
	 * @return true if the values have really changed.
	 */
	public boolean setInfoProperties(ScenarioElementInfo info);

	/**
	 * Changing the scenario identifier. Default implementation changes the scenario identifiers
	 * used by the references of the given scenario element.
	 * @param identifier
	 * @throws EpiBaseException
	 */
	public void changeScenarioIdentifier(ProcessScenarioReader scenario, String identifier) throws EpiBaseException;

	/**
	 * True when the dirty bit is set in the element's ID.
	 */
	public boolean isElementInDirtyState();
}
