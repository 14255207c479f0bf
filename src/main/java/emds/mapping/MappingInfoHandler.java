/*
 * Collects the context of mapping failures and turns them into one structured error message rooted
 * at an "error" element in the "urn:emds:error" namespace. Callers first push frames with
 * reportError as a failure travels outward, then call handleError, which writes one errorentry
 * holding the transaction owner, the exception message, its stack trace and every frame pushed so
 * far. The message constructor is created on the first handleError call and shared by all later
 * ones, so every entry lands in the same message. getErrorMessage ends that sequence: it builds
 * the message once, caches it and closes the constructor.
 */
package emds.mapping;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.XMLElementDef;
import emds.util.type.SimpleTypes;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Handles exceptions, that happen while running server side mappings. Builds
 * an error structure and generates error messages. Additionally adds the
 * stack trace of the exception.
 */
public class MappingInfoHandler
{
    //
    // Attributes
    //
    private MessageConstructor errorMessageConstr;
    /**
     * Set by the first successful getErrorMessage call and returned unchanged by every later call.
     */
    private Message errorMessage;
    private final String ERROR_NS = "urn:emds:error";
    private final QName ROOT_NAME = new QName(ERROR_NS, "error");
    /**
     * Passed unchanged to the message store when the builder is created.
     */
    private QualityOfService requiredQOS;

