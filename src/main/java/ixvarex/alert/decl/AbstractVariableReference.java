/*
 * Base class for variable references that gets its name and value type from a stored declaration
 * and builds toString through the subclass's writeTo. Static helpers append scope properties as
 * comma-separated key=value pairs.
 */
package ixvarex.alert.decl;

import emds.util.type.SimpleType;

import java.util.Map;

import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

public abstract class AbstractVariableReference
	implements VariableReference {
	
	protected VariableDecl variableDeclaration;

	protected AbstractVariableReference( VariableDecl variableDeclaration ) {
		this.variableDeclaration = variableDeclaration;
	}

	public VariableDecl getVariableDeclaration() {
		return variableDeclaration;
	}
	
	public String getName() {
		return variableDeclaration.getVariableTypeName();
	}

	public SimpleType getValueType() {
		return variableDeclaration.getValueType();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("VariableReference ");
		writeTo(builder);
		return builder.toString();
	}
	
	/**
	 * Properties are written in a fixed order, source name, subtype, then type; the found flag
	 * decides when a comma is needed, so a name "pump1" and a type "T" give
	 * "SOURCE_NAME=pump1,SOURCE_TYPE=T".
	 */
	protected static void writeProperties( StringBuilder target, Map<VariablePropertyDef,String> properties ) {
		
		boolean found = addVar( target, properties, VariablePropertyDef.SOURCE_NAME, false );
		found = addVar( target, properties, VariablePropertyDef.SOURCE_SUBTYPE, found );
		found = addVar( target, properties, VariablePropertyDef.SOURCE_TYPE, found );
	}
	
	private static boolean addVar( StringBuilder builder, Map<VariablePropertyDef,String> properties, VariablePropertyDef key, boolean found ) {
		return addVar( builder, properties.get(key), key, found );
	}
	
	/**
	 * Null or empty values append nothing and return found unchanged; otherwise the key's string
	 * form, "=" and the value are appended, preceded by a comma when earlier output exists, and
	 * true is returned.
	 */
	protected static boolean addVar( StringBuilder builder, String value, VariablePropertyDef key, boolean found ) {
		if( value != null && ! value.isEmpty() ) {
			if( found ) {
				builder.append(',');
			}
			builder.append( key );
			builder.append( '=' );
			builder.append( value );
			return true;
		}
		return found;
	}
	

}
