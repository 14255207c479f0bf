/*
 * Base class for assignments whose target is a single attribute definition. Subclasses implement
 * perform. This class provides the source-attribute collection, the default-value fallback, the
 * display texts and the target position.
 */
package emds.mapping;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.data.StructuredContent;
import emds.mapping.expr.Expression;
import emds.mapping.expr.MappingContext;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleType;

import java.util.Set;

/**
 * maps to a simple attribute value
 * 
 *
 */
public abstract class ValueMapping extends Assignment implements SubMapping {

	public ValueMapping(Expression expr, AttributeDef target){
		super(expr, target);
	}
	
	/**
	 *
	 *  attribute to be set as target 
	 */
	@Override
	public AttributeDef getTarget(){
		// The constructor only passes an AttributeDef to the superclass, which is what this
		// narrowing cast relies on.
		return (AttributeDef) super.getTarget();
	}
	
	/**
	 * 
	 * @see emds.mapping.SubMapping#getSourceAttributes(java.util.Set)
	 */
	@Override
	public void getSourceAttributes(Set<AttributeDef> result){
		// Delegates to the source expression, which adds the attributes it reads to result.
		this.source.getSourceAttributes(result);
	}
	
	
	/**
	 * calcs the value to be used if content is missing in source
	 * 
	 * @return
	 * @throws EpiBaseException
	 */
	public Object getDefaultTargetValue() throws EpiBaseException{
		// Falls back in a fixed order: the attribute's own default, then the default of its simple
		// type, and otherwise a ConfigurationException naming the attribute and its type. For
		// example, an attribute with no default whose type's getDefault returns null ends in the
		// exception.
		AttributeDef target = getTarget();
		Object sourceValue = target.getDefaultValue();
		if (sourceValue != null) return sourceValue;

		SimpleType targetType = target.getValueType();
		// Without a value type the second step is skipped and the method goes straight to the
		// exception.
		if (targetType != null){
			sourceValue = targetType.getDefault();
		}
		
		if (sourceValue != null) return sourceValue;
		
		throw new ConfigurationException(LocalizedStringRepository.get("exception.element_{0}_of_type_{1}_must_have_a_value!", new Object[]{target.getSimpleName(), target.getValueType()}));
		
	}
	
	/* (non-Javadoc)
	 * @see emds.mapping.SubMapping#perform(emds.mapping.data.StructuredContent, emds.epi.decl.server.message.MessageConstructor, emds.mapping.expr.MappingContext)
	 */
	@Override
	public abstract void perform(StructuredContent data, MessageConstructor targetDoc, MappingContext context) throws Exception;
	

	/* (non-Javadoc)
	 * @see emds.mapping.SubMapping#getHumanReadableInfo()
	 */
	@Override
	public String getHumanReadableInfo(){
		// Produces text such as "<source info> --> <target simple name>".
		return getSourceExpression().getHumanReadableInfo() + " --> " + getTarget().getSimpleName(); 
	}
	
	/* (non-Javadoc)
	 * @see emds.mapping.Assignment#writeInfo(java.lang.StringBuilder)
	 */
	@Override
	protected void writeInfo(StringBuilder out){
		super.writeInfo(out);
		AttributeDef targetAttribute = getTarget();
		if (targetAttribute != null){
			out.append(" to ");
			out.append(targetAttribute.getSimpleName());
		}
		
	}

	/* (non-Javadoc)
	 * @see emds.mapping.SubMapping#getPosition()
	 */
	@Override
	public int getPosition() {
		// Only XMLElementDef targets carry a position; every other target reports -1.
		if(target instanceof XMLElementDef)
			return ((XMLElementDef)target).getPosition();
		return -1;
	}

}
