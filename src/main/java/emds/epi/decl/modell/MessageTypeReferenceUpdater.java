/*
 * Rewrites an XML schema through SAX, echoing each element, attribute and text node into an
 * ISO-8859-1 byte buffer, and rewrites every schemaLocation attribute whose value starts with
 * "orch:" so that its reference carries the scenario id given to the constructor. Call parse
 * first: it creates the buffer and writer that all the SAX callbacks append to. Then
 * getReplacedSchema flushes the writer and returns the bytes, and foundReferences tells whether
 * any such attribute was rewritten. Namespace mappings reported by startPrefixMapping go into a
 * shared prefix table and a queue, and the queue is written out as xmlns attributes on the next
 * start tag.
 */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.NamespaceDeclaration;
import emds.util.LocalizedStringRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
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
 * class that replaces scenarioId in schemaLocation in XSD MessageTypes.
 * The schemaLocation of unique schemas ({@code orch:} URLs) contains a scenario ID.
 * Here the scenario id of each such reference is set to the scenarioId
 * passed to the constructor.
 */
public class MessageTypeReferenceUpdater extends DefaultHandler implements ContentHandler, ErrorHandler {
	
	/**
	 * Scenario id written into every rewritten orch: reference.
	 */
	private String scenarioId;
	/**
	 * Created anew by each parse call; getReplacedSchema reads it, so parse must run first.
	 */
	private ByteArrayOutputStream outputStream;
	private Writer writer;
	/**
	 * Prefix-to-URI table fed by the document's own mappings and by getPrefix for URIs that have
	 * no prefix yet.
	 */
	private BasicNamespaceContext namespaces;
	/**
	 * URI bound to the empty prefix; element tags in this namespace are written without a prefix,
	 * and it starts as "" so no-namespace elements are unprefixed.
	 */
	private String defaultNamespace = "";
	/**
	 * Declarations waiting to be written as xmlns attributes on the next start tag.
	 */
	private ArrayList<NamespaceDeclaration> newNamespacePairs;
	/**
	 * Number of orch: schemaLocation values rewritten since the last startDocument.
	 */
	private int schemaRefCount;
	
	
	/**
	 * Constructor.
	 * @param scenarioId scenario id to put into the schema references
	 */
	public MessageTypeReferenceUpdater( String scenarioId){
		this.scenarioId = scenarioId;
		namespaces = new BasicNamespaceContext();
		newNamespacePairs = new ArrayList<NamespaceDeclaration>();

	}

	/**
	 * Parse schema, perform replacement into {@link #getReplacedSchema()}
	 * @param schema existing xsd schema.
	 * @throws ConfigurationException if parsing or replacement failed.
	 */
	public void parse( byte[] schema ) throws EpiBaseException {

		try {
			ByteArrayInputStream inputStream = new ByteArrayInputStream( schema );
			// The length plus 10 is only the initial capacity; ByteArrayOutputStream grows past it
			// as needed.
			parse( schema.length + 10, inputStream );

		} catch (Exception e) {
			// Any parse, write or reference failure, including SAXExceptions thrown from the
			// callbacks, ends up wrapped in this ConfigurationException.
			throw new ConfigurationException(LocalizedStringRepository.get("exception.couldn't_translate_schema_id_in_message_type"), e);
		}
	}
		
	
	
	/**
	 * Parse schema, perform replacement into {@link #getReplacedSchema()}
	 * @param bufferLength expected length of schema
	 * @param inputStream stream to parse from.
	 * @throws Exception
	 */
	void parse(int bufferLength, InputStream inputStream) throws Exception {

		this.outputStream = new ByteArrayOutputStream(bufferLength);
		
		// The output is always ISO-8859-1 whatever the input encoding, which is why writeEscaped
		// turns characters above 0xFF into numeric references.
		String encoding = "ISO-8859-1";
		this.writer = new OutputStreamWriter(outputStream, encoding);
		
		// SAX does not pass the input's XML declaration to the content handler, so one matching
		// the output encoding is written here.
		this.writer.write("<?xml version='1.0' encoding='ISO-8859-1'?>\n");
		
		InputSource inputSource = new InputSource(inputStream);
		
		XMLReader myReader = XMLReaderFactory.createXMLReader();
		// do not resolve external entities of the parsed schema
		myReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		myReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// DefaultHandler ignores warnings and recoverable errors and throws only on fatal ones.
		myReader.setErrorHandler(this);
		myReader.setContentHandler( this);
		myReader.parse(inputSource);
		// The stream is closed only when the parse succeeds.
		inputStream.close();
	}


