package emds.util.type;

import emds.epi.decl.server.message.Message;

import java.util.ArrayList;
import java.util.List;

public class ArgumentTypes
{
  public static final SimpleType STRING = SimpleTypes.STRING;
  public static final SimpleType DECIMAL = SimpleTypes.DECIMAL;
  public static final SimpleType INTEGER = SimpleTypes.INTEGER;
  public static final SimpleType INT = SimpleTypes.INT;
  public static final SimpleType BOOLEAN = SimpleTypes.BOOLEAN;
  public static final SimpleType LONG = SimpleTypes.LONG;
  public static final SimpleType DOUBLE = SimpleTypes.DOUBLE;
  public static final SimpleType FLOAT = SimpleTypes.FLOAT;
  public static final SimpleType DATE = SimpleTypes.DATE;
  public static final SimpleType DATETIME = SimpleTypes.DATETIME;
  public static final SimpleType TIME = SimpleTypes.TIME;
  public static final SimpleType DURATION = SimpleTypes.DURATION;
  public static final SimpleType BASE64BINARY = SimpleTypes.BASE64BINARY;
  /**
   * Calling BaseType.lookup initializes BaseType first, and its static block registers "message"
   * as an ArgumentType.
   */
  public static final ArgumentType MESSAGE = ArgumentType.lookup("message");

  private static List<ArgumentType> types =
    new ArrayList<ArgumentType>();

  static
  {
    // Order of values(): the simple types in SimpleTypes.list() order, then MESSAGE last. Every
    // listed type must be a SimpleType or the cast throws.
    for (BaseType t: SimpleTypes.list())
      add((SimpleType) t);
    add(MESSAGE);
  }
  
  private static void add(ArgumentType type)
  {
    types.add(type);
  }


  /** Returns all known argument types.
   *  @return array with all argument types.
  */
  public static ArgumentType[] values()
  {
    // Returns a fresh array, so callers cannot change the list through it.
    ArgumentType[] r = new ArgumentType[types.size()];
    return types.toArray(r);
  }


  /** Returns the corresponding argument type for the given Java class.
   *  Message classes map to {@link #MESSAGE}, all others are resolved
   *  by {@link SimpleTypes#getType(Class)}.
   *  @param cls the Java class.
   *  @return type.
   */
  public static final ArgumentType getArgType(Class<?> cls)
  {
    // Subclasses and implementations of Message also map to MESSAGE. cls must not be null.
    if (Message.class.isAssignableFrom(cls))
      return ArgumentTypes.MESSAGE;
    return SimpleTypes.getType(cls);
  }
}
