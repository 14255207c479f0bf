package emds.mapping;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.TransactionalConstructor;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredContent;
import emds.mapping.data.StructuredNode;
import emds.mapping.expr.AbstractNodeExpression;
import emds.mapping.expr.FollowingNodeExpression;
import emds.mapping.expr.Frame;
import emds.mapping.expr.InternalPathExpression;
import emds.mapping.expr.MappingContext;
import emds.mapping.expr.PathExpression;
import emds.mapping.expr.SelfNodeExpression;
import emds.mapping.jaxen.XPath;
import emds.mapping.script.ScriptParser;
import emds.mapping.script.Statement;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.Cardinality;
import emds.mapping.type.ElementKey;
import emds.mapping.type.SearchAxis;
import emds.mapping.type.XMLElementDef;
import emds.ngraph.model.decl.NodeInterface;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

import org.jaxen.JaxenException;

/**
 * Maps element instances of the source node type (that is, XML elements defined by the content definition of the node
 * type) to element instances defined by the target node type.
 */
public class NodeMapping extends AbstractNodeMapping implements SubMapping {

  private static Logger logger = Logger.getLogger("emds.mapping");

  private BaseContentDef parentSourceType;

  private AbstractNodeExpression nodeExpression;
  private XMLElementDef targetNodeType;
  private XMLElementDef sourceNodeType;

  private SearchAxis searchAxis = SearchAxis.SELF;
  private boolean hasAlternative = false;
  private XPath filterExpression;
  private String filterText;
  private BasicNamespaceContext filterNamespaces;
  private String description;

  private boolean transactionCoordinator;
  private ElementKey targetKey;

  private List<NodeMapping> trailMappings = new LinkedList<NodeMapping>();
  private boolean parentMappingChanged;
  private List<SubMapping> subMappings = new ArrayList<SubMapping>();

  private String parentMappingId;

  public NodeMapping(XMLElementDef sourceNodeType, BasicNamespaceContext sourceNamespaces,
                     XMLElementDef targetNodeType) {
    this.sourceNodeType = sourceNodeType;
    this.filterNamespaces = sourceNamespaces.clone();
    this.targetNodeType = targetNodeType;
  }

  /**
   * Returns all sub-mappings that are instances of NodeMapping.
   * 
   * @return mappings
   */
  public List<NodeMapping> getContextNodeMappings() {
    List<NodeMapping> maps = new ArrayList<NodeMapping>();
    // Node sub-mappings come first, then trail mappings. The list is new on each call.
    for(SubMapping map : subMappings) {
      if(map instanceof NodeMapping) {
        maps.add((NodeMapping)map);
      }
    }
    if(trailMappings != null) {
      maps.addAll(trailMappings);
    }
    return maps;
  }

  public List<NodeMapping> getTrailMappings() {
    return trailMappings;
  }

  /**
   * Checks if a transaction is initiated with this mapping.
   * 
   * @return true if this mapping can start a new transaction
   */
  public boolean isTransactionCoordinator() {
    return transactionCoordinator;
  }

  public void setTransactionCoordinator(boolean transactionCoordinator) {
    this.transactionCoordinator = transactionCoordinator;
  }

  /**
   * Adds an sub mapping object: a mapping of a complex element and contains the mapping definitions itself.
   * 
   * @param subMapping
   *          the sub mapping, typically a NodeMapping
   * @throws EpiBaseException
   */
  public void addSubMapping(NodeMapping subMapping) throws EpiBaseException {
    subMapping.setParentSourceType(sourceNodeType);
    subMappings.add(subMapping);
  }

  /**
   * Finds the last of the first run of sub-mappings that have the same target node type and inserts the new mapping
   * after it. Nothing is added if none of them were found.
   * 
   * @param newMapping
   *          the new sub-mapping
   * @throws EpiBaseException
   */
  public void putSubMapping(NodeMapping newMapping) throws EpiBaseException {
    XMLElementDef targetDef = newMapping.getTarget();
    int lastIndex = -1;
    int index = 0;
    // Targets are compared by identity. Example: targets [A, B, B, C, B] with a new mapping for B
    // give lastIndex 2, so it is inserted at 3, before C. The later B is never considered.
    for(SubMapping subMapping : subMappings) {
      if(subMapping instanceof NodeMapping) {
        NodeMapping nodeMapping = (NodeMapping)subMapping;
        if(nodeMapping.getTarget() == targetDef) {
          lastIndex = index;
        } else if(lastIndex >= 0) {
          break;
        }
      }
      index++;
    }
    // When no sub-mapping has the same target, the new mapping is not added and its parent source
    // type is not set.
    if(lastIndex >= 0) {
      newMapping.setParentSourceType(sourceNodeType);
      if(lastIndex + 1 < subMappings.size()) {
        subMappings.add(lastIndex + 1, newMapping);
      } else {
        subMappings.add(newMapping);
      }
    }
  }

