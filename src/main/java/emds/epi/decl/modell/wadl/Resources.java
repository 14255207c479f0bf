/*
 * Root of a WADL resources tree, holding a base URL, documentation and the top-level resources. It
 * is read from a resources element through the package-private constructor plus initFrom, and
 * export writes it back, taking the base attribute from the writer's base URL when the writer has
 * one. The copy constructor flattens the source tree, so each resource with methods becomes a
 * top-level resource whose path includes its ancestors' paths. initTree makes this node the owner
 * of every top-level resource, and it has no owner itself.
 */
package emds.epi.decl.modell.wadl;

import emds.epi.decl.exceptions.ConfigurationException;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

/**
 * Root element of WADL resources.
 */
public class Resources implements WadlModelNode {
    
    /**
     * Fallback that toString shows when overwriteBasePath is false. Being transient, it is not
     * serialized, and export does not write it.
     */
    private transient String defaultBasePath;
    /**
     * Base URL.
     */
    private String base;
    /**
     * Chooses which value toString shows: true shows base, false shows defaultBasePath.
     */
    private boolean overwriteBasePath;
    private List<Resource> resources;
    private Doc doc;

    public Resources(String base) {
        this.base = base;
    }

    @Override
    public String toString() {
        // For example, overwriteBasePath false with defaultBasePath null gives just "Resources".
        String basePath = overwriteBasePath ? base : defaultBasePath;
        return basePath == null ? "Resources" : ("Resources: "+ basePath);
    }

    /**
     * Doc and defaultBasePath are not copied. If the source has no resources, the list stays null.
     */
    public Resources(Resources src) {
        this.base = src.base;
        this.overwriteBasePath = src.overwriteBasePath;
        if (src.getResourceCount() == 0) {
            return;
        }
        this.resources = new ArrayList<>(src.getResourceCount());
        addResources("", src.getResources());
    }
    
    /**
     * Flattens recursively. Given a resource "a" without methods whose sub-resource "b" has
     * methods, "a" is skipped, the recursion runs with joinPath("", "a") = "a", and "b" is added
     * as new Resource("a", b) with path "a/b".
     */
    private void addResources (String parentPath, List<Resource> resourceList) {
        for (Resource res : resourceList) {
            if (res.hasMethods()) {
                this.resources.add(new Resource(parentPath, res));
            }
            if (res.hasSubResources()) {
                addResources(Resource.joinPath(parentPath, res.getPath()), res.getSubResources());
            }
        }
    }

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public boolean isOverwriteBasePath() {
        return overwriteBasePath;
    }

    public void setOverwriteBasePath(boolean overwriteBasePath) {
        this.overwriteBasePath = overwriteBasePath;
    }

    public String getDefaultBasePath() {
        return defaultBasePath;
    }

    public void setDefaultBasePath(String defaultBasePath) {
        this.defaultBasePath = defaultBasePath;
    }

    public Doc getDoc() {
        return doc;
    }

    public void setDoc(Doc doc) {
        this.doc = doc;
    }

    public int getResourceCount() {
        if (resources == null) {
            return 0;
        }
        return resources.size();
    }

    public List<Resource> getResources() {
        if (resources == null) {
            return Collections.emptyList();
        }
        return resources;
    }

    /**
     * The list itself is new, but the Resource objects in it are shared with the caller.
     */
    public void setResources(List<Resource> resources) {
        if (resources == null) {
            this.resources = null;
        } else {
            this.resources = new ArrayList<>(resources);
        }
    }

    /**
     * Children are exactly the top-level resources. getChild and indexOf use the list directly, so
     * they need it to be non-null.
     */
    @Override
    public WadlModelNode getChild(int index) {
        return resources.get(index);
    }

    @Override
    public int getChildCount() {
        return getResourceCount();
    }

    /**
     * The index is taken before removal, so it is the resource's former position. The result is -1
     * if the resource is absent or the list is null.
     */
    @Override
    public int removeChild(WadlModelNode child) {
        if (resources != null) {
            int index = indexOf(child);
            if (index >= 0 && resources.remove(child)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Only Resource nodes are accepted; the previous size is returned as the appended resource's
     * index.
     */
    @Override
    public int addChildNode(WadlModelNode newNode) {
        if (newNode instanceof Resource) {
            int size = 0;
            if (resources == null) {
                this.resources = new ArrayList<>();
            } else {
                size = resources.size();
            }
            resources.add((Resource) newNode);
            return size;
        }
        return -1;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public int indexOf(WadlModelNode child) {
        return resources.indexOf(child);
    }

    /**
     * The argument is ignored because this node is the root; each resource gets this node as its
     * owner.
     */
    @Override
    public void initTree(WadlModelNode owner) {
        for (Resource resource : getResources()) {
            resource.initTree(this);
        }
    }

    @Override
    public WadlModelNode getOwner() {
        return null;
    }
    
    @Override
    public void export(XMLExporter writer)
            throws XMLStreamException {
        writer.startElement("resources");
        // A base URL on the writer takes precedence, and its external form is written; otherwise
        // the stored base is written.
        URL baseUrl = writer.getBaseUrl();
        String baseAttr = baseUrl == null ? getBase() : baseUrl.toExternalForm();
        writer.writeAttribute("base", baseAttr);
        for (Resource resource : getResources()) {
            resource.export(writer);
        }
        writer.endElement();
    }
    
    /**
     * Used together with initFrom, which fills base and resources from XML.
     */
    Resources() {
        
    }
    
    public void initFrom (XMLImporter reader)
            throws XMLStreamException, ConfigurationException {
        // Replaces base and the resource list, dropping any resources set earlier; a later doc
        // child replaces an earlier one.
        base=reader.getAttribute("base");
        resources=new ArrayList<Resource>();

        /*
         * Read one tag level deeper.
         */
        while (reader.readNextTag()==XMLStreamConstants.START_ELEMENT) {
            if (reader.currentElementIs("doc")) {
                setDoc(Doc.readFrom(reader));
                reader.requireEndTag("doc");
            }
            if (reader.currentElementIs("resource")) {
                Resource resource = Resource.readFrom(reader);
                resources.add(resource);
                reader.requireEndTag ("resource");
            }
        }
    }

}
