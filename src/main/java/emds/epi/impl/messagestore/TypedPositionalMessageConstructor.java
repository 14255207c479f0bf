/*
 * Builds a message from positional input by walking a typed element definition tree and forwarding
 * element events to an inner MessageConstructor. A stack of Element frames mirrors the open
 * elements, and each frame's pos indexes the next child definition to fill, so calls must follow
 * the order in which definitions list their children; setBaseType must push the root first. Under
 * a field with no child definitions, an optional lax GenericPositionalMessageConstructor takes
 * over until its own stack empties.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.PositionalMessageConstructor;
import emds.mapping.NodeTypeCreationInfo;
import emds.mapping.ValidatingMessageConstructor;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.XMLElementDef;

import java.util.Stack;

import javax.xml.namespace.QName;

/**
 * Positional message constructor which creates elements following the child
 * definitions of a typed base element.
 * 
 * Not Thread Safe.
 */
public class TypedPositionalMessageConstructor implements PositionalMessageConstructor {
    
    private MessageConstructor innerMessageConstructor = null;
    private final String formatType;
    private Stack<Element> stack = new Stack<Element>();
    /**
     * While this lax constructor's stack is non-empty, setRepeat, createStructure(),
     * closeStructure, addValue and done are routed to it.
     */
    private GenericPositionalMessageConstructor generic = null;
    /**
     * When true, addValue writes an empty element for a null value instead of skipping an optional
     * field.
     */
    private boolean createEmptyElements = false;
    private boolean dontSplitSimpleFields = false;
    private NodeTypeCreationInfo rootValidation = null;
    
    /**
     * @param innerMessageConstructor constructor receiving the created elements
     * @param formatType name of the message format used in error messages
     * @throws EpiBaseException 
     */
    public TypedPositionalMessageConstructor(MessageConstructor innerMessageConstructor, String formatType) throws EpiBaseException {
        this.innerMessageConstructor = innerMessageConstructor;
        this.formatType = formatType;
    }

    /**
     * Needs at least the root frame on the stack; when no child definition is left, getChildName
     * throws and the name falls back to "child" plus the position.
     */
    public String toString() {
       String childName = null;
       try {
          childName = stack.peek().getChildName().getLocalPart();
        } catch (TechnicalException e) {
          childName = "child" + stack.peek().getPos();
        }
       return "Typed constructor for child " + childName + " of " + stack.peek().getName().getLocalPart();
    }
    

    /**
     * Only calls made after this reach the validating wrapper, and getMessageConstructor then
     * returns the wrapper.
     */
    public void  enableMessageValidation(XMLElementDef baseType){
        rootValidation = new  NodeTypeCreationInfo(null,baseType,1);
        innerMessageConstructor = new ValidatingMessageConstructor(innerMessageConstructor,baseType.getName(),rootValidation);
    }



    public boolean isCreateEmptyElements() {
        return createEmptyElements;
    }

    public void setCreateEmptyElements(boolean createEmptyElements) {
        this.createEmptyElements = createEmptyElements;
    }

    public void setLaxConstructor(GenericPositionalMessageConstructor generic) {
        this.generic = generic;
    }
    
    public void setBaseType(XMLElementDef baseType) {
        stack.push(new Element(baseType));
    }
    
    private class Element {
        
        private int pos = 0;
        private boolean repeat;
        private XMLElementDef element;
        
        public Element(XMLElementDef element) {
            this.element = element;
        }

        public QName getName() {
            return element.getName();
        }
        
        public void next() {
            if (!repeat) pos++;
        }
        
        private boolean endOfList() {
          return pos < element.getChildDefs().size(); 
        }
        
        /**
         * pos has already moved past the last created child, so turning repeat on steps back to
         * that child's definition and turning it off steps forward again; e.g. after child 1, pos
         * is 2, setRepeat(true) makes it 1 so later children reuse definition 1, and
         * setRepeat(false) restores 2.
         */
        public void setRepeat(boolean repeat) {
            if (this.repeat != repeat) {
                if (repeat) {
                  pos--;
                } else {
                  pos++;
                }
            }  
            this.repeat = repeat;
        }
        
