/*
 * Serializes and deserializes bean-like classes through three parallel lists. baseElements,
 * getMethods and setMethods share an index, so entry i of each describes the same property, and
 * the lists must stay the same length and order. Writing calls each getter and hands its value to
 * the element. Reading builds the object with its no-argument constructor and passes each
 * available element to the matching setter. When the runtime class differs from the declared one,
 * a type attribute names the real class, and a per-instance cache analyzes that subclass on
 * demand.
 */
package emds.webservice.type;

import emds.util.swing.EmptyProgressIndicator;
import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;
import emds.webservice.transformer.ObjectWriter;
import emds.webservice.type.handler.ClassHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassType extends WSType
{
    private static final Logger logger = LoggerFactory.getLogger(ClassType.class);
    private List<WSElement> baseElements=new ArrayList<WSElement>();
    private List<Method> getMethods=new ArrayList<Method>();
    private List<Method> setMethods=new ArrayList<Method>();


    /**
     * Cache of ClassTypes for runtime subclasses, keyed by canonical name and filled by
     * ClassHandler.createType; each declared type analyzes a given subclass once and then reuses
     * the result.
     */
    private ConcurrentHashMap<String,ClassType> typeContext=new ConcurrentHashMap<String,ClassType>();
    
    
	public ClassType(Class<?> javaClass)
	{
		super(javaClass);
	}

	public void setBaseElements(List<WSElement> baseElements)
	{
		this.baseElements=baseElements;
	}

	public void setGetMethods(List<Method> getMethods)
	{
		this.getMethods=getMethods;
	}

	public void setSetMethods(List<Method> setMethods)
	{
		this.setMethods=setMethods;
	}

	@Override
	public boolean isContainerType()
	{
		return false;
	}

	@Override
	public String toString()
	{
		StringBuilder result=new StringBuilder();
		boolean first=true;
		// A class with elements a and b prints as its canonical name followed by {a T1, b T2},
		// where T1 and T2 are the element types' own strings.
		result.append(javaType.getCanonicalName()+"{");
		for(WSElement element:baseElements)
		{
			if(!first)
			{
				result.append(", ");
			}
			result.append(element.getName());
			result.append(" ");
			result.append(element.getType().toString());
			first=false;
		}
		result.append("}");		
		return result.toString();
	}

    @Override
    public void emitSchema(XMLStreamWriter streamWriter) throws XMLStreamException
    {
        streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "complexType");
        // The complex type is named after the Java canonical name, and each property emits its own
        // element schema inside one sequence, in list order.
        streamWriter.writeAttribute("name", javaType.getCanonicalName());
    	
        streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "sequence");
        for(WSElement element:baseElements)
        {
            element.emitSchema(streamWriter);
        }
        streamWriter.writeEndElement();
        streamWriter.writeEndElement();
    }

    private ClassType prepareAndCheckType(Class<?> classToCheck) throws WSException
    {
        String typeAttribute=classToCheck.getCanonicalName();
        if(!typeContext.containsKey(typeAttribute))
        {
            ClassHandler handler=new ClassHandler();
            // Analysis runs only on a cache miss, and the handler must register the type in
            // typeContext; the second check fails with RuntimeException if it did not.
            handler.createType("", typeContext, classToCheck, null, new EmptyProgressIndicator(), AnalyzerConfig.CONFIG_GETTER_SETTER);
        }
        if(!typeContext.containsKey(typeAttribute))
        {
            throw new RuntimeException("Failed to read object of type "+typeAttribute+". Couldn't find type information");
        }
        return typeContext.get(typeAttribute);
    }
    
	@Override
	public void writeObject(ObjectWriter objectEmitter, Object object) throws WSException
	{
	    
	    if(object==null)
	    {
	        return;
	    }
	    // The comparison is exact, so a subclass instance is tagged with its binary class name and
	    // written by the subclass's own ClassType; that type's javaType matches, so the recursion
	    // stops after one step.
	    if(!javaType.equals(object.getClass()))
	    {
            objectEmitter.writeAttribute("type", object.getClass().getName());
            prepareAndCheckType(object.getClass()).writeObject(objectEmitter, object);
            return;
            
	    }
		int i=0;
	    for (WSElement element:baseElements)
	    {
			try
			{
				// The index advances even when the getter is null, which keeps getMethods aligned
				// with baseElements; a null entry skips only that property.
				Method getMethod=getMethods.get(i++);
				if (getMethod!=null)
				{
					element.writeObject(objectEmitter, getMethod.invoke(object));
				}
			}
			catch (Exception e)
			{
			    // Both reflection failures and errors from the element's own writeObject are
			    // logged here and rethrown inside a new WSException.
			    logger.error("Writing the schema information to the given streamwriter failed.", e);
			    throw new WSException(e);
			}
	    }
	}

    public Object intReadObject(ObjectReader objectReader) throws WSException
    {
        try
        {
            // Requires an accessible no-argument constructor; Class.newInstance passes on any
            // exception that constructor throws.
            Object target=javaType.newInstance();
            for (int i=0;i<baseElements.size();i++)
            {
                WSElement element=baseElements.get(i);
                // Elements absent from the input are skipped, so their properties keep whatever
                // value the constructor set.
                if(element.isObjectAvailable(objectReader))
                {
                Object result=element.readObject(objectReader);
                if (setMethods.get(i)!=null)
                {
                        // The null check applies only when a setter exists and the type reports
                        // canHaveNull false; at path invocation.testclass, a missing element a
                        // produces the message "Attribute invocation.testclass.a is missing".
                        if(!element.getType().canHaveNull() && result==null)
                        {
                            throw new WSException("Attribute "+objectReader.getPath()+"."+element.getName()+" is missing");
                        }
                        setMethods.get(i).invoke(target,result);
                }
            }
            }
            return target;
        }
        catch(Exception e)
        {
        	// WSExceptions pass through unchanged so the missing-attribute text survives; other
        	// failures are wrapped with the reader's last known path.
        	if (e instanceof WSException)
        	{
        		throw (WSException)e;
        	}
            throw new WSException("Failure reading message. Last known position "+objectReader.getPath(), e);
        }
    }
    
	@Override
	public Object readObject(ObjectReader objectReader) throws WSException
	{
	    
	    try
	    {
    	    // DOM's getAttribute returns an empty string for a missing attribute, so both null and
    	    // empty mean the declared class itself.
    	    String typeAttribute=objectReader.getAttribute("type");
            if(typeAttribute==null || typeAttribute.length()==0)
    	    {
         	   return intReadObject(objectReader);
    	    }
            // The name is resolved through the declared class's loader, so the subclass must be
            // visible to that loader.
            Class<?> classToAnalyze=javaType.getClassLoader().loadClass(typeAttribute);
            // Rejects a type attribute naming an unrelated class before any instance is created.
            if(!javaType.isAssignableFrom(classToAnalyze))
            {
                throw new WSException("Type "+typeAttribute+" is not a subtype of "+javaType.getName());
            }
            return prepareAndCheckType(classToAnalyze).intReadObject(objectReader);
	    }
	    catch(Exception e)
	    {
	        // Every failure, including a WSException from the steps above, is wrapped once more
	        // here.
	        throw new WSException(e);
	    }
	    
	}
}
