/*
 * Forwards every SAX and builder event to a wrapped MessageSAXBuilder and, alongside it, drives a
 * TypeValidator chain that follows the element nesting. On startElement the inner builder sees the
 * event first. The current validator then returns a validator for the new element, which receives
 * the attributes. On endElement the inner builder again goes first, and closedElement hands back
 * the parent's validator. The validator reference therefore works as a cursor that needs start and
 * end events in matching pairs. Validation failures arrive as EpiBaseException and are rethrown as
 * SAXException, which stops the SAX parse.
 */
package emds.mapping;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageSAXBuilder;
import emds.epi.impl.util.XMLHelper;

import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * can be injected into a SAX parser and can perform a validation.
 * Ist just a wrtapper around a MessageSAXBuilder that checks every event and
 * tries to recognize if the constructuring information is valid.
 *
 */
public class ValidatingSAXBuilder implements MessageSAXBuilder {

	
	private MessageSAXBuilder inner;
	/**
	 * Validator for the innermost open element; it is replaced on every element start and end by
	 * the validator the previous one returns.
	 */
	private TypeValidator currentParentInfo;
	
	public ValidatingSAXBuilder(MessageSAXBuilder builder, TypeValidator typeValidator){
		currentParentInfo = typeValidator;
		inner = builder;
	}

	/**
	 * Neither forwarded nor validated: the wrapper does not initialize the inner builder, and the
	 * call has no effect here.
	 */
	@Override
	public void initializeMessageBuilder(BaseMessageFactory messageFactory,
            String messageIdentfifier, QName msgType,
            Map<String, String> props, QualityOfService qos, Date date) throws EpiBaseException {
		// ignore
	}

	@Override
	public void close() throws EpiBaseException {
		inner.close();		
	}

	@Override
	public String getBuilderName() {
		return inner.getBuilderName();
	}

	@Override
	public Message getMessage() throws EpiBaseException {
		return inner.getMessage();
	}

	@Override
	public void setMessageType(QName messageType) throws EpiBaseException {
		inner.setMessageType(messageType);		
	}

	@Override
	public void startDocument() throws SAXException {
		inner.startDocument();		
	}

	@Override
	public void endDocument() throws SAXException {
		inner.endDocument();		
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		// The inner builder receives the element before validation runs, so the message already
		// holds the element when a validation error is thrown.
		inner.startElement(uri, localName, qName, atts);
		try{
			QName qname = XMLHelper.getQName(uri, localName, qName);
			// Descends one level: the returned validator describes the new element and becomes the
			// context for its attributes, text and children.
			currentParentInfo = currentParentInfo.createdElement(qname);

			int attCnt = atts.getLength();
			for (int idx = 0; idx < attCnt; ++idx) {
				String attrName = atts.getQName(idx);
				String attrValue = atts.getValue(idx);
				// Attributes are passed by their qualified, possibly prefixed, name rather than by
				// namespace URI and local name.
				currentParentInfo.setAttribute(attrName, attrValue);
			}
		}
		catch(EpiBaseException e){
			// Only the message text is carried over; the EpiBaseException is not attached as the
			// cause.
			throw new SAXException(e.getMessage());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		inner.characters(ch, start, length);
		// Text goes to the validator of the innermost open element; SAX may deliver one element's
		// text in several chunks.
		currentParentInfo.addedCharacters(ch, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		// Ignorable whitespace reaches the inner builder only and is never shown to the validator.
		inner.ignorableWhitespace(ch, start, length);
		
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		inner.endElement(uri, localName, qName);		
		try {
			// Climbs back to the parent's validator once the inner builder has closed the element.
			currentParentInfo = currentParentInfo.closedElement();
		} catch (EpiBaseException e) {
			throw new SAXException(e.getMessage());
		}
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
		inner.processingInstruction(target, data);		
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		inner.setDocumentLocator(locator);
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		inner.skippedEntity(name);	
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		inner.startPrefixMapping(prefix, uri);		
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		inner.endPrefixMapping(prefix);		
	}


 
}
