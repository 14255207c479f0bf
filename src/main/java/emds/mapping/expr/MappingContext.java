/*
 * Serves as the variable, function and namespace context that jaxen consults while evaluating
 * mapping XPath expressions, and as the runtime state that mapping functions read during a run.
 * Evaluation state lives in a stack of Frame objects linked through their parents. createFrame
 * pushes a frame, releaseFrame and releaseUntil pop and release frames, and releaseAll empties the
 * stack and closes every message content opened through getOrOpenContent. Variables come from two
 * maps: temporary XPath argument values are checked first and declared variables second. Errors go
 * to a transaction record handler while a transaction owner is set and to the error record handler
 * otherwise; activateProgressHandler creates both handlers.
 */
package emds.mapping.expr;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.FunctionLoader;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.AbstractFunction;
import emds.mapping.EvaluationContext;
import emds.mapping.FunctionCatalog;
import emds.mapping.InternalMappingFunctions;
import emds.mapping.MappingInfoHandler;
import emds.mapping.NodeMapping;
import emds.mapping.SubMapping;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.mapping.jaxen.ElementNode;
import emds.mapping.jaxen.FunctionAdapter;
import emds.mapping.jaxen.Navigator;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.PrefixedName;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;
import emds.util.type.SimpleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.jaxen.Function;
import org.jaxen.FunctionContext;
import org.jaxen.NamespaceContext;
import org.jaxen.UnresolvableException;
import org.jaxen.VariableContext;
import org.jaxen.XPathFunctionContext;

/**
 * This implementation of a jaxen.Context is used to provide functions
 * implementation and string variable values to the JAXEN xpath expression
 * evaluation engine. In addition this implementation provides services to
 * the mapping functions by offering services of the actual evaluation context.
 * <p>
 * It also collects the error and transaction records of a mapping run.
 */
