package emds.epi.decl.modell;

import java.util.HashMap;

/**
 * Summary metadata of a scenario element, optionally caching the element itself. It is built
 * either from a live element or from values read from the database.
 */
public class ElementInfo<T extends ScenarioElement> extends ScenarioElementInfo<T> {

    /**
     * The ID of the group to which this element is assigned or -1 if the
     * element is not assigned to any group.
     */
    private long groupId = -1;
    /**
     * The cached element.
     */
    private T element;
    /**
     * Defines the subtype of the element.
     */
    private String subtype;
    /**
     * The revision number of this element.
     */
    private long revisionNumber = 1;
    /**
     * The element description.
     */
    private String elementDescr;
    /**
     * The simple name of the java class used to load this element.
     */
    private String simpleClassName;
    /**
     * The version of the serialized java class.
     */
    private long formatVersion = -1;
    /**
     * Denotes whether the element is stored to the database.
     */
    private boolean isStored;

    public long getID() {
        return getReference().getID();
    }

    /**
     * Copy constructor creating an element info instance based on the supplied parameter.
     * 
     * @param info The element information to be copied.
     */
    public ElementInfo(ElementInfo<T> info) {
        // When the source caches an element, group, subtype, description and class name are
        // recomputed from that element, isStored is reset to false and revisionNumber stays 1.
        // Otherwise those fields are copied. formatVersion is never copied and stays -1.
        super(info);

        element = info.element;

        if (element != null) {
            init();
        } else {
            groupId = info.groupId;
            subtype = info.subtype;
            elementDescr = info.elementDescr;
            simpleClassName = info.simpleClassName;
            revisionNumber = info.revisionNumber;
            isStored = info.isStored;
        }
    }

    public ElementInfo(T element) {
        super(element);

        this.element = element;

        init();
    }

    public void setSubType(String subType) {

        subtype = subType;
    }

    private final void init() {
        // Requires a non-null element. groupId stays -1 when there is no group, and subtype is set
        // only for a JarFile, from its archive type name.
        Reference<Group> groupRef = element.getGroup();
        if (groupRef != null) {
            groupId = (int) groupRef.getID();
        }
        if (element instanceof JarFile) {
            JarFile jarFile = (JarFile) element;
            subtype = jarFile.getArchiveType().name();
        }

        elementDescr = element.getDescription();

        // An info derived from a live element counts as not yet stored.
        isStored = false;
        simpleClassName = element.getClass().getSimpleName();
    }

    public ElementInfo(String uniqueID, long ID, String typeName, long groupId, String name, String elementDescr, HashMap<String, String> props, String simpleClassName, String fullClassName) {
        // Built from database values, so isStored is true. When props is given, the description
        // comes from its "desc" key and the elementDescr argument is ignored.
        super(name, new Reference(uniqueID, typeName, ID), props, fullClassName);
        this.groupId = groupId;
        this.isStored = true; //From database
        this.simpleClassName = simpleClassName;
        if (props != null) {
            this.elementDescr = props.get("desc");
        } else {
            this.elementDescr = elementDescr;
        }
    }

    /**
     * Sets the type name for this element.
     *
     * @param typeName The  {@linkplain String} containing the type name.
     */
    public void setTypeName(String typeName) {
        // The type name is part of the reference, so a new reference is built that keeps the
        // scenario ID and the element ID.
        ref = new Reference<>(ref.getProcessScenarioID(), typeName, ref.getID());
    }

    /**
     * Returns the simple name of the java class used to load this element.
     *
     * @return The simple name without package name.
     */
    public String getSimpleClassName() {
        return simpleClassName;
    }

    /**
     * Sets the simple name of the java class used to load this element.
     *
     * @param simpleClassName The simple name without package name.
     */
    public void setSimpleClassName(String simpleClassName) {
        this.simpleClassName = simpleClassName;
    }

    public long getGroupId() {
        return groupId;
    }

    public long getRevisionNumber() {
        return revisionNumber;
    }

    public void setRevisionNumber(long revisionNumber) {
        this.revisionNumber = revisionNumber;
    }

    public boolean isStored() {
        return isStored;
    }

    public void setStored(boolean isStored) {
        this.isStored = isStored;
    }

    public String getElementDescr() {
        return elementDescr;
    }

    public String getSubtype() {
        return subtype;
    }

    public T getElement() {
        return element;
    }

    public void setElement(T element) {
        this.element = element;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setElementDescr(String elementDescr) {
        this.elementDescr = elementDescr;
    }

    public void setFormatVersion(long formatVersion) {
        this.formatVersion = formatVersion;
    }

    public long getFormatVersion() {
        return formatVersion;
    }
}
