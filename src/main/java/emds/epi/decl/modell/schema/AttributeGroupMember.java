package emds.epi.decl.modell.schema;

import emds.mapping.type.XMLSchemaAnnotation;

/**
 * Interface fuer die Abstraktionen von Attribut- bzw. Attribut-Gruppenreferenzen,
 * die in AttributeGroup referenziert werden.
 */
public interface AttributeGroupMember {
	/**
	 * Implemented by AbstractAttribute and AttributeGroupRef, which AttributeGroup stores side by
	 * side.
	 */
	XMLSchemaAnnotation getAnnotation();
}
