/*
 * Serializable holder that pairs a variable declaration with a map from property definitions to
 * string values. It can be built empty and filled through the setters, or built through the full
 * constructor. The getters and setters pass the map reference itself, without copying it.
 */
package ixvarex.alert.server.decl;

import java.io.Serializable;
import java.util.Map;

import ixvarex.alert.decl.VariableDecl;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

/**
 * data of a variable reference
 * filled with referenced variable and modify value map
 */
public class VariableReferenceData implements Serializable {

	/**
	 * Fixed, so that serialized instances stay readable while the field layout stays the same.
	 */
	private static final long serialVersionUID = 1L;

	private VariableDecl variableDecl;
	
	private Map<VariablePropertyDef, String> properties;
	
	public VariableReferenceData() {
		
	}

	public VariableReferenceData(VariableDecl variableDecl, Map<VariablePropertyDef, String> properties) {
		super();
		this.variableDecl = variableDecl;
		this.properties = properties;
	}

	public VariableDecl getVariableDecl() {
		return variableDecl;
	}

	public void setVariableDecl(VariableDecl variableDecl) {
		this.variableDecl = variableDecl;
	}

	public Map<VariablePropertyDef, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<VariablePropertyDef, String> properties) {
		this.properties = properties;
	}
	
}
