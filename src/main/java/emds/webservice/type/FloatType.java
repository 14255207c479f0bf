/*
 * Reads float and Float values from element text with Float.parseFloat, under the schema name
 * decimal. Malformed text throws an unwrapped unchecked exception.
 */
package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;

public class FloatType extends SimpleType
{
  private static Class<?>[] TYPE = new Class<?>[]{float.class, Float.class};

  public FloatType()
  {
    super("decimal", TYPE, false, false);
  }

  @Override
  public Object readObject(ObjectReader objectReader) throws WSException
  {
    return Float.parseFloat(objectReader.readContent());
  }
}
