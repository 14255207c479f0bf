/*
 * Builds default copy mappings by walking the target element definition of the tree mapping
 * alongside its source definition. Target attributes are matched to source attributes by name,
 * text content is mapped from the source node itself, and child definitions are paired with source
 * children by position. A simple single child becomes an edge on the current node mapping, a
 * simple repeated child gets its own node mapping, and a complex child gets a node mapping and is
 * processed recursively. currentNodeMapping is swapped during the recursion, and mappingIndex
 * numbers the new node mappings in creation order across the whole walk.
 */
package emds.mapping;

import emds.mapping.expr.InternalPathExpression;
import emds.mapping.expr.SelfNodeExpression;
import emds.mapping.expr.SelfPathExpression;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.XMLAttributeDef;
import emds.mapping.type.XMLElementDef;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Mapping builder for fast mapping configuration<br/>
 * Generates for given tree mapping from the target type definition<br/>
 * all identity mappings of attributes and for simple children<br/>
 * and build TreeMappings for all complex children.
 * 
 */
public class CopyMappingBuilder {
	private TreeMapping treeMapping;
	private AbstractNodeMapping currentNodeMapping;
	/**
	 * Pre-incremented before each use, so the first node mapping added gets index 1 and every
	 * later one gets the next number, including those created in recursive calls.
	 */
	private int mappingIndex = 0;
	
	/**
	 * Creates a builder instance for given tree mapping.
	 * @param treeMapping
	 */
	public CopyMappingBuilder(TreeMapping treeMapping) {
		this.treeMapping = treeMapping;
		// The walk starts at the tree mapping itself, so the first call pairs the tree mapping's
		// own source and target definitions.
		this.currentNodeMapping = treeMapping;
	}

	/**
	 * Generates all node mapping for the current NodeMapping and its children.
	 */
	public void generateNodeMappings() 
	{
		final XMLElementDef sourceNodeDef = currentNodeMapping.getSource();
		final XMLElementDef targetElementDef = currentNodeMapping.getTarget();
		
		for( XMLAttributeDef targetAttr: targetElementDef.getXMLAttributeDefs()) {
			QName attrName = targetAttr.getName();
			XMLAttributeDef sourceAttr = sourceNodeDef.lookupXMLAttributeDef( attrName );
			// A target attribute with no same-named source attribute is left unmapped.
			if( sourceAttr == null) continue;

			InternalPathExpression sourceExpr = sourceNodeDef.buildInternalPathExpression(sourceAttr);
			ValueMapping valueMapping = new AttributeMapping(sourceExpr,targetAttr);
			currentNodeMapping.addEdge(valueMapping, sourceAttr, targetAttr);
		}
		
		if( targetElementDef.hasTextContent()) {
			// Text content is read through a self path on the source node, so no name matching is
			// involved.
			SelfPathExpression path = new SelfPathExpression(sourceNodeDef, new SelfNodeExpression(sourceNodeDef.getName()));
			InternalPathExpression sourceExpr = new InternalPathExpression(path);
			ValueMapping valueMapping = new NodeValueMapping(sourceExpr,targetElementDef);
			currentNodeMapping.addEdge(valueMapping, sourceNodeDef, targetElementDef);
		}
		
		// Children are paired by position, not by name: the nth target child takes the nth source
		// child, and both are cast to XMLElementDef.
		Iterator<BaseContentDef> sourceChildDefs = sourceNodeDef.getChildDefs().iterator();
		
		for( BaseContentDef childDef: targetElementDef.getChildDefs() ) {
			XMLElementDef targetChildDef = (XMLElementDef)childDef;
			// If the source has fewer children, the remaining target children stay unmapped; for
			// example, 3 target children and 2 source children leave the third unmapped. Extra
			// source children are ignored.
			if( !sourceChildDefs.hasNext()) break;
			XMLElementDef sourceChildDef = (XMLElementDef) sourceChildDefs.next();
			
			if( targetChildDef.isSimple() ) 
			{
				if( targetChildDef.isMultiple() ) {
					// A repeated simple child gets its own node mapping in the tree mapping, and
					// its value edge is added there instead of on the current mapping.
					NodeMapping nodeMapping = treeMapping.addNodeMapping(++mappingIndex, sourceChildDef, targetChildDef);
					SelfPathExpression path = new SelfPathExpression(sourceChildDef, new SelfNodeExpression(sourceChildDef.getName()));
					InternalPathExpression sourceExpr = new InternalPathExpression(path);
					NodeValueMapping valueMaping = new NodeValueMapping(sourceExpr,targetChildDef);
					nodeMapping.addEdge(valueMaping, sourceChildDef, targetChildDef);
				}
				else {
					InternalPathExpression sourceExpr = sourceNodeDef.buildInternalPathExpression(sourceChildDef);
					ValueMapping valueMapping = new AttributeMapping(sourceExpr,targetChildDef);
					currentNodeMapping.addEdge(valueMapping, sourceChildDef, targetChildDef);
				}
				
				
			}
			else {
				// The current mapping is saved and restored around the recursion. Without the
				// restore, later siblings would attach to the child's mapping instead of the
				// parent's.
				AbstractNodeMapping old = currentNodeMapping;
				currentNodeMapping = treeMapping.addNodeMapping( ++mappingIndex, sourceChildDef, targetChildDef);
				generateNodeMappings();
				currentNodeMapping = old;
			}
		}
		
		
	}

}
