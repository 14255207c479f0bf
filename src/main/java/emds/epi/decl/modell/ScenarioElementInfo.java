/*
 * Describes a scenario element by its name, reference, string property map, class name, local and
 * remote versioning state, change flags and an attached transient object. Renaming it or setting a
 * differing property marks the info as changed. The element constructor lets the element fill the
 * properties and then resets that flag. Equality follows the reference, while ordering follows the
 * name ignoring case, so two infos can compare as 0 yet be unequal.
 */
package emds.epi.decl.modell;

import java.util.HashMap;
import java.util.Map;

import ixvarex.versioning.modell.RepositoryStatus.RepositoryState;

public class ScenarioElementInfo <T extends ScenarioElement> implements Comparable<ScenarioElementInfo<T>> {

	protected Reference<T> ref;
	private String name;
	private Map<String,String> infoProperties;
	private boolean changed;

	private RepositoryState state = RepositoryState.UNVERSIONED;
	private RepositoryState remoteState = null;
	private boolean stateChanged = false;
	/** The fully qualified class name of the referenced ScenarioElement*/
	private String fullClassName;

	private Object transientInfo;

	public void setVersioningState(RepositoryState state) {
		this.state = state;
	}

	public RepositoryState getVersioningState() {
		return state;
	}

	public void stateChanged(boolean stateChanged) {
		this.stateChanged = stateChanged;
	}

	public boolean isStateChanged() {
		return stateChanged;
	}

	public ScenarioElementInfo(String name, Reference<T> ref, Map<String,String> props, String fullClassName) {
		this.name = name;
		this.ref = ref;
		this.infoProperties = props;
		changed = false;
		this.fullClassName = fullClassName;
	}

	protected ScenarioElementInfo(ScenarioElementInfo<T> info) {
		this.name = info.name;
		this.ref = info.ref;
		// The property map is shared with the source rather than copied, so once the map exists,
		// setProperty on either info updates both. Remote state, stateChanged and transient info
		// start fresh.
		this.infoProperties = info.infoProperties;
		changed = false;
		state = info.state;
		this.fullClassName = info.fullClassName;
	}
	
	@SuppressWarnings("unchecked")
	public ScenarioElementInfo(T element) {
		name = element.getName();
		ref = element.getReference();
		// The element writes its properties first, so resetting changed afterwards keeps those
		// writes from counting as a change.
		element.setInfoProperties(this);
		changed = false;
		// The canonical name is null for local and anonymous classes.
		fullClassName = element.getClass().getCanonicalName();
	}

	public Reference<T> getReference() {
		return ref;
	}

	@Override
	public int compareTo(ScenarioElementInfo<T> other) {
		return name.compareToIgnoreCase(other.name);
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean isChanged() {
		return changed;
	}

	public String getName() {
		return name;
	}

	public String getFullClassName() {
		return fullClassName;
	}

	/**
	 * Setzt den Namen; weicht er vom bisherigen ab,
	 * wird die Info als geändert markiert.
	 */
	public void setName(String name) {

		// The new name must not be null, since equals is called on it.
		if (!name.equals(this.name)) {
			setChanged(true);
		}

		this.name = name;
	}

	@Override
	public String toString() {

		String elementDescr = name;

		if (hasType("MessageType")) {
			String description = getProperty(ScenarioElement.DESCRIPTION);

			if (description != null) {
				int tlen = description.length();

				if (tlen > 0) {
					// Descriptions under 25 characters are shown whole; longer ones are cut to 22
					// characters plus '...', so the text is at most 25 characters.
					String descText = tlen < 25 ? description : description.substring(0, 22) + "...";
					elementDescr += " (" + descText + ")";
				}
			}
		}

		return elementDescr;
	}

	public boolean hasType(String typeName) {
		return ref.hasType(typeName);
	}

	@Override
	public int hashCode() {
		// Reduces the long ID modulo Integer.MAX_VALUE before narrowing; for example, ID
		// 2147483650 gives 3.
		return (int) (ref.getID() % Integer.MAX_VALUE);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (!(obj instanceof ScenarioElementInfo)) {
			return false;
		}

		ScenarioElementInfo<T> other = (ScenarioElementInfo<T>) obj;

		boolean result = ref.equals(other.ref);
		return result;
	}

	public String getProperty(String name) {

		if (infoProperties == null) {
			return null;
		} else {
			return infoProperties.get(name);
		}
	}

	/**
	 * @param name
	 * @param value
	 * @return true if the value has really changed
	 */
	public boolean setProperty(String name, String value) {

		boolean changed = false;

		// A null value removes the entry and counts as a change only if one existed. A non-null
		// value creates the map on demand and counts if it is new or differs; setting 'desc' to
		// 'a' twice returns true, then false.
		if (value == null) {

			String oldValue = null;

			if (infoProperties != null) {
				oldValue = infoProperties.remove(name);
				changed = oldValue != null;
			}
		} else {
			if (infoProperties == null) {
				infoProperties = new HashMap<String, String>();
			}

			String oldValue = infoProperties.put(name, value);
			changed = (oldValue == null) || !oldValue.equals(value);
		}

		if (changed) {
			setChanged(true);
		}

		return changed;
	}

	public Map<String,String> getProperties() {
		return infoProperties;
	}

	public RepositoryState getRemoteState() {
		return remoteState;
	}

	public void setRemoteState(RepositoryState remoteState) {
		this.remoteState = remoteState;
	}

	public void setTransientInfo(Object transientInfo) {
		this.transientInfo = transientInfo;
	}

	public Object getTransientInfo() {
		return transientInfo;
	}

	public boolean isImported() {
		String value = getProperty(ScenarioElement.IS_IMPORTED);
		// Only the exact string 'YES' counts as imported; a missing property means not imported.
		return value != null && value.equals(ScenarioElement.PROP_TRUE);
	}

}
