/*
 * prepare builds the ordered list of sub mappings: the before script, then the invocations, then
 * value mappings and root-level node mappings sorted by position. The remaining node mappings are
 * attached to their parents as trail mappings or nested sub mappings. execute configures the
 * context and constructor, optionally wraps the constructor for validation and delayed
 * transactions, and runs the sub mappings in order. execute relies on the list and namespace
 * context that prepare produced. Errors are passed to the context's error handler and rethrown,
 * and the context is released on every exit.
 */
package emds.mapping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.TransactionalConstructor;
import emds.mapping.data.StructuredContent;
import emds.mapping.expr.MappingContext;
import emds.mapping.script.ScriptParser;
import emds.mapping.script.Statement;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.XMLElementDef;
import emds.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Node mapping that creates a new content.
 * 
 */
public class ExecutableMapping extends BaseMapping {
    
    /**
     * Null until prepare assigns it. execute hands it to both the context and the constructor.
     */
    private BasicNamespaceContext targetNamespaceContext = null;

    // list of sub mapping to execute
    // the mappings are already sorted by the position attribute
    private List<SubMapping> subMappings = new ArrayList<SubMapping>();
    
    /**
     * Evaluates this mapping.
     * @param source the source structured node
     * @param context 
     * @param constructor
     * @param targetValidationLevel
     * @throws Exception passes runtime exceptions to the calling framework
     */
    public void execute( StructuredContent source, MappingContext context, MessageConstructor constructor, int targetValidationLevel  ) throws Exception {
    	
    	// Non-null only when the validation level is above zero; it is then closed after all sub
    	// mappings have run.
    	NodeTypeCreationInfo rootValidation;
    	
    	try{
           // The root-element transaction flag is true exactly when the transaction mode is 1.
           context.setTransactionOnRootElement( getTransactionMode() == 1);
           context.setXsiSupport( isXsiSupport());
           context.setTargetNamespace( targetNamespaceContext );
           constructor.setNamespaceContext( targetNamespaceContext );
           
           MessageConstructor targetConstructor;
           if( targetValidationLevel > 0 ) {
               rootValidation = new NodeTypeCreationInfo(null, targetType, targetValidationLevel);
               // The validating wrapper sits between the sub mappings and the real constructor and
               // reports creation events to rootValidation.
               targetConstructor = new ValidatingMessageConstructor( constructor, targetType.getName(), rootValidation);
           }
           else {
               rootValidation = null;
               targetConstructor = constructor;
           }
            
    	    // The delayed-transaction wrapper is added outside any validating wrapper. It is only
    	    // used when some transaction is set and the given constructor is not itself a
    	    // TransactionalConstructor.
    	    if( isTransactionSet() && !(constructor instanceof TransactionalConstructor)) {
    	        targetConstructor = new TransactionDelayedConstructor(targetConstructor);
    	    }

    	    if( isXsiSupport() ) {
    	        // The xsi type attribute is written on the root only when the target type has a
    	        // schema type name. Its prefix comes from the namespaces prepare added to the
    	        // context.
    	        if( targetType.getSchemaTypeName() != null ) {
        	        targetConstructor.setAttribute( context.getXsiTypeAttributeName(), context.getPrefixedName(targetType.getSchemaTypeName()));
    	        }
    	    }
    	    
            context.createFrame();

    		for( SubMapping subMapping: subMappings ) {
    			subMapping.perform(source, targetConstructor, context);
    		}
            // Reached only if every sub mapping succeeds; when one throws, the root validation is
            // never closed.
            if( rootValidation != null ) rootValidation.closedElement();
    	}
    	catch( Exception e ) {
    		try {
                // Failures inside the error handler are logged, and the original exception is
                // still rethrown, so they never replace it.
                context.handleError( e, null, null );
            }
            catch (Exception e1) {
            	LogHelper.logError(" failed to handle error",e1);
            }
    		throw e;
    	}
        finally {
            try {
              // Runs on success and on failure. A release error is only logged, so it cannot mask
              // the exception being propagated.
              context.releaseAll();
            }
            catch( Exception e ) {
            	LogHelper.logError(" failed to release mapping context",e);
            }
        }
    }
    
