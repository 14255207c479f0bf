/*
 * Decodes an XML mapping document, read with a StAX cursor, into an in-memory mapping model: the
 * source and target type trees, variables, external functions, root-level and per-node mappings
 * with their expressions and invocations, and the layout positions of the graph editor. A
 * constructor reads the mapping element, and init reads both type definitions and indexes their
 * elements and attributes by id. readDefinition then walks the model element, and readGraph
 * afterwards attaches positions to expressions and invocations through the id maps that
 * readDefinition filled. All read methods share one reader and expect it on a given event; each
 * leaves it on the end tag of what it consumed. References by id (sourceExpr, variable names)
 * resolve at read time, so only elements read earlier can be referenced. Subclasses read method
 * calls and complex expressions.
 */
package emds.mapping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceConverter;
import emds.epi.decl.modell.ScenarioElement;
import emds.mapping.expr.AbstractFunctionCall;
import emds.mapping.expr.CommutativeExpression;
import emds.mapping.expr.EditablePathExpression;
import emds.mapping.expr.Expression;
import emds.mapping.expr.InternalPathExpression;
import emds.mapping.expr.InvocationResult;
import emds.mapping.expr.LiteralExpression;
import emds.mapping.expr.PathExpression;
import emds.mapping.expr.VariableReference;
import emds.mapping.expr.VisibleExpression;
import emds.mapping.graph.GraphTreeProperties;
import emds.mapping.jaxen.XPath;
import emds.mapping.script.Script;
import emds.mapping.script.ScriptParser;
import emds.mapping.script.Type;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.Decoder;
import emds.mapping.type.MappingTypeDecoder;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.SearchAxis;
import emds.mapping.type.XMLAttributeDef;
import emds.mapping.type.XMLElementDef;
import emds.ngraph.model.decl.NodeInterface;
import emds.util.LocalizedStringRepository;
import emds.util.SourcePos;
import emds.util.type.ArgumentType;
import emds.util.type.BaseType;
import emds.util.type.PredefinedType;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jaxen.JaxenException;

/**
 * Common base class for mapping decoders.
 */
public abstract class MappingDecoder
{
    /**
     * Shared logger; readGraph uses it to warn about location ids that match no expression or
     * invocation.
     */
    public static Logger logger = Logger.getLogger("emds.mapping");

    /**
     * Every require() check uses this namespace for mapping elements, except the end tag of a
     * filter inside a node mapping, which is checked with a null namespace.
     */
    protected static final String emdsNamespace = "http://www.emds-ag.de/namespace/";

    /**
     * Built in init from the namespaces in scope on the mapping element, before the reader moves
     * on.
     */
    protected BasicNamespaceContext namespaces;

    protected String mappingName;

    /**
     * Value of the transactionOnRootLevel attribute, 0 when it is absent; Integer.parseInt throws
     * NumberFormatException for a non-numeric value.
     */
    protected int transactionMode;

    /**
     * From the xsiSupport attribute, false when absent; Boolean.parseBoolean gives true only for
     * "true" in any letter case.
     */
    protected boolean xsiSupport;

    /**
     * External functions keyed by their funcdef id; a later definition with the same id replaces
     * the earlier one.
     */
    protected Map<String, FunctionDefinition> functionDefs;

    /**
     * Every expression read with an id, keyed by that id. sourceExpr references look expressions
     * up here when they are read, and readGraph looks them up when it places locations.
     */
    protected Map<String, VisibleExpression> exprMap = new HashMap<String, VisibleExpression>();

    /**
     * Invocations keyed by id, consulted by readGraph when an id is not found in exprMap.
     */
    protected Map<String, Invocation> invocationMap = new HashMap<String, Invocation>();

    /**
     * Keyed by object identity, so two distinct expressions that are equal by equals() still get
     * their own locations.
     */
    protected Map<NodeInterface, LocationInfo> exprLocations =
        new IdentityHashMap<NodeInterface, LocationInfo>();

    protected final String scenarioId;


    /**
     * Single cursor shared by every read method; its position is the contract between them.
     */
    protected XMLStreamReader reader;

    /**
     * Both type roots are read in init, source first, in the order their elements must appear in
     * the document.
     */
    protected RootElementDef sourceType;

    protected RootElementDef targetType;

    /**
     * All tree mappings of this mapping.
     */
    protected NodeMappings nodeMappings = new NodeMappings();

    /**
     * Declared variables in document order; varMap indexes the same objects by name. A repeated
     * name adds a second list entry, but in varMap it replaces the first.
     */
    protected List<emds.util.type.Parameter> varDefs;

    protected Map<String, emds.util.type.Parameter> varMap;

    /**
     * Value mappings read from the rootMapping element, in document order.
     */
    protected List<ValueMapping> rootMappings = new LinkedList<ValueMapping>();

    /**
     * Root-level expressions, added in the order they are read.
     */
    protected List<VisibleExpression> rootExpressions = new ArrayList<VisibleExpression>();

    /**
     * Only a root-level statement of type BEFORE_ENTER is kept here; when there are several, the
     * last one read wins.
     */
    protected Script rootBeforeScript;

    /**
     * Caches one proxy per referenced element, so repeated invocations of the same element share
     * one initialized proxy.
     */
    protected Map<Reference<? extends ScenarioElement>, CallableElementProxy> callableElements =
        new HashMap<Reference<? extends ScenarioElement>, CallableElementProxy>();

    protected List<Invocation> rootInvocations = new LinkedList<Invocation>();

    /**
     * Set from the sourceNodeType attribute each time a nodeMapping element starts.
     */
    private XMLElementDef currentSourceNodeType;

    /**
     * Null until the first nodeMapping is read; after that it holds the latest node mapping and is
     * not cleared. While it is non-null, path expressions are built relative to it and added to it
     * rather than to the root lists.
     */
    protected NodeMapping currentNodeMapping;

    /**
     * Passed to each FunctionDefinition created from a funcdef element.
     */
    protected ClassLoader classLoader;

    /**
     * Created from the source type at the end of init.
     */
    protected ScriptParser scriptParser;

    /**
     * A dictionary of the {@code XMLElementDef}s on the source side: all complex (content)
     * elements, and simple (attribute) elements that are multiples or the document element.
     */
    private Map<String, XMLElementDef> sourceNodeTypes = new HashMap<String, XMLElementDef>(64);

    /**
     * A dictionary of all {@code AttributeDef}s on the source side.
     */
    private Map<String, AttributeDef> sourceAttributes =
        new HashMap<String, AttributeDef>(512);

