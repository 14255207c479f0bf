package emds.util.type;

/**
 * Predefined core type.
 *
 */
public class PredefinedType extends BaseType
{

  /**
   * Creates a predefined type.
   *
   * @param typename a unique type name
   * @param javaClass the java class to wrap
   * @param base the base type.
   * @param defaultValue The given default value of the given class.
   */
  protected PredefinedType(String typename, Class<?> javaClass, BaseType base, Object defaultValue)
  {
    // The protected constructor limits creation to subclasses and the emds.util.type package.
    super(typename, javaClass, base, defaultValue);
  }
}