  /**
   * Adds a trailMapping that was detected as a later part of the same the same instances as produced by this mapping.
   * A NodeMapping may distributed in several places. At runtime all instances produced by those trail mappings fall
   * directly into this mapping instance.
   * 
   * @throws EpiBaseException
   */
  void addTrailMapping(NodeMapping trailMapping) throws EpiBaseException {
    // The assertion is checked only when Java assertions are enabled.
    assert (trailMapping.getTarget() == targetNodeType);
    trailMapping.setParentSourceType(sourceNodeType);
    trailMappings.add(trailMapping);
  }

  /**
   * If this mapping must be seen a separate mapping in a separate location depends on sorting the source instances by
   * this mapping before the mapping is executed.
   * 
   * @return true if the order has changed
   */
  public boolean isOrderChanged() {
    return parentMappingChanged;
  }

  public boolean setOrderChanged(boolean change) {
    // Returns whether the flag actually changed, not its new value.
    boolean changed = parentMappingChanged != change;
    parentMappingChanged = change;
    return changed;
  }

  /**
   * Sets a parent mapping, that is a mapping that must have executed before this mapping to ensure a correct working.
   * 
   * @param parentMapping
   *          a mapping that must perform before this mapping, or null to clear the parent mapping
   * @return true if the parent mapping id has changed
   */
  public boolean setParentMapping(AbstractNodeMapping parentMapping) {
    String newParentId = null;
    boolean changed = false;
    if(parentMapping != null) {
      XMLElementDef parentTarget = parentMapping.getTarget();
      // A parent is accepted only when its target is the same as or an ancestor of this target.
      // Otherwise false is returned and the stored id is kept. The parent's id must not be null.
      if((targetNodeType == parentTarget) || (targetNodeType.isDescendantOf(parentTarget))) {
        newParentId = parentMapping.getId();
        if(!newParentId.equals(parentMappingId)) {
          changed = true;
        }
      } else {
        return false;
      }
    } else if(parentMappingId != null) {
      changed = true;
    }
    parentMappingId = newParentId;
    return changed;
  }

  /**
   * Returns the id of a parent mapping that must be run before this mapping, whenever possible.
   * 
   * @return the id or null
   */
  public String getParentMappingId() {
    return parentMappingId;
  }

  /**
   * Sets the id of a parent mapping that must be run before this mapping, whenever possible.
   * 
   * @param parentMappingId
   *          the id or null
   */
  public void setParentMappingId(String parentMappingId) {
    this.parentMappingId = parentMappingId;
  }

  /**
   * Identifies the key of the target node type for which one instance must exist.
   * 
   * @param keyId
   *          the unique key id
   */
  public void setTargetKey(String keyId) {
    targetKey = targetNodeType.lookupKeyByID(keyId);
  }

  public void setTargetKey(ElementKey key) {
    targetKey = key;
  }

  public ElementKey getTargetKey() {
    return targetKey;
  }

  /**
   * Checks the key against changed fields.
   */
  public void checkTargetTree() {
    if(targetKey == null) {
      return;
    }
    ElementKey candidate = null;
    // A key with the same fields wins at once. Otherwise the last key with the same name is taken,
    // and if there is none the target key becomes null.
    for(ElementKey key : targetNodeType.getKeys()) {
      if(key.hasSameFields(targetKey)) {
        targetKey = key;
        return;
      } else if(key.getName().equals(targetKey.getName())) {
        candidate = key;
      }
    }
    targetKey = candidate;
  }

  /**
   * Returns true if the mapping uses an alternative search path, not excatly the name same of the target element.
   * 
   * @return whether the mapping uses another search path
   */
  public boolean hasAlternativeNavigation() {
    return hasAlternative;
  }

  /**
   * Sets whether or not this mapping will use an alternative search path, not exactly the name same of the target
   * element.
   * 
   * @param has
   *          whether the mapping uses another search path
   */
  public void setAlternativeNavigation(boolean has) {
    hasAlternative = has;
  }

