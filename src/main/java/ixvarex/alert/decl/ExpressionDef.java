package ixvarex.alert.decl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.XMLEncoder;
import emds.util.type.SimpleType;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * represents an executable expression defined by monitor rule.
 * It may produce an expression instance for evaluation in an abstract rule instance context, containing references
 * to variable ValueReferences, which are implemented by ValueSource entities.
 * 
 *
 */
public interface ExpressionDef {
	/**
	 * initialize an expression from configuration
	 * @param repository 
	 * @param rule where the expression is used
	 * @param expression node
	 * @throws DOMException
	 * @throws EpiBaseException
	 */
	void initialize(AlertRepository repository, RuleDef rule, Element expression)
			throws EpiBaseException, DOMException;

	/**
	 * writes the expression into an element the caller has already opened and will close;
	 * DelayCheckRuleDef writes the "class" attribute on that element first. rule is the rule the
	 * expression belongs to.
	 */
	void serialize(RuleDef rule, XMLEncoder encoder) throws XMLStreamException;

	/**
	 * get the type of the expression value
	 * 
	 * @return the value type
	 */
	SimpleType getValueType();

	/**
	 * add all variables referenced by this expression to a set
	 * 
	 * @param variables
	 *            the set wich will be filled with all variables referenced by
	 *            this expression definition. It should be a LinkedHashSet to
	 *            ensure predictable order and ensure the same ids are
	 *            generated for same variablews in diferent contexts
	 */
	void getReferenceVariables(Set<VariableReference> variables);

	/**
	 * checks whether a variable is referenced by this expression
	 * @param variable
	 * @return true, if there are refernces to the given variavle
	 */
	boolean references(Variable variable);
}
