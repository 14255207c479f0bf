package emds.epi.decl.modell.template;

import emds.epi.decl.modell.process.Assignment;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default properties and assignments keyed by owner class name, plus the business key parameters
 * drawn from them.
 */
public class ScenarioTemplate {

	private String name;
	private String description;
	
	private Map<String, List<Parameter>> properties = new HashMap<>();
	private Map<String, List<Assignment>> assignments = new HashMap<>();
	private List<Parameter> businessKey = new ArrayList<>();
	
	/**
	 * Any mode other than MODE_INPUT is treated as output.
	 */
	final static int MODE_INPUT = 0;
	final static int MODE_OUTPUT = 1;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void addProperties(String ownerClass, List<Parameter> parameters) {
		// Replaces any list already registered for the owner. The list is kept as given, not
		// copied.
		properties.put(ownerClass, parameters);
	}
	
	/**
	 * Adds the parameter named keyName from the properties of propBase to the business key, if present
	 * 
	 * @param keyName
	 * @param propBase
	 */
	public void addBusinessKey(String keyName, String propBase) {
		// Must run after addProperties for propBase. A key that is not found adds nothing.
		Parameter param = TypeHelper.containsParameter(properties.get(propBase), keyName);
		if (param != null) {
			businessKey.add(param);
		}
	}	
	
	public List<Parameter> getBusinessKey() {
		return businessKey;
	}
	
	public void addAssignments(String ownerClass, List<Assignment> assignment) {
		// The key must be the canonical class name plus "#Input" or "#Output" for
		// getDefaultAssignment to find it.
		assignments.put(ownerClass, assignment);
	}		
		
	public List<Parameter> getDefaultProperties(String type) {
		return TypeHelper.cloneParameterList(properties.get(type));
	}
	
	/**
	 * Returns a copy of the properties registered for the class or its nearest
	 * superclass, falling back to the properties registered under defaultName
	 * 
	 * @param requiredClass
	 * @param defaultName
	 * @return
	 */
	public List<Parameter> getDefaultProperties(Class<?> requiredClass, String defaultName) {
		// Keyed by canonical name, for example "java.lang.String".
		if (properties.containsKey(requiredClass.getCanonicalName())) {
			return TypeHelper.cloneParameterList(properties.get(requiredClass.getCanonicalName()));
		}
		
		// The walk ends at Object, so defaultName is used only when no class in the chain, Object
		// included, is registered. Interfaces and primitives have no superclass and go straight to
		// defaultName.
		if (requiredClass.getSuperclass() != null) {
			return getDefaultProperties(requiredClass.getSuperclass(), defaultName);
		}
		
		return TypeHelper.cloneParameterList(properties.get(defaultName));
	}
	
	public List<Parameter> getDefaultProperties(Class<?> requiredClass) {
		// "DEFAULT" is the key of the fallback property list.
		return getDefaultProperties(requiredClass,"DEFAULT");
	}	
	
	/**
	 * Returns copies of the assignments registered for the class or its nearest
	 * superclass in the given mode, or an empty list if there are none
	 * 
	 * @param requiredClass
	 * @param mode
	 * @return
	 */
	public List<Assignment> getDefaultAssignment(Class<?> requiredClass, int mode) {
		// Example: String in MODE_OUTPUT gives the key "java.lang.String#Output".
		String name = requiredClass.getCanonicalName()+"#"+(mode == MODE_INPUT? "Input" : "Output");
		if (assignments.containsKey(name)) {
			List<Assignment> result = new ArrayList<>();
			for (Assignment assignment : assignments.get(name)) {
				// Each assignment is cloned so callers can change the result without altering the
				// template.
				result.add(assignment.clone());
			}
			return result;
		}
		
		if (requiredClass.getSuperclass() != null) {
			return getDefaultAssignment(requiredClass.getSuperclass(), mode);
		}
		
		// Reached only when the whole chain misses. Unlike the properties, there is no
		// default-name fallback here.
		return new ArrayList<>();
	}
	
	@Override
	public String toString() {
		return name;
	}	
}