    public MappingInfoHandler(QualityOfService requiredQOS)
    {
        this.requiredQOS = requiredQOS;
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates a message constructor for generating error messages.
     *
     * @throws EpiBaseException All kinds of exceptions, possible when creating
     * a message builder.
     */
    private void initErrorHandling() throws EpiBaseException
    {
        // The constructor is created once and reused, so repeated handleError calls append sibling
        // entries to one message instead of starting new ones.
        if (errorMessageConstr == null) {
            // The message store is looked up by the service name "MessageStore" in the registry.
            MessageStore messageStore = (MessageStore)ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
            // The builder is opened with ROOT_NAME as its root element; all elements written later
            // become descendants of that root.
            errorMessageConstr = messageStore.getMessageBuilder(
                ROOT_NAME, null, MessageConstructor.class, requiredQOS, false
            );
        }
    }

    /**
     * @return A message, containing the collected errors and error stack
     * traces.
     */
    public Message getErrorMessage() throws EpiBaseException
    {
        // No error has been handled yet, so there is no message to return.
        if (errorMessageConstr == null) return null;
        if (errorMessage != null) return errorMessage;
        try {
            errorMessage = errorMessageConstr.getMessage();
        }
        finally {
            // The constructor is closed even when getMessage throws, so further elements should
            // not be written after this call.
            errorMessageConstr.close();
        }
        return errorMessage;
    }


    ///////////////////////////////////////////////////////////////////////////

    private String getSimplePath(XMLElementDef element)
    {
        // Builds a slash-separated path by recursing up the owner chain to the element without an
        // owner. For example, "item" owned by "order", which is owned by root "doc", gives
        // "doc/order/item". Every owner is cast to XMLElementDef.
        if (element.getOwner() == null) return element.getDisplayName();
        return (
            getSimplePath((XMLElementDef)element.getOwner()) +
            "/" +
            element.getDisplayName()
        );
    }

    /**
     * Writes information about a single node mapping to the error message.
     */
    private void writeMappingInfo(String name, NodeMapping mapping)
        throws EpiBaseException
    {
        // A missing mapping writes nothing, not even the wrapper element.
        if (mapping == null) return;
        // The wrapper element is named by the caller, either "mappingInfo" or "transactionOwner",
        // and is closed at the end of this method.
        errorMessageConstr.createElement(new QName(ERROR_NS, name), null);
        errorMessageConstr.addSimpleElement(
            new QName(ERROR_NS, "sourceNode"),
            getSimplePath(mapping.getSource())
        );
        errorMessageConstr.addSimpleElement(
            new QName(ERROR_NS, "targetNode"),
            getSimplePath(mapping.getTarget())
        );
        errorMessageConstr.addSimpleElement(
            new QName(ERROR_NS, "position"), mapping.getPosition()
        );
        errorMessageConstr.addSimpleElement(
            new QName(ERROR_NS, "parentMappingId"), mapping.getParentMappingId()
        );
        errorMessageConstr.closeElement();
    }

    /**
     * @see #handleError(Exception, NodeMapping, SubMapping)
     */
    private static class ErrorContext
    {
        /**
         * Snapshot of what was being processed when a failure was reported: the active record, the
         * node mapping and the failing sub-mapping.
         */
        private StructuredNode activeNode;
        private NodeMapping errorNodeMapping;
        private SubMapping valueMapping;

        public ErrorContext(
            StructuredNode activeNode, NodeMapping errorNodeMapping,
            SubMapping valueMapping
            )
        {
            this.activeNode = activeNode;
            this.errorNodeMapping = errorNodeMapping;
            this.valueMapping = valueMapping;
        }

        public StructuredNode getActiveNode()
        {
            return activeNode;
        }

        public NodeMapping getErrorNodeMapping()
        {
            return errorNodeMapping;
        }

        public SubMapping getFailedSubMapping()
        {
            return valueMapping;
        }
    }

    /**
     * @see #handleError(Exception, NodeMapping, SubMapping)
     */
    List<ErrorContext> stack = new ArrayList<>();

    /**
     * Only the context is kept; the exception argument is not stored. Frames build up in call
     * order until handleError writes them and clears the list.
     */
    public void reportError(
        Exception e, StructuredNode activeNode, NodeMapping errorNodeMapping,
        SubMapping valueMapping
        )
    {
        stack.add(new ErrorContext(activeNode, errorNodeMapping, valueMapping));
    }

    /**
     * Writes the processing context for one stack entry.
     */
    public void writeErrorContext(ErrorContext context) throws Exception
    {
        SubMapping failedValueMapping = context.getFailedSubMapping();
        // Each recorded context becomes one mappingFrame element, closed at the end of this
        // method.
        errorMessageConstr.createElement(new QName(ERROR_NS, "mappingFrame"), null);
        writeMappingInfo("mappingInfo", context.getErrorNodeMapping());
        if (failedValueMapping != null) {
            errorMessageConstr.addSimpleElement(
                new QName(ERROR_NS, "errorExpression"),
                failedValueMapping.getHumanReadableInfo()
            );
            // Source attributes are listed only for value mappings. They are collected into a
            // HashSet, so each attribute appears once and their output order is not fixed.
            if (failedValueMapping instanceof ValueMapping) {
                Set<AttributeDef> sourceAttributes = new HashSet<>();
                failedValueMapping.getSourceAttributes(sourceAttributes);
                errorMessageConstr.createElement(
                    new QName(ERROR_NS, "sourceAttributes"), null
                );
                for (AttributeDef def : sourceAttributes) {
                    errorMessageConstr.createElement(new QName(ERROR_NS, "attribute"), null);
                    // Only the local part of the attribute's qualified name is written; the
                    // namespace is dropped.
                    errorMessageConstr.setAttribute("name", def.getName().getLocalPart());
                    errorMessageConstr.closeElement();
                }
                errorMessageConstr.closeElement();
            }
        }
        // If a record was active, it is written with its name and its direct leaf children as
        // fields.
        if (context.getActiveNode() != null) {
            errorMessageConstr.createElement(new QName(ERROR_NS, "record"), null);
            errorMessageConstr.setAttribute("name", context.getActiveNode().getName().getLocalPart());
            NodeIterator childs = context.getActiveNode().getChildren();
            while (childs.hasNext()) {
                StructuredNode child = childs.next();
                // Only children without children of their own become fields; nested structures are
                // skipped and not descended into.
                if (!child.hasChildren()) {
                    errorMessageConstr.createElement(new QName(ERROR_NS, "field"), null);
                    errorMessageConstr.setAttribute("name", child.getName().getLocalPart());
                    errorMessageConstr.setAttribute("value",
                        child.getNodeValue(SimpleTypes.STRING, "")
                    );
                    errorMessageConstr.closeElement();
                }
            }
            errorMessageConstr.closeElement();
        }
        // Closes the mappingFrame element opened at the start of this method.
        errorMessageConstr.closeElement();
    }

    /**
     * Handles the error by writing it to the error structure.
     *
     * @param e Occured error.
     * @param transactionOwner Currently executed transaction.
     * @param errorExpression Value mapping or script, causing the error.
     */
    public void handleError(
        Exception e, NodeMapping transactionOwner, SubMapping errorExpression
        )
        throws EpiBaseException
    {
        // The first call creates the shared constructor; a failure here is thrown to the caller
        // before anything is written.
        initErrorHandling();
        StringWriter strOut = new StringWriter();
        PrintWriter writer = new PrintWriter(strOut);
        // The full stack trace is rendered into a string before writing starts, so it can be
        // stored as one simple element.
        e.printStackTrace(writer);
        try {
            errorMessageConstr.createElement(
                new QName(ERROR_NS, "errorentry"), null
            );
            // The mappingcontext element, including the optional errorExpression, is written only
            // when a transaction owner is known.
            if (transactionOwner != null) {
                errorMessageConstr.createElement(new QName(ERROR_NS, "mappingcontext"), null);
                writeMappingInfo("transactionOwner", transactionOwner);
                if (errorExpression != null) {
                    errorMessageConstr.addSimpleElement(
                        new QName(ERROR_NS, "errorExpression"),
                        errorExpression.getHumanReadableInfo()
                    );
                }
                errorMessageConstr.closeElement();
            }
            errorMessageConstr.createElement(new QName(ERROR_NS, "errorcontext"), null);
            errorMessageConstr.addSimpleElement(
                new QName(ERROR_NS, "errormessage"),
                e.getMessage()
            );
            errorMessageConstr.addSimpleElement(
                new QName(ERROR_NS, "stacktrace"),
                strOut.getBuffer().toString()
            );
            errorMessageConstr.closeElement();
            errorMessageConstr.createElement(new QName(ERROR_NS, "mappingStack"), null);
            // Frames are written in the order they were reported, that is, innermost first if
            // reportError is called as the failure unwinds.
            for (ErrorContext context : stack) {
                writeErrorContext(context);
            }
            errorMessageConstr.closeElement();
            // Closes the errorentry element opened above.
            errorMessageConstr.closeElement();
            // The frames are cleared only after the entry was written in full; if writing throws,
            // the catch below leaves them in place and they are written again with the next error.
            stack.clear();
        }
        catch (Exception e1) {
            // Failures while writing the error structure are ignored.
        }
    }

}
