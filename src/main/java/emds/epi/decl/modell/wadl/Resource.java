/*
 * Models one WADL resource: a path that may contain {name} template segments, documentation,
 * parameters, methods and nested sub-resources. readFrom and initFrom read it recursively from
 * nested resource elements, and export writes it back recursively. The path-joining copy
 * constructor lets Resources flatten a nested tree into top-level resources with full paths. For
 * tree navigation the children are the methods followed by the sub-resources, but only methods can
 * be added or removed through the node interface.
 */
package emds.epi.decl.modell.wadl;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

/**
 * Resource element.
 */
public class Resource implements WadlModelNode {

    /**
     * Path relative to its parent; it may contain {name} segments that parseTemplateParameters
     * extracts.
     */
    private String path;
    private Doc doc;
    private List<Parameter> parameters;
    private List<AbstractMethod> methods;
    private List<Resource> subResources;

    /**
     * Set only by initTree. Because it is transient, serialization drops it and initTree must
     * restore it.
     */
    private transient Resources owner;

    public Resource(String path) {
        this.path = path;
    }

    /**
     * Copies this resource under a parent path: the path becomes joinPath(parentPath, src.path),
     * doc and parameters are deep-copied, and each method is cloned through cloneMethod.
     * Sub-resources are not copied; Resources adds them separately when it flattens the tree.
     */
    public Resource(String parentPath, Resource src) {
        this.path = joinPath(parentPath, src.path);
        if (src.doc != null) {
            this.doc = new Doc(src.doc);
        }
        if (src.getParameterCount() > 0) {
            this.parameters = new ArrayList<>(src.getParameterCount());
            for (Parameter par : src.getParameters()) {
                this.parameters.add(new Parameter(par));
            }
        }
        if (src.getMethodCount() > 0) {
            this.methods = new ArrayList<>(src.getMethodCount());
            for (AbstractMethod method : src.getMethods()) {
                methods.add(method.cloneMethod());
            }
        }
    }

    /**
     * Joins with a single slash by stripping one trailing slash from the parent and one leading
     * slash from the child. For example, joinPath("/api/", "/orders") gives "/api" + "/" +
     * "orders" = "/api/orders". An empty parent returns the path unchanged, and a null parent
     * throws NullPointerException.
     */
    static String joinPath(String parentPath, String path) {
        if (parentPath.isEmpty()) {
            return path;
        }
        return parentPath.replaceFirst("/$", "") + "/" + path.replaceFirst("^/", "");
    }

    @Override
    public String toString() {
        return "Resource: " + path;
    }

    /**
     * Adds to the caller's list by asking each method in turn. Parameters and sub-resources are
     * not visited.
     */
    public void getReferencedElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        for (AbstractMethod method : getMethods()) {
            method.getReferencedElements(scenario, referenceList);
        }
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Doc getDoc() {
        return doc;
    }

    public void setDoc(Doc doc) {
        this.doc = doc;
    }

    /**
     * Scans the path for {..}-parameters and returns a list of new parameters.
     * The parameters are not associated with the original resource parameter list.
     */
    public List<Parameter> parseTemplateParameters() {
        List<Parameter> pars = new ArrayList<>();
        if (path != null) {
            int startPos = 0;
            // Each '{' moves the start just past it, and each '}' takes the text from the start up
            // to it as a parameter name. For example, "/orders/{id}/items/{pos}" has '{' at 8
            // (start 9) and '}' at 11, giving "id" and then "pos". A '{' with no later '}' adds
            // nothing.
            for (int index = 0; index < path.length(); index++) {
                char ch = path.charAt(index);
                if (ch == '{') {
                    startPos = index + 1;
                } else if (ch == '}') {
                    String name = path.substring(startPos, index);
                    Parameter par = new Parameter(null, name, ParameterStyle.template);
                    pars.add(par);
                    startPos = index + 1;
                }
            }
        }
        return pars;
    }

    public int getParameterCount() {
        return parameters == null ? 0 : parameters.size();
    }

    /**
     * Returns the live list, or an immutable empty list when the field is null.
     */
    public List<Parameter> getParameters() {
        if (parameters == null) {
            return Collections.emptyList();
        }
        return parameters;
    }

    /**
     * The list itself is new, but the Parameter objects in it are shared with the caller.
     */
    public void setParameters(List<Parameter> parameters) {
        if (parameters != null) {
            this.parameters = new ArrayList<>(parameters);
        } else {
            this.parameters = null;
        }
    }

    public boolean hasMethods() {
        return methods != null && !methods.isEmpty();
    }

    public int getMethodCount() {
        return methods == null ? 0 : methods.size();
    }

    /**
     * Returns the live list, or an immutable empty list when the field is null; use addChildNode
     * or insertMethod to add methods.
     */
    public List<AbstractMethod> getMethods() {
        if (methods == null) {
            return Collections.emptyList();
        }
        return methods;
    }

