/*
 * Holds the predefined simple types, each looked up once by name, and registers them in a set and
 * an ordered list so callers can enumerate them. It also maps Java classes back to a type and
 * converts strings or other values into each type's Java form. SimpleType.cast sends a non-null
 * value to the matching cast method here by comparing the type against these constants. Date,
 * time, dateTime and duration parsing share one lazily created XML DatatypeFactory.
 */
package emds.util.type;

import emds.epi.impl.util.Base64;
import emds.mapping.type.PrefixedName;
import emds.util.Base64Binary;
import emds.util.OrchestraFactoryLoader;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

/** Helper class to manage access to the simple types through list() or values() */
public class SimpleTypes {
    
    /**
     * Set only by getFactory; it stays null while factory creation keeps failing.
     */
    static DatatypeFactory datatypeFactory;
    
    public static DatatypeFactory getFactory() {
        // If creation throws DatatypeConfigurationException, the exception is dropped and null is
        // returned, so the next call tries again; castDatetime and castDURATION then return null
        // for string input.
        if (datatypeFactory == null) {
            try {
                datatypeFactory = OrchestraFactoryLoader.newXMLDatatypeFactory();
            }
            catch (DatatypeConfigurationException e) {
            }
        }
        return datatypeFactory;
    }
    
    /**
     * Static constants for the predefined simple types, looked up by type name.
     */
    public static final SimpleType STRING = SimpleType.lookup("string"); 
    /**
     * Each constant is whatever SimpleType.lookup gives at class initialization, which is null
     * when the name is not registered as a SimpleType.
     */
    public static final SimpleType DECIMAL = SimpleType.lookup("decimal"); 
    // INTEGER values are BigIntegers, not ints.
    public static final SimpleType INTEGER = SimpleType.lookup("integer"); 
    
    public static final SimpleType LONG = SimpleType.lookup("long");
    public static final SimpleType INT = SimpleType.lookup("int"); 
    public static final SimpleType BOOLEAN = SimpleType.lookup("boolean"); 
    
    public static final SimpleType DOUBLE = SimpleType.lookup("double");
    public static final SimpleType FLOAT = SimpleType.lookup("float"); 
    
    public static final SimpleType DATE = SimpleType.lookup("date");
    public static final SimpleType DATETIME = SimpleType.lookup("dateTime"); 
    public static final SimpleType TIME = SimpleType.lookup("time"); 
    public static final SimpleType DURATION = SimpleType.lookup("duration"); 
    /**
     * QNAME is registered here but is not added to PropertyTypes' set of property types.
     */
    public static final SimpleType QNAME = SimpleType.lookup("QName");
    
    public static final SimpleType BASE64BINARY = SimpleType.lookup("base64Binary");
    
    /**
     * The set rejects duplicates; the list keeps registration order for list() and values().
     */
    private static Set<SimpleType> simpleTypes = new HashSet<SimpleType>();
    private static ArrayList<SimpleType> simpleTypeList = new ArrayList<SimpleType>();
    
    static {
        // This order is the order of list() and values(), with STRING first and QNAME last.
        add(STRING);
        add(INT);
        add(LONG);
        add(INTEGER);
        add(DECIMAL);
        add(BOOLEAN);
        add(DOUBLE);
        add(FLOAT);
        add(DATE);
        add(DATETIME);
        add(TIME);
        add(DURATION);
        add(BASE64BINARY);
        add(QNAME);
    }
    
    private static void add(SimpleType type) {
        // Set.add returns false for an element already present, so each type enters the list once;
        // if two constants were the same object, or both null, only the first is kept.
        if (simpleTypes.add(type))
            simpleTypeList.add(type);
    }
    
    public static List<BaseType> list() {
        // Returns a new list with 10 spare slots, so callers can append without touching the
        // registry.
        List<BaseType> result = new ArrayList<BaseType>(simpleTypeList.size() + 10);
        result.addAll(simpleTypeList);
        return result;
    }
    
    public static SimpleType[] values() {
        SimpleType[] array = new SimpleType[simpleTypeList.size()];
        return simpleTypeList.toArray(array);
    }
    
