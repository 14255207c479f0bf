package emds.mapping.type;

import emds.epi.decl.exceptions.TechnicalException;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The class EnumerationRestriction represents an XML Schema enumeration facet
 * that restricts a simple type to a list of allowed values.
 */
public class EnumerationRestriction implements Restriction {

    /**
     * Constant that is used in the decoders for setting and getting values
     */
    public static final String TAGNAME = "enumeration";

    /** The type for enumeration values */
    private SimpleType baseType;

    /**
     * All values allowed for this type.
     */
    private HashSet<EnumRestrictionElement> values = new HashSet<EnumRestrictionElement>();
    /**
     * All values allowed for this type for ordered access.
     */
    private ArrayList<EnumRestrictionElement> valueList = new ArrayList<EnumRestrictionElement>();

    /**
     * Constructs a default EnumerationRestriction.
     */
    public EnumerationRestriction() {
    }

    /**
     * Constructs a EnumerationRestriction for a type
     * 
     * @param baseType
     *                --
     *                The type for the enumeration
     */
    public EnumerationRestriction(SimpleType baseType) {
        this();
        this.baseType = baseType;
    }

    /**
     * Checks whether the restriction has no values.
     * 
     * @return true, if nothing is set
     */
    public boolean isEmpty() {
        return this.valueList.isEmpty();
    }

    /**
     * Gets the tagname that are used in XML Editor for identifying the type and
     * value of a restriction.
     * 
     * @return the tagname
     */
    @Override
    public String getTagname() {
        return TAGNAME;
    }

    /**
     * Gets the text value. The text value is built from the list of value with
     * separating comas.
     * 
     * @return the text value
     */
    @Override
    public String getTextValue() {
        // For values 1, 2 and 3 the text is "1, 2, 3".
        StringBuilder builder = new StringBuilder();
        for (EnumRestrictionElement value : valueList) {
            if (builder.length() > 0)
                builder.append(", ");
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Gets the class name and the value of the restriction.
     * 
     * @return the restriction as string
     */
    @Override
    public String toString() {
        return "restriction " + " = (" + getTextValue() + ")";
    }

    /**
     * Adds a value with its annotation to the enumeration values if not yet contained
     * 
     * @param element
     *                --
     *                The value element
     */
    public void addElement(EnumRestrictionElement element) {
        // The set rejects duplicates by value, so the first annotation for a value is kept.
        // valueList keeps insertion order without repeats.
        if (this.values.add(element))
            this.valueList.add(element);
    }

    /**
     * Adds a value to the enumeration values from a string value. The string
     * is converted to the base type of the enumeration.
     * 
     * @param strRepr
     *                --
     *                The string representation of the value
     * @param annotation
     *                --
     *                The annotation of the value
     */
    public void addValue(String strRepr, XMLSchemaAnnotation annotation) {
        // Needs a base type, which the no-arg constructor leaves unset until copyFrom.
        Object value = this.baseType.cast(strRepr);
        addElement(new EnumRestrictionElement(value, annotation));
    }

    /**
     * Gets all enumeration values in insertion order.
     * 
     * @return the values
     */
    public List<EnumRestrictionElement> getValues() {
        return this.valueList;
    }

    /**
     * Check whether a restriction is valid for an object. The object must have
     * the required type and must contain a value in the valid list
     * 
     * @param nodeName
     *                --
     *                The quaklified name to which the restriction is applied.
     * @param value
     *                --
     *                The node value to check
     * @throws TechnicalException
     *                 exception if the value is not contained in the valid
     *                 values.
     */
    @Override
    public void checkRestriction(QName nodeName, Object value) throws TechnicalException {
        // The checked value is first cast to the base type, so it is compared in the same form as
        // the stored values.
        Object val = this.baseType.cast(value);
        for (EnumRestrictionElement eVal : valueList) {
            if (eVal.value.equals(val))
                return;
        }
        throw new TechnicalException(LocalizedStringRepository.get("exception.{0}:_value_is_not_one_of_({1})",
                new Object[]{nodeName, getTextValue()}), false);
    }

    /**
     * Copies the values from another restriction
     * 
     * @param other
     *                --
     *                The other restriction
     */
    @SuppressWarnings("unchecked")
    @Override
    public void copyFrom(Restriction other) {
        /* the other restriction must also be an enumeration restriction */
        EnumerationRestriction otherRestriction = (EnumerationRestriction)other;
        this.baseType = otherRestriction.baseType;
        // Shallow copies: the collections are new but the elements are shared with the other
        // restriction.
        this.values = (HashSet<EnumRestrictionElement>)otherRestriction.values.clone();
        this.valueList = (ArrayList<EnumRestrictionElement>)otherRestriction.valueList.clone();
    }

    /**
     * Checks if the restriction is allowed for specified type
     * 
     * @param type
     *                --
     *                The type
     * @return true, if is allowed
     */
    @Override
    public boolean isAllowedFor(SimpleType type) {
        // Only boolean is excluded; every other simple type accepts enumerations.
        return type != SimpleTypes.BOOLEAN;
    }

    /**
     * Checks whether this restriction equals another restriction.
     * Note that both object must bound to the same type.
     * 
     * @param other
     *                --
     *                The other restriction
     * @return true,
     *         for equal restrictions
     */
    @Override
    public boolean equals(Object other) {
        // Only the value sets are compared; order, annotations and base type are ignored.
        if (other instanceof EnumerationRestriction) {
            EnumerationRestriction otherRestriction = (EnumerationRestriction)other;
            /* note that both object must bound to the same type */
            return this.values.equals(otherRestriction.values);
        } else {
            return false;
        }

    }

    /**
     * Gets the hash code of the restriction. 
     * 
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // Hashes the same set that equals compares, so equal restrictions hash alike.
        return this.values.hashCode();
    }

}
