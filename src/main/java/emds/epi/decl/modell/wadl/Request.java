/*
 * Models the request part of a WADL method: optional documentation, request parameters, a list of
 * representations and an in-memory flag for dynamic query parameters. A request is created from
 * parameters and/or a representation, deep-copied, or read from a request element by readFrom and
 * initFrom. export writes doc, then the parameters, then each representation's own output.
 * initTree links the request to its owning method and passes itself on as owner to every parameter
 * and representation; for tree navigation it is a leaf.
 */
package emds.epi.decl.modell.wadl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class Request implements WadlModelNode {
    
    public static final String DYNAMIC_QUERY_PARAMETERS = "DYNAMIC_QUERY_PARAMETERS";
    
    private Doc doc;
    private List<Representation> representations;
    private List<Parameter> parameters;
    /**
     * Held only in memory: export and initFrom neither write nor read it, but the copy constructor
     * carries it over.
     */
    private boolean dynamicQueryParameters;
    /**
     * Set only by initTree. Because it is transient, serialization drops it and initTree must
     * restore it.
     */
    private transient AbstractMethod owner;

    @Override
    public String toString() {
        return "Request";
    }
    
    /**
     * A null representation leaves the list null, which the getters treat as empty. Parameters go
     * through setParameters, so the caller's list is copied.
     */
    public Request(List<Parameter> pars, Representation repr) {
        setParameters(pars);
        if (repr != null) {
            representations = new ArrayList<>(1);
            representations.add(repr);
        }
    }

    public Request(Representation repr) {
        if (repr != null) {
            representations = new ArrayList<>(1);
            representations.add(repr);
        }
    }

    public Request(List<Parameter> pars) {
        setParameters(pars);
    }
    
    /**
     * Deep copy: doc, each parameter and each representation are copied through their own copy
     * constructors. The owner stays null until initTree is called.
     */
    public Request(Request src) {
        if (src.doc != null) {
            doc = new Doc(src.doc);
        }
        if (src.getParameterCount() > 0) {
            parameters = new ArrayList<>(src.getParameterCount());
            for (Parameter par : src.getParameters()) {
                this.parameters.add(new Parameter(par));
            }
        }
        this.dynamicQueryParameters = src.dynamicQueryParameters;
        if (src.hasRepresentations()) {
            this.representations = new ArrayList<>(src.getRepresentationCount());
            for (Representation repr : src.getRepresentations()) {
                this.representations.add(new Representation(repr));
            }
        }
    }

    public Doc getDoc() {
        return doc;
    }

    public void setDoc(Doc doc) {
        this.doc = doc;
    }

    public int getRepresentationCount() {
        return representations == null ? 0 : representations.size();
    }

    public boolean hasRepresentations() {
        return representations != null && !representations.isEmpty();
    }

    /**
     * Returns the live list, or an immutable empty list when the field is null. When there are
     * none yet, use setRepresentations rather than adding to the returned list.
     */
    public List<Representation> getRepresentations() {
        if (representations == null) {
            return Collections.emptyList();
        }
        return representations;
    }

    /**
     * The list itself is new, but the Representation objects in it are shared with the caller.
     */
    public void setRepresentations(List<Representation> representations) {
        if (representations != null) {
            this.representations = new ArrayList<>(representations);
        } else {
            this.representations = null;
        }
    }

    public int getParameterCount() {
        return parameters == null ? 0 : parameters.size();
    }

    public List<Parameter> getParameters() {
        if (parameters == null) {
            return Collections.emptyList();
        }
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        if (parameters != null) {
            this.parameters = new ArrayList<>(parameters);
        } else {
            this.parameters = null;
        }
    }

    /**
     * Parameters and representations are not navigation children, so lookup returns null and add
     * and remove report -1.
     */
    @Override
    public WadlModelNode getChild(int index) {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public int removeChild(WadlModelNode child) {
        return -1;
    }

    @Override
    public int addChildNode(WadlModelNode newNode) {
        return -1;
    }

    @Override
    public int indexOf(WadlModelNode child) {
        return 0;
    }

    @Override
    public void initTree(WadlModelNode owner) {
        // The cast means the owner must be an AbstractMethod; any other node type throws
        // ClassCastException.
        this.owner = (AbstractMethod) owner;
        for (Parameter par : getParameters()) {
            par.initTree(this);
        }
        for (Representation repr : getRepresentations()) {
            repr.initTree(this);
        }
    }

    @Override
    public AbstractMethod getOwner() {
        return this.owner;
    }

    @Override
    public void export(XMLExporter writer)
            throws XMLStreamException {
        // A representation with no content and no parameters writes nothing, so the element can
        // hold fewer representation children than the list.
        writer.startElement("request");
        if (doc != null) {
            doc.export(writer);
        }
        writer.writeParameters(getParameters());
        for (Representation representation : getRepresentations()) {
            representation.export(writer);
        }
        writer.endElement();
    }
    
    /**
     * Used only by readFrom, which fills the fields through initFrom.
     */
    private Request() {
    }
    
    public static Request readFrom (XMLImporter reader)
            throws XMLStreamException {

        Request request=new Request();
        request.initFrom(reader);

        return request;
    }

    public void initFrom (XMLImporter reader)
            throws XMLStreamException {
        
        // Both lists are replaced, not appended to, so previous content is dropped. When no
        // children appear, they end up empty rather than null.
        representations=new ArrayList<Representation>();
        parameters=new ArrayList<Parameter>();

        /*
         * Read one tag level deeper.
         */
        while (reader.readNextTag()==XMLStreamConstants.START_ELEMENT) {
            if (reader.currentElementIs("doc")) {
                setDoc(Doc.readFrom(reader));
                reader.requireEndTag("doc");
            }
            if (reader.currentElementIs("param")) {
                Parameter param=Parameter.readParameterFrom(reader);
                reader.requireEndTag ("param");
                parameters.add(param);
            }
            // The end tag is required after Representation.readFrom returns, so that reader must
            // stop on the representation's own end tag.
            if (reader.currentElementIs("representation")) {
                Representation representation=Representation.readFrom(reader);
                reader.requireEndTag ("representation");
                representations.add(representation);
            }
        }
        
    }

    public void setDynamicQueryParameters(boolean flag) {
        this.dynamicQueryParameters = flag;
    }
    
    public boolean isDynamicQueryParameters() {
        return this.dynamicQueryParameters;
    }

}
