/*
 * Checks a DOM document against a TypeValidator by replaying it as events. The root name is
 * checked first, then the validator is initialized. The tree is walked depth-first: each attribute
 * is reported with setAttribute, each child element through createdElement, and text with
 * addedContent only for elements without child elements. closedElement is called once an element's
 * content is done.
 */
package emds.mapping;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class DomTreeValidator {
    private final QName typeName;
    private final TypeValidator rootInfo;
    
    public DomTreeValidator(QName typeName, TypeValidator typeValidator) {
		this.typeName = typeName;
		this.rootInfo = typeValidator;
	}

	public void validate( Document document ) throws EpiBaseException {
    	Element rootElement = document.getDocumentElement();
    	QName rootName = XMLHelper.getQName(rootElement);
    	// The root element's qualified name must equal the configured type name. Otherwise a
    	// ConfigurationException is thrown before the validator receives any event.
    	if( !rootName.equals( typeName )) {
    		throw new ConfigurationException( LocalizedStringRepository.get("exception.expected_message_of_type_{0}", new Object[]{typeName}));
    	}
    	
    	// The root receives initialize and a final closedElement, mirroring the createdElement and
    	// closedElement pair that validateChild uses for nested elements.
    	rootInfo.initialize();
    	validateContent( rootElement, rootInfo );
    	rootInfo.closedElement();
    }
    
    private void validateContent( Element element, TypeValidator elementInfo ) throws EpiBaseException {
    	NamedNodeMap attrs = element.getAttributes();
    	int attrCnt = attrs.getLength();
    	for( int i=0; i<attrCnt; i++ ) {
    		Attr attr = (Attr)attrs.item(i);
    		QName attrName = XMLHelper.getQName(attr);
    		elementInfo.setAttribute( attrName, attr.getValue());
    	}
    	
    	Element child = XMLHelper.getFirstChildElement( element, "*");
    	// Text is only examined when the element has no child elements, so text mixed with child
    	// elements is never reported. Empty text is not reported either.
    	if( child != null ) {
    		do {
    		   validateChild( child, elementInfo );
    		   child = XMLHelper.getNextSiblingElement( child, "*" );
    		}
    		while( child != null );
    	}
    	else {
    		String textContent = XMLHelper.getTextContent(element);
    		if( textContent.length() > 0 ) elementInfo.addedContent(textContent);
    	}
    }
    
    private void validateChild( Element element, TypeValidator parentInfo ) throws EpiBaseException {
    	QName elementName = XMLHelper.getQName(element);
    	// Each child's validator is obtained from its parent's validator, so validation state
    	// nests with the element tree.
    	TypeValidator elementInfo = parentInfo.createdElement(elementName);
    	validateContent( element, elementInfo );
    	elementInfo.closedElement();
    }
}
