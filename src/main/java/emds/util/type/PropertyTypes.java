package emds.util.type;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Enables the use of the following shortcuts through a static import:
 * <pre>
 * STRING, DECIMAL, INT, BOOLEAN, and ANY
 * </pre>
 */
public class PropertyTypes {
    
    /** Shortcut for {@link SimpleTypes#STRING} */
    public static final SimpleType STRING = SimpleTypes.STRING;
    /** Shortcut for {@link SimpleTypes#DECIMAL} */
    public static final SimpleType DECIMAL = SimpleTypes.DECIMAL;
    /** Shortcut for {@link SimpleTypes#INTEGER} */    
    public static final SimpleType INTEGER = SimpleTypes.INTEGER;
    /** Shortcut for {@link SimpleTypes#INT} */    
    public static final SimpleType INT = SimpleTypes.INT;
    /** Shortcut for {@link SimpleTypes#BOOLEAN} */
    public static final SimpleType BOOLEAN = SimpleTypes.BOOLEAN;
    /** Shortcut for {@link ComplexType} "any" */
    public static final ComplexType ANY = ComplexType.lookup("any");
    /** Shortcut for {@link ComplexType} "messagelist" */
    public static final ComplexType MESSAGELIST = ComplexType.lookup("messagelist");
    /** Shortcut for {@link ComplexType} "endpoint" */
    public static final ComplexType ENDPOINT = ComplexType.lookup("endpoint");
    /** Shortcut for {@link ComplexType} "error" */
    public static final ComplexType ERROR = ComplexType.lookup("error");
    /** Shortcut for {@link ComplexType} "signal" */
    public static final ComplexType SIGNAL = ComplexType.lookup("signal");
    /** Shortcut for {@link ComplexType} "UserInfo" */
    public static final ComplexType USERINFO = ComplexType.lookup("UserInfo");
    /** Shortcut for {@link ComplexType} "SecurityPrincipal" */
    public static final ComplexType PRINCIPAL = ComplexType.lookup("SecurityPrincipal");
    /** Shortcut for {@link ComplexType} "PropertyMap" */
    public static final ComplexType PROPERTYMAP = ComplexType.lookup("PropertyMap");
    /** Shortcut for {@link ArgumentType} "message" */
    public static final ArgumentType MESSAGE = ArgumentType.lookup("message");
    /** Shortcut for {@link SimpleTypes#LONG} */
    public static final SimpleType LONG = SimpleTypes.LONG;
    /** Shortcut for {@link SimpleTypes#DOUBLE} */
    public static final SimpleType DOUBLE = SimpleTypes.DOUBLE;
    /** Shortcut for {@link SimpleTypes#FLOAT} */
    public static final SimpleType FLOAT = SimpleTypes.FLOAT;
    /** Shortcut for {@link SimpleTypes#DATE} */
    public static final SimpleType DATE = SimpleTypes.DATE;
    /** Shortcut for {@link SimpleTypes#DATETIME} */
    public static final SimpleType DATETIME = SimpleTypes.DATETIME;
    /** Shortcut for {@link SimpleTypes#TIME} */
    public static final SimpleType TIME = SimpleTypes.TIME;
    /** Shortcut for {@link SimpleTypes#DURATION} */
    public static final SimpleType DURATION = SimpleTypes.DURATION;
    /** Shortcut for {@link SimpleTypes#BASE64BINARY} */
    public static final SimpleType BASE64BINARY = SimpleTypes.BASE64BINARY;
    
    // The set of property datatypes is fixed, there is no way to add types.
    
    private static Set<PredefinedType> propertyTypes = new HashSet<PredefinedType>();
    /**
     * The set rejects duplicates and the list keeps first-registration order; add keeps the two in
     * step.
     */
    private static ArrayList<PredefinedType> propertyTypeList = new ArrayList<PredefinedType>();

    static {
        // Registration order here is the order values() returns. ENDPOINT is declared but not
        // registered, so it is absent from values(), all() and defaultImports().
        add(STRING);
        add(INT);
        add(LONG);
        add(INTEGER);
        add(DECIMAL);
        add(BOOLEAN);
        add(ANY);
        add(MESSAGE);
        add(MESSAGELIST);
        add(ERROR);
        add(SIGNAL);
        add(USERINFO);
        add(PRINCIPAL);
        add(DOUBLE);
        add(FLOAT);
        add(DATE);
        add(DATETIME);
        add(TIME);
        add(DURATION);
        add(BASE64BINARY);
        add(PROPERTYMAP);
    }
    
    /**
     * A type already present is skipped, so the list never holds a duplicate.
     */
    private static void add(PredefinedType type) {
        if (propertyTypes.add(type))
            propertyTypeList.add(type);
    }

    /**
     * Returns a new array on each call, so callers may change it without touching the registry.
     */
    public static BaseType[] values() {
        BaseType[] array = new BaseType[propertyTypeList.size()];
        return propertyTypeList.toArray(array);
    }
    
    /**
     * Returns the registry set itself, not a copy; anything a caller adds or removes changes what
     * all() and defaultImports() see.
     */
    public static Set<PredefinedType> all() {
        return propertyTypes;
    }
    
    /**
     * Returns the non-primitive Java classes of all property types.
     */
    public static Class<?>[] defaultImports() {
        // Counts first, then fills; both loops walk the same unchanged set, so i ends exactly at
        // count. getJavaClass2(false) yields the primitive class where one exists, so those types
        // are left out.
        Class<?>[] defaultImps = null;
        int i = 0;
        int count = 0;
        for (PredefinedType type : propertyTypes)
            if (!type.getJavaClass2(false).isPrimitive())
                count++;
        defaultImps = new Class[count];
        
        for (PredefinedType type : propertyTypes)
            if (!type.getJavaClass2(false).isPrimitive())
                defaultImps[i++] = type.getJavaClass2(false);
        // Order follows HashSet iteration, not registration order.
        return defaultImps;
   }
    
}
