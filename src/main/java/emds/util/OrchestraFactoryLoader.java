package emds.util;

import java.util.concurrent.Callable;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.TransformerFactory;

/**
 * Creates the XML, StAX, datatype and SOAP factories with the server's own class loader as context class
 * loader, so that implementations brought along in the libraries of a scenario (an old Xerces, another StAX
 * provider) never replace the ones of the server.
 */
public final class OrchestraFactoryLoader
{
    private OrchestraFactoryLoader()
    {
    }

    /**
     * Returns the implementation class that the server uses for a factory type.
     *
     * @param factoryClass one of DocumentBuilderFactory, XMLInputFactory, XMLOutputFactory, DatatypeFactory,
     *            TransformerFactory, MessageFactory
     * @return the class of the implementation
     * @throws IllegalArgumentException for another factory type
     * @throws IllegalStateException if no implementation can be created
     */
    public static Class<?> findClass(Class<?> factoryClass)
    {
        try
        {
            Object factory;
            if (factoryClass == DocumentBuilderFactory.class)
            {
                factory = newXMLDocumentBuilderFactory();
            }
            else if (factoryClass == XMLInputFactory.class)
            {
                factory = newXMLInputFactory();
            }
            else if (factoryClass == XMLOutputFactory.class)
            {
                factory = newXMLOutputFactory();
            }
            else if (factoryClass == DatatypeFactory.class)
            {
                factory = newXMLDatatypeFactory();
            }
            else if (factoryClass == TransformerFactory.class)
            {
                factory = withServerClassLoader(TransformerFactory::newInstance);
            }
            else if (factoryClass == MessageFactory.class)
            {
                factory = newSOAPMessageFactory();
            }
            else
            {
                throw new IllegalArgumentException("no factory type: " + factoryClass.getName());
            }
            return factory.getClass();
        }
        catch (DatatypeConfigurationException | SOAPException e)
        {
            throw new IllegalStateException("no implementation of " + factoryClass.getName(), e);
        }
    }

    /**
     * @return a new namespace aware DOM document builder factory
     */
    public static DocumentBuilderFactory newXMLDocumentBuilderFactory()
    {
        DocumentBuilderFactory factory = withServerClassLoader(DocumentBuilderFactory::newInstance);
        factory.setNamespaceAware(true);
        return factory;
    }

    /**
     * @return a new StAX input factory
     */
    public static XMLInputFactory newXMLInputFactory()
    {
        return withServerClassLoader(XMLInputFactory::newInstance);
    }

    /**
     * @return a new StAX output factory
     */
    public static XMLOutputFactory newXMLOutputFactory()
    {
        return withServerClassLoader(XMLOutputFactory::newInstance);
    }

    /**
     * @return a new XML schema datatype factory
     * @throws DatatypeConfigurationException if no implementation is available
     */
    public static DatatypeFactory newXMLDatatypeFactory() throws DatatypeConfigurationException
    {
        try
        {
            return withServerClassLoader(DatatypeFactory::newInstance);
        }
        catch (WrappedException e)
        {
            throw (DatatypeConfigurationException) e.getCause();
        }
    }

    /**
     * @return a new SOAP message factory
     * @throws SOAPException if no implementation is available
     */
    public static MessageFactory newSOAPMessageFactory() throws SOAPException
    {
        try
        {
            return withServerClassLoader(MessageFactory::newInstance);
        }
        catch (WrappedException e)
        {
            throw (SOAPException) e.getCause();
        }
    }

    /**
     * Runs a factory method with the class loader of the server as context class loader.
     *
     * @param <T> the factory type
     * @param creator the factory method
     * @return the factory
     * @throws WrappedException wrapping a checked exception of the factory method
     */
    private static <T> T withServerClassLoader(Callable<T> creator)
    {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(OrchestraFactoryLoader.class.getClassLoader());
        try
        {
            return creator.call();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new WrappedException(e);
        }
        finally
        {
            thread.setContextClassLoader(previous);
        }
    }

    /** Carries a checked exception of a factory method out of {@link #withServerClassLoader(Callable)}. */
    private static final class WrappedException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        WrappedException(Exception cause)
        {
            super(cause);
        }
    }
}
