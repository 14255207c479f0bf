/*
 * Base for attribute group definitions and references; its only state is a schema annotation,
 * which stays null until setAnnotation is called.
 */
package emds.epi.decl.modell.schema;

import emds.mapping.type.XMLSchemaAnnotation;

/**
 * Abstraktion fuer Attribut-Gruppendefinition bzw. Attribut-Gruppenreferenz
 */
public abstract class AbstractAttributeGroup {
	protected XMLSchemaAnnotation annotation;

	public AbstractAttributeGroup() {
	}

	public XMLSchemaAnnotation getAnnotation() {
		return annotation;
	}

	public void setAnnotation(XMLSchemaAnnotation annotation) {
		this.annotation = annotation;
	}

}