  /**
   * If a mapping uses an alternative search path, the value represents the search axis type applied, null otherwise.
   * 
   * @return the search axis for an alternative mapping, otherwise null
   */
  public SearchAxis getAlternativeSearchAxis() {
    // searchAxis defaults to SELF but is reported only while alternative navigation is on.
    if(hasAlternative) {
      return searchAxis;
    } else {
      return null;
    }
  }

  /**
   * Sets the search axis for this mapping. To avoid invalid states it is recommended to use more
   * specific method like {@link #setAlternativeNavigation(boolean)}.
   * 
   * @param axis
   */
  public void setAlternativeSearchAxis(SearchAxis axis) {
    searchAxis = axis;
  }

  void setParentSourceType(BaseContentDef parentSourceType) throws EpiBaseException {
    this.parentSourceType = parentSourceType;
    // The expression uses the current search axis and alternative flag. Changing those later has
    // no effect until this is called again.
    nodeExpression = getNodeExpression(parentSourceType, searchAxis);
  }

  /**
   * Sets the parent mapping id of all following mappings whose target is a child of this mapping's target.
   * 
   * @param nodeMappings
   */
  void buildHierarchy(NodeMappings nodeMappings) {
    List<NodeMapping> mappings = nodeMappings.getNodeMappings();
    int cnt = mappings.size();
    int index = mappings.indexOf(this);
    XMLElementDef lastTarget = null;
    // This is the same scan as in prepare: reordered mappings that already have a parent mapping
    // keep their parent id.
    while(++index < cnt) {
      NodeMapping nodeMapping = mappings.get(index);
      XMLElementDef targetDef = nodeMapping.getTarget();
      if(!targetDef.isDescendantOf(targetNodeType)) {
        break;
      }
      if(targetDef.isChildOf(targetNodeType)) {
        String parentId = getId();
        boolean changedOrder = nodeMapping.isOrderChanged();
        NodeMapping parentMapping;
        if(changedOrder) {
          parentMapping = nodeMappings.getParentMapping(nodeMapping);
          if(parentMapping != null) {
            continue;
          }
        }
        if(!changedOrder && targetDef == lastTarget) {
          XMLElementDef sourceDef = nodeMapping.getSource();
          parentMapping = nodeMappings.searchParentMapping(index, sourceDef, lastTarget);
          if(parentMapping != null) {
            parentId = parentMapping.getId();
          }
        }
        nodeMapping.setParentMappingId(parentId);
      }
    }
  }

  void clearSubMappings() {
    subMappings.clear();
    trailMappings.clear();
  }

  /**
   * Organizes the nested lists of mappings, script and invocation elements. And resolves variable references.
   * 
   * @param baseMappingName
   * @param contextCls
   * @param varMap
   * @param scriptParser
   * @param nodeMappings
   * @throws Exception
   */
  void prepare(String baseMappingName, Class<MappingContext> contextCls, Map<String, emds.util.type.Parameter> varMap,
               ScriptParser scriptParser, NodeMappings nodeMappings) throws Exception {
    // Value mappings are added first so they take part in the sort by position below.
    subMappings.addAll(valueMappings);
    List<NodeMapping> mappings = nodeMappings.getNodeMappings();
    int cnt = mappings.size();
    int index = mappings.indexOf(this);
    XMLElementDef lastTarget = null;
    // The scan stops at the first following mapping whose target is not below this target. Only
    // direct children are attached here; deeper descendants are skipped.
    while(++index < cnt) {
      NodeMapping nodeMapping = mappings.get(index);
      XMLElementDef targetDef = nodeMapping.getTarget();
      if(!targetDef.isDescendantOf(targetNodeType)) {
        break;
      }
      if(targetDef.isChildOf(targetNodeType)) {
        NodeMapping parentMapping;
        boolean changedOrder = nodeMapping.isOrderChanged();
        // A reordered mapping that already has a parent mapping is left to it, and lastTarget is
        // not updated for it.
        if(changedOrder) {
          parentMapping = nodeMappings.getParentMapping(nodeMapping);
          if(parentMapping != null) {
            continue;
          }
          addSubMapping(nodeMapping);
        } else if(targetDef == lastTarget) {
          XMLElementDef sourceDef = nodeMapping.getSource();
          parentMapping = nodeMappings.searchParentMapping(index, sourceDef, lastTarget);
          if(parentMapping != null) {
            parentMapping.addTrailMapping(nodeMapping);
          } else {
            addSubMapping(nodeMapping);
          }
        } else {
          addSubMapping(nodeMapping);
        }
        lastTarget = targetDef;
      }
    }
    // Collections.sort is stable, so mappings with equal positions keep their insertion order, and
    // value mappings added first stay ahead of node mappings at the same position.
    Collections.sort(subMappings, new Comparator<SubMapping>() {

      @Override
      public int compare(SubMapping map1, SubMapping map2) {
        return map1.getPosition() - map2.getPosition();
      }
    });
    // Invocations are inserted after sorting at index 0, so they run before every sorted mapping.
    // A before script, inserted last at index 0, runs before the invocations.
    subMappings.addAll(0, invocations);
    for(Invocation invocation : invocations) {
      invocation.setMappingName(baseMappingName);
      invocation.prepare();
    }
    if(beforeScript != null) {
      Statement before = scriptParser.parse(varMap, sourceNodeType, beforeScript);
      before.init(contextCls);
      subMappings.add(0, before);
    }
  }

