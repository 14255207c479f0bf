/*
 * Provides the state and behaviour shared by scenario elements: name, description, scenario ID,
 * local ID, revision, group membership and an auto-delete flag. Subclasses report their references
 * through getReferenceElements and getNamedReferences, which report nothing by default.
 * changeScenarioIdentifier and updateReferences fill fresh lists from those methods and rewrite
 * each reference in place. setInfoProperties and initFromInfoProperties exchange the imported and
 * auto-delete flags with a ScenarioElementInfo as 'YES' or 'FALSE' strings.
 */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public abstract class ScenarioElementImpl implements ScenarioElement {

	protected String name;
	protected String description;

	protected String processSenarioID;

	protected long ID;
	protected long revisionNumber = 0;

	/**
	 * -1 stands for no group; getGroup turns any other value into a reference of type 'Group' in
	 * the element's scenario.
	 */
	protected long groupId = -1;

	private boolean autoDeleteFlag; 

	protected ScenarioElementImpl(String processSenarioID, long ID) {

		this.processSenarioID = processSenarioID;
		this.ID = ID;
	}

	/**
	 * Replaces the whole ID, including the dirty bit tested by isElementInDirtyState.
	 */
	public void assignNewLocalId(long ID) {
		this.ID = ID;
	}

	@Override
	public List<Reference<?>> getOwnedElements(ProcessScenarioReader scenario) {
		return new ArrayList<>();
	}

	public boolean isAutoDeleteFlag() {
		return autoDeleteFlag;
	}

	public void setAutoDeleteFlag(boolean autoDeleteFlag) {
		this.autoDeleteFlag = autoDeleteFlag;
	}

	@Override
	public long getRevisionNumber() {
		return revisionNumber;
	}

	@Override
	public void setRevisionNumber(long revisionNumber) {
		this.revisionNumber = revisionNumber;
	}

	@Override
	public String getProcessScenarioID() {
		return processSenarioID;
	}

	@Override
	public long getID() {
		return ID;
	}

	@Override
	public String getAlternateID() {
		return null;
	}

	@Override
	public NamedReference getNamedReference() {
		return null;
	}

	@Override
	public void setGroup(Reference<Group> groupRef) {

		if (groupRef == null) {
			groupId = -1;
		} else {
			groupId = groupRef.getID();
		}
	}

	@Override
	public Reference<Group> getGroup() {

		if (groupId == -1) {
			return null;
		} else {
			return new Reference<Group>(processSenarioID, "Group", groupId);
		}
	}

	@Override
	public QName getQualifiedName() {
		return ReferenceFactory.buildQualifiedName(processSenarioID, getType(), ID, getAlternateID());
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isReferencedBy(Reference reference) {
		// Matches only when local ID, type name and scenario ID all agree.
		return getID() == reference.getID() && getType().equals(reference.getTypeName())
				&& getProcessScenarioID().equals(reference.getProcessScenarioID());
	}

	@Override
	public abstract String getType();

	@Override
	public String toString() {
		// Gives, for example, 'RestService Orders'; a missing name prints as 'null'.
		return getType() + ' ' + getName();
	}

	@Override
	public void onRemove(ProcessScenario scenario) throws EpiBaseException {
		// Methode wird in den abgeleiteten Klassen
		// überschrieben, wenn nötig.
	}

	/**
	 * Wird meist in den abgeleiteten Klassen überschrieben.
	 * Die entsprechenden Felder der Info-Klasse werden aus
	 * dem Scenario Element gefüllt.
	 * @param info
	 */
	@Override
	public boolean setInfoProperties(ScenarioElementInfo info) {
		// Elements that are not ImportableScenarioElement are recorded as not imported. The result
		// reports only whether AUTO_DELETE changed; a changed IS_IMPORTED still marks the info as
		// changed through setProperty.
		boolean isImported = false;
		if (this instanceof ImportableScenarioElement) {
			ImportableScenarioElement importedElement = (ImportableScenarioElement) this; 
			isImported = importedElement.isImported();
		}

		info.setProperty(IS_IMPORTED, isImported ? PROP_TRUE : PROP_FALSE);
		return info.setProperty(AUTO_DELETE, isAutoDeleteFlag() ? PROP_TRUE : PROP_FALSE);
	}

	/**
	 * Wird meist in den abgeleiteten Klassen überschrieben.
	 * Die entsprechenden Felder des Scenario Elements werden aus
	 * den Info-Feldern gefüllt.
	 * @param info
	 */
	@Override
	public void initFromInfoProperties(ScenarioElementInfo info) {
		String autoDelete = info.getProperty(AUTO_DELETE);

		// A missing property leaves the flag as it is; any value other than exactly 'YES', such as
		// 'FALSE' or 'yes', clears it.
		if (autoDelete != null) {
			autoDeleteFlag = autoDelete.equals(PROP_TRUE);
		}
	}

	public void changeReferences(ProcessScenarioReader scenario, String scenarioIdentifier) throws EpiBaseException {
		List<Reference<?>> referenceList = new ArrayList<>();

		getReferenceElements(scenario, referenceList);

		for (Reference<?> reference : referenceList) {
			// Null entries in the collected list are skipped.
			if (reference != null) {
				reference.changeScenarioIdentifier(scenarioIdentifier);
			}
		}

		List<NamedReference<?>> namedReferences = new ArrayList<>();

		getNamedReferences(scenario, namedReferences);

		for (NamedReference<?> reference : namedReferences) {
			if (reference != null) {
				reference.changeScenarioIdentifier(scenarioIdentifier);
			}
		}
	}

	@Override
	public void changeScenarioIdentifier(ProcessScenarioReader scenario, String scenarioIdentifier) throws EpiBaseException {
		// The element's own scenario ID is set before its references are rewritten to the same
		// identifier.
		processSenarioID = scenarioIdentifier;
		changeReferences(scenario, scenarioIdentifier);
	}

	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
	}

	public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
	}

	/**
	 * Returns true if the internal structure of the element has changed.
	 * The default implementation always returns false.
	 * @return
	 */
	public boolean isContentChanged() {
		return false;
	}

	@Override
	public boolean isElementInDirtyState() {
		// Tests bit 62 of the ID: 0x4000000000000005L is dirty, while 5 is not.
		return (ID & ELEMENT_IS_DIRTY_BIT) != 0;
	}

	@Override
	public void updateReferences(ProcessScenarioReader scenario, ReferenceTranslator referenceTranslator) throws EpiBaseException {

		// A null translation clears the group, because setGroup maps null to -1.
		setGroup((Reference) referenceTranslator.translateReference(getGroup()));

		List<Reference<?>> referenceList = new ArrayList<>();

		getReferenceElements(scenario, referenceList);
		for (Reference<?> reference : referenceList) {
			Reference<?> target = referenceTranslator.translateReference(reference);
			// Unlike the group, a reference with no translation is left unchanged; a found target
			// supplies both the new local ID and the new scenario ID.
			if (target != null) {
				reference.changeLocalIdentifier(target.getID());
				reference.changeScenarioIdentifier(target.getProcessScenarioID());
			}
		}
	}
}
