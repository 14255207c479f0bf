package emds.util.type;

import java.util.HashSet;
import java.util.Set;

public class SimpleType extends ArgumentType {

    /**
     * Null unless the five-argument constructor supplied one; hasPrimitiveClass and getJavaClass2
     * test for null.
     */
    private Class primitiveClass;
    
    protected SimpleType(String typename, Class javaClass, BaseType base, Object defaultValue) {
        super(typename, javaClass, base, defaultValue);
    }

    protected SimpleType(String typename, Class javaClass, Class primitiveClass, BaseType base, Object defaultValue) {
        super(typename, javaClass, base, defaultValue);
        this.primitiveClass = primitiveClass;
    }

    @Override
    public final boolean hasPrimitiveClass() {
        return primitiveClass != null;
    }

    /**
     * Returns the primitive class if {@code hasOptValue} is {@code false}
     * and the primitive class exists, otherwise the regular Java class 
     * is returned.
     */
    @Override
    public Class<?> getJavaClass2(boolean hasOptValue) {
        // An optional value needs the wrapper class, since a primitive cannot hold null.
        if (primitiveClass == null || hasOptValue)
            return getJavaClass();
        else 
            return primitiveClass;
    }

    /**
     * Returns the simple type with the given typeName (if it exists).
     * If no such simple type exists, returns null.
     */
    public static SimpleType lookup(String typename) {
        // Null both for unknown names and for names registered as a non-simple type.
        BaseType baseType = BaseType.lookup(typename);
        if (baseType instanceof SimpleType)
            return (SimpleType) baseType;
        else
            return null;
    }

    /**
     * Returns all the subtypes of the current SimpleType
     */
    @Override
    public Set<ArgumentType> getSubtypes() {
        // Only types in SimpleTypes.all() are scanned; the set is new on each call.
        Set<ArgumentType> result = new HashSet<ArgumentType>();
        for (SimpleType type : SimpleTypes.all())
            if (type.isSubtype(this))
                result.add(type);
        return result;
    }
    
    /**
     * Returns all the super types of the current SimpleType
     */
    @Override
    public SimpleType[] getSupertypes() {
        Set<SimpleType> result = new HashSet<SimpleType>();
        for (SimpleType type : SimpleTypes.all())
            if (isSubtype(type))
                result.add(type);
        // Array order follows HashSet iteration and is not stable.
        SimpleType[] array = new SimpleType[result.size()];
        return result.toArray(array);
    }

    @Override
    public Object cast(Object value) throws ClassCastException, IllegalArgumentException, NumberFormatException {
        // Null is returned as null for every type. Types are matched by identity with the
        // SimpleTypes constants; DATE, DATETIME and TIME share one parser, so the result is not
        // checked against the target kind.
        if (value==null)
            return null;
        // check whether there is a specific cast for this type
        if (this == SimpleTypes.STRING)
            return (String) value.toString();
        else if (this == SimpleTypes.INTEGER)
            return SimpleTypes.castINTEGER(value);
        else if (this == SimpleTypes.DECIMAL)
            return SimpleTypes.castDECIMAL(value);
        else if (this == SimpleTypes.LONG)
            return (Long) SimpleTypes.castLong(value);
        else if (this == SimpleTypes.INT)
            return (Integer) SimpleTypes.castInt(value);
        else if (this == SimpleTypes.BOOLEAN)
            return (Boolean) SimpleTypes.castBoolean(value);
        else if (this == SimpleTypes.DOUBLE)
            return (Double) SimpleTypes.castDouble(value);
        else if (this == SimpleTypes.FLOAT)
            return (Float) SimpleTypes.castFloat(value);
        else if (this == SimpleTypes.DATE || this == SimpleTypes.DATETIME || this == SimpleTypes.TIME)
            return SimpleTypes.castDatetime(value);
        else if (this == SimpleTypes.DURATION)
            return SimpleTypes.castDURATION(value);
        else if (this == SimpleTypes.BASE64BINARY)
            return SimpleTypes.castBASE64BINARY(value);
        else if (this == SimpleTypes.QNAME)
            return SimpleTypes.castQNAME(value);
        else
            return super.cast(value);
    }

}
