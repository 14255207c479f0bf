package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.PositionalMessageConstructor;
import emds.mapping.type.BasicNamespaceContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;

/**
 * Positional message constructor which creates untyped elements, naming children
 * after their parent (or a registered level name) and their position.
 */
public class GenericPositionalMessageConstructor implements PositionalMessageConstructor {
    
    private MessageConstructor innerMessageConstructor;
    private Stack<Element> stack = new Stack<Element>();
    private Map<Integer, QName> leveledNames = new HashMap<Integer, QName>();
    private String namespace = null;
    
    /**
     * @param namespace namespace used for top level structures
     * @param innerMessageConstructor constructor receiving the created elements
     * @throws EpiBaseException 
     */
    public GenericPositionalMessageConstructor(String namespace, MessageConstructor innerMessageConstructor) throws EpiBaseException {
        this.innerMessageConstructor = innerMessageConstructor;
        this.namespace = namespace;
    }

    /**
     * TypedPositionalMessageConstructor forwards its calls here only while this stack is
     * non-empty, so this result decides who handles the next call.
     */
    public boolean isEmpty() {
        return stack.isEmpty();
    }

    /**
     * One frame per open structure. pos counts the children added so far and is used as the
     * numeric suffix of the next child's name.
     */
    private class Element {
        
        private QName name;
        private int pos;
        private boolean repeat;
        
        public Element(QName name) {
            this.name = name;
            pos = 0;
        }

        public QName getName() {
            return name;
        }
        
        /**
         * In repeat mode pos stays put, so repeated children get the same name instead of a new
         * suffix.
         */
        public void next() {
            if (!repeat) pos++;
        }

        public boolean isRepeat() {
            return repeat;
        }

        public void setRepeat(boolean repeat) {
            this.repeat = repeat;
        }
        
        /**
         * Reads the top of the outer stack, not this frame. The child will sit at level
         * stack.size()+1, with level 1 being the top-level structure.
         */
        public QName getChildName() {
            
                  QName childNname = null;
                  // A registered level name replaces the parent's name and namespace, but the
                  // position suffix is still added. Example: level 2 registered as "item" gives
                  // "item.1", while an unregistered child of "ORDER" at pos 2 gives "ORDER.2".
                  if (leveledNames.containsKey(stack.size()+1)) {
                      childNname = leveledNames.get(stack.size()+1);
                  } else {
                      childNname = stack.peek().name;
                  }
                  return new QName(childNname.getNamespaceURI(),
                  childNname.getLocalPart() + "." + pos);
            
           
        }

        public int getPos() {
            return pos;
        }
    }

    /**
     * Register a name for a specific nested hierarchy level.
     * @param level Level number which has been provided by the hierarchy maintained by the object.
     * @param name QName representing an XML node name.
     */
    public void registerLevelName(int level, QName name) {
        leveledNames.put(level, name);
    }
    
    public MessageConstructor getMessageConstructor() {
        return innerMessageConstructor;
    }

    
    public void setNamespaceContext(BasicNamespaceContext namespacees) throws EpiBaseException {
        innerMessageConstructor.setNamespaceContext(namespacees);
    }
    
    
    /**
     * Applies to the innermost open structure. java.util.Stack throws EmptyStackException if none
     * is open.
     */
    public void setRepeat(boolean repeat) {
        stack.peek().setRepeat(repeat);
    }
    
    public void createStructure(String element) throws EpiBaseException {
        // Only top-level names use the configured namespace. Nested names take theirs from the
        // parent or from a registered level name.
        QName name = new QName(namespace, element);
        stack.push(new Element(name));
        innerMessageConstructor.createElement(name, null);
    }
    
    public void createStructure() throws EpiBaseException {
        
        // The position is advanced before naming, so the first child is ".1", not ".0".
        stack.peek().next();
        QName newName = stack.peek().getChildName();
        innerMessageConstructor.createElement(newName, null);
        stack.push(new Element(newName));
    }
    public void closeStructure() throws EpiBaseException {
        // Each pop is matched by one closeElement on the inner constructor, so the open elements
        // there stay in step with this stack.
        stack.pop();
        innerMessageConstructor.closeElement();
    }
    public void addValue(String value) throws EpiBaseException {
        stack.peek().next();
        innerMessageConstructor.addSimpleElement(stack.peek().getChildName(),value);
    }

    /**
     * Closes every open structure, including the top-level one.
     */
    public void done() throws EpiBaseException {
        while (stack.size()>0) {
            closeStructure();
        }
    }

    public boolean forceSimpleValue() throws TechnicalException {
        return false;
    }
    
    /** Empty implementation. */
    public void pushContextInformation(String contextInformation) {     
    }
    
    /** Empty implementation. */
    public void popContextInformation(){     
    }

    /** No parser state is tracked, so the empty string is returned.
     * {@inheritDoc}
     */
    public String getParserState() {
        return "";
    }
}
