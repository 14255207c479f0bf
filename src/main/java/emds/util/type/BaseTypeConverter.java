/*
 * XStream converter that writes a BaseType, or a subclass of it, as its type name text and reads
 * it back by looking that name up in BaseType's shared name-to-type registry.
 */
package emds.util.type;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class BaseTypeConverter
  implements Converter
{

  @SuppressWarnings("rawtypes")
@Override
  public boolean canConvert(Class type)
  {
    return BaseType.class.isAssignableFrom(type);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer,
      MarshallingContext context)
  {
    BaseType type = (BaseType) source;

    writer.setValue(type.getTypename());
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public Object unmarshal(HierarchicalStreamReader reader,
    UnmarshallingContext context)
  {
    String uname = reader.getValue();
    // A name that was never registered with addType comes back as null rather than throwing.
    return BaseType.lookup(uname);
  }
}
