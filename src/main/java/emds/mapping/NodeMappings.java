/*
 * Holds the ordered node mappings that sit below one root mapping and shows them as a five-column
 * table. Row 0 is the root mapping and row r is list element r-1. buildHierarchy must run after
 * the list changes: it assigns missing IDs, infers parent links for repeated top-level targets,
 * and then lets each mapping build its own hierarchy against this object. Parent relations are
 * stored as mapping IDs and resolved by linear lookup. A link is accepted only when the child
 * target equals or lies below the parent target. add and remove rebuild and fire a full table
 * change, but append does neither.
 */
package emds.mapping;

import emds.mapping.type.AttributeDef;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.BaseTableModel;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * contains the list of node mappings below a root mapping.
 */
public class NodeMappings extends BaseTableModel {
    /**
     * Shown as row 0. It must be set before buildHierarchy, getValueAt or the attribute collectors
     * run, because they dereference it without a null check.
     */
    private BaseMapping rootMapping;
    private List<NodeMapping> mappings = new ArrayList<>();
    /**
     * IDs already in use, refilled on each buildHierarchy call so that generateId never hands out
     * an ID another mapping already carries.
     */
    private HashSet<String> mappingIds = new HashSet<>();

    /**
     * the location information of mappings - also special info object for the
     * {@link #rootMapping}.
     */
    public class NodeMappingInfo {
        /**
         * A table row index, not a list index: 0 selects rootMapping and n selects list element
         * n-1. The info holds no mapping reference, so after add or remove the same info may
         * resolve to a different mapping.
         */
        private int index;

        public NodeMappingInfo(int index) {
            this.index = index;
        }

        public AbstractNodeMapping getMapping() {
            if (index == 0) {
                return rootMapping;
            }
            return mappings.get(index - 1);
        }

        @Override
        public String toString() {
            AbstractNodeMapping mapping = getMapping();
            // The index is zero-padded to two digits, e.g. index 3 with source A and target B
            // gives "03 A -> B".
            return String.format("%02d %s -> %s", index, mapping.getSource().getDisplayName(),
                    mapping.getTarget().getDisplayName());
        }

