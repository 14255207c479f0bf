package emds.mapping.type;

/**
 * A enumeration Element holds an enumeration value and its annotation.
 */
public class EnumRestrictionElement implements Cloneable {

    public Object value;
    public XMLSchemaAnnotation valueAnnotation;

    /**
     * Creates an enumeration entry for the speciifed value
     * @param value -- The value
     * @param annotation -- The annotation e.g. for enumeration members which can be mapped. Maybe null
     */
    public EnumRestrictionElement(Object value, XMLSchemaAnnotation annotation) {
        this.value = value;
        this.valueAnnotation = annotation;
    }
    @Override
    public EnumRestrictionElement clone() {
        // The annotation is cloned; the value object is shared with the original.
        return new EnumRestrictionElement(value, valueAnnotation == null ? null : valueAnnotation.clone());
    }

    /**
     * Equality and hash use only the value. The same value with a different annotation counts as a
     * duplicate, and the value must not be null.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof EnumRestrictionElement) {
            EnumRestrictionElement otherElement = (EnumRestrictionElement)other;
            return this.value.equals(otherElement.value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }

}
