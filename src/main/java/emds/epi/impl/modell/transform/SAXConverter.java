package emds.epi.impl.modell.transform;

import emds.epi.decl.modell.Reference;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.XMLFilter;

/**
 * A scenario element converter that converts an element's XML in one streaming pass: the
 * element is read with SAX through the filter the subclass supplies and the filtered events
 * are written back as the element's new content.
 */
public abstract class SAXConverter implements ScenarioElementConverter
{
    /**
     * Creates the filter that converts the SAX events of one element. Its parent is set by
     * {@link #transform(Reference, ScenarioTransformer)}.
     *
     * @param transformer the running transformer.
     * @return the filter.
     * @throws Exception if the filter cannot be created.
     */
    protected abstract XMLFilter createFilter(ScenarioTransformer transformer) throws Exception;

    /**
     * Reads the element through the filter and stores the result as the element's content.
     *
     * @param ref the element.
     * @param transformer the running transformer.
     * @throws Exception if the element cannot be read, converted or stored.
     */
    public void transform(Reference<?> ref, ScenarioTransformer transformer) throws Exception
    {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        XMLFilter filter = createFilter(transformer);
        filter.setParent(parserFactory.newSAXParser().getXMLReader());

        // the element is read completely before its entry is written again
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(8000);
        InputStream in = transformer.getInputStream(ref);
        try
        {
            Transformer copier = TransformerFactory.newInstance().newTransformer();
            copier.transform(new SAXSource(filter, new InputSource(in)), new StreamResult(buffer));
        }
        finally
        {
            in.close();
        }
        OutputStream out = transformer.getOutputStream(ref);
        try
        {
            buffer.writeTo(out);
        }
        finally
        {
            out.close();
        }
    }
}