    private final void addNodeMapping( NodeMapping sub ) throws EpiBaseException {
        // The parent source type is set before the mapping joins the execution list.
        sub.setParentSourceType( sourceType );
        subMappings.add( sub );
    }

    public boolean isTransactionSet() {
        // True if the root uses transaction mode 1, or if any node mapping in the list, or any of
        // its context node mappings at any depth, coordinates a transaction. Only mappings placed
        // in subMappings by prepare are inspected.
        if( getTransactionMode() == 1 ) return true;
        for( SubMapping subMapping: subMappings ) {
            if( subMapping instanceof NodeMapping ) {
                if( isTransactionSet( (NodeMapping) subMapping )) return true;
            }
        }
        return false;
    }
    
    /**
     * Depth-first search that stops at the first transaction coordinator found.
     */
    public boolean isTransactionSet( NodeMapping nodeMapping ) {
        if( nodeMapping.isTransactionCoordinator() ) return true;
        for( NodeMapping mapping: nodeMapping.getContextNodeMappings() ) {
            if( isTransactionSet( mapping ) ) return true;
        }
        return false;
    }

    /**
     * Collects all namespaces. In particularly, the namespace context has to contain
     * XMLSchema and XMLSchema-instance.
     * @param def
     * @param context
     */
    private void traversNamespacesOfTargetType( XMLElementDef def, BasicNamespaceContext context ) {
        // Binds a freshly generated prefix for each schema type namespace not yet in the context,
        // then recurses into child element definitions; non-element children are skipped.
        if( def.getSchemaTypeName() != null ) {
            QName qName = def.getSchemaTypeName();
            if( context.getPrefix( qName.getNamespaceURI() ) == null ) {
                context.addNamespace(context.newPrefix(), qName.getNamespaceURI() );
            }
        }
        if( def.getChildDefCount() > 0 ) {
            for( BaseContentDef child: def.getChildDefs() ){
                if( child instanceof XMLElementDef ) {
                    traversNamespacesOfTargetType((XMLElementDef)child,context);
                }
            }
        }
    }