    /**
     * Returns a fresh copy; SimpleType.getSubtypes and getSupertypes iterate it.
     */
    public static Set<SimpleType> all() {
        Set<SimpleType> result = new HashSet<SimpleType>();
        result.addAll(simpleTypes);
        return result;
    }

    /**
     * Retrieves a type by Java class, or null if no simple type matches.
     */
    public static final SimpleType getType(Class<?> cls) {
        // Both primitive and wrapper classes map to one type, for example int.class and
        // Integer.class both give INT. Any XMLGregorianCalendar subclass gives DATETIME, never
        // DATE or TIME. A class matching no branch, such as Short.class, gives null.
        if (cls == String.class)
            return STRING;
        else if (cls == BigInteger.class)
            return INTEGER;
        else if (cls == long.class || cls == Long.class)
            return LONG;
        else if (cls == int.class || Integer.class.isAssignableFrom(cls))
            return INT;
        else if (cls == boolean.class || cls == Boolean.class)
            return BOOLEAN;
        else if (cls == float.class || cls == Float.class)
            return FLOAT;
        else if (cls == double.class || cls == Double.class)
            return DOUBLE;
        else if (cls == BigDecimal.class)
            return DECIMAL;
        else if (XMLGregorianCalendar.class.isAssignableFrom(cls))
            return DATETIME;
        else if (cls == Duration.class)
            return DURATION;
        else if (cls == Base64Binary.class)
            return BASE64BINARY;
        else if (cls == PrefixedName.class)
            return QNAME;
        else
            return null;
    }

    /**
     * Retrieves a type for the given object, equivalent to {@code getType(object.getClass())}.
     */
    public static SimpleType getType(Object object) {
        // The object must be non-null, since getClass on null throws NullPointerException.
        return getType(object.getClass());
    }
    
    // The casts below throw an exception if the value does not have a matching type.
    
    public static BigInteger castINTEGER(Object value) {
        // A String is parsed in base 10. Any other value must be a Number, else a
        // ClassCastException follows; it goes through longValue, so a Double of 3.9 becomes 3.
        if (value instanceof String) {
            String sVal = (String) value;
            return new BigInteger(sVal);
        }
        else if (value instanceof BigInteger)
            return (BigInteger) value;
        else {
            Number number = (Number) value;
            return BigInteger.valueOf(number.longValue());
        }
    }

    public static BigDecimal castDECIMAL(Object value) {
        if (value instanceof String) {
            String sVal = (String) value;
            return new BigDecimal(sVal);
        }
        else if (value instanceof BigDecimal)
            return (BigDecimal) value;
        else if (value instanceof BigInteger)
            return new BigDecimal((BigInteger) value);
        else if (value instanceof Double || value instanceof Float) {
            // BigDecimal.valueOf uses the double's string form, so a Float 0.1f widens to
            // 0.10000000149011612 rather than 0.1.
            Number number = (Number) value;
            return BigDecimal.valueOf(number.doubleValue());
        }
        else {
            // Remaining Numbers go through longValue, for example Integer 5 gives 5; a non-Number
            // throws ClassCastException.
            Number number = (Number) value;
            return BigDecimal.valueOf(number.longValue());
        }
    }
    /**
     * Unboxes castLong's result, so a null input leads to NullPointerException.
     */
    public static long castLONG(Object value) {
        return castLong(value);
    }

    public static Long castLong(Object value) {
	    if (value instanceof String) {
	        String sVal = (String) value;
	        return new Long(sVal);
	    }
	    else {
	        // Any Number is narrowed, for example Double 2.7 gives 2.
	        Number number = (Number) value;
	        return number.longValue();
	    }
    }

    public static int castINT(Object value) {
        return castInt(value);
    }

    public static Integer castInt(Object value) {
        if (value instanceof String) {
            String sVal = (String) value;
            return new Integer(sVal);
        }
        else {
            // intValue keeps only the low 32 bits: Long 4294967297 gives 1.
            Number number = (Number) value;
            return number.intValue();
        }
    }

    public static boolean castBOOLEAN(Object value) {
        return castBoolean(value);
    }

