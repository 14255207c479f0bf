/*
 * Reads a mapping definition and turns it into a runnable mapping whose user-defined functions are
 * compiled into a generated context class. While the inherited readDefinition parses the XML, the
 * overridden read methods record every call to a defined function and every variable reference.
 * createInstance then compiles those function definitions with ContextBuilder, builds the
 * ExecutableMapping, and links each recorded call to the compiled method of the same name and each
 * variable reference to the compiled class. newContext depends on the class compiled in
 * createInstance, so createInstance must run first.
 */
package emds.mapping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.FunctionLoader;
import emds.mapping.expr.AbstractFunctionCall;
import emds.mapping.expr.Expression;
import emds.mapping.expr.MappingContext;
import emds.mapping.expr.MethodCall;
import emds.mapping.expr.VariableReference;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * Loads mapping definitions from XML. This class dynamically compiles the
 * function definitions inside the mapping definition into a context class.
 */
public class MappingLoader extends MappingDecoder
{
    // The list of all created method calls.
    private List<MethodCall> methodCalls = new LinkedList<>();
    /**
     * Variable references collected during parsing; each is bound to the compiled context class in
     * createInstance.
     */
    private List<VariableReference> varRefs = new LinkedList<>();

    private FunctionLoader functionLoader;
    /**
     * Null until createInstance has compiled the context class.
     */
    private Class<MappingContext> newContextClass;

    public MappingLoader(
        String scenarioId, XMLStreamReader reader, ClassLoader classLoader,
        FunctionLoader functionLoader
    )
        throws XMLStreamException, EpiBaseException
    {
        super(scenarioId, reader, classLoader);
        this.functionLoader = functionLoader;
    }

    ///////////////////////////////////////////////////////////////////////////
    public List<MethodCall> getMethodCalls() {
        // Returns the live list, so callers see the calls recorded so far and any changes they
        // make affect it.
        return methodCalls;
    }

