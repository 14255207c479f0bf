package ixvarex.alert.decl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.XMLEncoder;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Reference to a local variable
 */
public class LocalVarExprDef implements ExpressionDef {

	private String name;
	private SimpleType valueType;

	/**
	 * STRING is the default type and stays in place when initialize finds no "type" attribute.
	 */
	public LocalVarExprDef() {
		this.valueType = SimpleTypes.STRING;
	}

	/**
	 * Constructor taking name and type from a variable declaration
	 * 
	 * @param decl declaration of the variable
	 */
	public LocalVarExprDef(VariableDecl decl) {
		this.name = decl.getVariableTypeName();
		this.valueType = decl.getValueType();
	}

	/**
	 * Constructor initializing name and type of this variable reference.
	 * 
	 * @param name Name of the locally declared variable
	 * @param valueType Type of this loval variable
	 */
	public LocalVarExprDef(String name, SimpleType valueType) {
		this.name = name;
		this.valueType = valueType;
	}

	@Override
	public void initialize(AlertRepository repository, RuleDef currentRule, Element varNode) throws EpiBaseException, DOMException {
		// "varName" is preferred. "name" is used when varName is absent, since DOM returns an
		// empty string for a missing attribute.
		this.name = varNode.getAttribute("varName");
		if (name.isEmpty()) {
			this.name = varNode.getAttribute("name");
		}
		String typeName = varNode.getAttribute("type");
		if (!typeName.isEmpty()) {
			this.valueType = repository.getType(typeName);
		}
	}

	@Override
	public void serialize(RuleDef rule, XMLEncoder encoder) throws XMLStreamException {
		// Always written as "varName", so a reload takes the first branch in initialize.
		encoder.writeAttribute("varName", name);
		encoder.writeAttribute("type", valueType.getTypename());
	}

	@Override
	public SimpleType getValueType() {
		return valueType;
	}

	/**
	 * Returns the name of the locally declared variable
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "$" + name;
	}

	@Override
	public void getReferenceVariables(Set<VariableReference> set) {
		// nothing to do
	}

	@Override
	public boolean references(Variable var) {
		return false;
	}
}
