/*
 * Reads long and Long values from element text with Long.parseLong, under the schema name long.
 * Malformed or out-of-range text throws an unwrapped NumberFormatException.
 */
package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;

public class LongType extends SimpleType
{
  private static Class<?>[] TYPE = new Class<?>[]{long.class, Long.class};

  public LongType()
  {
    super("long", TYPE, false, false);
  }

  @Override
  public Object readObject(ObjectReader objectReader) throws WSException
  {
    return Long.parseLong(objectReader.readContent());
  }
}
