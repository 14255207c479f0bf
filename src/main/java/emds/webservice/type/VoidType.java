/*
 * Represents a void Java return type that has no schema and no data, so each of its methods does
 * nothing. Operation.emitSchema tests for this type and writes an empty response complexType
 * itself.
 */
package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;
import emds.webservice.transformer.ObjectWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Representation of a void parameter
 *
 */
public class VoidType extends WSType {

    public VoidType() {
        super(void.class);
    }
    
	/** {@inheritDoc} */
	@Override
	public boolean isContainerType() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void emitSchema(XMLStreamWriter streamWriter)
			throws XMLStreamException {
	}

	/** {@inheritDoc} */
	@Override
	public Object readObject(ObjectReader objectEmitter) throws WSException {
		// No content is read; the caller gets null as the result of a void call.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void writeObject(ObjectWriter objectEmitter, Object object) throws WSException {
	}

}
