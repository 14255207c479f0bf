/*
 * XStream converter that stores a QName as element text using QName.toString and restores it with
 * QName.valueOf. These two read and write the same form, with the namespace URI in braces before
 * the local part, so the namespace survives a round trip.
 */
package emds.epi.decl.modell.wadl;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import javax.xml.namespace.QName;

public class QNameConverter implements Converter {

    public boolean canConvert(Class cls) {
        return cls == QName.class;
    }

    public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {
        QName value = (QName) obj;
        writer.setValue(value.toString());
    }

    @Override
    public QName unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)  {
        String repr = reader.getValue();
        return QName.valueOf(repr);
    }

}
