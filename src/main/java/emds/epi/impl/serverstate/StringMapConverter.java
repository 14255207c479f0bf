package emds.epi.impl.serverstate;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

/**
 * XStream converter writing a map of strings as one element per entry, sorted by key:
 * <code>&lt;entry key="name"&gt;value&lt;/entry&gt;</code>. Reads such a list back into a map.
 */
public class StringMapConverter implements Converter
{
    static final String ATTRIBUTE_KEY = "key";

    private final String entryName;

    /**
     * @param entryName the element name of an entry
     */
    public StringMapConverter(String entryName)
    {
        this.entryName = entryName;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class type)
    {
        return type != null && Map.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        Map<String, String> sorted = new TreeMap<String, String>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) source).entrySet())
        {
            sorted.put(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
        }
        for (Map.Entry<String, String> entry : sorted.entrySet())
        {
            writer.startNode(entryName);
            writer.addAttribute(ATTRIBUTE_KEY, entry.getKey());
            writer.setValue(entry.getValue());
            writer.endNode();
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        Map<String, String> result = createMap(context.getRequiredType());
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            result.put(reader.getAttribute(ATTRIBUTE_KEY), reader.getValue());
            reader.moveUp();
        }
        return result;
    }

    /**
     * Creates an empty map of the type to read, or a sorted map if that type cannot be created.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Map<String, String> createMap(Class type)
    {
        if (type != null && Map.class.isAssignableFrom(type) && !type.isInterface()
                && !Modifier.isAbstract(type.getModifiers()))
        {
            try
            {
                return (Map<String, String>) type.getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException | RuntimeException e)
            {
                // no public default constructor (e.g. an unmodifiable map): use a sorted map
            }
        }
        return new TreeMap<String, String>();
    }
}