    /**
     * Reads the definition, compiles the context class and creates a new
     * mapping instance whose method calls are linked to the compiled methods.
     * 
     * @return The new mapping instance.
     * @throws java.lang.Exception
     */
    public ExecutableMapping createInstance() throws Exception {
        // Parsing fills the inherited definition fields and, through the overrides below, the
        // methodCalls and varRefs lists.
        super.readDefinition();
        // Create a dynamic mapping context class by compiling the method definitions.
        ContextBuilder contextBuilder = new ContextBuilder(
            classLoader, mappingName, varDefs
        );
        // Line numbers are carried forward: each addMethod starts at the number returned by the
        // previous one, so the methods get consecutive line ranges in the generated source.
        int currentLineNr = contextBuilder.getCurrentLineNr();
        for (FunctionDefinition def : functionDefs.values()) {
            currentLineNr = contextBuilder.addMethod(def, currentLineNr);
        }
        newContextClass = contextBuilder.compile();
        // Create a mapping instance.
        ExecutableMapping result = new ExecutableMapping();
        result.init(mappingName, namespaces, sourceType, targetType, varDefs, rootExpressions, rootBeforeScript,
                rootInvocations, rootMappings, nodeMappings);
        result.setTransactionMode(transactionMode);
        result.setXsiSupport(xsiSupport);
        // Link the new method implementations to the link references in the
        // mapping.
        Method[] methods = newContextClass.getMethods();
        // Create a lookup map for retrieving methods by name.
        Map<String, Method> methodMap = new HashMap<>();
        // Methods are keyed by name only, so if several public methods share a name, the last one
        // returned by getMethods wins.
        for (Method method : methods) {
            String methodName = method.getName();
            methodMap.put(methodName, method);
        }
        // Only calls to defined functions, recorded by readComplexExpression, are linked here.
        // Internal and external calls from readMethodCall already carry their function.
        for (MethodCall methodCall : methodCalls) {
            String methodName = methodCall.getMethodName();
            Method method = methodMap.get(methodName);
            // The assert runs only when assertions are enabled; otherwise a missing method is
            // passed to init as null.
            assert (method != null);
            methodCall.init(method);
        }
        for (VariableReference varRef : varRefs) {
            varRef.init(newContextClass);
        }
        // Preparation runs after all linking, so the mapping sees fully initialised method calls
        // and variable references.
        result.prepare(newContextClass, varMap, scriptParser);
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * Creates a new mapping context for this mapping instance.
     * 
     * @return The new context.
     * @throws Exception
     */
    public MappingContext newContext()
        throws Exception
    {
        // The first public constructor is called with no arguments, which requires the compiled
        // class to put a no-argument constructor first.
        Constructor<MappingContext>[] constructors = (Constructor[]) newContextClass.getConstructors();
        Constructor<MappingContext> constr = constructors[0];
        MappingContext context = constr.newInstance();
        // Each new context is tagged with this loader's mapping name, scenario id and function
        // loader.
        context.setMappingName(mappingName);
        context.setScenarioId(scenarioId);
        context.setFunctionLoader(functionLoader);
        return context;
    }
    
    /////////////////////////////////////////////////////////////////////////// 

  @Override
    protected AbstractFunctionCall readMethodCall()
        throws IOException, XMLStreamException, SyntaxException, EpiBaseException
    {
        // Throws XMLStreamException unless the reader is at a methodCall start tag in this
        // namespace.
        reader.require(
            XMLEvent.START_ELEMENT,
            "http://www.emds-ag.de/namespace/",
            "methodCall"
        );
        String exprId = reader.getAttributeValue(null, "id");
        AbstractFunctionCall result = null;
        String methodName = reader.getAttributeValue(null, "methodName");
        String className = reader.getAttributeValue(null, "className");
        // Without a class name, the function is looked up by method name in the internal catalog;
        // with one, an external function is looked up by a signature built from class, method and
        // parameter list.
        if (className == null) {
            InternalFunction function = FunctionCatalog.getMethod(
                methodName
            );
            result = new MethodCall(function);
        } else {
            String parameters = reader.getAttributeValue(null, "parameters");
            String signature = AbstractFunction.buildSignature(className, methodName, parameters);
            ExternalFunction function = functionLoader.getFunction(signature);
            // An unknown external function stops loading with a localized TechnicalException
            // naming the mapping and the signature.
            if (function == null) {
                throw new TechnicalException(
                    LocalizedStringRepository.get("exception.mapping:_{0}._failed_to_load_the_method_{1}_from_external_jar_file.",
                    new Object[]{mappingName, signature}), false
                );
            }
            result = new MethodCall(function);
        }
        result.setId(exprId);
        // Read the args.
        int argpos = 0;
        // Each child start tag is read as one argument, numbered 0, 1, 2 and so on, until nextTag
        // reaches the closing methodCall tag.
        for (
            int eventType = reader.nextTag();
            eventType != XMLEvent.END_ELEMENT;
            eventType = reader.nextTag()
        ) {
            Expression argExpression = readArgument();
            result.addArgument(argpos++, argExpression);
        }
        // The call is registered by its id but not added to methodCalls, because it does not need
        // linking to the compiled class.
        exprMap.put(exprId, result);
        return result;
    }
  
    @Override
    protected MethodCall readComplexExpression()
        throws XMLStreamException, SyntaxException
    {
        String exprId = reader.getAttributeValue(null, "id");
        String functionId = reader.getAttributeValue(null, "functionId");
        // The definition is looked up by functionId among the parsed function definitions; its
        // compiled method is attached later in createInstance.
        FunctionDefinition def = functionDefs.get(functionId);
        MethodCall methodCall = new MethodCall(def);
        methodCall.setId(exprId);
        // Read the args.
        int argpos = 0;
        for (
            int eventType = reader.nextTag();
            eventType != XMLEvent.END_ELEMENT;
            eventType = reader.nextTag()
        ) {
            Expression argExpression = readArgument();
            methodCall.addArgument(argpos++, argExpression);
        }
        // Recorded so createInstance can attach the compiled method with the same name.
        methodCalls.add(methodCall);
        exprMap.put(exprId, methodCall);
        return methodCall;
    }

    @Override
    protected VariableReference readVariableReference()
        throws XMLStreamException, SyntaxException
    {
        // Parsing is left to the superclass; this override only records the reference for later
        // binding.
        VariableReference varRef = super.readVariableReference();
        varRefs.add(varRef);
        return varRef;
    }
}