  /**
   * Checks if this mapping has a description.
   * 
   * @return whether it has description
   */
  public boolean hasDescription() {
    return description != null && description.length() > 0;
  }

  /**
   * Returns the description text.
   * 
   * @return description or null if there is none
   */
  public String getDescription() {
    return description;
  }

  /**
   * Sets the description.
   * 
   * @param description
   *          the description to set
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Checks if this mapping has a user defined filter expression.
   * 
   * @return whether it has a filter
   */
  public boolean hasFilter() {
    // An empty filter text counts as no filter.
    return filterText != null && filterText.length() > 0;
  }

  /**
   * Returns the filter expression.
   * 
   * @return filter expression or null if there is no
   */
  public String getFilterText() {
    return filterText;
  }

  /**
   * @return the filterNamespaces
   */
  public BasicNamespaceContext getFilterNamespaces() {
    return filterNamespaces;
  }

  /**
   * Sets the filter expression and text for hints in the mapping.
   * 
   * @param text
   *          the filter expression that must evaluate to true
   * @param expressionNamespaces
   * @throws SyntaxException
   *           when the test fails
   */
  public void setFilter(String text, BasicNamespaceContext expressionNamespaces) throws SyntaxException {
    // Null or empty text clears the filter but keeps the previous filter namespaces. Invalid text
    // throws before any field is changed.
    if(text != null && text.length() != 0) {
      filterExpression = validateFilter(text, expressionNamespaces);
      filterText = text;
      filterNamespaces = expressionNamespaces;
    } else {
      filterText = null;
      filterExpression = null;
    }
  }

  /**
   * Creates a XPath to pre-verify the filter expression.
   * 
   * @param text
   *          the filter text
   * @param expressionNamespaces
   * @return the XPath
   * @throws SyntaxException
   */
  public static XPath validateFilter(String text, BasicNamespaceContext expressionNamespaces) throws SyntaxException {
    try {
      // Only the syntax is checked here. The namespaces are bound when the filter is evaluated in
      // perform.
      return new XPath(text);
    } catch(JaxenException e) {
      String errorMessage = e.getMessage();
      throw new SyntaxException(errorMessage);
    }
  }

  @Override
  public XMLElementDef getSource() {
    return sourceNodeType;
  }

  @Override
  public XMLElementDef getTarget() {
    return targetNodeType;
  }

  @Override
  public void setSource(NodeInterface model) {
    throw new UnsupportedOperationException("not yet implemented");
  }

  @Override
  public void setTarget(NodeInterface model) {
    throw new UnsupportedOperationException("not yet implemented");
  }

  @Override
  public int getPosition() {
    // This position is the sort key used in prepare.
    return targetNodeType.getPosition();
  }

  String getSourceNodeTypeId() {
    return sourceNodeType.getId();
  }

  String getTargetNodeTypeId() {
    return targetNodeType.getId();
  }