    /**
     * A dictionary of the {@code XMLElementDef}s on the target side: all complex (content)
     * elements, and simple (attribute) elements that are multiples or the document element.
     */
    private Map<String, XMLElementDef> targetNodeTypes = new HashMap<String, XMLElementDef>(64);

    /**
     * A dictionary of {@code AttributeDef}s on the target side.
     */
    private Map<String, AttributeDef> targetAttributes =
        new HashMap<String, AttributeDef>(512);

    /**
     * readTreeProperties puts positions from typetree elements with side "left" here and positions
     * for any other side into targetTreeProperties.
     */
    protected GraphTreeProperties sourceTreeProperties = new GraphTreeProperties(false);

    protected GraphTreeProperties targetTreeProperties = new GraphTreeProperties(true);

    /**
     * Fill the passed target dictionaries with (simple and complex) element nodes
     * and attributes.
     *
     * @param content the content definition to register recursively
     * @param nodeRegistry the dictionary of element nodes
     * @param attRegistry the dictionary of attributes
     */
    static void registerNodeTypes(BaseContentDef content,
        Map<String, XMLElementDef> nodeRegistry, Map<String, AttributeDef> attRegistry)
    {
        // Only element definitions are registered; other content kinds are only traversed for
        // their children.
        if ((content instanceof XMLElementDef))
        {
            XMLElementDef nodeType = (XMLElementDef) content;
            String id = nodeType.getId();

            // A simple element always goes into the attribute registry. It also goes into the node
            // registry when it repeats or has no owner, as the document element does. Its children
            // are never visited because of the return.
            if (nodeType.isSimple())
            {
                attRegistry.put(id, nodeType);
                if (nodeType.isMultiple() || (nodeType.getOwner() == null))
                {
                    nodeRegistry.put(id, nodeType);
                }
                return;
            }
            // A complex element is registered as a node, and each of its XML attributes by its own
            // id; a duplicate id overwrites the earlier entry.
            nodeRegistry.put(id, nodeType);

            Collection<XMLAttributeDef> xmlAttributeDefs = nodeType.getXMLAttributeDefs();
            for (AttributeDef xmlAttributeDef : xmlAttributeDefs)
            {
                id = xmlAttributeDef.getId();
                attRegistry.put(id, xmlAttributeDef);
            }
        }

        // Recurses into the children of complex elements and of non-element content alike, so the
        // whole tree ends up in the two dictionaries.
        List<BaseContentDef> children = content.getChildDefs();
        for (BaseContentDef child : children)
        {
            registerNodeTypes(child, nodeRegistry, attRegistry);
        }
    }

    /**
     * Constructor which reads the mapping element and initiates
     * the source-target type pair <code>(sourceType, targetType)</code>.
     *
     * @param scenarioId the scenario identifier
     * @param reader
     * @throws XMLStreamException
     * @throws EpiBaseException
     */
    protected MappingDecoder(String scenarioId, XMLStreamReader reader, ClassLoader classLoader)
        throws XMLStreamException, EpiBaseException
    {
        this.scenarioId = scenarioId;

        this.reader = reader;
        this.classLoader = classLoader;

        // nextTag skips whitespace, comments and the prolog up to the first start tag, which must
        // be mapping in the emds namespace or require throws XMLStreamException. The reader stays
        // on that tag so init can read its attributes.
        reader.nextTag();
        reader.require(XMLStreamReader.START_ELEMENT, emdsNamespace, "mapping");
        mappingName = reader.getAttributeValue(null, "name");

        // init reads attributes of the current element, so it must run while the reader is still
        // on the mapping start tag.
        init();
    }

    /**
     * Alternative constructor for a mapping whose name is already known.
     *
     * @param name
     * @param scenarioId the scenario identifier
     * @param reader
     * @throws XMLStreamException
     * @throws EpiBaseException
     */
    protected MappingDecoder(String name, String scenarioId, XMLStreamReader reader, ClassLoader classLoader)
        throws XMLStreamException, EpiBaseException
    {
        this.scenarioId = scenarioId;

        this.reader = reader;
        this.classLoader = classLoader;

        // The reader must already be on the start tag that carries the mapping attributes, because
        // init reads them without moving the reader.
        mappingName = name;

        init();
    }

    /**
     * Initialize a new instance of <code>Mapping</code>.
     *
     * @throws XMLStreamException
     * @throws EpiBaseException
     */
    private void init()
        throws XMLStreamException, EpiBaseException
    {
        functionDefs = new HashMap<String, FunctionDefinition>();

        // Reads the root-level settings from the mapping element's attributes before readTypeDef
        // moves the reader away from it.
        String taHandling = reader.getAttributeValue(null, "transactionOnRootLevel");
        transactionMode = 0;
        if (taHandling != null)
        {
            transactionMode = Integer.parseInt(taHandling);
        }

        String xsiHandling = reader.getAttributeValue(null, "xsiSupport");
        xsiSupport = false;
        if (xsiHandling != null)
        {
            xsiSupport = Boolean.parseBoolean(xsiHandling);
        }

        namespaces = new BasicNamespaceContext(reader);

        // Order matters: each readTypeDef moves to the next tag and requires the given name, so
        // source must come before target in the document.
        sourceType = readTypeDef("source");
        targetType = readTypeDef("target");

        // Builds the id dictionaries that later map, pathExpr and arg elements use to resolve
        // sourceAttr, destAttr and node type ids.
        registerNodeTypes(sourceType, sourceNodeTypes, sourceAttributes);
        registerNodeTypes(targetType, targetNodeTypes, targetAttributes);

        varDefs = new ArrayList<emds.util.type.Parameter>();
        varMap = new HashMap<String, emds.util.type.Parameter>();
        // The predefined MSG input variable exists only when the source type is not empty; without
        // it a varRef naming MSG resolves to null in varMap.
        if (!sourceType.isEmptyType())
        {
            emds.util.type.Parameter msgVar =
                new emds.util.type.Parameter("MSG", PropertyTypes.MESSAGE,
                    emds.util.type.Parameter.UsagePattern.INPUT,
                    true, "source message");
            varDefs.add(msgVar);
            varMap.put("MSG", msgVar);
        }

        scriptParser = new ScriptParser(sourceType);
    }

