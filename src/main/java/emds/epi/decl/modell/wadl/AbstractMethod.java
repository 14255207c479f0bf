/*
 * Models one HTTP method of a resource as a tree node whose children are an optional request
 * followed by zero or more responses, so tree index 0 is the request when there is one and
 * responses come after it. readFrom picks the client or server subclass from the importer's mode,
 * then initFrom fills the fields from the XML child elements. A subclass's cloneMethod uses
 * copyStateTo to deep-copy the doc, request and responses. After building, initTree must run to
 * set the owning resource and hand this method down as owner of its children. export writes the
 * element layout that initFrom reads.
 */
package emds.epi.decl.modell.wadl;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;

public abstract class AbstractMethod implements WadlModelNode {
    private MethodName name;
    private Doc doc;
    private Request request;
    /**
     * Null until responses are set or read; the getters treat null as an empty list or zero count.
     */
    private List<Response> responses;
    /**
     * Transient, so serialization does not keep it; only initTree sets it.
     */
    private transient Resource owner;

    public AbstractMethod(MethodName name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Method " + name;
    }

    protected abstract AbstractMethod cloneMethod();

    /**
     * Appends every non-null content-type reference, first from the request's representations and
     * then from each response's, in list order; the scenario argument is not read here, and a
     * reference already in the list is appended again.
     */
    void getReferencedElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        if (request != null) {
            for (Representation repr : request.getRepresentations()) {
                Reference<MessageType> msgTypeRef = repr.getContentType();
                if (msgTypeRef != null) {
                    referenceList.add(msgTypeRef);
                }
            }
        }
        for (Response response : getResponses()) {
            for (Representation repr : response.getRepresentations()) {
                Reference<MessageType> msgTypeRef = repr.getContentType();
                if (msgTypeRef != null) {
                    referenceList.add(msgTypeRef);
                }
            }
        }
    }

    public MethodName getName() {
        return name;
    }

    public void setMethodName(MethodName name) {
        this.name = name;
    }

    public Doc getDoc() {
        return doc;
    }

    public void setDoc(Doc doc) {
        this.doc = doc;
    }

    public boolean hasRequest() {
        return request != null;
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    /**
     * Returns only the first response, or null when the list is null or empty.
     */
    public Response getResponse() {
        if ((responses != null) && !responses.isEmpty()) {
            return responses.get(0);
        } else {
            return null;
        }
    }

    /**
     * Replaces all responses with a one-element list, so any responses set earlier are dropped.
     */
    public void setResponse(Response response) {
        responses = new ArrayList<>(1);
        responses.add(response);
    }

    public int getResponseCount() {
        return (responses == null) ? 0 : responses.size();
    }

    public List<Response> getResponses() {
        if (responses == null) {
            return Collections.emptyList();
        }
        return responses;
    }

    public void setResponses(List<Response> responses) {
        // Copies the list, so later changes to the caller's list do not reach this method.
        this.responses = new ArrayList<>(responses);
    }

    public boolean hasResponse() {
        return (responses != null) && !responses.isEmpty();
    }

    public WadlModelNode getChild(int index) {
        if ((index == 0) && hasRequest()) {
            return getRequest();
        }
        // Shifts the tree index past the request: with a request, index 2 maps to
        // responses.get(1); without one, index 2 maps to responses.get(2).
        return responses.get(hasRequest() ? index - 1 : index);
    }

    /**
     * Returns the child's former tree index, or -1 if it was neither the request nor a listed
     * response; the index is taken before removing, because indexOf cannot find the child
     * afterwards.
     */
    public int removeChild(WadlModelNode child) {
        int removed = -1;
        if (child == request) {
            request = null;
            removed = 0;
        } else if (responses != null) {
            int index = indexOf(child);
            if ((index >= 0) && responses.remove(child)) {
                removed = index;
            }
        }
        return removed;
    }

    public int addChildNode(WadlModelNode newNode) {
        if (newNode instanceof Request) {
            if (hasRequest()) {
                // Only one request is kept, so a second one is refused with -1.
                return -1;
            }
            request = (Request) newNode;
            return 0;
        } else if (newNode instanceof Response) {
            // The child count before adding is the new response's tree index: with a request and
            // two responses it returns 3.
            int size = getChildCount();
            if (responses == null) {
                responses = new ArrayList<>();
            }
            responses.add((Response) newNode);
            return size;
        }
        return -1;
    }

    public int getChildCount() {
        return hasRequest() ? getResponseCount() + 1 : getResponseCount();
    }

    public boolean isLeaf() {
        return false;
    }

    /**
     * Any Request gives 0; a response's list position is shifted up by one when a request occupies
     * index 0.
     */
    public int indexOf(WadlModelNode child) {
        if (child instanceof Request) {
            return 0;
        } else if (hasRequest()) {
            return responses.indexOf(child) + 1;
        } else {
            return getResponses().indexOf(child);
        }
    }

    public void initTree(WadlModelNode owner) {
        // The cast requires the owner to be a Resource; any other node type throws
        // ClassCastException.
        this.owner = (Resource) owner;
        if (request != null) {
            request.initTree(this);
        }
        if (request != null) {
            request.initTree(this);
        }

        for (Response response : getResponses()) {
            response.initTree(this);
        }
    }

    public Resource getOwner() {
        return owner;
    }

    public void export(XMLExporter writer) throws XMLStreamException {
        writer.startElement("method");
        // The name must be set before exporting, or getName().toString() throws
        // NullPointerException.
        writer.writeAttribute("name", getName().toString());
        if (doc != null) {
            doc.export(writer);
        }
        if (hasRequest()) {
            request.export(writer);
        }
        for (Response response : getResponses()) {
            response.export(writer);
        }
        writer.endElement();
    }
    
    protected AbstractMethod() {
    }
    
    public static AbstractMethod readFrom(XMLImporter reader) throws XMLStreamException, ConfigurationException{
        AbstractMethod method;
        // CLIENT import mode gives a ClientMethod; every other mode gives a server Method.
        if (reader.getImportMode() == XMLImporter.ImportMode.CLIENT) {
            method = new ClientMethod();
        } else {
            method = new Method();
        }
        method.initFrom(reader);
        return method;
    }

    public void initFrom(XMLImporter reader) throws XMLStreamException, ConfigurationException  {
        String methodName = reader.getAttribute("name");
        if (methodName != null) {
            // valueOf is case-sensitive and throws IllegalArgumentException for text outside
            // MethodName, such as "get".
            name = MethodName.valueOf(methodName);
        }
        // Starts a fresh list so that reading again does not append to old responses.
        responses = new ArrayList<>();
        // loop over the child start elements
        while (reader.readNextTag() == 1) {
            // Each branch reads its element up to the end tag, so the next readNextTag lands on
            // the following sibling.
            if (reader.currentElementIs("doc")) {
                setDoc(Doc.readFrom(reader));
                reader.requireEndTag("doc");
            }
            if (reader.currentElementIs("request")) {
                setRequest(Request.readFrom(reader));
                reader.requireEndTag("request");
            }
            if (reader.currentElementIs("response")) {
                Response method = Response.readFrom(reader);
                reader.requireEndTag("response");
                responses.add(method);
            }
        }
    }

    /**
     * Deep-copies the doc, the request and each response through their copy constructors; with no
     * responses, result.responses is left as it was.
     */
    protected void copyStateTo(AbstractMethod result) {
        result.name = name;
        if (doc != null) {
            result.doc = new Doc(doc);
        }
        if (request != null) {
            result.request = new Request(request);
        }
        if (getResponseCount() > 0) {
            result.responses = new ArrayList<>(getResponseCount());
            for (Response response : getResponses()) {
                result.responses.add(new Response(response));
            }
        }
    }
}
