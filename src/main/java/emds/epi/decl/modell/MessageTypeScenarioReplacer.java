package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.NamespaceDeclaration;
import emds.util.LocalizedStringRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Replace the {@code orch:} {@code schemaLocation} references in {@link XMLSchema} MessageTypes
 * by the references a {@link ReferenceTranslator} translates them to.
 */
public class MessageTypeScenarioReplacer extends DefaultHandler implements ContentHandler, ErrorHandler {
	
	private ByteArrayOutputStream outputStream;
	private Writer writer;
	private BasicNamespaceContext namespaces;
	private String defaultNamespace = "";
	/**
	 * Declarations from startPrefixMapping waiting for the next start tag.
	 */
	private ArrayList<NamespaceDeclaration> newNamespacePairs;
	/**
	 * Count of orch: schemaLocation attributes in the current document.
	 */
	private int schemaRefCount;
	private ReferenceTranslator referenceTranslator;
	
	
	/**
	 * Constructor.
	 * @param referenceTranslator translates old schema references to new ones.
	 */
	public MessageTypeScenarioReplacer( ReferenceTranslator referenceTranslator){
	    this.referenceTranslator = referenceTranslator;
		this.namespaces = new BasicNamespaceContext();
		this.newNamespacePairs = new ArrayList<NamespaceDeclaration>();

	}

	/**
	 * Parse schema, perform replacement into {@link #getReplacedSchema()}.
	 * @param schema existing xsd schema.
	 * @throws ConfigurationException if parsing or replacement failed.
	 */
	public void parse( byte[] schema ) throws EpiBaseException {

		try {
			ByteArrayInputStream inputStream = new ByteArrayInputStream( schema );
			// The extra 10 bytes are only an initial buffer size. Every failure, including one
			// thrown by the translator, becomes a ConfigurationException.
			parse( schema.length + 10, inputStream );

		} catch (Exception e) {
			throw new ConfigurationException( LocalizedStringRepository.get("exception.couldn't_translate_schema_id_in_message_type"), e);
		}
	}
	
	/**
	 * Parse schema, perform replacement into {@link #getReplacedSchema()}.
	 * @param bufferLength expected length of schema
	 * @param inputStream stream to parse from.
	 * @throws Exception
	 */
	void parse(int bufferLength, InputStream inputStream) throws Exception {

		this.outputStream = new ByteArrayOutputStream(bufferLength);
		
		// Must match the encoding named in the declaration below; characters above 0xFF are
		// written as character references.
		String encoding = "ISO-8859-1";
		this.writer = new OutputStreamWriter(outputStream, encoding);
		
		this.writer.write("<?xml version='1.0' encoding='ISO-8859-1'?>\n");
		
		InputSource inputSource = new InputSource(inputStream);
		
		XMLReader myReader = XMLReaderFactory.createXMLReader();
		// do not resolve external entities of the parsed schema
		myReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		myReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// DefaultHandler rethrows only fatal errors, so warnings and recoverable errors do not
		// stop the parse.
		myReader.setErrorHandler(this);
		myReader.setContentHandler( this);
		myReader.parse(inputSource);
		inputStream.close();
	}


	/**
	 * Return if any <code>orch:</code> schemaLocation was found.
	 */
	public boolean foundReferences() {
		return this.schemaRefCount > 0;
	}

	/**
	 * Get schema with the references replaced by the translated ones.
	 */
	public byte[] getReplacedSchema() throws EpiBaseException {
		try {
			// Pushes buffered characters into the byte stream; valid only after parse created the
			// writer.
			this.writer.flush();
		} catch (IOException e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.could_not_write_schema"), e, false);
		}
		
		return this.outputStream.toByteArray();
	}
	
	
	/**
     * reset data.
     */
    public void startDocument() throws SAXException {
    	// Only the counter is reset, so foundReferences covers the last parsed document.
    	this.schemaRefCount = 0;
    }

    /**
     * Get a prefix for the specified namespace, create prefix if no yet present
     * 
     * @param namespaceURI the namespace URI
     * @return tag prefix matching this namespace
     */
    private String getPrefix( String namespaceURI) {
        String prefix = this.namespaces.getRealPrefix(namespaceURI);
        if( prefix == null) {
            // no prefix available for given URI ==> create new one.
            prefix = this.namespaces.newPrefix();
            this.namespaces.put( prefix, namespaceURI);
        }
        return prefix;
    }
    
