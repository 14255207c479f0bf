/*
 * Maps emds.util.type.SimpleType values to xsd:string elements, reading and writing them as their
 * type name text.
 */
package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;
import emds.webservice.transformer.ObjectWriter;

/**
 * ORC specific simple type handling. The Type SimpleType will be converted into
 * a related string.
 * 
 * 
 */
public class OrcSimpleType extends SimpleType {

    /**
     * The first entry becomes the Java type of this WSType through the SimpleType constructor, and
     * isAssignable accepts a class assignable to either entry.
     */
    private static Class<?>[] TYPE = { emds.util.type.SimpleType.class, Long.class };

    /**
     * Simple constructor
     */
    public OrcSimpleType() {
        // Not an object type and cannot carry null, so inside a container this element is
        // required.
        super("string", TYPE, false, false);
    }

    /** {@inheritDoc} */
    @Override
    public Object readObject(final ObjectReader objectReader) throws WSException {
        String typeName = objectReader.readContent();

        // The element text is passed to lookup of emds.util.type.SimpleType, matching the
        // getTypename text written below.
        return emds.util.type.SimpleType.lookup(typeName);
    }

    /** {@inheritDoc} */
    @Override
    public void writeObject(final ObjectWriter objectEmitter, final Object object)
            throws WSException {
        emds.util.type.SimpleType type = (emds.util.type.SimpleType) object;

        objectEmitter.writeContent(type.getTypename());
    }

}
