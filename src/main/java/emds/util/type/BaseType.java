package emds.util.type;

import emds.epi.decl.server.esb.ServiceSignal;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.security.PrincipalReference;
import emds.epi.decl.server.security.UserInfo;
import emds.epi.decl.service.DynamicEndpoint;
import emds.mapping.type.PrefixedName;
import emds.util.Base64Binary;
import emds.util.PropertyMap;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The class BaseType defines the root for all other types and defines a
 * minimum capability. EPI types should be finite with respect to their Java
 * representation. For more complex behavior please refer to the specialized
 * subclasses.
 */
public class BaseType
{
  public static final String TYPE_NAME_STRING = "string";
  public static final String TYPE_NAME_MESSAGE = "message";
  public static final String TYPE_NAME_MESSAGE_LIST = "messagelist";

  private static HashMap<String,BaseType> nameToTypeMap =
    new HashMap<String,BaseType>();


  static
  {
    addType(new ComplexType("any", Object.class, null, null));

    addType(new ComplexType("messagelist", MessageList.class,
        lookup("any"), null));
    addType(new ComplexType("error", ErrorObject.class,
        lookup("any"), null));
    addType(new ComplexType("signal", ServiceSignal.class,
        lookup("any"), null));
    addType(new ComplexType("endpoint", DynamicEndpoint.class,
        lookup("any"), null));
    addType(new ComplexType("UserInfo", UserInfo.class,
        lookup("any"), null));
    addType(new ComplexType("SecurityPrincipal", PrincipalReference.class,
        lookup("any"), null));
    addType(new ComplexType("PropertyMap", PropertyMap.class,
            lookup("any"), null));

    addType(new SimpleType(TYPE_NAME_STRING, String.class,
        lookup("any"), ""));
    addType(new SimpleType("base64Binary", Base64Binary.class,
        lookup(TYPE_NAME_STRING), new Base64Binary()));
    addType(new SimpleType("decimal", BigDecimal.class,
        lookup(TYPE_NAME_STRING), BigDecimal.ZERO));
    addType(new SimpleType("integer", BigInteger.class,
        lookup("decimal"), BigInteger.ZERO));
    addType(new SimpleType("long", Long.class, long.class,
        lookup("integer"), new Long(0L)));
    addType(new SimpleType("int", Integer.class, int.class,
        lookup("long"), new Integer(0)));
    addType(new SimpleType("double", Double.class, double.class,
        lookup(TYPE_NAME_STRING), new Double(0.0)));
    addType(new SimpleType("float", Float.class, float.class,
        lookup("double"), new Float(0.0f)));
    addType(new SimpleType("boolean", Boolean.class, boolean.class,
        null, Boolean.FALSE));
    addType(new SimpleType("date", XMLGregorianCalendar.class,
        lookup(TYPE_NAME_STRING), null));
    addType(new SimpleType("dateTime", XMLGregorianCalendar.class,
        lookup(TYPE_NAME_STRING), null));
    addType(new SimpleType("time", XMLGregorianCalendar.class,
        lookup(TYPE_NAME_STRING), null));
    addType(new SimpleType("duration", Duration.class,
        lookup(TYPE_NAME_STRING), null));
    addType(new SimpleType("QName", PrefixedName.class,
          lookup(TYPE_NAME_STRING), null));

    addType(new ArgumentType("message", Message.class,
        lookup("any"), null));
  } // static code block


  /** Add new type to the global type mapping. */
  public static void addType(BaseType baseType)
  {
    nameToTypeMap.put(baseType.getTypename(), baseType);
  }


  private String typename;
  private BaseType baseType;
  private Class<?> javaClass;
  private Object defaultValue;

  public BaseType(String typename, Class<?> javaClass, BaseType base,
                  Object defaultValue)
  {
    this.typename = typename;
    this.javaClass = javaClass;
    this.baseType = base;
    this.defaultValue = defaultValue;
  }  // BaseType(String, Class, BaseType, Object)


  /** Return a default value for this type. Especially useful for container
   *  instances (needed for Java generics where only objects may be used).
   *  @return default value.
  */
  public Object getDefault()
  {
    return defaultValue;
  }


  /** Find a base type by name.
   *  @param typeName name of the type.
   *  @return the corresponding type or null.
   */
  public static BaseType lookup(String typeName)
  { return nameToTypeMap.get(typeName); }


  public String getTypename()
  { return typename; }


  public final String toString()
  { return typename; }


  /** Return the java representation for this type.
   */
  public final Class<?> getJavaClass()
  {
    return javaClass;
  }  // getJavaClass()


  /** Return the java representation for this type.
   * @param hasOptValue not used here; subclasses may take it into account.
   * @return the java class.
   */
  public Class<?> getJavaClass2(boolean hasOptValue)
  {
    return javaClass;
  }


  /** Test if the given type is assignable to the current type.
   * @param sourceType test type (source of assignment).
   * @return true, if sourceType is assignable to this type (so this is a
   *   generalized version of sourceType).
   */
  public boolean isAssignableFrom(BaseType sourceType)
  {
    return sourceType.isSubtype(this);
  }


  /** Test if this type is a subtype of the given base type.
   * @param supertype the possible supertype.
   * @return true, if this type equals supertype or is derived from it.
   */
  public boolean isSubtype(BaseType supertype)
  {
    return supertype == this || (baseType != null && baseType.isSubtype(supertype));
  }
 
}