    /**
     * Get a Tag name for the specified namespace and local name.
     * Tag name without prefix if namespace is default namespace. 
     * 
     * @param uri the namespace URI
     * @param localName
     * @return tag name including namespace prefix if not in default namespace
     */
    private String getTagName( String uri, String localName) {
        String tagName;
        if( uri.equals( this.defaultNamespace)) {
            tagName = localName;
        }
        else {
            tagName = getPrefix(uri) + ':' + localName;
        }
        return tagName;
    }

    /**
     * Implement interface: start parsing the next element
     */
    public void startElement( String uri, String localName, String qName, Attributes atts) throws SAXException {
		String tagName = getTagName( uri, localName);
		
		try {
			writer.write( '<');
			writer.write( tagName);
			
			// Prefix mappings arrive before the start tag declaring them and xmlns attributes are
			// not in atts, so the declarations are written from this list.
			for( NamespaceDeclaration decl: this.newNamespacePairs) {

				String prefix = decl.getPrefix();

				String attrName = "xmlns";
				if( prefix.length() > 0) {
				    attrName = "xmlns:" + prefix;
				}

				writer.write( ' ');
				writer.write( attrName);
				writer.write( "=\"");
				writer.write( decl.getNamespaceURI());
				writer.write( '"');
			}

			// Cleared so the declarations appear on this element only.
			this.newNamespacePairs.clear();

			// output attributes
			int attcnt = (atts == null ? 0 : atts.getLength());
			for( int idx = 0; idx < attcnt; ++idx) {
				String attrName = atts.getLocalName( idx);
				String attrQName = atts.getQName( idx);
				String attrValue = atts.getValue(idx);
				if( attrName.equals("schemaLocation") && attrValue != null && attrValue.startsWith( "orch:")) {
					try {
						this.schemaRefCount++;
						// Drops the five characters of "orch:"; the translated reference is
						// prefixed with it again.
						String location = attrValue.substring( 5);
						@SuppressWarnings("unchecked")
						Reference<XMLSchema> schemaRef = ReferenceConverter.unmarshal( location);
						
						// here we replace the original scenario reference by the
						// translated one.
						location = ReferenceConverter.marshal( this.referenceTranslator.translateReference( schemaRef));
						
						attrValue = "orch:" + location;
					}
	    			catch( Exception e) {
	    				// Aborts the parse; the public parse reports it as a
	    				// ConfigurationException.
	    				throw new SAXException("failed replace scenarioId in " + attrValue, e);
	    			}
				}
				
				writer.write( ' ');
				// Keeps the attribute's prefix; the local name is used when qName is empty.
				writer.write( (attrQName != null && attrQName.length() > 0) ? attrQName : attrName);
				writer.write( "=\"");
				// Same escaping as the updater, so both produce identical output for unchanged
				// content.
				MessageTypeReferenceUpdater.writeEscaped( writer, attrValue.toCharArray(), 0, attrValue.length(), true);
				writer.write( '"');
			}

			writer.write( '>');
		}
		catch( IOException e) {
			throw new SAXException("failed write element " + tagName, e);
		}
    }
	
    /**
     * Implement interface: end parsing an element
     */
	public void endElement( String uri, String localName, String qName) throws SAXException {
		String tagName = getTagName( uri, localName);

		try {
			writer.write( "</");
			writer.write( tagName);
			writer.write( '>');
		}
		catch( IOException e) {
			throw new SAXException(e);
		}
	}

	public void characters( char[] ch, int start, int length) throws SAXException {
		try {
			MessageTypeReferenceUpdater.writeEscaped( writer, ch, start, length, false);
		}
		catch( IOException e) {
			throw new SAXException(e);
		}
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		try {
			// Whitespace only, so no escaping is needed.
			writer.write(ch, start, length);
		}
		catch( IOException e) {
			throw new SAXException(e);
		}
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		this.namespaces.put( prefix, uri);

		// An empty prefix sets the default namespace, whose elements are written without a prefix.
		if( prefix == null || prefix.equals("")) {
			this.defaultNamespace = uri;
		}
		
		// Reserved prefixes are registered but never written as declarations.
		if( prefix.equals("xml")) {
			return;
		}
		if( prefix.equals( "xmlns")) {
			return;
		}
		
		NamespaceDeclaration decl = new NamespaceDeclaration( prefix, uri);
		this.newNamespacePairs.add(decl);
	}

	/**
	 * Mappings are kept after their scope ends; later elements with the same URI reuse the prefix.
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
	}


}
