/*
 * Builds a TreeMapping from persisted XML: the inherited decoder reads the definition, while these
 * overrides attach each read expression and invocation to the mapping under construction and
 * resolve method calls and function definitions. The mapping field is created at the start of
 * createMappingInstance and used by the overrides while readDefinition runs, so these hooks depend
 * on being reached from that method. Every method call or function-based expression read here is
 * stored in exprMap under its id attribute. After reading, the collected roots, variables,
 * invocations and node mappings are handed to the mapping in a single init call.
 */
package emds.mapping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.FunctionLoader;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.mapping.expr.AbstractFunctionCall;
import emds.mapping.expr.Expression;
import emds.mapping.expr.ExternalFunctionCall;
import emds.mapping.expr.InternalFunctionCall;
import emds.mapping.expr.JavaExpression;
import emds.mapping.expr.VisibleExpression;

import java.io.IOException;
import java.util.Collection;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Create TreeMapping instance from persisted configuration
 */
public class MappingConstructor extends MappingDecoder {

	/**
	 * Target TreeMapping
	 */
	private TreeMapping mapping;
	/**
	 * Needed to deserialize external functions
	 */
	private ProcessScenario scenario;

	/**
	 * @param reader holding persisted configuration
	 * @param archiveClassLoader mandatory
	 * @param scenarioUID ScenarioUID
	 * @throws XMLStreamException
	 * @throws EpiBaseException
	 */
	public MappingConstructor(XMLStreamReader reader, ClassLoader archiveClassLoader, String scenarioUID)
	throws XMLStreamException, EpiBaseException {
		super(scenarioUID, reader, archiveClassLoader);
	}
	
	/**
	 * Derives the scenario id from the given scenario and also keeps the scenario itself.
	 */
	public MappingConstructor(XMLStreamReader reader, ClassLoader archiveClassLoader, ProcessScenario scenario)
	throws XMLStreamException, EpiBaseException {
		super(scenario.getUnqiueID(), reader, archiveClassLoader);
		this.scenario = scenario;
	}

	public MappingConstructor(String name, XMLStreamReader reader, ClassLoader archiveClassLoader, ProcessScenario scenario)
	throws XMLStreamException, EpiBaseException {
		super(name, scenario.getUnqiueID(), reader, archiveClassLoader);
		this.scenario = scenario;
	}

	/**
	 * Registers the expression and attaches it to the mapping under construction.
	 * @param expr The new expression
	 */
	@Override
	protected void addVisibleExpression(VisibleExpression expr) {
		// The base class registers the expression first; the parent is then set to the mapping
		// created in createMappingInstance.
		super.addVisibleExpression(expr);
		expr.setStructParent(mapping);
	}

	@Override
	protected void addInvocation(Invocation invocation) {
		super.addInvocation(invocation);
		invocation.setStructParent(mapping);
	}

	/**
	 *
	 * @return All function definitions currently available
	 */
	public Collection<FunctionDefinition> getFunctionDefs() {
		return functionDefs.values();
	}

	/**
	 * Build target TreeMapping instance from persisted XML configuration
	 * @return the TreeMapping instance
	 * @throws IOException
	 * @throws XMLStreamException
	 * @throws SyntaxException
	 * @throws EpiBaseException
	 */
	public TreeMapping createMappingInstance() throws IOException, XMLStreamException, SyntaxException, EpiBaseException {
		// The mapping must exist before readDefinition, because the overrides called during
		// reading attach nodes to it and register functions with it.
		mapping = new TreeMapping(classLoader);
		// Reading fills the inherited fields (names, namespaces, types, variables, roots, node
		// mappings, callable elements) that are passed on below.
		super.readDefinition();
		mapping.init(mappingName,
				     namespaces,
				     sourceType,
					 targetType,
					 varDefs,
					 rootExpressions,
					 rootBeforeScript,
					 rootInvocations,
					 rootMappings,
					 nodeMappings);
		mapping.setTransactionMode(transactionMode);
		mapping.setXsiSupport(xsiSupport);
		nodeMappings.buildHierarchy();
		mapping.setCallableElements(callableElements.values());
		return mapping;
	}

	/**
	 * Reads an internal or external function call
	 * <pre>
	 * {@code
	   <oh:methodCall id="e20026" methodName="selectFlowName">
	     <oh:arg sourceExpr="e20012"/>
	     <oh:arg filterAttr="ObserverID" sourceAttr="LogID">
	       <oh:lit>_artifactprovider01.test</oh:lit>
	     </oh:arg>
	   </oh:methodCall>
	   }
	 * </pre>
	 */
	@Override
	protected AbstractFunctionCall readMethodCall() throws XMLStreamException, SyntaxException, EpiBaseException {
		// Fails with an XMLStreamException unless the reader is positioned on the start of a
		// methodCall element in the emds namespace.
		reader.require(XMLStreamConstants.START_ELEMENT, "http://www.emds-ag.de/namespace/", "methodCall");
		String exprId = reader.getAttributeValue(null, "id");
		AbstractFunctionCall result=null;
		String methodName = reader.getAttributeValue(null, "methodName");
		String className = reader.getAttributeValue(null, "className");
		// Without a className attribute the call is internal and is resolved from the function
		// catalog by method name alone; otherwise it is treated as an external Java function.
		if (className == null) {
			InternalFunction function = FunctionCatalog.getMethod(methodName);
			result = new InternalFunctionCall(function);
		} else {
			String parameters = reader.getAttributeValue(null, "parameters");
			// The signature combines class, method and parameter list, so overloads of one method
			// name get distinct signatures.
			String signature = AbstractFunction.buildSignature(className, methodName, parameters);
			ArchiveService archiveService = (ArchiveService)ServiceRegistry.getServiceInstance("ArchiveService", ArchiveService.class);
			// External functions are loaded through the archive service's function loader for this
			// decoder's scenario id.
			FunctionLoader loader = archiveService.getFunctionLoader(scenarioId);
			ExternalFunction function = loader.getFunctionOrCreate(signature, className, methodName, parameters);
			result = new ExternalFunctionCall(function, signature);
		}
		result.setId(exprId);
		int argpos = 0;
		// Each child element is read as one argument until the closing methodCall tag; positions
		// count from zero, so the two arg children in the example above become arguments 0 and 1.
		for (int eventType = reader.nextTag(); eventType != XMLStreamConstants.END_ELEMENT; eventType = reader.nextTag()) {
			Expression argExpression = readArgument();
			result.addArgument(argpos++, argExpression);
		}
		exprMap.put(exprId, result);
		return result;
	}

	/**
	 * @return all expressions found
	 */
	public Collection<VisibleExpression> getAllExpressions() {
		return exprMap.values();
	}

	@Override
	protected JavaExpression readComplexExpression() throws XMLStreamException, SyntaxException {
		String exprId = reader.getAttributeValue(null, "id");
		String functionId = reader.getAttributeValue(null, "functionId");
		// Function definitions are looked up by the functionId attribute among those already read
		// into functionDefs.
		FunctionDefinition def = functionDefs.get(functionId);
		mapping.registerFunction(def);
		JavaExpression methodCall = new JavaExpression(def);
		methodCall.setId(exprId);
		int argpos=0;
		// Same argument loop as for method calls: children are read in document order and numbered
		// from zero.
		for (int eventType = reader.nextTag(); eventType != XMLStreamConstants.END_ELEMENT; eventType = reader.nextTag()) {
			Expression argExpression = readArgument();
			methodCall.addArgument(argpos++, argExpression);
		}
		exprMap.put(exprId, methodCall);
		return methodCall;
	}

}
