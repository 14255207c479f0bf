package ixvarex.alert.decl;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.util.XMLEncoder;
import emds.util.type.SimpleType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Definition of a standard function
 */
public abstract class FunctionDef {
	private final String name;
	private final SimpleType valueType;
	private final List<Parameter> parameters;

	public FunctionDef(String name, SimpleType valueType) {
		this.name = name;
		this.valueType = valueType;
		this.parameters = new ArrayList<Parameter>();
	}

	public void serialize(XMLEncoder encoder) throws XMLStreamException {
		encoder.writeAttribute("name", name);
		// valueType must be non-null, or serialization fails here.
		encoder.writeAttribute("type", valueType.getTypename());

		for (Parameter par : parameters) {
			encoder.startElement("parameter");
			encoder.writeAttribute("name", par.getName());
			SimpleType type = par.getType();
			encoder.writeAttribute("type", type.getTypename());
			encoder.endElement();
		}
	}

	/**
	 * Checks a lower bound only: with 2 parameters, 1 argument fails while 2 or 3 pass. Argument
	 * types are not compared.
	 */
	public void checkArguments(List<ExpressionDef> arguments) throws ConfigurationException {
		int parCount = parameters.size();
		int argCount = arguments.size();
		if (argCount < parCount) {
			throw new ConfigurationException("Function " + name + " called with " + argCount + " arguments; expected " + parCount);
		}
	}
	
	/**
	 * Returns the type or the value of the function.
	 * 
	 * @return
	 */
	public SimpleType getValueType() {
		return valueType;
	}
	
	/**
	 * Returns the name of this function.
	 * 
	 * @return
	 */
	@Override
	public String toString() {
		return "Function " + getName();
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		// Uses only the name, which equals also compares, so equal objects get equal hashes.
		// Same-named definitions with different parameters collide but are unequal.
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FunctionDef other = (FunctionDef) obj;
		if (!name.equals(other.name))
			return false;
		// The value type is not part of equality. Only class, name and parameter list count.
		return parameters.equals(other.parameters);
	}

	public int getParameterCount() {
		return parameters.size();
	}

	/**
	 * Returns the definition of the argument at the given index
	 * 
	 * @param index
	 * @return
	 */
	public Parameter getParameter(int index) {
		return parameters.get(index);
	}

	/**
	 * Adds a parameter to this function definition. <br>
	 * Typically this method is not used directly but via constructors of subclasses.
	 * 
	 * @param name
	 * @param type
	 */
	public void addParameter(String name, SimpleType type) {
		addParameter(new Parameter(name, type));
	}

	/**
	 * Adds the given parameter as an argument to this definition. <br>
	 * Typically this method is not used directly but via constructors of subclasses.
	 * 
	 * @param par
	 */
	public void addParameter(Parameter par) {
		parameters.add(par);
	}
}
