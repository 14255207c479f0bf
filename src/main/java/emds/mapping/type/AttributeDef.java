package emds.mapping.type;

import emds.mapping.expr.AbstractNodeExpression;
import emds.mapping.expr.PathExpression;
import emds.util.type.SimpleType;

import javax.xml.namespace.QName;

/**
 * An attribute of the element def returned by getOwner, with a SimpleType value type that can be
 * replaced.
 */
public interface AttributeDef extends ValueDef {
	
	/**
	 * @return the parent xml element def which contains this attribute def.
	 */
	public ContentDef getOwner();
	
	/**
	 * The name of this attribute.
	 * 
	 * @return the name of this attributeDef
	 */
	public QName getName();
	
	/**
	 * Returns the namespace uri in which the target of this attribute is.
	 * 
	 * @return the namespace uri in which the target of this attribute is.
	 */
	public String getTargetNamespace();
	
	public String getId();

	public Object getDefaultValue();
	
	public boolean isFixed();
	
	
	public SimpleTypeDefInterface getContentType();
	
	/**
	 * Set the value type of this value def.
	 * 
	 * @param type the new value type
	 */
	public void setValueType(SimpleType type);
	
	/**
	 * 
	 * @return the {@link SimpleType} of this attributes.
	 */
	@Override
	public SimpleType getValueType();
	
	public PathExpression getExpression(AbstractNodeExpression parent);

}
