package emds.util;

import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * 
 * <p>Utility class the generate a {@link Document} based on the SAX parses protocol.</p>
 * <p>This class could be used witch a {@link XMLReader} to generate a {@link Document}. 
 */
public class SaxBasedDocumentBuilder implements ContentHandler,ErrorHandler {

	private DocumentBuilderFactory documentFactory = OrchestraFactoryLoader.newXMLDocumentBuilderFactory();
	private Document document;
	private ErrorHandler delegate;
	private Stack<Node> nodeStack;
	/**
	 * Current active {@link Node} 
	 */
	protected Node current;
	/**
	 * Text of the last characters event
	 */
	protected String currentText;
	
	public SaxBasedDocumentBuilder(){
		documentFactory.setCoalescing(true);
		documentFactory.setIgnoringComments(true);
		documentFactory.setIgnoringElementContentWhitespace(true);
		
		nodeStack = new Stack<Node>();
	}
	
	protected int getStackDepth(){
		return nodeStack.size();
	}
	
	/**
	 * initialize a new {@link Document} in {@link #document}
	 * @throws Exception
	 */
	protected void init() throws Exception{
		DocumentBuilder builder = documentFactory.newDocumentBuilder();
		document = builder.newDocument();
		// Nodes are appended to current, so the first element becomes the document root.
		current = document;
	}
	
	/**
	 * parse the inputStream to a new {@link Document}
	 * @param inputStream
	 * @return new parsed XML {@link Document}
	 * @throws Exception
	 */
	public Document parse(InputStream inputStream) throws Exception{
		init();
		InputSource inputSource = new InputSource(inputStream);
		XMLReader myReader = XMLReaderFactory.createXMLReader();
		// do not resolve external entities
		myReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		myReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The reader's own error handler becomes the delegate. If it has none, errors and warnings
		// are thrown and abort the parse.
		delegate = myReader.getErrorHandler();
		myReader.setErrorHandler(this);
		myReader.setContentHandler(this);
		myReader.parse(inputSource);
		// Closed only after a successful parse. If parse throws, the stream stays open for the
		// caller to close.
		inputStream.close();
		return document;
	}
	
	/**
	 * <p>{@inheritDoc}</p>
	 * <p></p>
	 */
	public void startDocument() throws SAXException {
	}
	

	/**
	 * <p>{@inheritDoc}</p>
	 * <p></p>
	 */
	public void startElement(String uri, String localName,
			String qName, Attributes atts)
			throws SAXException
			{
			// Elements are created with their qualified name. Attributes are set by local name,
			// without a namespace.
			Element newChild = document.createElementNS(uri, qName);
			int attcnt = atts == null ? 0 : atts.getLength();
			for (int idx = 0; idx < attcnt; idx++) {
			String attrName = atts.getLocalName(idx);
			String attrValue = atts.getValue(idx);
			newChild.setAttribute(attrName, attrValue);
			}
			current.appendChild(newChild);
			// The parent is pushed so endElement can restore it. The stack depth equals the
			// current element nesting level.
			nodeStack.push(current);
			current = newChild;
			}
	
	
	/**
	 * <p>{@inheritDoc}</p>
	 * <p></p>
	 */
	public void characters(char[] ch, int start, int length)
	throws SAXException
	{
	// One text run may arrive in several calls. Each call adds its own text node, and currentText
	// keeps only the last piece.
	currentText = new String(ch, start, length);
	Text textNode = document.createTextNode(currentText);
	current.appendChild(textNode);
	}                                                                  
	
	public void endElement(String uri, String localName, String qName)
	throws SAXException
	{
	// Restores the parent pushed in startElement.
	current = nodeStack.pop();
	}
	
	/**
	 * <p>{@inheritDoc}</p>
	 * <p></p>
	 */
	public void endDocument(){
		
	}

	/**
	 * <p>{@inheritDoc}</p>
	 * <p></p>
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
		
	}

	/**
	 * <p>{@inheritDoc}</p>
	 * <p></p>
	 */
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		
	}

	/**
	 * <p>{@inheritDoc}</p>
	 * <p></p>
	 */
	public void processingInstruction(String target, String data)
			throws SAXException {
		
	}

	/**
	 * <p>{@inheritDoc}</p>
	 * <p></p>
	 */
	public void setDocumentLocator(Locator locator) {
		
	}

	/**
	 * <p>{@inheritDoc}</p>
	 * <p></p>
	 */
	public void skippedEntity(String name) throws SAXException {
		
	}

	/**
	 * <p>{@inheritDoc}</p>
	 * <p></p>
	 */
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		
	}

	/**
	 * <p>{@inheritDoc}</p>
	 * <p></p>
	 */
	public void error(SAXParseException exception) throws SAXException {
		// Without a delegate, every error is thrown and ends the parse.
		if(delegate == null){
			throw exception;
		}else{
			delegate.error(exception);
		}
	}

	/**
	 * <p>{@inheritDoc}</p>
	 * <p></p>
	 */
	public void fatalError(SAXParseException exception) throws SAXException {
		if(delegate == null){
			throw exception;
		}else{
			delegate.fatalError(exception);
		}
	}

	/**
	 * <p>{@inheritDoc}</p>
	 * <p></p>
	 */
	public void warning(SAXParseException exception) throws SAXException {
		if(delegate == null){
			throw exception;
		}else{
			delegate.warning(exception);
		}
	}
}
