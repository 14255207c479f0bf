/*
 * Models one WADL representation: a media type, an optional reference to a message type,
 * documentation and parameters. Instances are built in code, deep-copied through the copy
 * constructor, or read from a representation element by readFrom and initFrom, and export writes
 * them back. Export and import both resolve the message type through the process scenario that the
 * editor service in the service registry currently holds. Only initTree sets the owner, so it must
 * run after building, copying or reading; it also makes this node the owner of each parameter.
 */
package emds.epi.decl.modell.wadl;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.EditorService;
import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class Representation implements WadlModelNode {
    
    private String id;
    private Doc doc;
    private String mediaType;
    /**
     * ContentType description: referenced MessageType.
     */
    private Reference<MessageType> contentType;
    /**
     * Null and empty both mean no parameters. The getters turn null into an empty list, so callers
     * never see null.
     */
    private List<Parameter> parameters;

    /**
     * Parent node that only initTree sets. Because it is transient, Java serialization drops it
     * and initTree must restore it.
     */
    private transient WadlModelNode owner;

    /**
     * Leaves id, doc and parameters null. If the media type is null or empty, hasContent is false,
     * and export writes nothing unless parameters are added.
     */
    public Representation(String mediaType, Reference<MessageType> contentType) {
        this.mediaType = mediaType;
        this.contentType = contentType;
    }

    /**
     * Deep-copies doc and every parameter through their copy constructors. The contentType
     * reference object is assigned, so the copy shares it. Owner is not copied, so call initTree
     * on the copy.
     */
    public Representation(Representation src) {
        this.mediaType = src.mediaType;
        this.contentType = src.contentType;
        this.id = src.id;
        if (src.doc != null) {
            this.doc = new Doc(src.doc);
        }
        if (src.hasParameters()) {
            this.parameters = new ArrayList<>(src.getParameterCount());
            for (Parameter par : src.getParameters()) {
                parameters.add(new Parameter(par));
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Content means a non-null, non-empty media type, so "" gives false. Export uses this both to
     * skip empty representations and to decide whether mediaType and element attributes are
     * written.
     */
    public boolean hasContent() {
        return mediaType != null && !mediaType.isEmpty();
    }

    public Reference<MessageType> getContentType() {
        return contentType;
    }

    public void setContentType(Reference<MessageType> contentType) {
        this.contentType = contentType;
    }

    public Doc getDoc() {
        return doc;
    }

    public void setDoc(Doc doc) {
        this.doc = doc;
    }

    /**
     * Returns the live list when one is set, so changes made through it alter this node. When the
     * field is null it returns an immutable empty list, and adding to that throws
     * UnsupportedOperationException.
     */
    public List<Parameter> getParameters() {
        if (parameters == null) {
            return Collections.emptyList();
        }
        return parameters;
    }

    public int getParameterCount() {
        return parameters == null ? 0 : parameters.size();
    }

    public boolean hasParameters() {
        return parameters != null && !parameters.isEmpty();
    }

    /**
     * Stores a new list holding the same Parameter objects, so later changes to the caller's list
     * do not reach this node, while the parameters themselves are shared.
     */
    public void setParameters(List<Parameter> parameters) {
        if (parameters != null) {
            this.parameters = new ArrayList<>(parameters);
        } else {
            this.parameters = null;
        }
    }

    /**
     * In the navigation tree this node is a leaf: parameters are not exposed as children, child
     * lookup returns null, and add and remove report -1.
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

    /**
     * getParameters returns an empty list when the field is null, so the loop needs no null check.
     */
    @Override
    public void initTree(WadlModelNode owner) {
        this.owner = owner;
        for (Parameter par : getParameters()) {
            par.initTree(this);
        }
    }

    @Override
    public WadlModelNode getOwner() {
        return this.owner;
    }

    /**
     * Looks up the editor service by name in the registry and asks it for the current process
     * scenario. Returns null when the lookup yields no service, and callers then skip the message
     * type entirely.
     */
    private ProcessScenarioReader inferScenarioFromEditor() {
        EditorService editorService = (EditorService) ServiceRegistry.getServiceInstance("EditorService", EditorService.class);
        if (editorService == null) {
            return null;
        }
        return editorService.getCurrentProcessScenario();
    }

    @Override
    public void export(XMLExporter writer)
            throws XMLStreamException {
        // A representation with neither content nor parameters writes no XML at all.
        if (!hasContent() && !hasParameters()) {
            /*
             * Skip empty ones.
             */
            return;
        }
        writer.startElement("representation");
        if (hasContent()) {
            writer.writeAttribute("mediaType", mediaType);
            if (contentType != null) {
                // The element attribute is the QName of the referenced message type in the current
                // scenario. Without a scenario the attribute is left out, while mediaType is still
                // written.
                ProcessScenarioReader scenarioReader = inferScenarioFromEditor();
                if (scenarioReader != null) {
                    QName element = RestHelper.getQName(scenarioReader, contentType);
                    writer.writeAttribute("element", element);
                }
            }
        }
        if (doc != null) {
            doc.export(writer);
        }
        writer.writeParameters(getParameters());
        writer.endElement();
    }

    /**
     * Used only by readFrom, which then fills the fields from XML through initFrom.
     */
    private Representation() {
    }

    public static Representation readFrom(XMLImporter reader)
            throws XMLStreamException {
        Representation representation=new Representation();
        representation.initFrom (reader);
        return representation;
    }

    public void initFrom (XMLImporter reader)
            throws XMLStreamException {
        setMediaType(reader.getAttribute("mediaType"));
        // The element attribute holds a prefixed name. translate turns it into a QName, which the
        // scenario lookup then maps to a message type reference.
        String prefixedName = reader.getAttribute("element");
        if (prefixedName != null) {
            /*
             * Resolve element-name to a message type of the current scenario.
             */
            QName typeName = reader.translate(prefixedName);
            // Without a scenario from the editor, contentType keeps its previous value, which is
            // null for a node made by readFrom.
            ProcessScenarioReader scenarioReader = inferScenarioFromEditor();
            if (scenarioReader != null) {
                Reference<MessageType> contentType = RestHelper.findMessageType(scenarioReader, typeName);
                setContentType(contentType);
            }
        }
        // Replaces any existing parameters with a fresh list, so calling initFrom again drops old
        // values instead of appending to them.
        parameters = new ArrayList<>();
        // Consumes child start tags until readNextTag returns something else, which ends the loop
        // at this element's end. Each doc or param child must be followed by its own end tag, and
        // a later doc replaces an earlier one.
        while (reader.readNextTag() == XMLStreamConstants.START_ELEMENT) {
            if (reader.currentElementIs("doc")) {
                setDoc(Doc.readFrom(reader));
                reader.requireEndTag("doc");
            }
            if (reader.currentElementIs("param")) {
                Parameter param = Parameter.readParameterFrom(reader);
                reader.requireEndTag("param");
                parameters.add(param);
            }
        }
    }

}