        @Override
        public int hashCode() {
            // Equality and hash use only the row index, so two infos for the same row are equal.
            return index;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof NodeMappingInfo) {
                NodeMappingInfo other = (NodeMappingInfo) obj;
                return other.index == index;
            }
            return false;
        }
    }

    /**
     * provides the column information of the table.
     */
    private void init() {
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.pos"), String.class);
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.ppos"), String.class);
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.source"), String.class);
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.target"), String.class);
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.comment"), String.class);
    }

    /**
     * create instance.
     */
    public NodeMappings() {
        init();
    }

    /**
     * set root node mapping.
     * @param rootMapping
     */
    public void setRootMapping(BaseMapping rootMapping) {
        this.rootMapping = rootMapping;
    }

    public BaseMapping getRootMapping() {
        return rootMapping;
    }

    /**
     * add mapping.
     * @param mapping
     */
    public void append(NodeMapping mapping) {
        // Unlike add, this builds no IDs or parent links and notifies no listeners, so
        // buildHierarchy is needed after a series of appends.
        mapping.setStructParent(rootMapping);
        mappings.add(mapping);
    }

    /**
     * generate all IDs and build hierarchy info.
     */
    public void buildHierarchy() {
        // Explicit IDs are all gathered first, so that an ID generated for an earlier mapping
        // cannot equal one that a later mapping already carries.
        mappingIds.clear();
        for (NodeMapping nodeMapping : mappings) {
            String mappingId = nodeMapping.getId();
            if (mappingId != null) {
                mappingIds.add(mappingId);
            }
        }
        int pos = 0;
        for (NodeMapping nodeMapping : mappings) {
            pos++;
            generateId(pos, nodeMapping);
        }
        // Only mappings whose target is a direct child of the root target take part. lastTarget is
        // the target of the previous such mapping, which lets the loop detect runs of the same
        // target.
        RootElementDef targetType = rootMapping.getTarget();
        XMLElementDef lastTarget = null;
        int cnt = mappings.size();
        for (int index = 0; index < cnt; index++) {
            NodeMapping nodeMapping = mappings.get(index);
            boolean changedOrder = nodeMapping.isOrderChanged();
            // A reordered mapping whose stored parent ID still resolves keeps that parent and
            // leaves lastTarget unchanged.
            if (changedOrder) {
                NodeMapping parentMapping = getParentMapping(nodeMapping);
                if (parentMapping != null) {
                    // parent is already known
                    continue;
                }
            }
            XMLElementDef targetDef = nodeMapping.getTarget();
            if (!targetDef.isChildOf(targetType)) {
                // only direct children of the root target are handled here
                continue;
            }
            // A target repeated right after itself gets as parent the nearest earlier mapping with
            // that target whose source equals or encloses this source. If none is found, the
            // stored ID stays as it is. Example: rows 1 and 2 both target T, with source S and a
            // child of S, so row 2 gets row 1's ID.
            if (!changedOrder && targetDef == lastTarget) {
                XMLElementDef sourceDef = nodeMapping.getSource();
                NodeMapping parentMapping = searchParentMapping(index, sourceDef, lastTarget);
                if (parentMapping != null) {
                    nodeMapping.setParentMappingId(parentMapping.getId());
                }
            }
            lastTarget = targetDef;
        }
        // This runs last because each mapping resolves its links through this object, which needs
        // all IDs and top-level links in place.
        for (NodeMapping nodeMapping : mappings) {
            nodeMapping.buildHierarchy(this);
        }
    }

    /**
     * generate an ID, if non-exists.
     * @param pos
     * @param nodeMapping
     */
    private void generateId(int pos, NodeMapping nodeMapping) {
        String mappingId = nodeMapping.getId();
        if (mappingId == null) {
            // The candidate starts from the 1-based position, and the number is raised while the
            // candidate is already taken. It is recorded at once, so later mappings in the same
            // pass skip it.
            int iid = pos;
            mappingId = "nm" + Integer.toString(pos);
            while (mappingIds.contains(mappingId)) {
                iid++;
                mappingId = Integer.toString(iid);
            }
            mappingIds.add(mappingId);
            nodeMapping.setId(mappingId);
        }
    }

    /**
     * add mapping.
     * @param rowIndex
     * @param nodeMapping
     */
    public void add(int rowIndex, NodeMapping nodeMapping) {
        nodeMapping.setStructParent(rootMapping);
        // rowIndex is a table row, so the list slot is rowIndex-1. Valid rows run from 1 to
        // getRowCount(), where the last value appends. Row 0 gives slot -1, which ArrayList
        // rejects with IndexOutOfBoundsException.
        mappings.add(rowIndex - 1, nodeMapping);
        this.buildHierarchy();
        fireCompleteChanged();
    }

    /**
     * remove mapping.
     * @param rowIndex
     */
    public void remove(int rowIndex) {
        // Row 0 is the root mapping, which cannot be removed.
        if (rowIndex == 0) {
            return;
        }
        NodeMapping removed = mappings.remove(rowIndex - 1);
        removed.setStructParent(null);
        this.buildHierarchy();
        fireCompleteChanged();
    }

    /**
     * get parent mapping - must be an enclosing level.
     * @param mapping
     * @return
     */
    public NodeMapping getParentMapping(NodeMapping mapping) {
        String parentId = mapping.getParentMappingId();
        if (parentId != null) {
            // Only list mappings are searched, so an ID naming the root mapping gives null here.
            NodeMapping result = lookupMapping(parentId);
            if (result != null) {
                XMLElementDef parentTargetType = result.getTarget();
                XMLElementDef targetType = mapping.getTarget();
                // The parent must target the same element or an ancestor of the child's target.
                // Otherwise the stored ID is ignored.
                if (targetType == parentTargetType || targetType.isDescendantOf(parentTargetType)) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * get parent mapping - may be any level above within this table.
     * @param child
     * @return
     */
    public NodeMappingInfo getParentMappingInfo(NodeMapping child) {
        String parentId = child.getParentMappingId();
        if (parentId != null) {
            // The root is tried first and gives row 0. If its target does not enclose the child's
            // target, the list is still searched.
            if (parentId.equals(rootMapping.getId())) {
                XMLElementDef parentTargetType = rootMapping.getTarget();
                XMLElementDef targetType = child.getTarget();
                if (targetType == parentTargetType || targetType.isDescendantOf(parentTargetType)) {
                    return new NodeMappingInfo(0);
                }
            }
            // Counts table rows, so the first list element is row 1.
            int index = 1;
            for (NodeMapping mapping : mappings) {
                String mappingId = mapping.getId();
                if (parentId.equals(mappingId)) {
                    XMLElementDef parentTargetType = mapping.getTarget();
                    XMLElementDef targetType = child.getTarget();
                    if (targetType == parentTargetType || targetType.isDescendantOf(parentTargetType)) {
                        return new NodeMappingInfo(index);
                    }
                }
                index++;
            }
        }
        return null;
    }

    /**
     * return all potential parent mappings of the given mapping.
     * @param mapping
     *          the mapping, for which we search all parent mappings
     * @return
     */
    public List<NodeMappingInfo> getParentMappingInfos(NodeMapping mapping) {
        XMLElementDef targetDef = mapping.getTarget();
        List<NodeMappingInfo> parentMappings = new ArrayList<NodeMappings.NodeMappingInfo>();
        // Scans backward from just before the mapping, so the nearest enclosing candidates come
        // first, each as row index+1. A mapping not in the list gives -1, and then only the root
        // entry is returned.
        int index = mappings.indexOf(mapping);
        while (--index >= 0) {
            NodeMapping current = mappings.get(index);
            XMLElementDef currentTargetDef = current.getTarget();
            if (targetDef != currentTargetDef && !targetDef.isDescendantOf(currentTargetDef)) {
                continue;
            }
            parentMappings.add(new NodeMappingInfo(index+1));
        }
        // Always added last, whether or not earlier candidates were found.
        parentMappings.add(new NodeMappingInfo(0));  // root mapping means top level
        return parentMappings;
    }
    /**
     * get the mappings.
     * @return
     */
    public List<NodeMapping> getNodeMappings() {
        return mappings;
    }

    /**
     * get set of index attributes in source tree.
     * @return
     */
    public Set<AttributeDef> getSourceAttributes() {
        Set<AttributeDef> result = new HashSet<>();
        // Every mapping adds into one HashSet, so an attribute used by several mappings appears
        // once.
        rootMapping.getSourceAttributes(result);
        for (NodeMapping map : mappings) {
            map.getSourceAttributes(result);
        }
        return result;
    }

    /**
     * get all defined target attributes.
     * @return
     */
    public Set<AttributeDef> getTargetAttributes() {
        Set<AttributeDef> result = new HashSet<>();
        rootMapping.getTargetAttributes(result);
        for (NodeMapping map : mappings) {
            map.getTargetAttributes(result);
        }
        return result;
    }

    /**
     * get type of source parent node..
     * @param changedOrder
     * @param subMapping
     * @return
     */
    public BaseContentDef getParentSourceType(boolean changedOrder, NodeMapping subMapping) {
        XMLElementDef targetDef = subMapping.getTarget();
        XMLElementDef sourceDef = subMapping.getSource();
        // With changed order, a valid explicit parent link wins over the positional search below.
        if (changedOrder) {
            NodeMapping parentMapping = getParentMapping(subMapping);
            if (parentMapping != null) {
                return parentMapping.getSource();
            }
        }
        // A mapping not in the list gives -1, which skips the loop and yields the root source.
        int index = mappings.indexOf(subMapping);
        BaseContentDef candidate = null;
        while (--index >= 0) {
            NodeMapping current = mappings.get(index);
            XMLElementDef currentTargetDef = current.getTarget();
            // In normal order, a repeated target reuses the source of an earlier mapping whose
            // source equals or encloses this source.
            if (!changedOrder && currentTargetDef == targetDef) {
                XMLElementDef currentSource = current.getSource();
                if (sourceDef.isDescendantOf(currentSource) || sourceDef == currentSource) {
                    return currentSource;
                }
            }
            // The nearest earlier mapping whose target is the direct parent element ends the
            // search with its source.
            if (targetDef.isChildOf(currentTargetDef)) {
                return current.getSource();
            }
            // A deeper ancestor is only remembered. candidate keeps the deepest enclosing earlier
            // target definition and is replaced when a further match lies below it. It is returned
            // only if no direct parent turns up.
            if (targetDef.isDescendantOf(currentTargetDef)) {
                if (candidate != null) {
                    if (currentTargetDef.isDescendantOf(candidate)) {
                        candidate = currentTargetDef;
                    }
                } else {
                    candidate = currentTargetDef;
                }
            }
        }
        if (candidate == null) {
            candidate = rootMapping.getSource();
        }
        return candidate;
    }

    /**
     * search for parent mapping before current position.
     * @param index
     * @param sourceDef
     * @param targetDef
     * @return
     */
    public NodeMapping searchParentMapping(int index, XMLElementDef sourceDef, XMLElementDef targetDef) {
        // Checks positions before index, nearest first, with index itself excluded. The target
        // must be the identical definition object.
        while (--index >= 0) {
            NodeMapping mapping = mappings.get(index);
            if (mapping.getTarget() == targetDef) {
                XMLElementDef currentSource = mapping.getSource();
                if (sourceDef.isDescendantOf(currentSource) || sourceDef == currentSource) {
                    return mapping;
                }
            }
        }
        return null;
    }

    /**
     * check for trailing instance..
     * @param mappingIndex
     * @return
     */
    private boolean isTrailing(int mappingIndex) {
        // mappingIndex is a list index, and the first list element has no predecessor.
        if (mappingIndex == 0) {
            return false;
        }
        NodeMapping mapping = mappings.get(mappingIndex);
        XMLElementDef targetDef = mapping.getTarget();
        // A reordered mapping with a parent ID is judged by its parent: it is trailing only when
        // that parent resolves and has the same target.
        if (mapping.isOrderChanged()) {
            String parentId = mapping.getParentMappingId();
            if (parentId != null) {
                NodeMapping parentMapping = lookupMapping(parentId);
                if (parentMapping != null) {
                    return targetDef == parentMapping.getTarget();
                }
                return false;
            }
        }
        // Otherwise a mapping is trailing when the previous list element has the identical target,
        // e.g. two consecutive mappings onto one element.
        NodeMapping prev = mappings.get(mappingIndex - 1);
        return prev.getTarget() == targetDef;
    }

    /**
     * get mapping at given index.
     * @param index
     * @return
     */
    public AbstractNodeMapping get(int index) {
        if (index == 0) {
            return rootMapping;
        }
        return mappings.get(index - 1);
    }

    @Override
    public int getRowCount() {
        // The extra row is for the root mapping.
        return mappings.size() + 1;
    }


    /**
     * return index of mapping; 0 means root mapping or invalid.
     * @param contentMapping
     * @return
     */
    public int indexOf(AbstractNodeMapping contentMapping) {
        if (contentMapping == rootMapping) {
            return 0;
        }
        // An unknown mapping gives indexOf -1, so the result is 0, the same as for the root.
        return mappings.indexOf(contentMapping)+1;
    }

    private String depthPrefix(XMLElementDef targetType) {
        // Two characters are added per level beyond the first. getDepth 3 gives four characters,
        // and getDepth 1 or less gives none.
        int depth = targetType.getDepth()-1;
        if (depth < 1) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        char c = 160;
        while (depth-- > 0) {
            builder.append(c);
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * look up mapping with given ID.
     * @param id
     * @return
     */
    public NodeMapping lookupMapping(String id) {
        // The first match wins and the root mapping is not searched. id must not be null, because
        // equals is called on it.
        for (NodeMapping mapping : mappings) {
            String mappingId = mapping.getId();
            if (id.equals(mappingId)) {
                return mapping;
            }
        }
        return null;
    }

    /**
     * search for node mapping with given source and target nodes.
     *
     * @param mapping
     *          the last node mapping found - start after this mapping
     * @param sourceNodeType
     *          the required source node definition
     * @param targetNodeType
     *          the required target node def
     * @return
     */
    public AbstractNodeMapping searchNodeMapping(AbstractNodeMapping mapping,
            BaseContentDef sourceNodeType, BaseContentDef targetNodeType) {
        // Two root definitions always yield rootMapping, without comparing them to its own source
        // and target.
        if (sourceNodeType instanceof RootElementDef
                && targetNodeType instanceof RootElementDef) {
            return rootMapping;
        }
        // The scan is cyclic and starts after the given mapping, so repeated calls with the
        // previous result step through all matches; the given mapping is checked last. With null,
        // position 1 is checked first and position 0 last. An empty list returns null.
        int index = mapping == null ? 0 : mappings.indexOf(mapping);
        int cnt = mappings.size();
        for (int i = 0; i < cnt; i++) {
            index++;
            if (index == cnt) {
                index = 0;
            }
            NodeMapping nodeMapping = mappings.get(index);
            // The definitions are compared by identity, not equals.
            if (nodeMapping.getSource() == sourceNodeType
                    && nodeMapping.getTarget() == targetNodeType) {
                return nodeMapping;
            }
        }
        return null;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (rowIndex == 0) {
            switch (columnIndex) {
            case 0:
                // Row 0 returns the Integer 0 here, while the mapping rows return strings.
                return 0;
            case 1:
                return "";
            case 2:
                return rootMapping.getSource().getDisplayName();
            case 3:
                return rootMapping.getTarget().getDisplayName();
            case 4:
                return rootMapping.getMappingName();
            default:
                break;
            }
            return null;
        }
        int mappingIndex = rowIndex - 1;
        // A row past the end gives null rather than an exception.
        if (mappingIndex >= mappings.size()) {
            return null;
        }
        NodeMapping map = mappings.get(mappingIndex);
        XMLElementDef targetType = map.getTarget();

        switch (columnIndex) {
        case 0:
            return Integer.toString(rowIndex);
        case 1:
            // Shows the parent's row number, or "0" when no valid parent link exists.
            NodeMapping parentMapping = getParentMapping(map);
            if (parentMapping == null) {
                return "0";
            }
            int idx = mappings.indexOf(parentMapping);
            if (idx < 0) {
                return "?";
            }
            return Integer.toString(idx+1);
        case 2:
            return depthPrefix(targetType) + map.getSource().getDisplayName();
        case 3:
            return depthPrefix(targetType) + targetType.getDisplayName();
        case 4:
            String comment = map.getDescription();
            // An empty description is replaced by generated text that is shown but not stored. For
            // example, a depth-2 mapping after one with the same target shows "Level 2
            // (trailing)".
            if (comment == null || comment.length() == 0) {
                StringBuilder sb = new StringBuilder(24);
                sb.append("Level ");
                sb.append(targetType.getDepth());
                if (isTrailing(mappingIndex)) {
                    sb.append(" (trailing)");
                }
                comment = sb.toString();
            }
            return comment;
        default:
            break;
        }
        return null;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the comment column of mapping rows is editable, and the root row stays read-only.
        return columnIndex ==  4 && rowIndex > 0;
    }

    protected void changeRowValue(int rowIndex, int columnIndex, Object columnValue) {
        if (rowIndex == 0) {
            // the root mapping row is not editable
            return;
        }
        int mappingIndex = rowIndex - 1;
        NodeMapping map = mappings.get(mappingIndex);
        if (columnIndex == 4) {
            // The value is cast to String, so another type throws ClassCastException. All other
            // columns are ignored.
            map.setDescription((String) columnValue);
        }
    }
}
