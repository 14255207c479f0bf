package emds.epi.decl.modell.schema;

import emds.mapping.type.XMLSchemaAnnotation;

import javax.xml.namespace.QName;

/**
 * Abstraktion fuer Element-Definition bzw. Element-Referenz
 */
public abstract class AbstractElement implements ElementGroupMember, NamedXMLObject, Cloneable {
    /**
     * QName des Elements
     */
    protected QName name;
    /**
     * Minimale Anzahl des Konstruktes in einem xml Dokument
     */
    protected int minOccurs;
    /**
     * maximale Anzahl des Konstruktes in einem xml Dokument
     */
    protected String maxOccurs;
    
    /**
     * Annotation des Elements
     */
    protected XMLSchemaAnnotation annotation;

	public XMLSchemaAnnotation getAnnotation() {
		return annotation;
	}

	public void setAnnotation(XMLSchemaAnnotation annotation) {
		this.annotation = annotation;
	}

	public int getMinOccurs() {
		return minOccurs;
	}

	/**
	 * Kept as text, not parsed; callers must convert it themselves.
	 */
	public String getMaxOccurs() {
		return maxOccurs;
	}

    /**
     * Konstruktor
     * @param name QName des Elements
     * @param minOccurs Minimale Anzahl des Konstruktes in der Instanz
     * @param maxOccurs maximale Anzahl des Konstruktes in der Instanz
     */
    protected AbstractElement(XMLSchemaAnnotation annotation, QName name, int minOccurs, String maxOccurs) {
        // Annotation may be null; values are stored without range checks, so minOccurs can be
        // negative.
        this.name = name;
        this.annotation = annotation;
        this.minOccurs = minOccurs;
        this.maxOccurs = maxOccurs;
    }

    /**
     * Final, so subclasses cannot change how the name is reported.
     */
    public final QName getQName() {
        return name;
    }
    
    /**
     * Shallow copy via Object.clone: name and annotation are shared with the original, not copied.
     */
    protected AbstractElement clone() {
    	try {
			return (AbstractElement)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
			// cannot happen
		}
    }
}
