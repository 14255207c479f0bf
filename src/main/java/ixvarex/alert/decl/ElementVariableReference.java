/*
 * Identifies one variable of one concrete element: a variable declaration, an optional node id and
 * an element reference. The element name, subtype and scenario name start null and are filled by
 * normalize from a ScenarioNameService. equals and hashCode ignore those three fields, so an
 * instance keeps its identity as a map key before and after normalize. getProperties and
 * getProperty expose the fields as VariablePropertyDef values, and writeTo renders the reference
 * as name[...].
 */
package ixvarex.alert.decl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import ixvarex.alert.server.decl.ScenarioNameService;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

/**
 * a reference to a specific variable of a specific monitor element.
 * Serves as key to managed monitor elements and aggregated variable values.
 * 
 *
 */
public class ElementVariableReference extends AbstractVariableReference {
	/**
	 * May be null; ORC_NODE is then left out of getProperties.
	 */
	private final String nodeId;
	private final Reference<?> elementRef;
	/**
	 * Null until set by normalize; not part of equals or hashCode.
	 */
	private String elementName;
	private String subType;
	private String scenarioName;

	/**
	 * construct an instance with a defined variable declaration.
	 * @param varDecl
	 * @param nodeId
	 * @param elementRef
	 */
	public ElementVariableReference(VariableDecl varDecl, String nodeId, Reference<?> elementRef) {
		super(varDecl);
		this.nodeId = nodeId;
		this.elementRef = elementRef;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ElementReference ");
		writeTo(builder);
		return builder.toString();
	}

	public void writeTo(StringBuilder target) {
		target.append(getName());
		target.append('[');
		// found tracks whether any optional value was written, so a comma comes before elementRef
		// only when something precedes it.
		boolean found = addVar(target, elementName, VariablePropertyDef.SOURCE_NAME, false);
		found = addVar(target, subType, VariablePropertyDef.SOURCE_SUBTYPE, found);
		found = addVar(target, scenarioName, VariablePropertyDef.SCENARIO_NAME, found);
		
		if (found)
			target.append(',');
		target.append(elementRef);
		target.append(']');
	}
	
	@Override
	public int hashCode() {
		// nodeId is left out. Objects that equals treats as equal still get the same hash, since
		// equals also requires the same declaration and element reference.
		return variableDeclaration.hashCode() + elementRef.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ElementVariableReference other = (ElementVariableReference) obj;
		if (!variableDeclaration.equals(other.variableDeclaration))
			return false;
		// Objects.equals treats two null node ids as equal.
		return elementRef.equals(other.elementRef) 
				&& Objects.equals(nodeId, other.nodeId);
	}

	@Override
	public boolean isDefinite() {
		// Always true: the reference names a single concrete element, not a scope.
		return true;
	}

	@Override
	public Map<VariablePropertyDef, String> getProperties() {
		// EnumMap iterates keys in the enum's declaration order.
		Map<VariablePropertyDef, String> constraints = new EnumMap<VariablePropertyDef, String>(
				VariablePropertyDef.class);
		if (nodeId != null)
			constraints.put(VariablePropertyDef.ORC_NODE, nodeId);

		// Scenario id, source id and source type are always present. The node id and the three
		// optional names are added only when non-null.
		constraints.put(VariablePropertyDef.SCENARIO_ID, elementRef.getProcessScenarioID());
		if (scenarioName != null)
			constraints.put(VariablePropertyDef.SCENARIO_NAME, scenarioName);
		constraints.put(VariablePropertyDef.SOURCE_ID, elementRef.toString());
		constraints.put(VariablePropertyDef.SOURCE_TYPE, elementRef.getTypeName());
		if (elementName != null)
			constraints.put(VariablePropertyDef.SOURCE_NAME, elementName);
		if (subType != null)
			constraints.put(VariablePropertyDef.SOURCE_SUBTYPE, subType);
		return constraints;
	}

	@Override
	public String getProperty(VariablePropertyDef key) {
		switch(key) {
		case ORC_NODE:
			return nodeId;
		case  SCENARIO_ID:
			return elementRef.getProcessScenarioID();
		case SCENARIO_NAME:
			return scenarioName;
		case SOURCE_ID:
			return elementRef.toString();
		case SOURCE_TYPE:
			return elementRef.getTypeName();
		case SOURCE_NAME:
			return elementName;
		case SOURCE_SUBTYPE:
			return subType;
		}
		// Reached for any key the switch does not list.
		return null;
	}
	
	public void normalize(ScenarioNameService nameService) throws EpiBaseException {
		String sourceType =  elementRef.getTypeName();
		if (elementName == null)
			elementName = nameService.getElementName(elementRef);
		// A subtype is looked up only for "Channel" and "Mapping" elements; other types keep a
		// null subtype. Each field is queried only while still null, so repeated calls do not
		// query the service again.
		if (subType == null && (sourceType.equals("Channel") || sourceType.equals("Mapping"))) {
			subType = nameService.getSubType(elementRef);
		}
		if (scenarioName == null) {
			scenarioName = nameService.getScenarioName(elementRef.getProcessScenarioID());
		}
	}
}
