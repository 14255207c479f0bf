package emds.epi.impl.serverstate;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import javax.xml.namespace.QName;

/**
 * A converter for {@link QName}s which are no valid class names.
 */
public class QNameSerConverter implements Converter {

    final static String NAMESPACE = "namespaceURI";

    final static String LOCALPART = "localPart";

    final static String PREFIX = "prefix";

    /**
     * Writes three child nodes in fixed order: namespace, local part, prefix.
     */
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        QName value = (QName) source;
        writer.startNode(NAMESPACE);
        writer.setValue(value.getNamespaceURI());
        writer.endNode();
        writer.startNode(LOCALPART);
        writer.setValue(value.getLocalPart());
        writer.endNode();
        writer.startNode(PREFIX);
        writer.setValue(value.getPrefix());
        writer.endNode();
    }

    /**
     * Unmarshal a value.
     */
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String namespace;
        String localpart;
        String prefix;

        // Children are read by position, not by name, so this order must match marshal exactly.
        reader.moveDown();
        namespace = reader.getValue();
        reader.moveUp();
        reader.moveDown();
        localpart = reader.getValue();
        reader.moveUp();
        reader.moveDown();
        prefix = reader.getValue();
        reader.moveUp();
        return new QName(namespace, localpart, prefix);
    }

    /**
     * Checks if converter can convert the desired {@link Class} instance.
     * @param theClass The class of the object that want's to be converted.
     */
    public boolean canConvert(Class theClass) {
        // Exact class match only; subclasses of QName are not taken by this converter.
        return theClass == QName.class;
    }
}