    /**
     * Preparation method that computes the sub mappings for later execution.
     * @param contextCls the expected type of the MappingContext at runtime
     * @param varMap the declared variables
     * @param scriptParser
     * @throws Exception
     */
    public void prepare( Class<MappingContext> contextCls, Map<String, emds.util.type.Parameter> varMap, ScriptParser scriptParser ) throws Exception 
    {
        targetNamespaceContext = targetType.getMappingNamespaceContext();
        // With xsi support, the XMLSchema-instance and XMLSchema namespaces are added under the
        // prefixes "xsi" and "xsd" unless already bound. All schema type namespaces of the target
        // tree are then collected into the same context.
        if( isXsiSupport() ) {
            String xsiPrefix = targetNamespaceContext.getPrefix( "http://www.w3.org/2001/XMLSchema-instance" );
            if( xsiPrefix == null ) {
                xsiPrefix = "xsi";
                targetNamespaceContext.addNamespace( xsiPrefix, "http://www.w3.org/2001/XMLSchema-instance" );
            }
            if( targetNamespaceContext.getPrefix( "http://www.w3.org/2001/XMLSchema" ) == null) {
                targetNamespaceContext.addNamespace( "xsd", "http://www.w3.org/2001/XMLSchema" );
            }

            traversNamespacesOfTargetType(targetType,targetNamespaceContext);
        }
        
        // Clearing first lets prepare be called again without duplicating entries.
        subMappings.clear();
        subMappings.addAll( valueMappings );
        
        List<NodeMapping> mappings = nodeMappings.getNodeMappings();
        // clear all previous derived sub mappings
        for( NodeMapping nodeMapping: mappings ) {
            // Derived sub mappings from an earlier preparation are removed so the loops below
            // rebuild them.
            nodeMapping.clearSubMappings();
        }
        
        // compute sub mappings from the node mappings
        XMLElementDef lastTarget = null;
        int cnt = mappings.size();
        for( int index=0; index<cnt; index++) {
        	NodeMapping nodeMapping = mappings.get(index);
            boolean changedOrder = nodeMapping.isOrderChanged();
            XMLElementDef targetDef = nodeMapping.getTarget();
            NodeMapping parentMapping;
            // Order-changed mappings that have a parent are skipped here. The last loop attaches
            // them to that parent after all node mappings are prepared.
            if( changedOrder && (parentMapping=nodeMappings.getParentMapping(nodeMapping)) != null ) {
               // attached to its parent mapping after preparation
            }
            else {
                // Only mappings whose target is a direct child of the root target type are
                // considered here.
                if( targetDef.isChildOf(targetType) ) { // root child?
                	// A new root-level sub mapping starts when the order changed or the target
                	// differs from the previous root child's target. For example, with A and B
                	// mapping to t1 and C to t2, A and C are added, and B becomes a trail mapping
                	// of a parent found by searchParentMapping, or is added if none is found.
                	if( changedOrder || targetDef != lastTarget ) {
                        addNodeMapping( nodeMapping );
                	}
                	else {
                		// drop from parent context
                		XMLElementDef sourceDef = nodeMapping.getSource();
                		NodeMapping parentMapping1 = nodeMappings.searchParentMapping(index, sourceDef, lastTarget);
                		if( parentMapping1 != null ) {
                			parentMapping1.addTrailMapping(nodeMapping);
                		}
                		else {
                		    addNodeMapping( nodeMapping );
                		}
                		
                	}
                    // Updated only for root children, so mappings to deeper targets in between do
                    // not reset the comparison.
                    lastTarget = targetDef;
                }
            }
        }
        
        // Sorts by ascending position. Collections.sort is stable, so entries with equal positions
        // keep their insertion order, with value mappings before node mappings.
        Collections.sort( subMappings, new Comparator<SubMapping>(){
            public int compare(SubMapping map1, SubMapping map2) {
                return map1.getPosition()-map2.getPosition();
            }
        });
        
        // Invocations are inserted at the front after sorting, so they ignore positions and run
        // before the sorted mappings.
        subMappings.addAll(0,invocations);
        
        for( Invocation invocation: invocations ) { // prepare invocations
            invocation.setMappingName( mappingName );
            invocation.prepare();
        }
        
        if( beforeScript != null ) {
            Statement before = scriptParser.parse(varMap, sourceType, beforeScript);
            before.init( contextCls );
            // The parsed before script is initialized with the runtime context class and placed at
            // index 0, so it runs ahead of the invocations.
            subMappings.add( 0, before );
        }

        for( NodeMapping nodeMapping: mappings ) { // prepare
            // Every node mapping is prepared, including those not placed in the execution list,
            // with the shared node mapping collection.
            nodeMapping.prepare( mappingName, contextCls, varMap, scriptParser, nodeMappings );
        }
        
        for( NodeMapping nodeMapping: mappings ) { // split trail mappings
            boolean changedOrder = nodeMapping.isOrderChanged();
            // After preparation, an order-changed mapping with a parent becomes a trail mapping
            // when it has the same target as its parent, and a nested sub mapping otherwise.
            if( changedOrder ) {
                NodeMapping parentMapping = nodeMappings.getParentMapping(nodeMapping);
                if( parentMapping != null ) {
                	XMLElementDef targetDef = nodeMapping.getTarget();
                    if( targetDef == parentMapping.getTarget() ) {
                        parentMapping.addTrailMapping(nodeMapping);
                    }
                    else {
                        parentMapping.putSubMapping(nodeMapping);
                    }
                }
            }
        }
                        
    }
}
