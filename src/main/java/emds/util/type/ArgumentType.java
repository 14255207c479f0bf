package emds.util.type;

import emds.epi.decl.server.message.Message;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

public class ArgumentType extends PredefinedType
{

  /** Create a new argument type.
   *  @param typename name of the new type. 
   *  @param javaClass the corresponding Java class.
   *  @param base the base type.
   *  @param defaultValue default value.
   */
  public ArgumentType(String typename, Class<?> javaClass,
                  BaseType base, Object defaultValue)
  {
    super(typename, javaClass, base, defaultValue);
  }


  /** Return argument type with specified name.
   *  @param typename name of the argument type.
   *  @return argument type, if exists, else null.
  */
  public static ArgumentType lookup(String typename)
  {
    // A name that is registered but is not an ArgumentType also yields null.
    BaseType t = BaseType.lookup(typename);
    if (t instanceof ArgumentType)
      return (ArgumentType)t;
    return null;
  }


  public boolean hasPrimitiveClass()
  {
    return false;
  }


  public Object cast(Object val)
  {
    // Only MESSAGE casts. A value that is not a Message throws ClassCastException here. Any other
    // type that does not override this returns null.
    if (this == ArgumentTypes.MESSAGE)
      return (Message)val;
    return null;
  }


  /**
   * The only supertype reported is the type itself, as a new one-element array on each call.
   */
  public ArgumentType[] getSupertypes()
  {
    ArgumentType[] r = new ArgumentType[1];
    r[0] = this;
    return r;
  }


  /**
   * One-element view holding just this type. contains compares by identity, not equals.
   */
  public Set<ArgumentType> getSubtypes()
  {
    return new AbstractSet<ArgumentType>()
    {
      @Override
      public boolean contains(Object arg)
      {
        return ArgumentType.this == arg;
      }

      @Override
      public Iterator<ArgumentType> iterator()
      {
        return new Iterator<ArgumentType>()
        {
          ArgumentType val = ArgumentType.this;

          @Override
          public boolean hasNext()
          {
            return val != null;
          }

          @Override
          public ArgumentType next()
          {
            ArgumentType r = val;
            // Yields this type once, then hasNext turns false.
            val = null;
            return r;
          }

          @Override
          public void remove()
          {
            // Only ends this iteration; the set itself is unchanged.
            val = null;
          }
        };
      }

      @Override
      public int size()
      {
        return 1;
      }
    };
  }

}
