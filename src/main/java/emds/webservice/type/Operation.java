package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;
import emds.webservice.transformer.ObjectWriter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Wraps one reflected Java method. Both message root elements are named after the method, e.g. a
 * method "find" uses "find.Request" and "find.Response".
 */
public class Operation {

    private List<WSElement> formalParameters = new ArrayList<WSElement>();
    private Method method;
    private WSElement resultElement;

    /**
     * Creates a new operation object. The operation object is based on a Java
     * method. This java method can be called with different parameter depending
     * on the generated XML schema element.
     *
     * @param method
     */
    public Operation(final Method method) {
        this.method = method;
    }

    /**
     * Adds a new parameter to the operation. The parameters are in the order as
     * the method signature contains them.
     * 
     * @param element
     *            New element of a new parameter.
     */
    public void addParameter(final WSElement element) {
        formalParameters.add(element);
    }

    /**
     * Return the return type of the operation;
     * 
     * @return
     */
    public WSType getReturnType() {
        // resultElement stays null until setReturnType is called, so this and every method that
        // reads it throws NullPointerException before then.
        return resultElement.getType();
    }

    public String getName() {
        return method.getName();
    }

    /**
     * Sets the return type of the operation.
     * 
     * @param returnType
     */
    public void setReturnType(final WSType returnType) {
        // returnType must not be null, because the WSElement constructor calls setParent on it.
        // The element is standalone, so a SimpleType result gets no minOccurs/maxOccurs
        // attributes.
        resultElement = new WSElement("result", returnType, returnType instanceof ArrayType,
                true, "Return valalue of " + method.getName());
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Method: " + method.getName() + "\n");
        result.append("Return: "
                + (resultElement.getType() != null ? resultElement.getType().toString() : "void"));
        result.append("\n");
        result.append("Parameters\n");

        for (WSElement element : formalParameters) {
            result.append(" - " + element.toString());
            result.append("\n");
        }

        return result.toString();
    }

    /**
     * Emits the XML schema definitions for the operation.
     * 
     * @param streamWriter
     *            Stream to emit the schema into.
     * @throws XMLStreamException
     *             if an error occures.
     */
    public void emitSchema(final XMLStreamWriter streamWriter) throws XMLStreamException {
        streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "element");
        streamWriter.writeAttribute("name", method.getName() + ".Request");

        // A method without parameters still gets an empty complexType, so the Request element
        // always exists in the schema.
        if (formalParameters.size() > 0) {
            streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "complexType");
            streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "sequence");

            for (WSElement element : formalParameters) {
                element.emitSchema(streamWriter);
            }

            streamWriter.writeEndElement(); // sequence
            streamWriter.writeEndElement(); // complexType
        }
        else {
            streamWriter.writeEmptyElement("http://www.w3.org/2001/XMLSchema", "complexType");
        }

        streamWriter.writeEndElement(); // element

        streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "element");
        streamWriter.writeAttribute("name", method.getName() + ".Response");

        // A void result gets an empty complexType. Otherwise the type's schema goes into a single
        // "result" child written here directly, so no documentation is injected for it.
        if (resultElement.getType() == null || resultElement.getType() instanceof VoidType) {
            streamWriter.writeEmptyElement("http://www.w3.org/2001/XMLSchema", "complexType");
        }
        else {
            streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "complexType");
            streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "sequence");

            streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "element");
            streamWriter.writeAttribute("name", "result");
            resultElement.getType().emitSchema(streamWriter);

            streamWriter.writeEndElement(); // element
            streamWriter.writeEndElement(); // sequence
            streamWriter.writeEndElement(); // complexType
        }
        streamWriter.writeEndElement(); // element
    }

    /**
     * Write the invocation parameters of the operation into XML
     * 
     * @param objectEmitter
     *            ObjectEmitter to use for transforming
     * @param object
     * @throws WSException
     */
    public void writeInvocation(final ObjectWriter objectEmitter, final Object[] object)
            throws WSException {
        objectEmitter.createElement(method.getName() + ".Request");
        // object must hold at least one entry per formal parameter, in signature order, or an
        // ArrayIndexOutOfBoundsException is thrown.
        if (formalParameters.size() > 0) {
            int pos = 0;
            for (WSElement element : formalParameters) {
                element.writeObject(objectEmitter, object[pos++]);
            }
        }
        objectEmitter.closeElement(); // element

    }

    /**
     * Reads all the parameters
     * 
     * @param objectReader
     *            Object reader for reading the XML.
     * @return
     * @throws WSException
     */
    public Object[] readInvocation(final ObjectReader objectReader) throws WSException {
        Object[] arguments = new Object[formalParameters.size()];

        // A missing root fails with a WSException before any parameter is read.
        if (!objectReader.hasElement(method.getName() + ".Request")) {
            throw new WSException("Can't find root element " + method.getName() + ".Request");
        }
        objectReader.openElement(method.getName() + ".Request");
        if (formalParameters.size() > 0) {
            int pos = 0;
            for (WSElement element : formalParameters) {
                arguments[pos++] = element.readObject(objectReader);
            }
        }
        objectReader.closeElement();
        return arguments;
    }

    /**
     * Read the result typically for a client
     * 
     * @param objectReader
     *            ObjectReader for reading the XML.
     * @return
     * @throws WSException
     *             if an error occurs.
     */
    public Object readResult(final ObjectReader objectReader) throws WSException {
        objectReader.openElement(method.getName() + ".Response");
        Object result = resultElement.readObject(objectReader);
        objectReader.closeElement();

        return result;

    }

    /**
     * Writes the result for the operation. If the result is null no result is
     * written.
     * 
     * @param objectEmitter
     *            ObjectWriter for writing the result.
     * @param result
     *            Result to emit
     * @throws WSException
     *             if an error occurs.
     */
    public void writeResult(final ObjectWriter objectEmitter, final Object result)
            throws WSException {
        objectEmitter.createElement(method.getName() + ".Response");
        // A null result, which is also what Method.invoke returns for void methods, produces an
        // empty Response element.
        if (result != null) {
            resultElement.writeObject(objectEmitter, result);
        }
        objectEmitter.closeElement();
    }

    /**
     * Calls the Java method with the provided objects in the request and writes
     * the result in the response.
     * 
     * @param owner
     *            Owner of the method
     * @param request
     *            Request
     * @param response
     *            Response
     * @throws WSException
     *             if an error occurs.
     */
    public void invoke(final Object owner, final ObjectReader request, final ObjectWriter response)
            throws WSException {
        // All parameters are read before the method runs, so a request that fails to parse never
        // reaches the method.
        Object[] parameter = readInvocation(request);
        Object result;
        try {
            result = method.invoke(owner, parameter);
        } catch (Exception e) {
            // Exceptions thrown by the target method arrive wrapped in InvocationTargetException.
            // Unwrapping makes the WSException carry the method's own exception, while access and
            // argument errors are wrapped as they are.
            if (e instanceof InvocationTargetException) {
                InvocationTargetException inv = (InvocationTargetException) e;
                throw new WSException(inv.getTargetException());
            }
            throw new WSException(e);
        }
        writeResult(response, result);
    }
}
