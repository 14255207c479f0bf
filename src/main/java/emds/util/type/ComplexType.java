package emds.util.type;

public class ComplexType extends PredefinedType
{

  protected ComplexType(String typename, Class<?> javaClass,
      BaseType base, Object defaultValue)
  {
    super(typename, javaClass, base, defaultValue);
  }


  /** Lookup a complex type by name.
   *  @param typename name of the type.
   *  @return the corresponding complex type or null.
   */
  public static ComplexType lookup(String typename)
  {
    // A name registered as a simple or argument type also yields null.
    BaseType t = BaseType.lookup(typename);
    if (t instanceof ComplexType)
      return (ComplexType)t;
    return null;
  }
}
