package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.type.XMLSchemaAnnotation;

/**
 * Abstraktion fuer Element-Gruppendefinition bzw. Element-Gruppenreferenz
 */
public abstract class AbstractElementGroup {
	/**
	 * Holds occurrence bounds for a group; resolveReference yields the ElementGroup that
	 * ChildElementCollector walks.
	 */
	protected XMLSchemaAnnotation annotation;
	protected int minOccurs;
    /**
     * Text, either a number or "unbounded" per the accessor docs, so callers must parse it.
     */
    protected String maxOccurs;

	public XMLSchemaAnnotation getAnnotation() {
		return annotation;
	}

	public void setAnnotation(XMLSchemaAnnotation annotation) {
		this.annotation = annotation;
	}
    /**
     * Minimale Anzahl der Gruppenelemente in einem Doukument
     */
	public int getMinOccurs() {
		return minOccurs;
	}
    /**
     * Maximale Anzahl der Gruppenelemente in einem Doukument (Number or <code>unbounded</code>)
     */
	public String getMaxOccurs() {
		return maxOccurs;
	}

    /**
     * Konstruktor
     * @param minOccurs Minimale Anzahl der Gruppenelemente in einem Dokument
     * @param maxOccurs Maximale Anzahl der Gruppenelemente in einem Dokument 
     * (Number or <code>unbounded</code>)
     */
    protected AbstractElementGroup(int minOccurs, String maxOccurs) {
        // Bounds are stored unchecked; minOccurs greater than maxOccurs is not rejected.
        this.minOccurs = minOccurs;
        this.maxOccurs = maxOccurs;
    }

    /**
     * Liefert die aufgeloeste Gruppendefinition zurueck
     * @param currentSchema Aktuelle XML-Schema-Definition, in der Name aufgeloest werden soll
     * @param navigator Schemanavigator (wird benutzt, um auf andere Schemadefinition zugreifen zu koennen)
     * @return Aufgeloeste Gruppendefinition
     * @throws EpiBaseException
     */
    public abstract ElementGroup resolveReference(ParsedSchema currentSchema, SchemaNavigator navigator)
            throws EpiBaseException;

}
