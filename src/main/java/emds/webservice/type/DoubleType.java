/*
 * Reads double and Double values from element text with Double.parseDouble, under the schema name
 * decimal.
 */
package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;

public class DoubleType extends SimpleType
{
  private static Class<?>[] TYPE = new Class<?>[]{double.class, Double.class};

  public DoubleType()
  {
    super("decimal", TYPE, false, false);
  }

  @Override
  public Object readObject(ObjectReader objectReader) throws WSException
  {
    // Malformed text raises an unchecked exception that is not wrapped in WSException.
    return Double.parseDouble(objectReader.readContent());
  }
}
