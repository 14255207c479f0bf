/*
 * Abstract base for each mapping between a Java class and an XSD type; subclasses emit a schema
 * fragment and convert objects through ObjectWriter and ObjectReader. The container and parent
 * fields are set after construction, parent by the WSElement constructor.
 */
package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;
import emds.webservice.transformer.ObjectWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Base class of all all accessible jdm data types.
 * 
 */
public abstract class WSType {
    
    /**
     * When non-null, SimpleType changes its optionality and omits minOccurs and maxOccurs.
     */
    protected WSType container;
    protected String containerElement;
    protected WSElement parent;
    protected Class<?> javaType;
    public WSType(Class<?> javaType)
    {
        this.javaType = javaType;
    }
    
    public Class<?> getJavaType() {
        return javaType;
    }
    
    public void setContainer(final WSType container) {
        this.container = container;
    }
    
    public void setParent(final WSElement parent) {
        this.parent = parent;
    }
    
    public boolean canHaveNull() {
    	return true;
    }

    public abstract boolean isContainerType();    
    public abstract void emitSchema(final XMLStreamWriter streamWriter) throws XMLStreamException;
    public abstract void writeObject(final ObjectWriter objectEmitter, final Object object) throws WSException;
    public abstract Object readObject(final ObjectReader objectEmitter) throws WSException ;
    
    /**
     * WSElement.readObject returns this when its element is absent; null unless overridden.
     */
    public Object createNullObject() throws WSException {
        return null;
    }
}
