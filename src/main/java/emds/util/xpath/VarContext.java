package emds.util.xpath;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.landscapedirectory.globalvar.LookupVar;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.data.StructuredNodeW3CDOM;
import emds.util.LogHelper;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.jaxen.UnresolvableException;
import org.jaxen.VariableContext;
import org.w3c.dom.Element;

/**
 * XPath variable context backed by a variable container and global variables.
 */
public class VarContext implements VariableContext {
    private VariableContainer originalValues;
    /**
     * A cache of translated values keyed by local name only. It never holds null, because null
     * originals throw instead.
     */
    private Map<String, Object> varValues = new HashMap<String, Object>();
    private ScenarioElement ownerElement;

    /**
     * @param variables
     *            a variable values container. May be null
     */
    public VarContext(VariableContainer variables, ScenarioElement ownerElement) {
        this.originalValues = variables;
        this.ownerElement = ownerElement;
    }

    /**
     * @param ownerElement
     *            scenario element used to look up global variables
     */
    public VarContext(ScenarioElement ownerElement) {
        // With this constructor and no setVariables call, only global variables can be resolved.
        this.ownerElement = ownerElement;
    }

    /**
     * Sets a new set of variables to the Context. The variable values gets invalid.
     * 
     * @param variables
     *            new variable container to set.
     */
    public void setVariables(VariableContainer variables) {
        this.originalValues = variables;
        // Clearing the cache keeps stale values from the previous container from being returned.
        varValues.clear();
    }

    /**
     * Returns the variable value for the specified variable. The value object is placed in the
     * local cache. Variable values cant be changed in this context.
     * 
     * @param namespaceURI
     *            namespace of the variable, selects global variables
     * @param prefix
     *            (ignored)
     * @param localName
     *            name of the variable.
     * @return value of the variable
     */
    @Override
    public Object getVariableValue(String namespaceURI, String prefix, String localName)
            throws UnresolvableException {
        // Global variables are not cached and are looked up on every call. Any failure is reported
        // without its cause.
        if ("urn:emds:globalvar".equals(namespaceURI)) {
            try {
                return LookupVar.getValue(localName, ownerElement.getProcessScenarioID());
            } catch (Exception e) {
                QName key = new QName(namespaceURI, localName);
                throw new UnresolvableException("Variable " + key);
            }
        } else {
            Object value = varValues.get(localName);

            if (value == null) {
                try {
                    Object originalValue = originalValues.getVariable(localName);
                    if (originalValue == null) {
                        // This exception is thrown past the EpiBaseException handler below, so it
                        // is not logged.
                        throw new UnresolvableException("XPath variable " + localName
                                + " may not be null");
                    }
                    // Translation runs once per name, so message content is fetched and registered
                    // for release only once.
                    value = translateType(originalValue);
                    varValues.put(localName, value);
                } catch (EpiBaseException e) {
                    LogHelper.logError("Failed to get value of variable " + localName, e);
                    QName key = new QName(namespaceURI, localName);
                    throw new UnresolvableException("Variable " + key);
                }
            }
            return value;
        }
    }

    /**
     * Translates between internal called types of variables and such which can be used in required
     * type for input parameter which are needed for XPath.
     * 
     * @param value
     *            object to be translated
     * @return an suitable object to translate to
     * @throws EpiBaseException
     *             if the message content can't be obtained
     */
    private static Object translateType(Object value) throws EpiBaseException {
        if (value instanceof Message) {
            return getDomContent((Message)value);
        } else if (value instanceof Number) {
            // XPath 1.0 numbers are doubles. For example, Integer 3 becomes 3.0.
            return new Double(((Number)value).doubleValue());
        } else if (value instanceof StructuredNodeW3CDOM) {
            // Unwraps to the W3C node so the navigator can walk it.
            return ((StructuredNodeW3CDOM)value).getInnerNode();
        }
        return value;
    }

    /**
     * @param msg
     *            message to get W3C DOM document of.
     * @return document element of source document
     */
    public static Element getDomContent(Message msg) throws EpiBaseException {
        DOMRepresentation content = msg.getContent(DOMRepresentation.class);
        // The content is released when the current transaction closes. After that, the returned
        // element must not be used.
        autoReleaseContent(content);
        return content.getDocument().getDocumentElement();
    }

    /**
     * Auto-Register the Representation into the current Transaction Context
     * 
     * @param content
     *            content to be released on close.
     */
    private static void autoReleaseContent(final ContentRepresentation content) {
        // This needs a current RuntimeContext to register with.
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            @Override
            public void close() {
                ResourceHelper.close(content);
            }
        });
    }

}
