/*
 * Reads int and Integer values from element text with Integer.parseInt, under the schema name
 * integer. Malformed text or text outside the int range, such as "2147483648", throws
 * NumberFormatException.
 */
package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;

public class IntType extends SimpleType
{
  private static Class<?>[] TYPE = new Class<?>[]{int.class, Integer.class};

  public IntType()
  {
    super("integer", TYPE, false, false);
  }

  @Override
  public Object readObject(ObjectReader objectReader) throws WSException
  {
    return Integer.parseInt(objectReader.readContent());
  }
}
