/*
 * Keeps parsed XML schema definitions in two caches, one keyed by target namespace and one by
 * normalized location, and loads missing ones through the resolver. Each registered schema is
 * walked recursively so that its includes and namespace-less imports are pulled in and their
 * members merged. The navigator then answers derivation queries over these caches: it maps simple
 * types to base type definitions and merges facets along a type's base chain. It also merges
 * attributes and elements along restriction and extension chains and finds inherited annotations.
 * The constructor only seeds the XML namespace schema, so setRootSchema or registerSchema has to
 * run before lookups resolve user types.
 */
package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.XMLSchema;
import emds.mapping.type.BaseTypeDef;
import emds.mapping.type.Restriction;
import emds.mapping.type.SimpleTypeDef;
import emds.mapping.type.SimpleTypeDefInterface;
import emds.mapping.type.XMLSchemaAnnotation;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class SchemaNavigator
{

    /**
     * Built-in XSD integer subtypes that translateSimpleType maps to "integer".
     */
    private static final Set<String> derivedIntegerTypes = new HashSet<String>();

    /**
     * Built-in XSD string subtypes that translateSimpleType maps to "string".
     */
    private static final Set<String> derivedStringTypes;

    /**
     * Built-in XSD types that translateSimpleType rejects with a ConfigurationException.
     */
    private static final Set<String> notImplementedTypes;

    /*
     * Vorhaltung von Schema-Definitionen
     */
    protected final AbstractSchemaResolver resourceResolver;

    /**
     * Schemas by target namespace, with "" for schemas without one; a later put for the same
     * namespace replaces the earlier entry.
     */
    private final Map<String, ParsedSchema> schemaNamespaceMap = new HashMap<String, ParsedSchema>();

    /**
     * Schemas by normalized location, holding only schemas parsed in their own namespace, so a
     * location is parsed once and reused.
     */
    private final Map<String, ParsedSchema> schemaLocationMap = new HashMap<String, ParsedSchema>();

    /**
     * Instantiated anew through its no-argument constructor for every element inference.
     */
    private final Class<? extends ElementCollector> collectorClass;

    /*
     * Konstruktor mit Übergabe des Schema-Resolvers und der
     * ElementCollector-Klasse an den SchemaNavigator
     */
    public SchemaNavigator(AbstractSchemaResolver resolver,
            Class<? extends ElementCollector> collectorClass)
    {
        this.resourceResolver = resolver;
        this.collectorClass = collectorClass;
        // Seeds the XML namespace so that xml:lang, xml:id and xml:space resolve without a schema
        // document for that namespace.
        initXMLSchema();
    }

    /*
     * Ersatz-Konstruktor: muss nach dem Konstruktor manuell ausgeführt werden
     */
    protected void setRootSchema(ParsedSchema schema) throws EpiBaseException
    {
        // Registered under its namespace first; includeSchemas then merges all included members
        // into this same object.
        schemaNamespaceMap.put(schema.getTargetNamespace(), schema);

        includeSchemas(schema, schema.getInclusions());
    }

    /**
     * Fills the name sets used by translateSimpleType; it runs when the class is initialized,
     * before any instance exists.
     */
    static
    {
        derivedIntegerTypes.add("nonPositiveInteger");
        derivedIntegerTypes.add("nonNegativeInteger");
        derivedIntegerTypes.add("negativeInteger");
        derivedIntegerTypes.add("positiveInteger");
        derivedIntegerTypes.add("unsignedLong");

        derivedStringTypes= new HashSet<String>();
        derivedStringTypes.add("normalizedString");
        derivedStringTypes.add("token");
        derivedStringTypes.add("language");
        derivedStringTypes.add("NMTOKEN");
        derivedStringTypes.add("NMTOKENS");
        derivedStringTypes.add("Name");
        derivedStringTypes.add("NCName");
        derivedStringTypes.add("ID");
        derivedStringTypes.add("IDREF");
        derivedStringTypes.add("IDREFS");
        derivedStringTypes.add("ENTITY");
        derivedStringTypes.add("ENTITIES");

        notImplementedTypes = new HashSet<String>();
        notImplementedTypes.add("gYearMonth");
        notImplementedTypes.add("gYear");
        notImplementedTypes.add("gMonthDay");
        notImplementedTypes.add("gMonth");
        notImplementedTypes.add("gDay");
        notImplementedTypes.add("hexBinary");
        notImplementedTypes.add("NOTATION");
    }

    private void initXMLSchema()
    {
        final String xmlNamespace = "http://www.w3.org/XML/1998/namespace";
        final String schemaName = "DefaultXMLSchema";
        // Builds an in-memory schema for the XML namespace with three optional attributes: lang
        // and space typed xsd:string, id typed xsd:ID.
        ParsedSchema schema = new ParsedSchema(schemaName, xmlNamespace);

        final String schemaNamespace = "http://www.w3.org/2001/XMLSchema";
        QName attrQName = new QName(xmlNamespace, "lang");
        QName typeQName = new QName(schemaNamespace, "string", "xsd");
        AttributeDef langDef = new AttributeDef(attrQName, typeQName, "optional", null, false);
        schema.addAttributeDef(langDef.getName(), langDef);

        attrQName = new QName(xmlNamespace, "id");
        typeQName = new QName(schemaNamespace, "ID", "xsd");
        AttributeDef idDef = new AttributeDef(attrQName, typeQName, "optional", null, false);
        schema.addAttributeDef(idDef.getName(), idDef);

        attrQName = new QName(xmlNamespace, "space");
        typeQName = new QName(schemaNamespace, "string", "xsd");
        AttributeDef spaceDef = new AttributeDef(attrQName, typeQName, "optional", null, false);
        schema.addAttributeDef(spaceDef.getName(), spaceDef);

        schemaNamespaceMap.put(xmlNamespace, schema);
    }

    /**
     * Recursively merges every schema reachable through target's inclusions into target, so
     * transitive includes end up flattened into one schema object.
     */
    private void includeSchemas(final ParsedSchema target, final List<Inclusion> includedSchemas) throws EpiBaseException
    {
        final String targetNamespace = target.getTargetNamespace();

        try
        {
            for (Inclusion inclusion : includedSchemas)
            {
                final String schemaLocation = inclusion.getSchemaLocation();
                final String locationName = ScenarioSchemaResolver.normalizeLocation(schemaLocation);

                // Locations the target already reports as incorporated are skipped, which keeps
                // repeated includes from being merged twice.
                if (target.hasIncorporated(locationName))
                    continue;

                /*
                 * importierte Schemata ohne Target-Namespace werden direkt
                 * eingebunden, statt sie aus dem importierenden Schema heraus
                 * zu referenzieren
                 */
                if (inclusion.is("import"))
                {
                    // A namespace-less import is loaded on its own and registered under "", and
                    // its inclusions are merged into it rather than into the importing schema.
                    XMLSchema xmlSchema = resourceResolver.resolveSchema(null,
                            targetNamespace, schemaLocation);
                    if ("".equals(xmlSchema.getTargetNamespace()))
                    {
                        ParsedSchema schema = resolveSchema("", schemaLocation);
                        includeSchemas(schema, schema.getInclusions());
                        continue;
                    }
                }

                // Reuses a schema parsed earlier from the same normalized location.
                ParsedSchema included = schemaLocationMap.get(locationName);

                if (included == null)
                {
                    XMLSchema xmlSchema = resourceResolver.resolveSchema(null,
                            targetNamespace, schemaLocation);

                    final String inclNamespace = xmlSchema.getTargetNamespace();
                    // A schema without a namespace included into one with a namespace is parsed in
                    // the includer's namespace; because that result depends on the includer, it is
                    // not cached and is parsed again on each such include.
                    if ("".equals(inclNamespace) && !"".equals(targetNamespace))
                    {
                        final SchemaParser schemaParser = new SchemaParser(
                                xmlSchema.getName(), targetNamespace, xmlSchema
                                        .getContentBytes());

                        included = schemaParser.parseSchemaDefinition();
                        // im Namespace des einbindenden Schemas geparst,
                        // daher nicht in schemaLocationMap bringen
                    }
                    else
                    {
                        final SchemaParser schemaParser = new SchemaParser(
                                xmlSchema);
                        included = schemaParser.parseSchemaDefinition();

                        schemaLocationMap.put(locationName, included);
                    }
                }
                else if (included == target)
                    continue;

                // Merges the included members, then recurses over the included schema's own
                // inclusions with the same target, which flattens nested includes into it.
                target.importIncludedMembers(included, inclusion);

                final List<Inclusion> inclusions = included.getInclusions();
                includeSchemas(target, inclusions);
            }
        }
        catch (IOException e)
        {
            // A domain exception carried inside the IOException is rethrown unchanged; any other
            // cause is wrapped in a TechnicalException naming the target.
            final Throwable cause = e.getCause();

            if (cause instanceof EpiBaseException)
                throw (EpiBaseException) cause;

            throw new TechnicalException("failed to include schemas into " + target, e, false);
        }
    }

    /**
     * Loads and parses one schema and registers it under its namespace, replacing any earlier
     * entry, and under its normalized location when one is given; it does not process inclusions,
     * so callers run includeSchemas afterwards.
     */
    private ParsedSchema resolveSchema(String namespaceURI, String schemaLocation) throws EpiBaseException
    {
        try
        {
            XMLSchema xmlSchema = resourceResolver.resolveSchema(null, namespaceURI, schemaLocation);
            SchemaParser schemaParser = new SchemaParser(xmlSchema);
            ParsedSchema schema = schemaParser.parseSchemaDefinition();
            schemaNamespaceMap.put(namespaceURI, schema);

            if (schemaLocation != null)
            {
                String locationName = ScenarioSchemaResolver.normalizeLocation(schemaLocation);
                schemaLocationMap.put(locationName, schema);
            }
            return schema;

        }
        catch (IOException e)
        {
            final Throwable cause = e.getCause();

            if (cause instanceof EpiBaseException)
                throw (EpiBaseException) cause;

            throw new TechnicalException(e, false);
        }
    }

    /*
     * Suche nach zu einem Namespace existierenden Schema-Definitionen
     */
    public ParsedSchema getSchema(String namespaceURI, ParsedSchema currentSchema) throws EpiBaseException
    {
        // A null namespace is treated as no namespace.
        if (namespaceURI == null)
            namespaceURI = "";

        ParsedSchema schema = schemaNamespaceMap.get(namespaceURI);

        // For no namespace a registered "" schema wins, otherwise the caller's schema is used,
        // which is where namespace-less types parsed into it live.
        if ("".equals(namespaceURI))
        {
            if (schema != null)
                return schema;
            else if (currentSchema != null)
                return currentSchema;
        }

        // Unknown namespaces are loaded from the locations the current schema declares for them;
        // without a current schema or any location the result stays null.
        if (schema == null && currentSchema != null)
        {
            List<String> schemaLocations = currentSchema.lookupSchemaLocations(namespaceURI);

            // Each location is loaded and registered in turn, each replacing the previous map
            // entry, so the method returns the schema from the last location.
            for (String schemaLocation : schemaLocations)
            {
                schema = registerSchema(namespaceURI, schemaLocation);
            }
        }
        return schema;
    }

    /*
     * Neues Schema-Dokument bei SchemaNavigator registrieren und mit von diesem
     * rekursiv alle inkludierten und enthaltenen Schema-Definitionen
     * einsammeln (bei Erfolg das übergebene Schema-Objekt wieder zurückgeben)
     */
    public ParsedSchema registerSchema(String namespaceURI, ParsedSchema schema) throws EpiBaseException
    {
        // Replaces any schema registered under this namespace before walking its inclusions.
        schemaNamespaceMap.put(namespaceURI, schema);
        includeSchemas(schema, schema.getInclusions());
        return schema;
    }

    /*
     * Schema-Dokument von schemaLocation laden, bei SchemaNavigator
     * registrieren und mit von diesem rekursiv alle inkludierten und
     * enthaltenen Schema-Definitionen einsammeln (bei Erfolg das geladene
     * Schema-Objekt zurückgeben)
     */
    public ParsedSchema registerSchema(String namespaceURI, String schemaLocation) throws EpiBaseException
    {
        // resolveSchema has already put the schema in both maps; the inclusions are merged
        // afterwards.
        ParsedSchema schema = resolveSchema(namespaceURI, schemaLocation);
        includeSchemas(schema, schema.getInclusions());
        return schema;
    }

    /**
     * Position of the first entry whose QName equals the attribute's, or -1 when none matches.
     */
    private static int indexOf(AbstractAttribute attribute, List<AbstractAttribute> baseList)
    {
        int index = 0;
        QName attrName = attribute.getQName();

        for (AbstractAttribute baseAttr : baseList)
        {
            if (attrName.equals(baseAttr.getQName()))
                return index;

            index++;
        }
        return -1;
    }

    /**
     * Flattens an attribute group in declaration order, expanding group references recursively in
     * the schema of the referenced group's namespace; a reference naming no known group adds
     * nothing.
     */
    private List<AbstractAttribute> getAttributes(ParsedSchema currentSchema,
            AttributeGroup group) throws EpiBaseException
    {
        List<AbstractAttribute> attributes = new ArrayList<AbstractAttribute>();

        for (AttributeGroupMember member : group.getMembers())
        {
            if (member instanceof AttributeGroupRef)
            {
                AttributeGroupRef ref = (AttributeGroupRef) member;
                final QName groupName = ref.getQName();
                final String namespaceURI = groupName.getNamespaceURI();
                final ParsedSchema schema = getSchema(namespaceURI,
                        currentSchema);
                AttributeGroup referencedGroup = schema
                                .lookupAttributeGroup(groupName.getLocalPart());

                if (referencedGroup != null)
                {
                    final List<AbstractAttribute> referencedAttributes = getAttributes(
                            schema, referencedGroup);
                    attributes.addAll(referencedAttributes);
                }
            }
            else if (member instanceof AbstractAttribute)
            {
                attributes.add((AbstractAttribute) member);
            }
        }

        return attributes;
    }

    /**
     * Types in the XSD namespace are translated directly; any other name is looked up in its
     * namespace's schema, returning null when absent and otherwise passing through
     * inferSimpleContent with the caller's schema as context.
     */
    public SimpleTypeDefInterface findSimpleTypeDef(ParsedSchema schema, QName typeQName) throws EpiBaseException
    {
        final String typeName = typeQName.getLocalPart();
        final String typeNamespace = typeQName.getNamespaceURI();

        if (typeNamespace.equals("http://www.w3.org/2001/XMLSchema"))
            // es wird ein "einfacher Simpletype" angegeben (z.B. ... type="xs:string")
            // die Liefern wir per Konstruktion zurück
            return translateSimpleType(typeName);

        // ansonsten brauchen wir das korrekte Schemading, in dem der Typ definiert ist...
        final ParsedSchema typeSchema = getSchema(typeNamespace, schema);

        // ... und daraus den korrekten Typ
        final ContentDef simpleTypeDesc = typeSchema.lookupSimpleType(typeName);

        if (simpleTypeDesc == null)
            return null;

        return inferSimpleContent(schema, simpleTypeDesc);
    }

    /**
     * Ermitteln der Eigenschaften eines als Base-Typ referenzierten
     * Simple-Types <code>typeQName</code>.
     *
     * @throws EpiBaseException
     */
    protected SimpleTypeDefInterface findSimpleBaseTypeDef(ParsedSchema schema,
            QName typeQName) throws EpiBaseException
    {
        final String typeName = typeQName.getLocalPart();
        final String typeNamespace = typeQName.getNamespaceURI();

        if (typeNamespace.equals("http://www.w3.org/2001/XMLSchema"))
            // es wird ein "einfacher Simpletype" angegeben (z.B. ... type="xs:string")
            // die Liefern wir per Konstruktion zurück
            return translateSimpleType(typeName);

        // ansonsten brauchen wir das korrekte Schemading, in dem der Typ definiert ist...
        final ParsedSchema typeSchema = getSchema(typeNamespace, schema);

        // ... und daraus den korrekten Typ
        final ContentDef simpleTypeDesc = typeSchema.getSimpleType(typeName);

        if (simpleTypeDesc == null)
            return null;

        return inferSimpleContent(schema, simpleTypeDesc);
    }

    /*
     * Translation von xsd:-Simple-Types in Simple-Types der Map-Struktur
     */
    public static SimpleTypeDefInterface translateSimpleType(final String typeName) throws EpiBaseException
    {
        // Unsupported built-in types fail here with a localized message naming the type.
        if (notImplementedTypes.contains(typeName))
            throw new ConfigurationException(
                            LocalizedStringRepository
                                            .get(
                                                            "exception.orchestra_doesn't_support_schema_type_xs:_{0}",
                                                            new Object[] { typeName }));

        // The following chain runs only for names other than "string"; for example "token" becomes
        // "string", "unsignedByte" becomes "int", "unsignedInt" becomes "long", "positiveInteger"
        // becomes "integer", and a name like "decimal" is passed on unchanged.
        String lookupTypeName = typeName;
        if (!lookupTypeName.equals("string"))
        if (derivedStringTypes.contains(lookupTypeName) || lookupTypeName.equals("anyURI") || lookupTypeName.equals("anyType"))
        {
            lookupTypeName =  "string";
        }
        else if (lookupTypeName.equals("short") || lookupTypeName.equals("byte") || lookupTypeName.equals("unsignedShort") || lookupTypeName.equals("unsignedByte"))
        {
          lookupTypeName = "int";
        }
        else if (lookupTypeName.equals("unsignedInt"))
        {
            lookupTypeName = "long";
        }
        else if (derivedIntegerTypes.contains(lookupTypeName))
        {
            lookupTypeName = "integer";
        }

        SimpleTypeDefInterface baseDef = BaseTypeDef.lookupSimpleType(lookupTypeName);
        return baseDef;
    }

    /**
     * Resolves a simple content definition to a type definition by following its base chain until
     * a built-in or declared simple type is reached, then layers this level's annotation and
     * restrictions on top.
     */
    public SimpleTypeDefInterface inferSimpleContent(ParsedSchema schema,
            ContentDef simpleContent) throws EpiBaseException
    {
        final QName base = simpleContent.getBaseName();
        SimpleTypeDefInterface baseDef = findSimpleBaseTypeDef(schema, base); // rekursiver Aufruf!!

        // The base is not a simple type, so it is looked up among all type definitions; complex
        // content is rejected, and simple content recurses with the base's schema as context.
        if (baseDef == null)
        {
            final String typeNamespace = base.getNamespaceURI();
            final ParsedSchema baseSchema = getSchema(typeNamespace, schema);

            final String typeName = base.getLocalPart();
            final ContentDef baseTypeDescr = baseSchema.getTypeDef(typeName);

            if (baseTypeDescr.isComplexContent())
                throw new ConfigurationException(
                                LocalizedStringRepository
                                                .get(
                                                                "exception.invalid_definition:_expected_simple_base_type_{0}_but_is_a_complex_type!",
                                                                new Object[] { typeName }));

            return inferSimpleContent(baseSchema, baseTypeDescr); // rekursiver Aufruf!!
        }

        // An annotation found on the base takes precedence over this level's own annotation.
        XMLSchemaAnnotation annotation = baseDef.getAnnotation();
        if (annotation == null)
            annotation = simpleContent.getAnnotation();

        List<Restriction> restrictions = simpleContent.getRestrictions();
        // With nothing to add, the base definition itself is returned instead of a new wrapper.
        if (annotation == null && !baseDef.isRestricted() && restrictions.isEmpty())
            return baseDef; // einfachster Fall - keine Annotation und keine Restriktionen

        // ---------------------------------------------------------------------------
        // Hier werden die Fälle behandelt, wo ein neuer "Subtyp" gebildet wird,
        // weil ein "einfacher" Basistyp entweder eigene Restriktionen besitzt and
        // diese mit den neuen Restriktionen verschmolzen werden müssen
        // ODER eine Annotation bzw. neue Restriction hinzukommt.

        final SimpleTypeDef result = new SimpleTypeDef(baseDef);

        // The new SimpleTypeDef is built from baseDef; base restrictions are set first and this
        // level's afterwards, so this level's are applied last.
        if (annotation != null)
            result.setAnnotation(annotation);

        for (Restriction restr : baseDef.getRestrictions())
            result.setRestriction(restr);

        for (Restriction restr : restrictions)
            result.setRestriction(restr);

        return result;
    }

    /**
     * Collects the effective attributes of a type by walking its base chain; the list comes
     * freshly built from getAttributes at the deepest level, so changing its entries alters only
     * this result.
     */
    public List<AbstractAttribute> inferAttributes(ParsedSchema schema,
            ContentDef contentDef) throws EpiBaseException
    {
        final QName baseName = contentDef.getBaseName();

        List<AbstractAttribute> attributes = getAttributes(schema, contentDef
                        .getAttributeGroup());

        // Without a base, or with a built-in XSD base, the type's own attributes are the whole
        // result.
        if (baseName == null)
            return attributes;

        String baseNamespace = baseName.getNamespaceURI();

        if (baseNamespace.equals("http://www.w3.org/2001/XMLSchema"))
            return attributes;

        ParsedSchema baseSchema = getSchema(baseNamespace, schema);
        String localBaseName = baseName.getLocalPart();
        ContentDef baseTypeDescr = baseSchema.getTypeDef(localBaseName);
        List<AbstractAttribute> baseList = inferAttributes(baseSchema, baseTypeDescr);

        // Under restriction a same-named attribute replaces the base entry, or removes it when
        // prohibited, and attributes absent from the base are dropped; for example, base [a, b]
        // restricted with prohibited b and new c yields [a].
        if (contentDef.isRestriction())
        {
            // perform all replacements !
            for (AbstractAttribute replacement : attributes)
            {
                final int index = indexOf(replacement, baseList);
                if (index >= 0)
                {
                    if (replacement.isProhibited())
                        baseList.remove(index);
                    else
                        baseList.set(index, replacement);
                }
            }

        }
        else /* is extension */
        {
            // add all extensions !
            baseList.addAll(attributes);
        }
        return baseList;
    }

    /**
     * Any failure of reflective creation, such as a missing no-argument constructor, becomes a
     * ConfigurationException naming the collector class.
     */
    private ElementCollector getElementCollector() throws ConfigurationException
    {
        try
        {
            return collectorClass.newInstance();
        }
        catch (Exception e)
        {
            throw new ConfigurationException(
                            LocalizedStringRepository
                                            .get(
                                                            "exception.cannot_instantiate_{0}",
                                                            new Object[] { collectorClass
                                                                            .getName() }),
                            e);
        }
    }

    /**
     * Delegates to a fresh collector, handing it this navigator so it can resolve referenced types
     * and groups.
     */
    public List<ElementGroupMember> inferElements(ParsedSchema schema,
            AbstractElementGroup elementGroup) throws EpiBaseException
    {
        final ElementCollector elementCollector = getElementCollector();

        return elementCollector.collectElements(this, schema, elementGroup);
    }

    /**
     * Collects the elements of a type along its base chain; without a base, or with a built-in XSD
     * base, only its own elements are collected.
     */
    public List<ElementGroupMember> inferElements(ParsedSchema schema,
            ContentDef contentDef) throws EpiBaseException
    {
        final QName baseName = contentDef.getBaseName();
        final ElementCollector elementCollector = getElementCollector();

        if (baseName == null)
            return elementCollector.collectElements(this, schema, contentDef);

        String baseNamespace = baseName.getNamespaceURI();

        if (baseNamespace.equals("http://www.w3.org/2001/XMLSchema"))
            return elementCollector.collectElements(this, schema, contentDef);

        ParsedSchema baseSchema = getSchema(baseNamespace, schema);
        final String localBaseName = baseName.getLocalPart();
        final ContentDef baseTypeDescr = baseSchema.getTypeDef(localBaseName);
        List<ElementGroupMember> baseList = inferElements(baseSchema, baseTypeDescr);
        List<ElementGroupMember> groupElements = elementCollector.collectElements(this, schema, contentDef);

        // Under restriction each own element replaces a same-named base element, removes it when
        // its maxOccurs is "0", or is appended when no match exists; unlike attributes, unmatched
        // elements are kept.
        if (contentDef.isRestriction())
        {
            for (ElementGroupMember replacement : groupElements)
            {
                if (!replace(baseList, replacement))
                    baseList.add(replacement);
            }
        }
        else /* is extension */
        {
            // Extension appends the type's own elements after the inherited content.
            baseList.addAll(groupElements);
        }
        return baseList;
    }

    /**
     * Applies one restriction member to baseList and reports whether it was absorbed; a group is
     * taken apart and its members are applied one by one, unmatched ones appended to baseList, so
     * groups always return true.
     */
    private static boolean replace(List<ElementGroupMember> baseList, ElementGroupMember replacement)
    {
        if (replacement instanceof ElementGroup)
        {
            ElementGroup elementGroup = (ElementGroup)replacement;
            for (ElementGroupMember member: elementGroup.getMembers())
            {
                if (!replace(baseList, member))
                    baseList.add(member);
            }
            return true;
        }

        // index tracks the current position of member in baseList, counting nested groups too, so
        // set and remove hit the matched entry.
        int index = 0;
        AbstractElement element = (AbstractElement) replacement;
        QName elementName = element.getQName();

        for (ElementGroupMember member : baseList)
        {
            if (member instanceof ElementGroup)
            {
                ElementGroup elementGroup = (ElementGroup) member;
                // Nested groups are searched before the group entry itself is compared, so a match
                // at any depth is replaced inside that group's own member list.
                if (replace(elementGroup.getMembers(), replacement))
                    return true;
            }

            if (member instanceof AbstractElement)
            {
                AbstractElement elem = (AbstractElement) member;
                if (elementName.equals(elem.getQName()))
                {
                    // Returning right after remove or set keeps the loop from continuing over the
                    // changed list; for example, a replacement b with maxOccurs "0" turns [a, b,
                    // c] into [a, c].
                    if ("0".equals(replacement.getMaxOccurs()))
                        baseList.remove(index);
                    else
                        baseList.set(index, replacement);

                    return true;
                }
            }

            index++;
        }

        return false;
    }

    /**
     * Returns the type's own annotation, else the nearest one found by walking up its base chain;
     * the walk ends with null at a type without a base or at a built-in XSD base.
     */
    public XMLSchemaAnnotation inferAnnotation(ParsedSchema schema,
            ContentDef contentDef) throws EpiBaseException
    {
        XMLSchemaAnnotation annotation = contentDef.getAnnotation();

        if (annotation != null)
            return annotation;

        QName baseName = contentDef.getBaseName();
        if (baseName == null)
            return null;

        String baseNamespace = baseName.getNamespaceURI();
        if (baseNamespace.equals("http://www.w3.org/2001/XMLSchema"))
            return null;

        ParsedSchema baseSchema = getSchema(baseNamespace, schema);
        final String localBaseName = baseName.getLocalPart();
        final ContentDef baseTypeDescr = baseSchema.getTypeDef(localBaseName);

        return inferAnnotation(baseSchema, baseTypeDescr);
    }

}