    private RootElementDef readTypeDef(String tagname)
        throws XMLStreamException, EpiBaseException
    {
        // Moves to the source or target start tag. After decoding, the next tag must be that
        // element's end tag, so the decoder has to stop inside it.
        reader.nextTag();
        reader.require(XMLStreamReader.START_ELEMENT, emdsNamespace, tagname);

        // The boolean tells the type decoder whether it is reading the source side.
        Decoder decoder = new MappingTypeDecoder(reader, tagname.equals("source"));
        RootElementDef result = decoder.decode();
        reader.nextTag();
        reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, tagname);
        return result;
    }

    private PredefinedType readParameterType()
    {
        String typename = reader.getAttributeValue(null, "type");
        // The named type must be a PredefinedType, otherwise the cast throws ClassCastException.
        return (PredefinedType) BaseType.lookup(typename);
    }

    private SimpleType readTypeAttribute()
    {
        String typename = reader.getAttributeValue(null, "type");
        return SimpleType.lookup(typename);
    }

    /**
     * Reads name, type and opt from the current start tag without moving the reader; used for par
     * elements of functions and for arg elements of editable path expressions. A missing opt
     * attribute makes the parameter required.
     */
    private Parameter readParContent(Function def)
    throws XMLStreamException
    {
        String name = reader.getAttributeValue(null, "name");
        String typename = reader.getAttributeValue(null, "type");
        ArgumentType type = ArgumentType.lookup(typename);
        String opt = reader.getAttributeValue(null, "opt");
        boolean isOpt = Boolean.parseBoolean(opt);
        return new Parameter(def, name, type, isOpt);
    }

    private Parameter readParameter(FunctionDefinition def)
        throws XMLStreamException
    {
        // Consumes a whole par element, which must be empty apart from whitespace, leaving the
        // reader on its end tag.
        reader.require(XMLStreamReader.START_ELEMENT, emdsNamespace, "par");
        Parameter result = readParContent(def);
        reader.nextTag();
        reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "par");
        return result;
    }

    protected void readVariableDefinition()
        throws XMLStreamException, SyntaxException
    {
        String varName = reader.getAttributeValue(null, "name");
        PredefinedType varType = readParameterType();
        String use = reader.getAttributeValue(null, "usage");
        // The usage attribute must spell an enum constant exactly; valueOf throws
        // IllegalArgumentException for an unknown name and NullPointerException when the attribute
        // is missing.
        emds.util.type.Parameter.UsagePattern usage = emds.util.type.Parameter.UsagePattern.valueOf(use);

        // Variables are required unless the attribute says otherwise; Boolean.parseBoolean turns
        // any value other than "true" (in any case) into false.
        boolean required = true;
        String strReq = reader.getAttributeValue(null, "required");
        if (strReq != null)
        {
            required = Boolean.parseBoolean(strReq);
        }

        String description = reader.getAttributeValue(null, "description");
        // vardef must be empty apart from whitespace, since the next tag has to be its end tag.
        reader.nextTag();
        reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "vardef");
        emds.util.type.Parameter parameter =
            new emds.util.type.Parameter(varName, varType, usage, required, description);
        varDefs.add(parameter);
        varMap.put(varName, parameter);
    }

    /**
     * Reads an external function definition.
     *
     * @throws XMLStreamException
     * @throws SyntaxException
     */
    protected void readFunctionDefinition()
        throws XMLStreamException, SyntaxException
    {
        String functionId = reader.getAttributeValue(null, "id");
        String externalName = reader.getAttributeValue(null, "name");
        SimpleType resultType = readTypeAttribute();
        String nullable = reader.getAttributeValue(null, "nullable");
        // Unlike xsiSupport, only the exact lowercase string "true" makes the function nullable.
        boolean isNullable = "true".equals(nullable);

        String description = reader.getAttributeValue(null, "description");
        String author = reader.getAttributeValue(null, "author");
        String credat = reader.getAttributeValue(null, "credat");
        FunctionDefinition def = new FunctionDefinition(classLoader, functionId,
            resultType, isNullable, externalName, description, author, credat);

        StringBuilder textBuilder = new StringBuilder();

        // The loop stops at the first END_ELEMENT at this level, the funcdef end tag, because
        // readParameter consumes each par end tag itself. Text and par children may be
        // interleaved; all text goes into one body.
        for (int eventType = reader.next(); eventType != XMLStreamReader.END_ELEMENT;
            eventType = reader.next())
        {
            if (reader.hasText())
            {
                // A whitespace-only chunk is reduced to one space. For example, chunks "a", "\n
                // ", "b" give "a b", while a single chunk "a b" is copied as is.
                if (reader.isWhiteSpace())
                {
                    textBuilder.append(' ');
                }
                else
                {
                    // Copies straight from the reader's character buffer, which is only valid
                    // until the next call to next().
                    char[] textChars = reader.getTextCharacters();
                    int textStart = reader.getTextStart();
                    int textLength = reader.getTextLength();
                    textBuilder.append(textChars, textStart, textLength);
                }
            }
            else if (eventType == XMLStreamReader.START_ELEMENT)
            {
                Parameter parameter = readParameter(def);
                def.addParameter(parameter);
            }
        }
        reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "funcdef");
        // Trimming removes the line breaks and indentation around the body, so "\n  return x;\n"
        // is stored as "return x;".
        String body = textBuilder.toString().trim();
        def.setBody(body);
        functionDefs.put(functionId, def);
    }

    /**
     * Subclasses read a complexExpr element and must leave the reader on its end tag, because both
     * callers then require that end tag.
     */
    protected abstract AbstractFunctionCall readComplexExpression()
        throws XMLStreamException, SyntaxException;

    protected void readTreeProperties()
        throws XMLStreamException
    {
        String role = reader.getAttributeValue(null, "side");
        String xpos = reader.getAttributeValue(null, "xpos");
        String ypos = reader.getAttributeValue(null, "ypos");
        // Both coordinates are required; a missing or non-numeric attribute makes Integer.parseInt
        // throw.
        int x = Integer.parseInt(xpos);
        int y = Integer.parseInt(ypos);
        // Any side value other than "left" updates the target tree; a missing side attribute
        // throws NullPointerException here.
        if (role.equals("left"))
        {
            sourceTreeProperties.setPos(x, y);
        }
        else
        {
            targetTreeProperties.setPos(x, y);
        }
        // Uses next(), not nextTag(), so typetree must have no content at all, not even
        // whitespace, or the end-tag check fails.
        reader.next();
        reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "typetree");
    }

    /**
     * Returns -1 when the attribute is missing, so absent coordinates reach LocationInfo as -1
     * rather than as an error.
     */
    private int readIntAttr(String attrName)
    {
        String str = reader.getAttributeValue(null, attrName);
        if (str == null)
        {
            return -1;
        }
        return Integer.parseInt(str);
    }

    private LocationInfo readLocation()
    {
        // Tree-mapping coordinates come from xpos/ypos and node-mapping coordinates from
        // xloc/yloc; any missing one becomes -1.
        int treeMappingX = readIntAttr("xpos");
        int treeMappingY = readIntAttr("ypos");

        int nodeMappingX = readIntAttr("xloc");
        int nodeMappingY = readIntAttr("yloc");

        return new LocationInfo(treeMappingX, treeMappingY, nodeMappingX, nodeMappingY);
    }

    /**
     * Must run after readDefinition, because it only places locations for ids already in exprMap
     * or invocationMap. It begins with nextTag, so the reader must sit before the graph start tag,
     * as it does after the model end tag.
     */
    public void readGraph()
        throws XMLStreamException
    {
        reader.nextTag();
        reader.require(XMLStreamReader.START_ELEMENT, emdsNamespace, "graph");

        int tagType = reader.nextTag();
        // Children are typetree elements, or loc elements, which require() checks; any other tag
        // throws XMLStreamException.
        while (tagType != XMLStreamReader.END_ELEMENT)
        {
            String tagname = reader.getLocalName();
            if (tagname.equals("typetree"))
            {
                readTreeProperties();
                tagType = reader.nextTag();
                continue;
            }

            reader.require(XMLStreamReader.START_ELEMENT, emdsNamespace, "loc");
            String id = reader.getAttributeValue(null, "id");
            // Expressions are looked up first, so if an id names both an expression and an
            // invocation, the expression gets the location.
            VisibleExpression expr = exprMap.get(id);
            if (expr != null)
            {
                exprLocations.put(expr, readLocation());
            }
            else
            {
                Invocation invocation = invocationMap.get(id);
                if (invocation != null)
                {
                    exprLocations.put(invocation, readLocation());
                }
                else
                {
                    // A loc whose id matches nothing is logged and skipped instead of failing the
                    // whole decode.
                    logger.warning(LocalizedStringRepository.get(
                        "exception.no_node_found_for_location_id:_") + id);
                }
            }
            // loc must not contain child elements: the next tag has to be its end tag, and then
            // nextTag moves to the next sibling or the graph end tag.
            tagType = reader.nextTag();
            reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "loc");
            tagType = reader.nextTag();
        }

        reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "graph");
    }

    /**
     * Root-level counterpart of NodeMapping.addInvocation; protected so subclasses can add
     * invocations of their own.
     */
    protected void addInvocation(Invocation invocation)
    {
        rootInvocations.add(invocation);
    }

    protected void addVisibleExpression(VisibleExpression expr)
    {
        rootExpressions.add(expr);
    }

    private void setStatement(Script script)
    {
        // Statements of any other type are dropped at root level; a later BEFORE_ENTER statement
        // replaces an earlier one.
        if (script.getType() == Type.BEFORE_ENTER)
        {
            rootBeforeScript = script;
        }
    }

    /**
     * Walks the children of model in document order. Because references resolve when they are
     * read, vardef and funcdef elements and any referenced expressions must come before the
     * elements that use them.
     */
    protected void readDefinition()
        throws IOException, XMLStreamException, SyntaxException, EpiBaseException
    {
        reader.nextTag();
        reader.require(XMLStreamReader.START_ELEMENT, emdsNamespace, "model");
        for (int tagType = reader.nextTag(); tagType != XMLStreamReader.END_ELEMENT;
            tagType = reader.nextTag())
        {
            String tagname = reader.getLocalName();
            // vardef, funcdef and rootMapping are handled here; any other child goes to
            // readNodeMapping, which requires it to be a nodeMapping.
            if (tagname.equals("vardef"))
            {
                readVariableDefinition();
            }
            else if (tagname.equals("funcdef"))
            {
                readFunctionDefinition();
            }
            else if (tagname.equals("rootMapping"))
            {
                reader.require(XMLStreamReader.START_ELEMENT, emdsNamespace, "rootMapping");
                // Each branch must leave the reader on the end tag of the child it read. An
                // unknown child tag leaves the reader on its start tag, so the end-tag check after
                // the branches throws.
                for (tagType = reader.nextTag(); tagType != XMLStreamReader.END_ELEMENT;
                    tagType = reader.nextTag())
                {
                    String exprTag = reader.getLocalName();
                    if (exprTag.equals("literal"))
                    {
                        LiteralExpression expr = readLiteralExpression();
                        addVisibleExpression(expr);
                    }
                    else if (exprTag.equals("map"))
                    {
                        // A missing or unknown destAttr id yields null, which is passed on to the
                        // value mapping unchanged.
                        AttributeDef targetAttr = readTargetAttr();

                        Expression sourceExpr = null;
                        AttributeDef sourceAttrDef = readSourceAttr();
                        if (sourceAttrDef != null)
                        {
                            // On return the reader is on the map end tag, having read an optional
                            // filter child on the way.
                            InternalPathExpression pathExpr = readPathExpression(sourceAttrDef);
                            sourceExpr = pathExpr;
                            // Local path expressions are kept only inside the mapping; non-local
                            // ones are also listed as visible root expressions.
                            if (!pathExpr.isLocal())
                            {
                                addVisibleExpression(pathExpr);
                            }
                        }
                        else
                        {
                            String sourceExprId = reader.getAttributeValue(null, "sourceExpr");
                            sourceExpr = exprMap.get(sourceExprId);
                            // The map must have no content here, because the next tag has to be
                            // its end tag for the check after the branches.
                            reader.nextTag(); // Skip end tag
                        }
                        ValueMapping valueMapping = null;
                        // Identity comparison: a mapping whose destination is the target document
                        // element itself becomes a node value mapping; every other destination
                        // becomes an attribute mapping.
                        if (targetAttr == targetType)
                        {
                            valueMapping = new NodeValueMapping(sourceExpr, targetAttr);
                        }
                        else
                        {
                            valueMapping = new AttributeMapping(sourceExpr, targetAttr);
                        }
                        rootMappings.add(valueMapping);
                    }
                    else if (exprTag.equals("coExpr"))
                    {
                        CommutativeExpression expr = readCommutativeExpression();
                        addVisibleExpression(expr);
                    }
                    else if (exprTag.equals("methodCall"))
                    {
                        AbstractFunctionCall expr = readMethodCall();
                        addVisibleExpression(expr);
                    }
                    else if (exprTag.equals("complexExpr"))
                    {
                        AbstractFunctionCall expr = readComplexExpression();
                        addVisibleExpression(expr);
                    }
                    else if (exprTag.equals("varRef"))
                    {
                        VariableReference expr = readVariableReference();
                        addVisibleExpression(expr);
                    }
                    else if (exprTag.equals("pathExpr"))
                    {
                        VisibleExpression expr = readPathExpression();
                        addVisibleExpression(expr);
                    }
                    else if (exprTag.equals("statement"))
                    {
                        // Type.valueOf needs the exact constant name and throws for anything else.
                        String stype = reader.getAttributeValue(null, "type");
                        Type type = Type.valueOf(stype);
                        // Namespaces must be read while the reader is still on the statement start
                        // tag, because readStatement moves it to the end tag.
                        BasicNamespaceContext expressionNamespaces = readNamespaces();
                        String statement = readStatement();

                        if (statement != null)
                        {
                            Script script = new Script(type, expressionNamespaces, statement);
                            setStatement(script);
                        }
                    }
                    else if (exprTag.equals("invocation"))
                    {
                        Invocation invocation = readInvocation();
                        addInvocation(invocation);
                    }
                    reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, exprTag);
                }
                reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "rootMapping");
            }
            else
            {
                // readNodeMapping also sets currentNodeMapping, which changes where later path
                // expressions are built and stored.
                readNodeMapping(nodeMappings);
            }
        }
        reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "model");
    }

    private BasicNamespaceContext readNamespaces()
    {
        // Builds the prefix bindings for an expression from the namespaces declared on the current
        // element.
        BasicNamespaceContext expressionNamespaces = new BasicNamespaceContext();
        String sourceNamespace = sourceType.getTargetNamespace();
        int nsCnt = reader.getNamespaceCount();

        // When the element declares any namespaces, only those are used and no "src" binding is
        // added. For example, an element declaring prefix a for "urn:x" yields just {a → urn:x}.
        if (nsCnt > 0)
        {
            for (int idx = 0; idx < nsCnt; idx++)
            {
                String prefix = reader.getNamespacePrefix(idx);
                String uri = reader.getNamespaceURI(idx);
                expressionNamespaces.put(prefix, uri);
            }
        }
        else if (sourceNamespace != null && !sourceNamespace.equals(""))
        {
            expressionNamespaces.put("src", sourceNamespace);
        }

        return expressionNamespaces;
    }

    private void readNodeMapping(NodeMappings nodeMappings)
        throws IOException, XMLStreamException, SyntaxException, EpiBaseException
    {
        reader.require(XMLStreamReader.START_ELEMENT, emdsNamespace, "nodeMapping");
        String mappingId = reader.getAttributeValue(null, "id");
        String parentId = reader.getAttributeValue(null, "parent");
        String linear = reader.getAttributeValue(null, "linear");

        String sourceNodeTypeId = reader.getAttributeValue(null, "sourceNodeType");
        // Node type ids are looked up in the dictionaries built by registerNodeTypes. The asserts
        // only run with assertions enabled; otherwise a null type is passed on.
        currentSourceNodeType = sourceNodeTypes.get(sourceNodeTypeId);
        assert currentSourceNodeType != null;

        String targetKeyId = reader.getAttributeValue(null, "targetKey");

        String targetNodeTypeId = reader.getAttributeValue(null, "targetNodeType");
        XMLElementDef targetNodeType = targetNodeTypes.get(targetNodeTypeId);
        assert targetNodeType != null;
        BasicNamespaceContext sourceNamespaces = sourceType.getNamespaceContext();
        // Only the exact value "yes" makes this mapping a transaction coordinator; any other
        // value, or none, sets false.
        String isTaOnwer = reader.getAttributeValue(null, "transactionCoordinator");
        String useAlternative = reader.getAttributeValue(null, "useAlternative");

        currentNodeMapping = new NodeMapping(currentSourceNodeType, sourceNamespaces, targetNodeType);

        if (isTaOnwer != null && isTaOnwer.equals("yes"))
        {
            currentNodeMapping.setTransactionCoordinator(true);
        }
        else
        {
            currentNodeMapping.setTransactionCoordinator(false);
        }

        if (mappingId != null)
        {
            currentNodeMapping.setId(mappingId);
        }

        // Any linear value, even "false", marks the order as changed; the parent id is recorded
        // only for linear mappings.
        if (linear != null)
        {
            currentNodeMapping.setOrderChanged(true);
            if (parentId != null)
            {
                currentNodeMapping.setParentMappingId(parentId);
            }
        }

        if (targetKeyId != null)
        {
            currentNodeMapping.setTargetKey(targetKeyId);
        }

        // The presence of useAlternative turns alternative navigation on. "false" selects
        // SearchAxis.SELF, "true" leaves the axis null, and any other value is parsed as an axis
        // name.
        if (useAlternative != null)
        {
            currentNodeMapping.setAlternativeNavigation(true);
            SearchAxis searchAxis = null;
            if (useAlternative.equals("false"))
            {
                searchAxis = SearchAxis.SELF;
            }
            else if (!useAlternative.equals("true"))
            {
                searchAxis = SearchAxis.parse(useAlternative);
            }
            currentNodeMapping.setAlternativeSearchAxis(searchAxis);
        }
        else
        {
            currentNodeMapping.setAlternativeNavigation(false);
        }

        // The mapping is appended before its children are read; the children then fill it in
        // through currentNodeMapping.
        nodeMappings.append(currentNodeMapping);
        for (int tagType = reader.nextTag(); tagType != XMLStreamReader.END_ELEMENT;
            tagType = reader.nextTag())
        {
            // Each branch must leave the reader on the child's end tag; an unknown child tag
            // leaves it on the start tag, so the end-tag check below throws.
            String exprTag = reader.getLocalName();
            if (exprTag.equals("map"))
            {
                readAttributeMapping();
            }
            else if (exprTag.equals("literal"))
            {
                LiteralExpression expr = readLiteralExpression();
                currentNodeMapping.addVisibleExpression(expr);
            }
            else if (exprTag.equals("methodCall"))
            {
                AbstractFunctionCall expr = readMethodCall();
                currentNodeMapping.addVisibleExpression(expr);
            }
            else if (exprTag.equals("complexExpr"))
            {
                AbstractFunctionCall expr = readComplexExpression();
                currentNodeMapping.addVisibleExpression(expr);
            }
            else if (exprTag.equals("varRef"))
            {
                VariableReference expr = readVariableReference();
                currentNodeMapping.addVisibleExpression(expr);
            }
            else if (exprTag.equals("pathExpr"))
            {
                VisibleExpression expr = readPathExpression();
                currentNodeMapping.addVisibleExpression(expr);
            }
            else if (exprTag.equals("coExpr"))
            {
                CommutativeExpression expr = readCommutativeExpression();
                currentNodeMapping.addVisibleExpression(expr);
            }
            else if (exprTag.equals("statement"))
            {
                String stype = reader.getAttributeValue(null, "type");
                Type type = Type.valueOf(stype);
                String statement = readStatement();
                BasicNamespaceContext expressionNamespaces = readNamespaces();
                Script script = new Script(type, expressionNamespaces, statement);
                currentNodeMapping.setStatement(script);
            }
            else if (exprTag.equals("filter"))
            {
                // Namespaces are taken before getElementText, which moves the reader to the end
                // tag and throws if the filter contains child elements.
                BasicNamespaceContext expressionNamespaces = readNamespaces();
                String filterText = reader.getElementText();
                currentNodeMapping.setFilter(filterText, expressionNamespaces);
            }
            else if (exprTag.equals("description"))
            {
                String description = reader.getElementText();
                currentNodeMapping.setDescription(description);
            }
            else if (exprTag.equals("invocation"))
            {
                Invocation invocation = readInvocation();
                currentNodeMapping.addInvocation(invocation);
            }
            // A node-level filter end tag is checked without a namespace, so a filter element in
            // any namespace passes; all other children must be in the emds namespace.
            if (exprTag.equals("filter"))
            {
                reader.require(XMLStreamReader.END_ELEMENT, null, exprTag);
            }
            else
            {
                reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, exprTag);
            }
        }
        reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "nodeMapping");
    }

    private AttributeDef readTargetAttr()
    {
        // Lookup target attribute
        String targetAttrId = reader.getAttributeValue(null, "destAttr");
        // Attribute ids are tried first and node type ids second. Simple repeated elements are in
        // both dictionaries as the same object, so either lookup returns it. Null if neither
        // matches.
        AttributeDef targetAttr = targetAttributes.get(targetAttrId);
        if (targetAttr == null)
        {
            targetAttr = targetNodeTypes.get(targetAttrId);
        }
        return targetAttr;
    }

    private AttributeDef readSourceAttr()
    {
        // A missing attribute returns null, and so does an id found in neither dictionary; callers
        // then fall back to the sourceExpr attribute.
        String sourceAttrId = reader.getAttributeValue(null, "sourceAttr");
        if (sourceAttrId == null)
        {
            return null;
        }
        AttributeDef sourceAttr = sourceAttributes.get(sourceAttrId);
        if (sourceAttr == null)
        {
            sourceAttr = sourceNodeTypes.get(sourceAttrId);
        }
        return sourceAttr;
    }

    private InternalPathExpression readPathExpression(AttributeDef sourceAttrDef)
        throws XMLStreamException, SyntaxException
    {
        InternalPathExpression pathExpression = null;
        // Outside any node mapping, the path is built from the source document root; inside one,
        // it is built relative to the current node mapping's source node.
        if (currentNodeMapping == null)
        {
            PathExpression path = sourceType.buildPathExpression(sourceAttrDef);
            pathExpression = new InternalPathExpression(path);
        }
        else
        {
            pathExpression = currentNodeMapping.buildPathExpression(sourceAttrDef);
        }

        // From the enclosing start tag, the next tag is either a filter child or the enclosing end
        // tag; either way the reader ends on the enclosing element's end tag.
        int tagtype = reader.nextTag();
        if (tagtype == XMLStreamReader.START_ELEMENT)
        {
            readFilterExpression(sourceAttrDef, pathExpression);
        }
        return pathExpression;
    }

    /**
     * Sends a visible path expression to the root list before the first node mapping, and to the
     * current node mapping afterwards.
     */
    private void addVisiblePathExpression(VisibleExpression pathExpr)
    {
        if (currentNodeMapping == null)
        {
            addVisibleExpression(pathExpr);
        }
        else
        {
            currentNodeMapping.addVisibleExpression(pathExpr);
        }
    }

    private void readFilterExpression(AttributeDef sourceAttrDef,
        InternalPathExpression pathExpression)
        throws XMLStreamException,
        SyntaxException
    {
        reader.require(XMLStreamReader.START_ELEMENT, emdsNamespace, "filter");
        // Namespaces must be read on the start tag, before getElementText moves the reader to the
        // end tag.
        BasicNamespaceContext expressionNamespaces = readNamespaces();
        String filterText = reader.getElementText();
        reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "filter");
        // Moves past the filter to the enclosing element's end tag, which is where the callers
        // expect the reader.
        reader.nextTag();

        // An empty filter leaves the path expression without a filter.
        if (filterText != null && filterText.length() != 0)
        {
            XMLElementDef context = null;
            if (sourceAttrDef instanceof XMLElementDef)
            {
                XMLElementDef elementDef = (XMLElementDef) sourceAttrDef;

                if (elementDef.isMultiple())
                {
                    context = elementDef;
                }
            }

            if (context == null)
            {
                context = (XMLElementDef) sourceAttrDef.getOwner();
            }
            try
            {
                // The filter text is parsed as XPath here, so a syntax error surfaces while
                // decoding.
                XPath filterExpression = new XPath(filterText);
                pathExpression.setFilterExpression(filterText, filterExpression, expressionNamespaces);
            }
            catch (JaxenException e)
            {
                // The Jaxen error is turned into a SyntaxException carrying its message, so
                // callers handle only the exceptions they declare.
                String msg = e.getMessage();
                throw new SyntaxException(msg);
            }
        }
    }

    /**
     * Node-level version of the root map handling: the result goes to currentNodeMapping, so it is
     * only called while a nodeMapping is being read.
     */
    private void readAttributeMapping()
        throws XMLStreamException, SyntaxException
    {
        // Lookup target attribute
        AttributeDef targetAttr = readTargetAttr();

        Expression sourceExpr = null;
        AttributeDef sourceAttrDef = readSourceAttr();
        if (sourceAttrDef != null)
        {
            InternalPathExpression pathExpr = readPathExpression(sourceAttrDef);
            sourceExpr = pathExpr;
            if (!pathExpr.isLocal())
            {
                addVisiblePathExpression(pathExpr);
            }
        }
        else
        {
            String sourceExprId = reader.getAttributeValue(null, "sourceExpr");
            sourceExpr = exprMap.get(sourceExprId);
            // The map must have no content here, because the next tag has to be its end tag.
            reader.nextTag(); // Skip end tag
        }
        currentNodeMapping.addAttributeMapping(sourceExpr, targetAttr);
    }

    /**
     * Subclasses read a methodCall element and must leave the reader on its end tag, because both
     * callers then require it.
     */
    protected abstract AbstractFunctionCall readMethodCall()
        throws IOException, XMLStreamException, SyntaxException, EpiBaseException;

    private CommutativeExpression readCommutativeExpression()
        throws XMLStreamException, SyntaxException
    {
        reader.require(XMLStreamReader.START_ELEMENT, emdsNamespace, "coExpr");
        String exprId = reader.getAttributeValue(null, "id");
        SimpleType exprType = readTypeAttribute();
        String operator = reader.getAttributeValue(null, "operator");
        // The operator attribute must spell a CommutativeExpression.Operation constant exactly, or
        // valueOf throws.
        CommutativeExpression.Operation operation = CommutativeExpression.Operation.valueOf(operator);

        String op = reader.getAttributeValue(null, "op");
        // The constant operand is parsed as a number from the op attribute text.
        SourcePos src = new SourcePos(op, 1);
        Number constOperand = src.readNumber();

        CommutativeExpression result = new CommutativeExpression(exprType, operation, constOperand);
        result.setId(exprId);

        // Every child must be an arg element; readArgument requires it and leaves the reader on
        // the arg end tag.
        for (int tagType = reader.nextTag(); tagType != XMLStreamReader.END_ELEMENT;
            tagType = reader.nextTag())
        {
            Expression argExpression = readArgument();
            result.addArgumentExpression(argExpression);
        }
        reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "coExpr");

        // Registered only after its arguments are read, so an argument cannot refer to this
        // expression by its own id.
        exprMap.put(exprId, result);

        return result;
    }

    private LiteralExpression readLiteralExpression()
        throws XMLStreamException
    {
        reader.require(XMLStreamReader.START_ELEMENT, emdsNamespace, "literal");
        String exprId = reader.getAttributeValue(null, "id");
        SimpleType exprType = readTypeAttribute();
        StringBuilder textBuilder = new StringBuilder();

        // The loop collects consecutive text events and stops at the first event without text,
        // which must be the literal end tag. An empty literal yields "".
        int eventType = reader.next();
        while (reader.hasText())
        {
            // A whitespace-only chunk becomes one space and the value is not trimmed, so
            // "<literal>  </literal>" has the value " ", while "a b" stays "a b".
            if (reader.isWhiteSpace())
            {
                textBuilder.append(' ');
            }
            else
            {
                textBuilder.append(reader.getText());
            }
            eventType = reader.next();
        }

        String value = textBuilder.toString();
        LiteralExpression result = new LiteralExpression(exprType, value);
        reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "literal");
        result.setId(exprId);
        exprMap.put(exprId, result);
        return result;
    }

    protected CallableElementProxy getCallableElement(Reference<? extends ScenarioElement> elementRef)
        throws EpiBaseException
    {
        // Keyed by reference; the proxy is cached only after init() returns, so a failing init is
        // retried on the next lookup.
        CallableElementProxy callable = callableElements.get(elementRef);
        if (callable == null)
        {
            callable = new CallableElementProxy(elementRef);
            callable.init();
            callableElements.put(elementRef, callable);
        }
        return callable;
    }

    private Invocation readInvocation()
        throws XMLStreamException, SyntaxException, EpiBaseException
    {
        reader.require(XMLStreamReader.START_ELEMENT, emdsNamespace, "invocation");
        String invocationId = reader.getAttributeValue(null, "id");
        reader.getAttributeValue(null, "name");
        String elementRefStr = reader.getAttributeValue(null, "elementRef");

        // Lookup element
        Reference<? extends ScenarioElement> callableElementRef = ReferenceConverter.unmarshal(elementRefStr);
        // Each invocation of the same element shares one cached proxy.
        CallableElementProxy callableElement = getCallableElement(callableElementRef);

        Invocation invocation = new Invocation(callableElementRef);
        invocation.setCalledElement(callableElement);

        // Children are arg elements or, in any other case, result elements, which the end-tag
        // check below requires.
        for (int eventType = reader.nextTag(); eventType != XMLStreamReader.END_ELEMENT;
            eventType = reader.nextTag())
        {
            String tag = reader.getLocalName();
            if (tag.equals("arg"))
            {
                String parName = reader.getAttributeValue(null, "name");
                // An arg is dropped when its name matches no input parameter of the called element
                // or when it has no readable expression.
                Parameter parameter = callableElement.lookupParameter(parName);
                Expression argExpr = readArgContent();
                reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "arg");
                if (argExpr != null && parameter != null)
                {
                    invocation.setArgument(parameter, argExpr);
                }
            }
            else
            {
                String parName = reader.getAttributeValue(null, "name");
                // A result element must be empty apart from whitespace; its id makes the output
                // value referable as a sourceExpr by elements read later.
                Parameter parameter = callableElement.lookupOutputParameter(parName);
                String exprId = reader.getAttributeValue(null, "id");
                reader.nextTag();
                reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "result");
                if (parameter != null)
                {
                    // A known output parameter gets the document's id and is registered in
                    // exprMap.
                    InvocationResult invocationResult = invocation.lookupResultDef(parameter);
                    invocationResult.setId(exprId);
                    exprMap.put(exprId, invocationResult);
                }
                else
                {
                    // An unknown output name removes the result definition with that name from the
                    // invocation.
                    invocation.removeResultDef(parName);
                }
            }
        }
        reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "invocation");
        invocation.setId(invocationId);
        // Registered by id so readGraph can attach a location to the invocation.
        invocationMap.put(invocationId, invocation);
        return invocation;
    }

    private VisibleExpression readPathExpression()
        throws XMLStreamException, SyntaxException
    {
        reader.require(XMLStreamReader.START_ELEMENT, emdsNamespace, "pathExpr");
        String exprId = reader.getAttributeValue(null, "id");
        String sourceAttrId = reader.getAttributeValue(null, "sourceAttr");

        VisibleExpression result = null;
        // Without sourceAttr the element holds a free XPath text with optional rootNode and arg
        // children; with sourceAttr it is an internal path to a source attribute or node.
        if (sourceAttrId == null)
        {
            BasicNamespaceContext expressionNamespaces = readNamespaces();

            SimpleType exprType = readTypeAttribute();
            String displayText = reader.getAttributeValue(null, "title");
            EditablePathExpression pathExpr = new EditablePathExpression(displayText);
            pathExpr.setNamespaces(expressionNamespaces);
            pathExpr.setType(exprType);

            StringBuilder textBuilder = new StringBuilder();

            // Text and child elements may interleave; each child consumes its own end tag, so the
            // loop ends at the pathExpr end tag.
            for (int eventType = reader.next(); eventType != XMLStreamReader.END_ELEMENT;
                eventType = reader.next())
            {
                if (reader.hasText())
                {
                    // A whitespace-only chunk becomes one space before the whole text is trimmed,
                    // as in function bodies.
                    if (reader.isWhiteSpace())
                    {
                        textBuilder.append(' ');
                    }
                    else
                    {
                        char[] textChars = reader.getTextCharacters();
                        int textStart = reader.getTextStart();
                        int textLength = reader.getTextLength();
                        textBuilder.append(textChars, textStart, textLength);
                    }
                }
                else if (eventType == XMLStreamReader.START_ELEMENT)
                {
                    if (reader.getLocalName().equals("rootNode"))
                    {
                        // The root node expression comes from the rootNode element's own
                        // sourceAttr or sourceExpr attribute and must be a visible expression, or
                        // the cast fails.
                        Expression rootNodeExpr = readArgContent();
                        pathExpr.setRootNodeExpr((VisibleExpression) rootNodeExpr);
                        reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "rootNode");
                    }
                    else
                    {
                        reader.require(XMLStreamReader.START_ELEMENT, emdsNamespace, "arg");
                        // Parameter name, type and opt come from the arg element's attributes; the
                        // argument value from its sourceAttr or sourceExpr.
                        Parameter parameter = readParContent(pathExpr);
                        Expression argExpr = readArgContent();
                        reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "arg");
                        pathExpr.addParameter(parameter);
                        if (argExpr != null)
                        {
                            pathExpr.setArgument(parameter, argExpr);
                        }
                    }
                }
            }
            String pathText = textBuilder.toString().trim();
            pathExpr.setXPath(pathText);
            pathExpr.setId(exprId);
            result = pathExpr;
        }
        else
        {
            AttributeDef sourceAttrDef = sourceAttributes.get(sourceAttrId);
            if (sourceAttrDef == null)
            {
                sourceAttrDef = sourceNodeTypes.get(sourceAttrId);
            }
            // Reads an optional filter and leaves the reader on the pathExpr end tag. An unknown
            // id passes a null definition on.
            InternalPathExpression pathExpr = readPathExpression(sourceAttrDef);
            pathExpr.setId(exprId);
            result = pathExpr;
        }
        reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "pathExpr");
        // Both forms are registered by id so later sourceExpr references and readGraph can find
        // them.
        exprMap.put(exprId, result);
        return result;
    }

    protected String readStatement()
        throws XMLStreamException, SyntaxException
    {
        reader.require(XMLStreamReader.START_ELEMENT, emdsNamespace, "statement");
        int eventType = reader.next();
        // Checked only with assertions enabled; otherwise an empty statement yields "".
        assert reader.hasText();
        StringBuilder scriptText = new StringBuilder(100);
        // Text events are joined as they are, with no whitespace collapsing or trimming, so script
        // formatting is kept.
        while (reader.hasText())
        {
            scriptText.append(reader.getText());
            eventType = reader.next();
        }
        reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "statement");
        return scriptText.toString();
    }

    protected VariableReference readVariableReference()
        throws XMLStreamException, SyntaxException
    {
        reader.require(XMLStreamReader.START_ELEMENT, emdsNamespace, "varRef");
        String exprId = reader.getAttributeValue(null, "id");

        int eventType = reader.next();
        Expression argExpression = null;
        StringBuilder textBuilder = new StringBuilder();

        // Whitespace-only chunks are dropped and other text is kept; an arg child supplies an
        // optional argument expression, and with several args the last one wins.
        while (eventType != XMLStreamReader.END_ELEMENT)
        {
            if (reader.hasText())
            {
                if (!reader.isWhiteSpace())
                {
                    textBuilder.append(reader.getText());
                }
            }
            else if (eventType == XMLStreamReader.START_ELEMENT)
            {
                argExpression = readArgument();
            }
            eventType = reader.next();
        }

        reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "varRef");
        // Trimming makes "<varRef> MSG </varRef>" name the variable "MSG".
        String varname = textBuilder.toString().trim();
        // An unknown or undeclared name gives null from varMap, which becomes the reference's
        // variable.
        emds.util.type.Parameter var = varMap.get(varname);
        VariableReference result = new VariableReference(var);
        if (argExpression != null)
        {
            result.setArgumentExpression(argExpression);
        }
        result.setId(exprId);
        // Registered by id so later elements can refer to it through sourceExpr.
        exprMap.put(exprId, result);
        return result;
    }

    /**
     * Reads the value of the current arg-like element from its attributes; sourceAttr takes
     * precedence over sourceExpr. Either way the reader ends on the element's end tag.
     */
    private Expression readArgContent()
        throws XMLStreamException, SyntaxException
    {
        String sourceAttrId = reader.getAttributeValue(null, "sourceAttr");
        String sourceExprId = reader.getAttributeValue(null, "sourceExpr");
        Expression result = null;
        if (sourceAttrId != null)
        {
            AttributeDef sourceAttrDef = sourceAttributes.get(sourceAttrId);
            if (sourceAttrDef == null)
            {
                sourceAttrDef = sourceNodeTypes.get(sourceAttrId);
            }
            // Consumes an optional filter child and moves to the end tag; non-local paths are also
            // listed as visible.
            InternalPathExpression pathExpr = readPathExpression(sourceAttrDef);
            result = pathExpr;
            if (!pathExpr.isLocal())
            {
                addVisiblePathExpression(pathExpr);
            }
        }
        else
        {
            // Without either attribute the result is null; a sourceExpr id not read yet also gives
            // null.
            if (sourceExprId != null)
            {
                result = exprMap.get(sourceExprId);
            }
            // Uses next(), not nextTag(), so the element must have no content, not even
            // whitespace, e.g. written self-closed, or the callers' end-tag check fails.
            reader.next(); // Skip end tag
        }
        return result;
    }

    protected Expression readArgument()
        throws XMLStreamException, SyntaxException
    {
        reader.require(XMLStreamReader.START_ELEMENT, emdsNamespace, "arg");
        Expression result = readArgContent();
        reader.require(XMLStreamReader.END_ELEMENT, emdsNamespace, "arg");
        return result;
    }

    public GraphTreeProperties getSourceTreeProperties()
    {
        return sourceTreeProperties;
    }

    public GraphTreeProperties getTargetTreeProperties()
    {
        return targetTreeProperties;
    }

    /**
     * Returns the live map itself, so changes made by the caller affect this decoder's state.
     */
    public Map<NodeInterface, LocationInfo> getExprLocations()
    {
        return exprLocations;
    }
}