public class MappingContext extends InternalMappingFunctions implements EvaluationContext,
		VariableContext, FunctionContext, NamespaceContext {

	protected static Logger logger = Logger.getLogger("emds.mapping");
	
	public static final String XPATH_FUNCTION_NS = "http://www.w3.org/2005/xpath-functions";

	// Cache some objects for efficiency
    private static final FunctionContext jaxenFunctionContext = XPathFunctionContext.getInstance();
    private final org.jaxen.Navigator navigator = new Navigator();
    
    /**
     * Resolves prefixes for translateNamespacePrefixToUri and getQName; setNamespaceContext
     * replaces it.
     */
    private javax.xml.namespace.NamespaceContext namespaceContext = new BasicNamespaceContext();
    
    /**
     * if target is an Element with a name having a NS prefix, the value of the element is transferred
     * with the same prefix.<br>
     * In this case we assume that this prefix is used to mark the type of the element
     */
    private javax.xml.namespace.NamespaceContext targetNamespaces = new BasicNamespaceContext();
    
    /**
     * Only getFunction uses it, for namespaces starting with "ext:", so it must be set through
     * setFunctionLoader before such a function is resolved.
     */
    private FunctionLoader functionLoader;

	/**
	 * Top of the frame stack; null before the first createFrame and after releaseAll. Most frame
	 * accessors below dereference it without a check, so they need at least one frame.
	 */
	private Frame current = null;
	
	private String scenarioId;	
	private String mappingName;
	
	/**
	 * A non-null owner marks an active transaction and sends reportError and handleError to
	 * transactionRecords.
	 */
	private NodeMapping transactionOwner;
	private MappingInfoHandler transactionRecords;
	private MappingInfoHandler errorRecords;
	private boolean transactionOnRootElement;	
	
	private boolean xsiSupport;

	/**
	 * Derived by setTargetNamespace; null until that method is called.
	 */
	private QName xsiTypeAttributeName;
	
	/**
	 * Looks up the prefix bound to the name's namespace URI among the target namespaces; for
	 * example, {urn:t}Amount with urn:t bound to t gives "t:Amount".
	 */
	public String getPrefixedName(QName name) {
		return targetNamespaces.getPrefix(name.getNamespaceURI()) + ":" + name.getLocalPart();		
	}
	
	public void setTargetNamespace(javax.xml.namespace.NamespaceContext targetNamespace) {
		this.targetNamespaces = targetNamespace;
		// The xsi:type name reuses the prefix that the target binds to the XML Schema instance
		// namespace, for example xsi:type; without a binding the QName keeps the default empty
		// prefix.
		String xsiPrefix = targetNamespaces.getPrefix("http://www.w3.org/2001/XMLSchema-instance");
		if (xsiPrefix == null) {
			xsiTypeAttributeName = new QName("http://www.w3.org/2001/XMLSchema-instance", "type");	
		}
		else {
			xsiTypeAttributeName = new QName("http://www.w3.org/2001/XMLSchema-instance", "type", xsiPrefix);	
		}
	}

	public boolean isXsiSupport() {
		return xsiSupport;
	}

	public void setXsiSupport(boolean xsiSupport) {
		this.xsiSupport = xsiSupport;
	}

	public QName getXsiTypeAttributeName() {
		return xsiTypeAttributeName;
	}

	/**
	 * initializes every declared variable with the default value of its type
	 */
	public void setVarDefs(List<Parameter> varDefs) {
		// A name declared twice keeps the default of its later declaration, and any value stored
		// earlier under that name is overwritten.
		for (Parameter varDef : varDefs) {
			values.put(varDef.getName(), varDef.getType().getDefault());
		}
	}

	/**
	 * Must run before reportError or handleError, which use the handlers without a null check.
	 * Error records use volatile quality of service, and transaction records use that of the
	 * runtime context.
	 */
	public void activateProgressHandler() {
		this.errorRecords = new MappingInfoHandler(QualityOfService.VOLATILE);
		this.transactionRecords = new MappingInfoHandler(RuntimeContext.obtainContext().getQualityOfService());
	}
	

	public void reportError(Exception error, StructuredNode activeNode, NodeMapping errorNodeMapping, SubMapping valueMapping) {					
		// Routing depends only on whether a transaction owner is set.
		if (isTransactionActive()) {
			this.transactionRecords.reportError(error, activeNode, errorNodeMapping, valueMapping);				
		}
		else {
			this.errorRecords.reportError(error, activeNode, errorNodeMapping, valueMapping);
		}
	}
	
	public void handleError(Exception error, NodeMapping transactionOwner, SubMapping valueMapping) throws EpiBaseException {
		if (isTransactionActive()) {
			this.transactionRecords.handleError(error, transactionOwner, valueMapping);			
		}
		else {
			this.errorRecords.handleError(error, transactionOwner, valueMapping);
		}
	}
	
	public boolean isTransactionActive() {
		return this.transactionOwner != null;
	}
	
	public boolean isTransactionOnRootElement() {
		return transactionOnRootElement;
	}

	public void setTransactionOnRootElement(boolean onRootForReset) {
		this.transactionOnRootElement = onRootForReset;
	}

	/**
	 * Returns null when activateProgressHandler has not been called.
	 */
	public Message getErrorMessage() throws EpiBaseException {
		if (errorRecords != null) {
			return errorRecords.getErrorMessage();			
		}
		return null;
	}


	/**
	 * Like getErrorMessage, but drawn from the transaction records; it is also null before
	 * activateProgressHandler.
	 */
	public Message getTransactionMessage() throws EpiBaseException {
		if (transactionRecords != null) {
			return transactionRecords.getErrorMessage();			
		}
		return null;
	}	

	/**
	 * Passing null ends the transaction, so later errors go back to the error records.
	 */
	public void setTransactionOwner(NodeMapping nodeMapping) {
		this.transactionOwner = nodeMapping;
	}
	
	public SubMapping getTransactionOwner() {
		return this.transactionOwner;
	}
	
	/**
	 * contains the set of the declared variables
	 */
	private Map<String, Object> values = new HashMap<String, Object>();

	private String sdata = "";
	/**
	 * Read offset into sdata for the next extractNext call; extractFirst sets it.
	 */
	private int extractPos = 0;
	private int filterPos = 0;
	/**
	 * Counter behind newSegnum; initialize resets it to zero.
	 */
	int segnum = 0;
	/**
	 * Per-evaluation argument values consulted before declared variables; null when none are set.
	 */
	private Map<String, Object> xpathArgValues;

	public void initialize(VariableContainer variableContainer) throws EpiBaseException {
		this.segnum = 0;
		this.sdata = null;
	}

	public int getFilterPos() {
		return filterPos;
	}

	public void setFilterPos(int filterPos) {
		this.filterPos = filterPos;
	}

	public void setNamespaceContext(BasicNamespaceContext context) {
		this.namespaceContext = context;
	}
	
	protected QName getQName(PrefixedName prefixed) {
		return prefixed.getQName(namespaceContext);
	}	
	
	/**
	 * sets the loader used to resolve external functions
	 */
	public void setFunctionLoader(FunctionLoader functionLoader) {
		this.functionLoader = functionLoader;
	}

	/**
	 * True only when a current frame exists and has no parent, that is, exactly one frame
	 * reachable from the top.
	 */
	public boolean isRootFrame() {
		if ((current != null) && (current.getParent() == null)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Pushes a frame whose parent is the previous top and which starts at the parent's source and
	 * position, so nested evaluation continues where the outer one stands; the first frame keeps
	 * the Frame defaults.
	 */
	final public Frame createFrame() {
		Frame newFrame = new Frame(current, this);
		if (current != null) {
			newFrame.setPosition(current.getPosition());
			newFrame.setSource(current.getSource());
		}
		current = newFrame;
		return newFrame;
	}

	/**
	 * Replaces the top of the stack directly, without linking or releasing anything; the given
	 * frame's own parent decides where later pops go.
	 */
	public void newFrame(Frame context) {
		current = context;
	}

	/**
	 * @param wrapperIterator
	 */
	final public void defereClose(NodeIterator wrapperIterator) {
		current.defereClose(wrapperIterator);
	}

	/**
	 * releases all frames up to, but not including, the given frame
	 * @param stopFrame
	 * @throws Exception
	 */
	final public void releaseUntil(Frame stopFrame) throws Exception {
		// stopFrame must be the current frame, one of its ancestors, or null to release
		// everything. For example, with frames A<-B<-C and stopFrame A, C and then B are released
		// and A becomes current.
		while (current != stopFrame) {
			current.release();
			current = current.getParent();
		}
	}

	/**
	 * @throws Exception
	 */
	final public void releaseFrame() throws Exception {
		// Pops exactly one frame and requires a current frame.
		current.release();
		current = current.getParent();
	}

	final public void releaseAll() throws Exception {
		// Frames are released first; then all content opened by getOrOpenContent is closed and the
		// message cache is cleared, so a later lookup of the same message opens it again.
		while (current != null) {
			releaseFrame();
		}
		for (ContentRepresentation content : contentRelease) {
			ResourceHelper.close(content);
		}
		contentRelease.clear();
		messageCache.clear();
	}

	public void clearVariables() {
	}
	
	final public void setCurrentPosition(int pos) {
		current.setPosition(pos);
	}

	final public int getCurrentSourcePosition() {
		return current.getPosition();
	}

	/**
	 * Sets source and position together on the top frame; both setters need a current frame.
	 */
	final public void setCurrentSource(StructuredNode underSource, int pos) {
		current.setSource(underSource);
		current.setPosition(pos);
	}

	@Override
	final public StructuredNode getCurrentSource() {
		return current.getSource();
	}

	public final void setScenarioId(String scenarioId) {
		this.scenarioId = scenarioId;
	}

	final public String getScenarioId() {
		return scenarioId;
	}

	final public void setMappingName(String name) {
		this.mappingName = name;
	}

	final public String getMappingName() {
		return mappingName;
	}


	public void setValue(String varname, Object value) throws IllegalArgumentException {
		// currentSourceNode is reserved because the one-argument getValue answers it from the
		// current frame's source rather than from the map.
		if (varname.equals("currentSourceNode")) {
			throw new IllegalArgumentException("currentSourceNode is read only");
		}
		values.put(varname, value);
	}

	@Override
	public Object getValue(String varname, SimpleType valueType) throws ClassCastException {
		// Reads only the declared variable map, so currentSourceNode gets no special handling and
		// XPath argument values are not seen; the type performs the cast.
		Object result = values.get(varname);
		return valueType.cast(result);
	}

	public Object getValue(String varname) {
		if (varname.equals("currentSourceNode")) {
			return getCurrentSource();
		}
		return values.get(varname);
	}
	
	/**
	 * sets the results of a function invocation in the current frame.
	 * @param outputParameter
	 * @param resultValue
	 */
	public void setInvocationResultValues(List<InvocationResult> outputParameter, Map<String, Object> resultValue) {
		current.setInvocationResultValues(outputParameter, resultValue);
	}
	
	public Object getInvocationResult(InvocationResult outputParameter) {
		// Looks in the current frame first and then only one level up, in its parent.
		if (current.containsInvocationResult(outputParameter)) {
			return current.getInvocationResult(outputParameter);
		}
		else {
			// this scheme assumes that a function local result is set in every run
			// meaning, that functions only have Parameters if they also have output
			return current.getParent().getInvocationResult(outputParameter);
		}
	}

	/**
	 * Resolves variables using the variable name, looking first at the
	 * xpath argument values and then at the declared variables.
	 * 
	 * @param namespaceURI The namespace Uri of the variable
	 * @param prefix The prefix of the variable
	 * @param localName the variable name
	 * @return The value of the variable
	 * @throws UnresolvableException
	 */
	public Object getVariableValue(String namespaceURI, String prefix,
			String localName) throws UnresolvableException {
		Object value = null;
		// Argument values are keyed by local name only; the namespace URI and prefix play no part
		// in this lookup.
		if ((xpathArgValues != null) && (xpathArgValues.containsKey(localName))) {
			value = xpathArgValues.get(localName);
		}
		else {
			value = getValue(localName);
			// A declared variable holding null passes this check and becomes an empty list below,
			// while an undeclared name fails.
			if ((value == null) && (!values.containsKey(localName))) {			
				QName key = new QName(namespaceURI, localName);
				throw new UnresolvableException("Variable " + key);			
			}
		}
		
		// Values are converted to forms jaxen can evaluate: null becomes an empty node-set, nodes
		// and message roots are wrapped as ElementNode, and each Number becomes a Double, so
		// Integer 5 becomes 5.0; anything else is returned unchanged.
		if (value == null) {
			return Collections.EMPTY_LIST;
		}
		else if (value instanceof StructuredNode) {
			return new ElementNode((StructuredNode) value);
		}
		else if (value instanceof Message) {
			// The message is opened at most once per run through the cache, and releaseAll closes
			// its content.
			try {
				StructuredNode rootNode = getOrOpenContent((Message) value);
				return new ElementNode(rootNode);			
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Cannot resolve Variable " + localName, e);
				throw new UnresolvableException("Cannot resolve Variable " + localName);
			}
		}
		else if (value instanceof Number) {
			return new Double(((Number)value).doubleValue());
		}
		return value;
	}

	public void removeXPathArgumentValues() {
		xpathArgValues = null;		
	}

	/**
	 * @param values
	 */
	public void setXPathArgumentValues(Map<String, Object> values) {
		// The map stays in effect until removeXPathArgumentValues clears it, and its entries
		// shadow declared variables of the same name.
		xpathArgValues = values;
	}

	public String translateNamespacePrefixToUri(String prefix) {
		return namespaceContext.getNamespaceURI(prefix);
	}

	@Override
	public Function getFunction(String namespaceURI, String prefix,
			String localName) throws UnresolvableException {
		// Standard jaxen XPath functions take precedence over catalog and external functions of
		// the same name.
		Function function = FunctionAdapter.lookupFunction(jaxenFunctionContext, namespaceURI,
				prefix, localName);
		if (function == null) {
			AbstractFunction func = null;
			 // A namespace such as "ext:my.pkg.Util" passes the class name "my.pkg.Util" to the
			 // function loader; any other namespace, including null, is ignored, and the local
			 // name alone is looked up in the catalog.
			 if ((namespaceURI != null) && (namespaceURI.startsWith("ext:"))) {
				 String className = namespaceURI.substring(4);
				 
				 try {
					func = functionLoader.lookupFunction(className, localName);
				} catch (EpiBaseException e) {
					throw new UnresolvableException("no external Function " + localName + " found in class " + className);
				}
			}
			else {
				func = FunctionCatalog.lookupMethod(localName);
			}
			if (func != null) {
				// Catalog and external functions are wrapped so that jaxen calls them with this
				// context.
				return new FunctionAdapter(this, func);
			}
		}
		if (function == null) {
			QName key = new QName(namespaceURI, localName);
			throw new UnresolvableException("Unknown Function " + key);			
		}
		return function;
	}

	public Frame newContext() {
		// Unlike createFrame, the new frame is linked to the current one but is neither pushed nor
		// given its source and position.
		return new Frame(current, this);
	}

	public org.jaxen.Navigator getNavigator() {
		return navigator;
	}

	public FunctionContext getFunctionContext() {
		return this;
	}

	public NamespaceContext getNamespaceContext() {
		return this;
	}

	public VariableContext getVariableContext() {
		return this;
	}

	final public int newSegnum() {
		// Increments the counter shared across frames and stores the new number on the parent of
		// the current frame, so at least two frames must be on the stack; for example, the second
		// call after initialize stores 2.
		segnum += 1;
		int result = segnum;
		Frame old = current.getParent();
		old.setSegnum(result);
		return result;
	}

	final public int setSegnum(int segnum) {
		// Stores the given number on the parent frame and always returns 1; it also needs a parent
		// frame.
		Frame old = current.getParent();
		old.setSegnum(segnum);
		return 1;
	}

	final public int getPSegnum() {
		// Returns 0 when the current frame has no parent, but still needs a current frame.
		Frame old = current.getParent();
		if (old == null) {
			return 0;
		}
		int psegnum = old.getPSegnum();
		return psegnum;
	}

	/**
	 * cuts the first n chars of a source string (format=AwFwBwCw.....)
	 * @param sdata
	 * @param firstArgLen
	 * @return
	 */
	public final String extractFirst(String sdata, int firstArgLen) {
		// Keeps the whole string for later extractNext calls. The read offset skips one character
		// past the first field, so firstArgLen 3 sets extractPos to 4.
		this.sdata = sdata;
		String result = substring(sdata, 0, firstArgLen);
		extractPos = firstArgLen + 1; // skip F => argnum = argindex+1
		return rtrim(result);
	}

	/**
	 * cuts the next n chars of the remaining source string
	 * @param argLen
	 * @return
	 */
	public final String extractNext(int argLen) {
		// Each call advances by exactly argLen with no separator skipped; after extractFirst with
		// length 3, extractNext(5) reads from offset 4 and leaves the offset at 9.
		String result = substring(sdata, extractPos, argLen);
		extractPos += argLen;
		result = rtrim(result);
		// A field left empty by rtrim yields null.
		if ((result != null) && (result.length() == 0)) {
			return null;
		}
		return result;
	}
	
	/**
	 * Keyed by message ID, so two messages with the same ID share one opened root.
	 */
	final private Map<String, StructuredNode> messageCache = new HashMap<String, StructuredNode>();
	final private List<ContentRepresentation> contentRelease = new ArrayList<ContentRepresentation>();

	public StructuredNode getOrOpenContent(Message message) throws Exception {
		// A message opened earlier in this run returns its cached root without being reopened.
		StructuredNode result = messageCache.get(message.getMessageID());
		if (result == null) {
			StructuredValue struct = message.getContent(StructuredValue.class);
			if (struct == null) {
				throw new ConfigurationException(LocalizedStringRepository.get("exception.expected_source_message_to_have_structured_content"));
			}
			// The content is registered for closing before its root is read, so releaseAll closes
			// it even if getRoot fails.
			contentRelease.add(struct);
			result = struct.getRoot();
			messageCache.put(message.getMessageID(), result);
		}
		return result;
	}

}
