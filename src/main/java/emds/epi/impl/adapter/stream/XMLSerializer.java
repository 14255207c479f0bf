/*
 * Writes a message's DOM content to an output stream as XML text, using one of two paths.
 * serializeMessage takes the DOM document from the message, picks the doctype from the message
 * properties or from the configuration, and passes both to serialize. serialize uses the
 * hand-written DomSerializer path when the default-namespace option is on, and a JAXP Transformer
 * path otherwise. Both paths resolve the same settings from the shared config field: output
 * encoding, processing instruction, newline insertion and entity escaping. configure should run
 * first; without it a default configuration is created on the first message.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.HeaderCallback;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.util.DomSerializer;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.SkipBOMOutputStream;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XMLSerializer implements MessageSerializer
{
    private final static Logger logger = Logger.getLogger("emds.runtime.serializer.xml");
    final static String DEFAULT_ENCODING = "UTF-8";
    final static String DEFAULT_FILE_ENDING = "xml";
    
    /**
     * Set by configure, or filled with a default XMLSerializerConfig on the first serializeMessage
     * call; several readers treat null as meaning all defaults.
     */
    private XMLSerializerConfig config;
    
    public void configure(String scenarioId, MessageSerializationConfig serializerConfig)
    {
        // The cast needs an XMLSerializerConfig; any other MessageSerializationConfig subtype
        // makes it throw ClassCastException, and scenarioId is not used.
        this.config = (XMLSerializerConfig) serializerConfig;        
    }

    public void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties) throws EpiBaseException 
    {
        // Passes a null callback; the four-argument overload never reads the callback.
        serializeMessage(msgOut, out, requestProperties, null);
    }
    public void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties, HeaderCallback callback) throws EpiBaseException
    {
        // A message without a DOM representation cannot be written as XML, so it is rejected
        // before any byte reaches the stream.
        DOMRepresentation domRep = msgOut.getContent(DOMRepresentation.class);
        if (domRep == null)
        {
            throw new TechnicalException(LocalizedStringRepository.get("exception.message_doesn't_support_xml_serialization"), false);
        }
        
        Document document = domRep.getDocument();

        if (config == null)
        {
            // Created here so that the serialize methods, which read config directly, have a
            // configuration when reached through this path.
            config = new XMLSerializerConfig();
        }
        
        String doctype = null;
        // The DOCTYPE message property is used as it is, while the configured declaration has
        // already had "<!DOCTYPE" and ">" stripped by setDtDeclaration; either may be null, and
        // then no doctype is written.
        if (config.isUseDoctypeFromMsgProps())
        {
            doctype = msgOut.getProperties().get("DOCTYPE");
        }
        else
        {
            doctype = config.getDtDeclaration();
        }
            
        // do the job
        try
        {
            serialize(document, doctype, out);
        }
        finally
        {
            // The DOM representation is released whether serialization succeeds or throws.
            ResourceHelper.close(domRep);
        }
    }

    /**
     * Package-private, and reads config without a null check, so config must already be set when
     * this is called.
     */
    void serialize(Document document, String doctype, OutputStream out) throws TechnicalException
    {
        if (config.isUseDefaultNamespace())
        {
            serializeUsingDomSerializer(document, doctype, out);
        }
        else
        {
            serializeUsingTransformer(document, doctype, out);            
        }
    }

    void serializeUsingDomSerializer(Document document, String doctype, OutputStream out) throws TechnicalException
    {
        String encoding = null;
        String piText = null;
        boolean insertNewlines = false;
        boolean wantEntityEscape = false;
        
        if (config != null)
        {
            wantEntityEscape = config.isWriteEntityEscapes();
            encoding = config.getEncoding();
            piText = config.getProcessingInstruction();
            insertNewlines = config.isInsertNewlines();
        }

        String declaredEncoding = document.getXmlEncoding();
        // Encoding precedence is the configured encoding, then the encoding declared by the parsed
        // document, then UTF-8; for example, no configured encoding and a document declaring
        // ISO-8859-1 gives ISO-8859-1.
        if (encoding == null) 
        {
            if (declaredEncoding == null) 
            {
                encoding = DEFAULT_ENCODING;
            }
            else
            {
                encoding = declaredEncoding;
            }
        }
        
        String xmlVersion = document.getXmlVersion();
        if (xmlVersion == null)
        {
            xmlVersion = "1.0";
        }
        
        Writer writer = null;
        
        try
        {
            // The OutputStreamWriter constructor throws UnsupportedEncodingException for an
            // unknown encoding name, before anything is written.
            writer = new BufferedWriter(new OutputStreamWriter(out, encoding));

            if (wantEntityEscape)
            {
                // The escaping writer wraps the buffered one, so characters pass through it before
                // they are encoded into bytes.
                writer = new XMLEncodeEntityRefsWriter(writer);
            }
            
            DomSerializer serializer = new DomSerializer();
            serializer.setInsertNewlines(insertNewlines);
            serializer.setUseDefaultNamespace(config.isUseDefaultNamespace());
            serializer.setDTD(doctype);
            serializer.setPI(piText);

            // The same resolved encoding string sets the writer's charset and is also handed to
            // DomSerializer.
            serializer.writeDocument(writer, document, xmlVersion, encoding);
            
        } 
        catch (UnsupportedEncodingException e) 
        {
            // This catch must stay before the IOException one, because
            // UnsupportedEncodingException is a subclass of IOException and the reversed order
            // does not compile.
            logger.log(Level.SEVERE, "Unsupported encoding "+encoding, e);
            throw new TechnicalException(LocalizedStringRepository.get("exception.error_while_serializing_message"), e, true);
        } 
        catch (IOException e) 
        {
            logger.log(Level.SEVERE, "Failed to write xml message", e);
            throw new TechnicalException(LocalizedStringRepository.get("exception.error_while_serializing_message"), e, true);
        }
        finally
        {
            ResourceHelper.close(writer);
        }
    }

    /**
     * Resolves the same settings as the DomSerializer path, but lets the Transformer write the
     * body. It writes the XML declaration, doctype and processing instruction itself whenever any
     * of them must differ from what the Transformer would produce.
     */
    void serializeUsingTransformer(Document document, String doctype, OutputStream out) throws TechnicalException
    {
        String encoding = null;
        String piText = null;
        boolean insertNewlines = false;
        boolean wantEntityEscape = false;
        
        if (config != null)
        {
            wantEntityEscape = config.isWriteEntityEscapes();
            encoding = config.getEncoding();
            piText = config.getProcessingInstruction();
            insertNewlines = config.isInsertNewlines();
        }

        boolean writeXMLDeclaration = true;
        String declaredEncoding = document.getXmlEncoding();
        
        boolean consistentEncodings = true;
        
        if (encoding == null) 
        {
            if (declaredEncoding == null) 
            {
                encoding = DEFAULT_ENCODING;
            }
            else
            {
                encoding = declaredEncoding;
            }
        }
        else
        {
            // This is a case-sensitive comparison. A configured "utf-8" against a declared "UTF-8"
            // counts as inconsistent, as does any configured encoding on a document with no
            // declared encoding, and either case forces the hand-written header.
            consistentEncodings = encoding.equals(declaredEncoding);
        }
        
        
        // For example, with no doctype, no PI, and "UTF-8" both configured and declared, nothing
        // is written here and the Transformer emits its own declaration.
        if (doctype != null || piText != null || ! consistentEncodings)
        {
            String xmlVersion = document.getXmlVersion();
            if (xmlVersion == null)
            {
                xmlVersion = "1.0";
            }
            

            try 
            {
                // This writer is flushed but never closed, so out stays open for the body written
                // below.
                Writer writer = new OutputStreamWriter(out, encoding);
                String xmlDeclaration = String.format("<?xml version=\"%s\" encoding=\"%s\"?>", xmlVersion, encoding);
                writer.append(xmlDeclaration);
                if (insertNewlines) 
                {
                    writer.append('\n');
                }
                
                if (doctype != null)
                {
                    String documentTypeDecl = String.format("<!DOCTYPE %s>", doctype);
                    writer.append(documentTypeDecl);
                    if (insertNewlines) 
                    {
                        writer.append('\n');
                    }
                }
                
                if (piText != null)
                {
                    String processingInstruction = String.format("<?%s?>", piText);
                    writer.append(processingInstruction);
                    if (insertNewlines) 
                    {
                        writer.append('\n');
                    }
                }
                
                // Flushing pushes the header bytes into out before the Transformer starts writing
                // to the same stream, so the header comes before the body.
                writer.flush();
                
                // The header already carries the declaration, so the Transformer is told not to
                // write a second one.
                writeXMLDeclaration = false;
            } 
            catch (IOException ioe) 
            {
                logger.log(Level.SEVERE, "Failed to write xml header", ioe);
                throw new TechnicalException(LocalizedStringRepository.get("exception.error_while_writing_xml_header"), ioe, true);
            }
        }
        
        // do not write out BOM character
        if (encoding.equalsIgnoreCase("utf-16"))
        {
            // Only the exact name "utf-16", in any letter case, matches here; both branches below
            // write through the wrapped out.
            out = new SkipBOMOutputStream(out);
        }
        
        String indent = insertNewlines? "yes": "no";
        
        // The Transformer always gets version "1.0", whatever version the hand-written header
        // used, and its indentation flag follows insertNewlines.
        Transformer t = XMLHelper.getTransformer(encoding, writeXMLDeclaration, "1.0", indent);
        DOMSource source = XMLHelper.sourceOf(document, encoding);
        Writer writer = null;
        
        try 
        {
            StreamResult result;
            
            if (wantEntityEscape)
            {
                // write to internal writer
                writer = new BufferedWriter(new OutputStreamWriter(out, encoding));

                writer = new XMLEncodeEntityRefsWriter(writer);
                
                result = new StreamResult(writer);
                t.transform(source, result);
            }
            else
            {
                // Without escaping, writer stays null and the Transformer encodes the bytes onto
                // out itself.
                result = new StreamResult(out);
                t.transform(source, result);
            }
        } 
        catch (TransformerException te) 
        {
            logger.log(Level.SEVERE, "Failed to write xml message", te);
            throw new TechnicalException(LocalizedStringRepository.get("exception.error_while_serializing_message"), te, true);
        }
        catch (UnsupportedEncodingException e) 
        {
            // This can only come from the OutputStreamWriter constructor in the escaping branch;
            // an unknown encoding in the header step was already caught above as an IOException.
            logger.log(Level.SEVERE, "Unsupported encoding "+encoding, e);
            throw new TechnicalException(LocalizedStringRepository.get("exception.error_while_serializing_message"), e, true);
        }
        finally
        {
            ResourceHelper.close(writer);
        }
    }

    /**
     * Keeps no runtime state, so there is nothing to report and resetState has nothing to clear.
     */
    public List<AdapterDetailInfo> getState() throws EpiBaseException
    {
        return null;
    }

    public void resetState() throws EpiBaseException
    {        
    }
    
    public String getContentType()
    {
        // The config's getter itself falls back to "text/xml" when no MIME type is set, so both
        // branches default the same way.
        if (config != null)
        {
            return config.getDefaultContentType();
        }
        
        return "text/xml";
    }

    public String getCharsetName()
    {
        String charsetName = null;
        
        if (config != null)
        {
            charsetName = config.getEncoding();
        }
        
        // Returns the configured encoding, or UTF-8 when none is set; it has no document, so a
        // document's declared encoding plays no part here.
        return charsetName==null?DEFAULT_ENCODING:charsetName;
    }
    
    public String getDefaultFileEnding()
    {
        return DEFAULT_FILE_ENDING;
    }

    public boolean isBinary()
    {
        return false;
    }

    public void setTargetIsCreatedNew(boolean writeIt) 
    {
        // nothing todo here
    }
}