  public void serialize(MappingEncoder encoder, boolean useLocalTransactions) throws XMLStreamException {
    encoder.startElement("nodeMapping");
    if(useLocalTransactions) {
      // The coordinator flag is written only when local transactions are used.
      encoder.writeAttribute("transactionCoordinator", transactionCoordinator ? "yes" : "no");
    }
    String nodeId = getId();
    if(nodeId != null) {
      encoder.writeAttribute("id", nodeId);
    }
    // The parent id is written only for mappings marked as linear (order changed).
    if(isOrderChanged()) {
      encoder.writeAttribute("linear", "true");
      if(parentMappingId != null) {
        encoder.writeAttribute("parent", parentMappingId);
      }
    }
    String sourceNodeId = getSourceNodeTypeId();
    encoder.writeAttribute("sourceNodeType", sourceNodeId);
    String targetNodeId = getTargetNodeTypeId();
    encoder.writeAttribute("targetNodeType", targetNodeId);
    if(targetKey != null) {
      encoder.writeAttribute("targetKey", targetKey.getID());
    }
    // The axis is written only when alternative navigation is on.
    if(hasAlternative && searchAxis != null) {
      encoder.writeAttribute("useAlternative", searchAxis.toString());
    }
    super.serializeAttrMappings(encoder);
    if(hasFilter()) {
      encoder.startElement("filter");
      encoder.writeNamespaces(filterNamespaces);
      encoder.writeTextContent(filterText);
      encoder.endElement();
    }
    if(hasDescription()) {
      encoder.startElement("description");
      encoder.writeTextContent(description);
      encoder.endElement();
    }
    encoder.endElement();
    encoder.newline();
  }

  private TransactionalConstructor prepareAndStartTransaction(MessageConstructor constructor, MappingContext context) {
    // No new transaction is started when the constructor is not transactional or one is already
    // active, so nested mappings work inside the outer transaction.
    if(!(constructor instanceof TransactionalConstructor) || context.isTransactionActive()) {
      return null;
    }
    // A root element transaction is only taken by the mapping running in the root frame. Other
    // mappings start one only when flagged as coordinator.
    if(context.isTransactionOnRootElement() && context.isRootFrame()) {
      context.setTransactionOwner(this);
      return (TransactionalConstructor)constructor;
    }
    if(isTransactionCoordinator()) {
      context.setTransactionOwner(this);
      return (TransactionalConstructor)constructor;
    }
    return null;
  }

  @Override
  public void perform(StructuredContent parentSource, MessageConstructor constructor, MappingContext context)
      throws Exception {
    Cardinality cardinality = targetNodeType.getCardinality();
    // perform relies on setParentSourceType having been called, because parentSourceType and
    // nodeExpression are only set there.
    logger.info("execute " + nodeExpression + " from " + parentSourceType.getDisplayName());

    TransactionalConstructor taManager = null;
    taManager = prepareAndStartTransaction(constructor, context);

    // The frame created here is released at the end of perform. ownerFrame is the point the
    // context unwinds to after a rolled-back node.
    Frame ownerFrame = context.createFrame();
    StructuredNode theSourceNode = null;
    SubMapping lastSubMapping = null;
    NodeIterator sourceNodes = nodeExpression.eval(parentSource, context);
    context.defereClose(sourceNodes);

    int numberOfElements = 0;
    int nodeIndex = 0;
    while(sourceNodes.hasNext()) {
      try {
        if(taManager != null) {
          taManager.startTransaction();
        }
        StructuredNode sourceNode = sourceNodes.next();
        theSourceNode = sourceNode;
        nodeIndex++;
        context.setFilterPos(nodeIndex);
        // The current source position counts only nodes that passed the filter so far, plus one,
        // while nodeIndex counts every node. It is set before the filter runs, so the filter sees
        // the same position the sub-mappings will see.
        context.setCurrentSource(sourceNode, numberOfElements + 1);

        if(hasFilter()) {
          context.setNamespaceContext(filterNamespaces);
          filterExpression.setMappingContext(context);
          if(!filterExpression.booleanValueOf(sourceNode)) {
            // Every iteration that started a transaction ends it. A filtered-out node commits an
            // empty transaction, so start and commit stay paired.
            if(taManager != null) {
              taManager.commitTransaction();
            }
            continue;
          }
        }
        // The first accepted node always creates an element; after that a single cardinality
        // target stops the loop at the next accepted node. Example: nodes A (filtered out), B, C
        // with single cardinality give filter positions 1, 2, 3; B creates the element and C
        // reaches the break.
        if(++numberOfElements <= 1 || cardinality.isMultiple()) {
          String keyName = targetKey != null ? targetKey.getName() : null;
          constructor.createElement(targetNodeType.getName(), keyName);
          if(context.isXsiSupport() && (targetNodeType.getSchemaTypeName() != null)) {
            constructor.setAttribute(context.getXsiTypeAttributeName(), context.getPrefixedName(targetNodeType
                .getSchemaTypeName()));
          }
          for(SubMapping subMapping : subMappings) {
            lastSubMapping = subMapping;
            subMapping.perform(sourceNode, constructor, context);
          }
          // This is cleared before closing the element, so errors from closeElement or trail
          // mappings are reported without a sub-mapping.
          lastSubMapping = null;
          constructor.closeElement();
          // Trail mappings run with the same source node only after this element is closed, so
          // their output does not land inside it.
          for(NodeMapping trailMapping : trailMappings) {
            trailMapping.perform(sourceNode, constructor, context);
          }
          if(taManager != null) {
            taManager.commitTransaction();
          }
        } else {
          // The transaction started for this extra node is committed before leaving the loop, so
          // none stays open.
          if(taManager != null) {
            taManager.commitTransaction();
          }
          break;
        }
      } catch(Exception e) {
        context.reportError(e, theSourceNode, this, lastSubMapping);
        // With a transaction, the node's work is rolled back, the frames are unwound to ownerFrame
        // and the loop goes on with the next source node. If any of that fails, the original
        // exception is rethrown. Without a transaction the exception ends perform and releaseFrame
        // is not reached.
        if(taManager != null) {
          // a failed transaction is rolled back and the remaining source nodes are still processed
          try {
            taManager.rollbackTransaction(e);
            context.handleError(e, this, lastSubMapping);
            context.releaseUntil(ownerFrame);
          } catch(Exception e1) {
            LogHelper.logError(" failed to handle error", e1);
            throw e;
          }
        } else {
          throw e;
        }
      }
    }
    // taManager is non-null only when this mapping became transaction owner, so only the owner
    // clears ownership.
    if(taManager != null) {
      context.setTransactionOwner(null);
    }
    context.releaseFrame();
  }