        /**
         * Tells a definition with no children apart from one whose children are used up, reporting
         * pos+1 as the 1-based number of the attempted child.
         */
        private void checkChild() 
            throws TechnicalException {
            if (pos >= element.getChildDefCount())
                if (element.getChildDefCount()== 0)
                    throw new TechnicalException(element.getDisplayName() + " has simple content. It is not allowed to add child elements.",false);
                else
                    throw new TechnicalException("It is not possible to add more elements than allowed to " + element.getDisplayName() + " [" + (pos+1) + " > " + element.getChildDefCount() + "]",false);
            
        }
        
        /**
         * Lists the whole stack from root to top, not just this frame, each level indented four
         * more dots.
         */
        private String getParseStack() {
            String tab = "";
            String message = "";
            for (Element elem: stack) {
                message += "\n" + tab + elem.getName();
                tab += "....";
            }
            return message;
        }
        
        public XMLElementDef getChildType() 
            throws TechnicalException {
            checkChild();
            return (XMLElementDef) element.getChildDefs().get(pos);
        }
        
        public QName getChildName() 
        throws TechnicalException {
            return getChildType().getName();
        }
        
        public int getPos() {
            return pos;
        }
    }
    
    /**
     * True for simple types or when every element child is optional; non-element child definitions
     * are ignored.
     */
    public boolean hasEmptyContent(XMLElementDef element) {
        
        if (element.isSimple()) return true;
        for (BaseContentDef child: element.getChildDefs()) {
            if (child instanceof XMLElementDef) {
                XMLElementDef childElement = (XMLElementDef) child;
                if (!childElement.isOptional()) return false;
            }
        }
        return true;
    }
    
    public void setDontSplitSimpleFields(boolean dontSplit) {
        
        this.dontSplitSimpleFields = dontSplit; 
    }
    
    public boolean forceSimpleValue() 
        throws TechnicalException {
        return dontSplitSimpleFields && stack.peek().getChildType().getChildDefCount() == 0; 
    }
    
    public MessageConstructor getMessageConstructor() {
        return innerMessageConstructor;
    }

    public void setNamespaceContext(BasicNamespaceContext namespacees) throws EpiBaseException {
        innerMessageConstructor.setNamespaceContext(namespacees);        
    }
    
    
    public void setRepeat(boolean repeat) {
        if (generic != null && !generic.isEmpty()) {
            generic.setRepeat(repeat);
        } else {
            stack.peek().setRepeat(repeat);
        }
    }
    
    /**
     * Depth-first search from the top frame's current position for a child whose local name
     * matches element, ignoring namespaces. A non-matching child is pushed, searched, then popped
     * with its parent advanced. On success the stack keeps frames for the intermediate elements
     * and the top frame's pos points at the match; on failure the top frame's pos has moved past
     * every child searched.
     */
    public boolean searchForChild(Stack<Element> stack, String element) {
                
        Element topElement = stack.peek();
        XMLElementDef typ = topElement.element;
        if (typ.getChildDefCount() == 0) return false;
        for (int i = topElement.pos; i < typ.getChildDefCount(); i++) {
            final XMLElementDef child = (XMLElementDef) typ.getChildDefs().get(i);
            if (child.getName().getLocalPart().equals(element)) {
                return true;
            }
            stack.push(new Element(child));
            if (searchForChild(stack, element)) {
                return true;
            }
            stack.pop();
            stack.peek().next();
        }
        return false;
    }
    
