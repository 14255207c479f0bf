package emds.epi.decl.modell.schema;

import emds.mapping.type.XMLSchemaAnnotation;

import javax.xml.namespace.QName;

/**
 * Abstraktion fuer Attribut-Definition bzw. Attribut-Referenz
 */
public abstract class AbstractAttribute implements AttributeGroupMember, NamedXMLObject {
    /**
     * QName des Attributs
     */
    protected QName name;
    /**
     * Gibt an, ob das Attribute optional oder obligatorisch ist ("optional" bzw. "required")
     */
    protected String use;
    /**
     * Default-Wert des Atribute (unveraendert als XML-Representation)
     */
    protected String defaultRepr;
    /**
     * Gibt an, ob der Wert des Attribute unveraenderbar ist
     */
    protected boolean fixed;
    /**
     * an xs:attribute element can contain an xs:annotation element.
     * The xs:annotation element is used to provide information about the element declaration.
     */
    protected XMLSchemaAnnotation annotation;


    /**
     * Konstruktor
     * @param name QName des Attributs
     * @param use Gibt an, ob das Attribute optional oder obligatorisch ist
     * ("optional" bzw. "required")
     * @param defaultRepr Default-Wert des Attributs (unveraendert als XML-Representation)
     * @param fixed Gibt an, ob der Wert des Attribute unveraenderbar ist
     */
    protected AbstractAttribute(QName name, String use, String defaultRepr, boolean fixed) {
        // Values are stored as given, without validation; use and defaultRepr may be null.
        this.name = name;
        this.use = use;
        this.defaultRepr = defaultRepr;
        this.fixed = fixed;
    }
    
	/**
	 * Not set by the constructor; stays null until setAnnotation is called.
	 */
	public XMLSchemaAnnotation getAnnotation() {
		return annotation;
	}
	public void setAnnotation(XMLSchemaAnnotation annotation) {
		this.annotation = annotation;
	}

	public String toString() {
        // Prints the QName, or "null" if none was given.
        return "attribute " + name;
    }


	public QName getQName() {
        return name;
    }

    /**
     * Returns <code>true</code> if attribute is optional (<code>use=optional</code>)
     * @return <code>true</code> if attribute is optional
     */
    public boolean isOptional() {
        // Compares the raw use string: null or any other value, including "required", gives false.
        return "optional".equals(use);
    }

    /**
     * Returns <code>true</code> if attribute is prohibited (<code>use=prohibited</code>)
     * @return <code>true</code> if attribute is prohibited
     */
    public boolean isProhibited() {
        // Same rule as isOptional: a null use gives false, so an attribute can be neither optional
        // nor prohibited.
        return "prohibited".equals(use);
    }

    public String getDefaultRepr() {
        return defaultRepr;
    }

    public boolean isFixed() {
        return fixed;
    }
}
