/*
 * Maps javax.xml.namespace.QName to xsd:QName, writing its toString form and parsing it back with
 * QName.valueOf.
 */
package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;
import emds.webservice.transformer.ObjectWriter;

import javax.xml.namespace.QName;

/**
 * Representation of a QName type.
 * 
 */
public class QNameType extends SimpleType {

    private static Class<?>[] TYPE = { QName.class };

    public QNameType() {
        super("QName", TYPE, false, false);
    }

    /** {@inheritDoc} */
    @Override
    public Object readObject(ObjectReader objectReader) throws WSException {
        // QName.valueOf reads the toString form, e.g. {urn:a}b gives namespace urn:a and local
        // part b; text without braces becomes a local part with no namespace.
        return QName.valueOf(objectReader.readContent());
    }

    /** {@inheritDoc} */
    @Override
    public void writeObject(ObjectWriter objectEmitter, Object object) throws WSException {
        if (object != null) {
            objectEmitter.writeContent(object.toString());
        }
        else {
            // SimpleType.writeObject writes nothing for null, so the element stays empty.
            super.writeObject(objectEmitter, null);
        }
    }
}