    public void createStructure(String element) 
        throws EpiBaseException {
       
        boolean matchFound = false;
        while (stack.size() > 0) {
            Element stackElement = stack.peek();
            while (stackElement.endOfList()) {
                if (stackElement.getChildName().getLocalPart().equals(element)) {
                    matchFound = true;
                   break;
                } else {
                    int startSize = stack.size();
                    if (searchForChild(stack, element)) {
                        // searchForChild pushed frames for the wrappers down to the match but
                        // emitted nothing, so they are opened here outermost first; e.g. with root
                        // children [A, B], B's children [C] and root pos 0, searching for C fails
                        // under A, succeeds under B, and only B is created here.
                        for (int i = startSize; i < stack.size(); i++) {
                            innerMessageConstructor.createElement(stack.get(i).element.getName(),null);
                        }
                        matchFound = true;
                        break;
                    } else {
                      stack.peek().next();
                    }
                }
            }
            if (matchFound) break;
            // No remaining child at this level leads to the segment, so its element is closed and
            // the search continues in the parent.
            stack.pop();
            innerMessageConstructor.closeElement();
        }
        if (stack.size() == 0) {
            throw new TechnicalException("Failed to parse " + formatType + "-Message. Invalid message structure. Segment " + element + " not found", false);
        }
        XMLElementDef child = stack.peek().getChildType();
        // A multiple child keeps the position so a following segment of the same name matches it
        // again; a single child advances to the next definition.
        if (!child.isMultiple()) stack.peek().next();
        stack.push(new Element(child));
        innerMessageConstructor.createElement(stack.peek().getName(),null);
    }
    
    /**
     * Positional variant that opens the next child definition in order; a child with no child
     * definitions is handed to the lax constructor under the child's name, or rejected when none
     * is set.
     */
    public void createStructure() 
        throws EpiBaseException {
        
        if (generic != null && !generic.isEmpty()) {
            generic.createStructure();
            return;
        }
        XMLElementDef childType = stack.peek().getChildType();
        stack.peek().next();
        if (childType.getChildDefCount() == 0) {
            if (generic == null)
                throw new TechnicalException(childType.getDisplayName() + " has simple content. It is not allowed to add child elements.\n", false);
            generic.createStructure(childType.getName().getLocalPart());
            return;
        }
        stack.push(new Element(childType));
        innerMessageConstructor.createElement(childType.getName(),null);
    }

    /**
     * Leaves the parent position unchanged; addValue advances it after closing.
     */
    public void intCreateStructure() 
        throws EpiBaseException {
        
        XMLElementDef childType = stack.peek().getChildType();
        innerMessageConstructor.createElement(childType.getName(),null);
        stack.push(new Element(childType));
    }

    public void closeStructure() 
        throws EpiBaseException {
        
        if (generic != null && !generic.isEmpty()) {
            generic.closeStructure();
            return;
        }
        stack.pop();
        innerMessageConstructor.closeElement();
    }
    public void addValue(String value) 
        throws EpiBaseException {
        
        if (generic != null && !generic.isEmpty()) {
            generic.addValue(value);
            return;
        }
        XMLElementDef childType = stack.peek().getChildType();
        // A null for an optional child is skipped unless createEmptyElements is set; with it set,
        // a child that can be empty gets an empty string. Other nulls fall through like any value.
        if (value == null) {
            if (childType.getCardinality().isOptional() && !isCreateEmptyElements()) {
                stack.peek().next();
                return;
            }
            if (isCreateEmptyElements() && hasEmptyContent(childType)) {
                innerMessageConstructor.addSimpleElement(stack.peek().getChildName(),"");
                stack.peek().next();
                return;
            }
        }
        if (childType.getChildDefCount() == 0) {
          
            innerMessageConstructor.addSimpleElement(stack.peek().getChildName(),value);
            stack.peek().next();
            return;
        }
        // A complex child is opened, the value goes into its first child definition (recursing
        // down to a simple child), and the child is closed; e.g. child X with children [Y] yields
        // X containing Y with the value, then the parent moves past X.
        intCreateStructure();
        addValue(value);
        closeStructure();
        stack.peek().next();
     }

    /**
     * While the lax constructor has open structures only it is finished and the typed stack stays
     * open. Otherwise all frames above the root are closed; the root frame stays on the stack and
     * its element is not closed here.
     */
    public void done() throws EpiBaseException {
        if (generic != null && !generic.isEmpty()) {
            generic.done();
            return;
        }
        while (stack.size() > 1) {
            closeStructure();
        }
        if (rootValidation!= null) {
            rootValidation.closedElement();    
        }
    }

    /** Returns the current stack of element names, or the empty string if the stack is empty.
     * {@inheritDoc}
     */
    public String getParserState() {
        if (stack.size() > 0) {
            return stack.peek().getParseStack();
        } else {
            return "";
        }
    }
}