    public static Boolean castBoolean(Object value) {
        if (value instanceof String) {
            String sVal = (String) value;
            // Only the exact lowercase words and the digits 1 and 0 are accepted; "TRUE" or "yes"
            // throws IllegalArgumentException. Non-String input must already be a Boolean.
            if (sVal.equals("true") || sVal.equals("1"))
                return Boolean.TRUE;
            else if (sVal.equals("false") || sVal.equals("0"))
                return Boolean.FALSE;
            else // not a boolean type
                throw new IllegalArgumentException("expected 'true' or 'false'");
        }
        else
            return (Boolean) value;
    }

    
    /**
     * Accepts only String, Float or Double; an Integer throws ClassCastException, unlike castLong,
     * which takes any Number.
     */
    public static double castDOUBLE(Object value) {
        if (value instanceof String) {
            String sVal = (String) value;
            return Double.parseDouble(sVal);
        }
        else if (value instanceof Float) {
            Float fval = (Float) value;
            return fval.doubleValue();
        } else {
            Double dval = (Double) value;
            return dval.doubleValue();
        }
    }

    public static Double castDouble(Object value) {
        if (value instanceof String) {
            String sVal = (String) value;
            return new Double(sVal);
        }
        else if (value instanceof Float) {
            Float fval = (Float) value;
            return fval.doubleValue();
        } else {
            return (Double) value;
        }
    }

    public static float castFLOAT(Object value) {
        return castFloat(value);
    }

    /**
     * A Double or Integer input throws ClassCastException; there is no numeric narrowing here.
     */
    public static Float castFloat(Object value) {
        if (value instanceof String) {
            String sVal = (String) value;
            return new Float(sVal);
        } else {
            return (Float) value;
        }
    }

    public static XMLGregorianCalendar castDATE(Object value) {
        return castDatetime(value);
    }

    public static XMLGregorianCalendar castTIME(Object value) {
        return castDatetime(value);
    }

    public static XMLGregorianCalendar castDATETIME(Object value) {
        return castDatetime(value);
    }

    /**
     * Shared by date, time and dateTime. The string must be in XML lexical form; the factory
     * rejects an invalid one with IllegalArgumentException.
     */
    public static XMLGregorianCalendar castDatetime(Object value) {
        if (value instanceof String) {
            String lexicalRepresentation = (String) value;
            DatatypeFactory factory = getFactory();
            if (factory != null)
                return factory.newXMLGregorianCalendar(lexicalRepresentation);
            return null;
        }
        else {
            return (XMLGregorianCalendar) value;
        }
    }
    
    public static Duration castDURATION(Object value) {
        if (value instanceof String) {
            String lexicalRepresentation = (String) value;
            DatatypeFactory factory = getFactory();
            if (factory != null)
                return factory.newDuration(lexicalRepresentation);
            return null;
        } else {
            return (Duration) value;
        }
    }
    
    public static Base64Binary castBASE64BINARY(Object value) throws IllegalArgumentException {
        if (value instanceof String) {
            String str = (String) value;
            // A null result from Base64.decode is taken as invalid input and becomes an
            // IllegalArgumentException.
            byte[] decoded = Base64.decode(str);
            if (decoded == null)
                throw new IllegalArgumentException("Invalid base64 encoded string");
            return new Base64Binary(decoded);
        } else {
            return (Base64Binary) value;
        }
    }

    public static PrefixedName castQNAME(Object value) {
        if (value instanceof String) {
            String prefixed = (String) value;
            int colonIdx = prefixed.indexOf(':');
            // The split is at the first colon: "xs:int" gives prefix "xs" and local name "int",
            // and "a:b:c" gives "a" and "b:c". A leading colon, as in ":x", is not a prefix, so
            // the whole string becomes the local name with a null prefix.
            if (colonIdx > 0) {
                String prefix = prefixed.substring(0, colonIdx);
                String localName = prefixed.substring(colonIdx+1);
                return new PrefixedName(prefix, localName);
            } else {
                return new PrefixedName(null, prefixed);
            }
        } else {
            return (PrefixedName) value;
        }
    }
    
}