    public void setMethods(List<AbstractMethod> methods) {
        if (methods != null) {
            this.methods = new ArrayList<>(methods);
        } else {
            this.methods = null;
        }
    }

    public boolean hasSubResources() {
        return subResources != null && !subResources.isEmpty();
    }

    public int getSubResourceCount() {
        return subResources == null ? 0 : subResources.size();
    }

    public List<Resource> getSubResources() {
        if (subResources == null) {
            return Collections.emptyList();
        }
        return subResources;
    }

    public void setSubResources(List<Resource> subResources) {
        if (subResources == null) {
            this.subResources = null;
        } else {
            this.subResources = new ArrayList<>(subResources);
        }
    }

    /**
     * Methods come first, then sub-resources: with 2 methods, index 3 maps to subResources.get(1).
     */
    @Override
    public WadlModelNode getChild(int index) {
        if (index < getMethodCount()) {
            return methods.get(index);
        }
        return subResources.get(index - getMethodCount());
    }

    @Override
    public int getChildCount() {
        return getMethodCount() + getSubResourceCount();
    }

    /**
     * Only methods are removed: for a sub-resource, methods.remove returns false and the result is
     * -1. The index is taken before removal, so it is the method's former position.
     */
    @Override
    public int removeChild(WadlModelNode child) {
        if (methods != null) {
            int index = indexOf(child);
            if (index >= 0 && methods.remove(child)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Only AbstractMethod nodes are accepted. The method is appended, and the previous size is
     * returned as its new index, e.g. 0 when the list was null.
     */
    @Override
    public int addChildNode(WadlModelNode newNode) {
        if (newNode instanceof AbstractMethod) {
            int size = 0;
            if (methods == null) {
                this.methods = new ArrayList<>();
            } else {
                size = methods.size();
            }
            methods.add((AbstractMethod) newNode);
            return size;
        }
        return -1;
    }

    /**
     * Puts the method first, which shifts every existing method and sub-resource child index up by
     * one.
     */
    public void insertMethod(AbstractMethod newMethod) {
        if (methods == null) {
            this.methods = new ArrayList<>();
        }
        methods.add(0, newMethod);
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    /**
     * Mirrors getChild: a method gives its list position, and any other node gives the method
     * count plus its position in subResources.
     */
    @Override
    public int indexOf(WadlModelNode child) {
        if (child instanceof AbstractMethod) {
            return methods.indexOf(child);
        }
        return getMethodCount() + subResources.indexOf(child);
    }

    /**
     * The cast means the owner must be a Resources node; parameters and methods then get this
     * resource as their owner.
     */
    @Override
    public void initTree(WadlModelNode owner) {
        this.owner = (Resources) owner;
        for (Parameter par : getParameters()) {
            par.initTree(this);
        }
        for (AbstractMethod method : getMethods()) {
            method.initTree(this);
        }
    }

    @Override
    public Resources getOwner() {
        return this.owner;
    }

    /**
     * Writes path, doc, parameters, methods, and then each sub-resource recursively, so the XML
     * nesting follows the in-memory tree.
     */
    @Override
    public void export(XMLExporter writer)
            throws XMLStreamException {
        writer.startElement("resource");
        writer.writeAttribute("path", getPath());
        if (doc != null) {
            doc.export(writer);
        }
        writer.writeParameters(getParameters());
        for (AbstractMethod method : getMethods()) {
            method.export(writer);
        }
        for (Resource subResource : getSubResources()) {
            subResource.export(writer);
        }
        writer.endElement();
    }

    /**
     * Used only by readFrom, which fills the fields through initFrom.
     */
    private Resource() {
    }

    public static Resource readFrom(XMLImporter reader)
            throws XMLStreamException, ConfigurationException {

        Resource resource = new Resource();
        resource.initFrom(reader);

        return resource;
    }

    public void initFrom(XMLImporter reader)
            throws XMLStreamException, ConfigurationException {

        setPath(reader.getAttribute("path"));

        // All three lists are replaced by fresh empty ones, so a re-read drops old content and
        // none of them is null afterwards.
        methods = new ArrayList<>();
        parameters = new ArrayList<>();
        subResources = new ArrayList<>();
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
            // The end tag is required after AbstractMethod.readFrom returns, so that reader must
            // stop on the method's own end tag.
            if (reader.currentElementIs("method")) {
                AbstractMethod method = AbstractMethod.readFrom(reader);
                reader.requireEndTag("method");
                methods.add(method);
            }
            if (reader.currentElementIs("resource")) {
                /*
                 * Load sub-resource.
                 */
                Resource resource = Resource.readFrom(reader);
                subResources.add(resource);
                // The nested readFrom recurses through the same loop, so sub-resources are read
                // depth-first before the next sibling.
                reader.requireEndTag("resource");
            }
        }

    }

}