  @Override
  public InternalPathExpression buildPathExpression(AttributeDef sourceAttrDef) {
    PathExpression path = sourceNodeType.buildPathExpression(sourceAttrDef);
    if(path != null) {
      return new InternalPathExpression(path);
    }
    return null;
  }

  /**
   * Returns an expression that helps to navigate to the source node type represented by the sourceNodeType
   * starting with parentSource as the context item.
   * 
   * @param parentSourceType
   *          the parent source node type
   * @param searchAxis
   *          the search axis or null to use the unique source path
   * @param sourceNodeType
   *          the child node type the expression must be build for
   * @return an expression or null if there is none
   */
  public static AbstractNodeExpression getNodeExpression(BaseContentDef parentSourceType, SearchAxis searchAxis,
                                                    XMLElementDef sourceNodeType) {
    // Only SELF and FOLLOWING_SIBLING give name-based expressions. Any other axis, or null, falls
    // back to the parent type's search, which may return null.
    if(searchAxis != null) {
      if(searchAxis == SearchAxis.SELF) {
        return new SelfNodeExpression(sourceNodeType.getName());
      } else if(searchAxis == SearchAxis.FOLLOWING_SIBLING) {
        return new FollowingNodeExpression(sourceNodeType.getName());
      }
    }
    return parentSourceType.search(sourceNodeType);
  }

  /**
   * Builds the expression to navigate from parentSource to the element defined by sourceNodeType.
   * 
   * @param parentSourceType
   *          the parent source node definition
   * @param searchAxis
   * @return the expression
   * @throws EpiBaseException
   *           if there is no navigation path from parentSource to sourceNodeType is possible
   */
  public AbstractNodeExpression getNodeExpression(BaseContentDef parentSourceType, SearchAxis searchAxis)
      throws EpiBaseException {
    // The search axis is used only when alternative navigation is on. A missing path raises a
    // ConfigurationException.
    AbstractNodeExpression result = getNodeExpression(parentSourceType, hasAlternative ? searchAxis : null,
                                                        sourceNodeType);
    if(result != null) {
      return result;
    }
    throw new ConfigurationException(LocalizedStringRepository.get("exception.cannot_reach_{0}_from_{1}",
        new Object[] { sourceNodeType.getDisplayName(), parentSourceType.getDisplayName() }));
  }

  @Override
  public String getHumanReadableInfo() {
    return nodeExpression.toString() + " --> " + getTarget().getDisplayName();
  }
}