	/**
	 * Return if any <code>orch:</code> schemaLocation was found.
	 */
	public boolean foundReferences() {
		return this.schemaRefCount > 0;
	}

	/**
	 * Get schema with scenarioId replaced by the value passed to the
	 * constructor.
	 */
	public byte[] getReplacedSchema() throws EpiBaseException {
		try {
			// OutputStreamWriter buffers its encoder output, so without this flush the returned
			// bytes could miss the end of the document.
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
    	// Resetting here makes foundReferences reflect only the most recent parse.
    	this.schemaRefCount = 0;
    }

    
    private String getPrefix( String namespaceURI) {
        // Reuses the prefix already bound to the URI; otherwise a new prefix is registered so
        // later tags in the same URI get the same one.
        String prefix = this.namespaces.getRealPrefix(namespaceURI);
        if( prefix == null) {
            // no prefix available for given URI ==> create new one.
            prefix = this.namespaces.newPrefix();
            this.namespaces.put( prefix, namespaceURI);
        }
        return prefix;
    }
    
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

    public void startElement( String uri, String localName, String qName, Attributes atts) throws SAXException {
		// The tag is rebuilt from URI and local name, not from qName, so prefixes come from the
		// namespace table.
		String tagName = getTagName( uri, localName);
		
		try {
			writer.write( '<');
			writer.write( tagName);
			
			for( NamespaceDeclaration decl: this.newNamespacePairs) {

				String prefix = decl.getPrefix();

				String attrName = "xmlns";
				// An empty prefix is the default namespace and is written as plain xmlns.
				if( prefix.length() > 0) {
				    attrName = "xmlns:" + prefix;
				}

				writer.write( ' ');
				writer.write( attrName);
				writer.write( "=\"");
				writer.write( decl.getNamespaceURI());
				writer.write( '"');
			}

			// Cleared so each declaration is written only once, on the element that introduced it.
			this.newNamespacePairs.clear();

			// output attributes
			int attcnt = (atts == null ? 0 : atts.getLength());
			for( int idx = 0; idx < attcnt; ++idx) {
				String attrName = atts.getLocalName( idx);
				String attrQName = atts.getQName( idx);
				String attrValue = atts.getValue(idx);
				// Matches on the local name, so a prefixed xsi-style schemaLocation qualifies too;
				// other attributes pass through unchanged apart from escaping.
				if( attrName.equals("schemaLocation") && attrValue != null && attrValue.startsWith( "orch:")) {
					try {
						this.schemaRefCount++;
						// Strips the 5-character "orch:" prefix, e.g. "orch:abc" gives "abc",
						// which is then parsed into a Reference, given the new scenario id and
						// written back.
						String location = attrValue.substring( 5);
						@SuppressWarnings("unchecked")
						Reference<XMLSchema> schemaRef = ReferenceConverter.unmarshal( location);
						schemaRef.changeScenarioIdentifier(this.scenarioId);
						
						location = ReferenceConverter.marshal(schemaRef);
						
						attrValue = "orch:" + location;
					}
	    			catch( Exception e) {
	    				// Aborts the parse; parse(byte[]) rewraps this as a
	    				// ConfigurationException.
	    				throw new SAXException("failed replace scenarioId in " + attrValue, e);
	    			}
				}
				
				writer.write( ' ');
				// Keeps the reader's qualified name when it supplies one, otherwise falls back to
				// the local name.
				writer.write( (attrQName != null && attrQName.length() > 0) ? attrQName : attrName);
				writer.write( "=\"");
				// Quotes are escaped too, since the value is delimited by double quotes.
				writeEscaped( writer, attrValue.toCharArray(), 0, attrValue.length(), true);
				writer.write( '"');
			}

			// Elements are always written with separate start and end tags, never self-closing.
			writer.write( '>');
		}
		catch( IOException e) {
			throw new SAXException("failed write element " + tagName, e);
		}
    }
	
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
			// Text content gets the same escaping as attributes except for quotes.
			writeEscaped( writer, ch, start, length, false);
		}
		catch( IOException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Static and package-visible so MessageTypeScenarioReplacer shares it; it writes ch[start,
	 * start+length). For example, "a<b" becomes "a&lt;b", 'é' (0xE9) is written as is, and '€'
	 * (0x20AC) becomes "&#8364;".
	 */
	static void writeEscaped( Writer writer, char[] ch, int start, int length, boolean attribute) throws IOException {
		int end = start + length;
		for( int i = start; i < end; ++i) {
			char c = ch[i];
			if( c == '&') {
				writer.write( "&amp;");
			}
			else if( c == '<') {
				writer.write( "&lt;");
			}
			else if( c == '>') {
				writer.write( "&gt;");
			}
			else if( attribute && c == '"') {
				writer.write( "&quot;");
			}
			else if( c > 0xFF) {
				int cp = c;
				// A valid surrogate pair becomes one reference, e.g. U+1F600 gives "&#128512;",
				// and the index skips the low half; an unpaired surrogate is written as its own
				// value.
				if( Character.isHighSurrogate( c) && i + 1 < end && Character.isLowSurrogate( ch[i + 1])) {
					cp = Character.toCodePoint( c, ch[++i]);
				}
				writer.write( "&#" + cp + ";");
			}
			else {
				// Characters up to 0xFF are representable in ISO-8859-1 and pass through
				// unchanged.
				writer.write( c);
			}
		}
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		try {
			// Ignorable whitespace is copied raw, without escaping.
			writer.write(ch, start, length);
		}
		catch( IOException e) {
			throw new SAXException(e);
		}
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		// Every mapping is recorded in the table, including xml and xmlns, before the filtering
		// below.
		this.namespaces.put( prefix, uri);

		if( prefix == null || prefix.equals("")) {
			this.defaultNamespace = uri;
		}
		
		// The reserved xml and xmlns prefixes are never written out as declarations.
		if( prefix.equals("xml")) {
			return;
		}
		if( prefix.equals( "xmlns")) {
			return;
		}
		
		NamespaceDeclaration decl = new NamespaceDeclaration( prefix, uri);
		// Written and cleared by the next startElement.
		this.newNamespacePairs.add(decl);
	}

	/**
	 * Mappings and the default namespace stay as they are after their element closes.
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
	}
	
	
	
	/**
	 * Main entry (Test var!).
	 */
	  public final static void main(String[] args) {
	    // Command-line runner: it reads the file named by the first argument, rewrites it with a
	    // fixed scenario id, and prints the result only if a reference was found; with no
	    // arguments it returns at once.
	    String scenarioIdentifier = "dummy-scenario-id-abc-001";

	    if( args.length == 0) {
	    	return;
	    }

	    String filename = args[0];
	    File directory = new File("D:/Orchestra/Scenarios/TypesAndSchemas/XMLSchemaTest0");
	    File infile = new File( directory, filename);

	    try {
			// The file length is cast to int to size the output buffer.
			int inlen = (int)(infile.length());
			

			MessageTypeReferenceUpdater handler = new MessageTypeReferenceUpdater( scenarioIdentifier);
			
			FileInputStream inputStream = new FileInputStream(infile);
			
			handler.parse( inlen + 10, inputStream);

			if( handler.foundReferences()) {
				System.out.write( handler.getReplacedSchema());
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		} 
	  }


}
