/*
 * Addresses a variable by its declaration plus a map of property values, and tracks whether those
 * values are enough to pin it down ("definite"). The flag is computed when the object is built and
 * whenever the map is replaced, and assertDefinite checks it again. normalize fills in derived
 * properties from the source id by decoding it into a Reference: source type, source name, subtype
 * and scenario name. It then requires the reference to be definite. equals and hashCode depend on
 * the map, so normalize, which adds entries, changes the hash code.
 */
package ixvarex.alert.decl;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceConverter;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioElement;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import ixvarex.alert.server.decl.ScenarioNameService;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

/**
 * Basic reference to a variable, specified by variable name and variable dimensions
 */
public class GeneralVariableReference extends AbstractVariableReference {
	/**
	 * Logger for runtime KPIs
	 */
	static Logger logger = Logger.getLogger("emds.runtime.kpi");
	
	/**
	 * Mapping of variable property names to values
	 */
	private Map<VariablePropertyDef, String> properties;
	/**
	 * True if this reference is complete, i.e. all relevant dimensions specified
	 */
	private boolean definite;

	/**
	 * Constructor
	 * 
	 * @param variableDeclaration declaration for the addressed variable
	 * @param properties Variable dimension values
	 */
	public GeneralVariableReference(VariableDecl variableDeclaration, Map<VariablePropertyDef, String> properties) {
		super(variableDeclaration);
		// The map is kept as given, so normalize writes its derived entries into the caller's map.
		this.properties = properties;
		this.definite = checkDefinite();
	}

	/**
	 * Sets the property values of this variable reference
	 * 
	 * @param constraints
	 */
	public void setConstraints(Map<VariablePropertyDef, String> constraints) {
		this.properties = constraints;
		// The flag is recomputed because the new map may cover different dimensions.
		this.definite=checkDefinite();
	}

	/**
	 * Checks whether all properties are specified.
	 * 
	 * @return
	 */
	private boolean checkDefinite() {
		// When SOURCE_ID is a declared dimension, only SOURCE_ID (plus ORC_NODE if declared) must
		// be present and all other dimensions are ignored. For example, dimensions {SOURCE_ID,
		// SOURCE_TYPE} with properties {SOURCE_ID} give true.
		Set<VariablePropertyDef> declared = variableDeclaration.getDimensions();
		if (declared.contains(VariablePropertyDef.SOURCE_ID)) {
			if (properties.containsKey(VariablePropertyDef.SOURCE_ID)) {
				if (declared.contains(VariablePropertyDef.ORC_NODE)) {
					return properties.containsKey(VariablePropertyDef.ORC_NODE);
				} else {
					return true;
				}
			} else {
				return false;
			}
		}
		// Without SOURCE_ID, every declared dimension must be present; an empty dimension set
		// gives true.
		for (VariablePropertyDef dim : declared) {
			if (!properties.containsKey(dim)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final boolean isDefinite() {
		return definite;
	}

	public final void assertDefinite() throws ConfigurationException {
		// The flag is checked again rather than read, because the map may have gained entries
		// since construction, as normalize does.
		if (checkDefinite()) {
			definite = true;
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("Variable reference ");
			builder.append(variableDeclaration.getVariableTypeName());
			// The map is added to the message only when it has entries, so an empty reference
			// names just the variable type.
			if (!properties.isEmpty()) {
				builder.append(properties);
			}
			builder.append(" is not unique");
			throw new ConfigurationException(builder.toString());
		}
	}

	private static Reference<?> decodeReference(String sourceId) {
		try {
			// An id starting with '{' is parsed as a QName in "{namespace}local" form; any other
			// id goes through ReferenceConverter.
			if (sourceId.startsWith("{")) {
				return ReferenceFactory.createReferenceFromQName(QName.valueOf(sourceId), ScenarioElement.class);
			} else {
				return ReferenceConverter.unmarshal(sourceId);
			}
		} catch (Exception e) {
			// Any decoding failure is logged and turned into null, so the caller skips the
			// properties that depend on it instead of failing.
			logger.log(Level.SEVERE, "Failed to decode reference " + sourceId, e);
			return null;
		}
	}

	@Override
	public void normalize(ScenarioNameService nameService) throws EpiBaseException {
		// Decoded lazily, only when a step needs it, and then reused; while it is still null, each
		// later step tries decoding again.
		Reference<?> ref=null;

		String sourceId = properties.get(VariablePropertyDef.SOURCE_ID);
		if (sourceId != null) {
			String sourceType = properties.get(VariablePropertyDef.SOURCE_TYPE);
			// An existing source type is kept; it is derived only when absent and the decode
			// succeeds.
			if (sourceType==null) {
				if (ref==null) {
					ref = decodeReference(sourceId);
				}
				if (ref != null) {
					sourceType = ref.getTypeName();
					properties.put(VariablePropertyDef.SOURCE_TYPE, sourceType);
				}
			}
			if (!properties.containsKey(VariablePropertyDef.SOURCE_NAME)) {
				if (ref==null) {
					ref = decodeReference(sourceId);
				}
				if (ref != null) {
					properties.put(VariablePropertyDef.SOURCE_NAME, nameService.getElementName(ref));
				}
			}
			// A subtype is looked up only for the "Channel" and "MessageMapping" source types, and
			// a null result is not stored.
			if (sourceType!=null && (sourceType.equals("Channel") || sourceType.equals("MessageMapping")) && !properties.containsKey(VariablePropertyDef.SOURCE_SUBTYPE)) {
				if (ref==null) {
					ref = decodeReference(sourceId);
				}
				if (ref != null) {
					String subType = nameService.getSubType(ref);
					if (subType!=null) {
						properties.put(VariablePropertyDef.SOURCE_SUBTYPE, subType);
					}
				}
			}
		}

		String scenarioId = properties.get(VariablePropertyDef.SCENARIO_ID);
		// ref is still null here when there is no SOURCE_ID, or when type and name were already
		// present and no subtype was needed, so no scenario id is taken from a reference then.
		if (scenarioId==null && ref!=null) {
			scenarioId = ref.getProcessScenarioID();
		}
		if (scenarioId != null && !properties.containsKey(VariablePropertyDef.SCENARIO_NAME)) {
			properties.put(VariablePropertyDef.SCENARIO_NAME, nameService.getScenarioName(scenarioId));
		}
		
		// Throws ConfigurationException if the properties, even after filling, still do not make
		// the reference definite.
		assertDefinite();
		
	}

	@Override
	public int hashCode() {
		// Uses the same two parts as equals, so equal references share a hash code.
		return variableDeclaration.hashCode() + properties.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GeneralVariableReference other = (GeneralVariableReference) obj;
		if (!variableDeclaration.equals(other.variableDeclaration))
			return false;
		return properties.equals(other.properties);
	}

	@Override
	public Map<VariablePropertyDef, String> getProperties() {
		// Returns the stored map itself, so callers' changes affect equality and hashing.
		return properties;
	}

	@Override
	public String getProperty(VariablePropertyDef key) {
		return properties.get(key);
	}

	@Override
	public void writeTo(StringBuilder target) {
		target.append(getName());
		if (!properties.isEmpty()) {
			target.append('[');
			writeProperties(target, properties);
			target.append(']');
		}
	}
}
