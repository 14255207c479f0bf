package emds.mapping.expr;

import emds.mapping.data.StructuredContent;
import emds.mapping.jaxen.XPath;
import emds.mapping.type.AttributeDef;
import emds.util.type.SimpleType;

import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * A PathExpression represents the assignment of a value to a target attribute.
 * <br>
 * A PathExpression contains the target attribute definition
 * together with the context, which is represented by an AbstractNodeExpression.
 *
 */
public abstract class PathExpression implements Comparable<PathExpression> {
	
	/**
	 * The node of the target Message to be filled.
	 */
	protected final AttributeDef def;

	/**
	 * The attribute value type of the target attribute.
	 */
	protected final SimpleType type; 
	
	/**
	 * An AbstractNodeExpression to evaluate the target node in the target Message to be filled
	 */
	protected final AbstractNodeExpression contextExpr;

	protected static Logger logger = Logger.getLogger("emds.mapping.expr");


	/**
	 * Simple Target (e.g. /Feld ): target node is this node
	 * XPATH Target (e.g /Nachricht/Info/Person[1]/Feld ) : target node is sub tree
	 * @return
	 */
	protected QName getNodeName() {
		return def.getName();
	}


	@Override
	public int hashCode() {
		// hashCode and compareTo look only at the attribute's simple name. Expressions for the
		// same attribute in different contexts therefore hash alike and compare as 0; equals is
		// left to subclasses.
		return def.getSimpleName().hashCode();
	}


	public abstract boolean equals(Object obj);

	/**
	 * Creates an instance from a target attribute def (lefthand side) and a node expression context (XPath)
	 * 
	 * @param source
	 * @param contextExpr
	 */
	public PathExpression(AttributeDef source, AbstractNodeExpression contextExpr) {
		def = source;
		// The value type is fixed at construction from the attribute definition.
		type = source.getValueType();
		this.contextExpr = contextExpr;
	}


	public abstract PathExpression makeClone();


	public int compareTo(PathExpression other) {
		return def.getSimpleName().compareTo(other.def.getSimpleName());
	}

	/**
	 * get the type of the target attribute
	 * @return
	 */
	public SimpleType getType() {
		return type;
	}

	/**
	 * The central evaluation method.
	 * @param sourceContent
	 * @param cleanup
	 * @param context
	 * @return the evaluated value
	 * @throws Exception
	 */
	public abstract Object evalToValue(StructuredContent sourceContent, MappingContext cleanup, XPath context) throws Exception;

	public AttributeDef getAttributeDef() {
		return def;
	}

	public AbstractNodeExpression getContextExpr() {
		return contextExpr;
	}

	/**
	 * Return true if the context is a self node expression
	 * @return
	 */
	public final boolean isLocal() {
		// False for a null context.
		return (contextExpr instanceof SelfNodeExpression);
	}

	@Override
	public String toString() {
		// 250 is only an initial capacity; the builder grows as needed.
		StringBuilder builder = new StringBuilder(250);
		writeTo(builder);
		return builder.toString();	
	}

	public abstract void writeTo(StringBuilder builder);
}
