package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;

/**
 * Representation of a short type in Java and in XMLSchema.
 * 
 */
public class ShortType extends SimpleType {

    private static Class<?>[] TYPE = { short.class, Short.class };

    public ShortType() {
        super("short", TYPE, false, false);
    }

    /** {@inheritDoc} */
    @Override
    public Object readObject(final ObjectReader objectReader) throws WSException {
        // Non-numeric or out-of-range content, e.g. "40000", throws NumberFormatException rather
        // than WSException.
        return Short.parseShort(objectReader.readContent());
    }
}
