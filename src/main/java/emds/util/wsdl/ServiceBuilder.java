/*
 * Imports one port type of a WSDL service into a process scenario, creating or updating a
 * ServiceDeclaration or ServiceProvider together with its operations, message types, XML schemas,
 * bindings and ports. A prepare method must run first: it sets the three group references and,
 * when an existing element is updated, fills operationMap, msgTypeMap and schemaLocation from the
 * scenario. importTypes follows the imports and includes of the WSDL's schemas, then stores each
 * schema and adds it to schemaLocation. The create methods then build operations through
 * createPortType, createServiceInterface and preparePart, which turns each message part into a
 * simple type or a MessageType over a generated wrapper schema. All maps are shared instance state
 * that grows across these calls, so one builder serves one import.
 */
package emds.util.wsdl;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Group;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.ServiceProvider;
import emds.epi.decl.modell.XMLSchema;
import emds.epi.decl.modell.schema.ChildElementCollector;
import emds.epi.decl.modell.schema.ContentDef;
import emds.epi.decl.modell.schema.ParsedSchema;
import emds.epi.decl.modell.schema.ScenarioSchemaResolver;
import emds.epi.decl.modell.schema.SchemaNavigator;
import emds.epi.decl.modell.schema.SchemaParser;
import emds.epi.decl.modell.schema.TypeExpander;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.service.Binding;
import emds.epi.decl.service.MethodBinding;
import emds.epi.decl.service.Port;
import emds.epi.decl.service.PortImpl;
import emds.epi.decl.validation.ValidationService;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.SimpleTypeDefInterface;
import emds.util.LocalizedStringRepository;
import emds.util.communication.URLReader;
import emds.util.swing.ProgressIndicator;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.PropertyTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Hilfsklasse um Dienste zu importieren.
 */
public class ServiceBuilder {

  /**
   * Every element created or updated during the import is created, loaded and stored through this
   * scenario.
   */
  private final ProcessScenario scenario;
  private final WSDLComposition composition;
  private final WSDLService wsdlService;

  // Mapping Operationsname zu Operation
  private Map<String, ServiceInterface> operationMap = new HashMap<String, ServiceInterface>();

  /**
   * Cache of bindings built by createBinding, keyed by WSDL binding name; the create methods hand
   * all of its values to the service as its bindings.
   */
  private Map<QName, Binding> bindingMap = new HashMap<QName, Binding>();

  /**
   * Scenario schemas known to this import; loadReferencedSchemas keys them by target namespace,
   * importTypes by the keys from findAllImports, and preparePart looks parts up only in this map.
   */
  private Map<SchemaKey, XMLSchema> schemaLocation = new HashMap<SchemaKey, XMLSchema>();

  /**
   * Message types keyed by root name, so preparePart reuses an existing MessageType instead of
   * creating a second one for the same root.
   */
  private Map<QName, MessageType> msgTypeMap = new HashMap<QName, MessageType>();

  /**
   * Root names of the message types that preparePart stored during this import.
   */
  private Set<QName> impTypeMap = new HashSet<QName>();

  private final ProgressIndicator progressIndicator;

  /**
   * The three group references stay null until a prepare method has run initializeScenarioGroups.
   */
  private Reference<Group> serviceGroupRef = null;
  private Reference<Group> msgTypesGrpRef = null;
  private Reference<Group> schemaGroupRef = null;

  // Controls whether the namespace is added to the names.
  private final boolean addNamespaceToNames;

  /**
   * Selects the port type to import; it also forms the service name, and ports whose binding
   * belongs to another port type are skipped.
   */
  private final QName portTypeName;

  /**
   * Konstruktor mit allen erforderlichen Informationen die im Importprozess benötigt werden.
   * 
   * @param scenario
   * @param composition
   * @param wsdlService
   * @param progressIndicator
   * @param portTypeName PortType, der importiert werden soll
   * @throws EpiBaseException
   */
  public ServiceBuilder(ProcessScenario scenario, WSDLComposition composition, WSDLService wsdlService,
      ProgressIndicator progressIndicator, boolean addNamespaceToNames, QName portTypeName) throws EpiBaseException {
    // Only stores the arguments; nothing is read from the scenario until prepare is called.
    this.portTypeName = portTypeName;
    this.scenario = scenario;
    this.composition = composition;
    this.wsdlService = wsdlService;
    this.progressIndicator = progressIndicator;
    this.addNamespaceToNames = addNamespaceToNames;
  }

  /**
   * Reads the public static TYPE_NAME field of the given class by reflection to find the
   * scenario's base group for that type; any failure in that lookup or in loading the group
   * becomes a TechnicalException. An existing element keeps its own group, and its message-type
   * and schema subgroups are searched for. Otherwise a new group named after service and port type
   * is made under the base group, with two subgroups. For example, service Weather and port type
   * WeatherPort give the group "Weather_WeatherPort".
   */
  private <T extends ScenarioElement> void initializeScenarioGroups(T owningElement, Class<T> ownigClass)
      throws EpiBaseException {
    Field typeName = null;
    ScenarioElementInfo<Group<T>> baseGroupRef = null;
    Group<T> parent = null;
    try {
      typeName = ownigClass.getField("TYPE_NAME");
      baseGroupRef = scenario.getBaseGroup((String) typeName.get(null), ownigClass);
      parent = scenario.load(baseGroupRef.getReference());
    } catch (Exception e) {
      throw new TechnicalException("Failed to infer type name", e, false);
    }

    // The base group is loaded in both branches but used only for a new group; a failed lookup
    // still aborts the update case.
    if (owningElement != null) {
      Group<?> serviceDelcGroup = scenario.load(owningElement.getGroup());
      serviceGroupRef = owningElement.getGroup();
      msgTypesGrpRef = findChildGroup(serviceDelcGroup, "MessageType");
      schemaGroupRef = findChildGroup(serviceDelcGroup, "XMLSchema");
    } else {
      Group serviceGroup = createGroup(wsdlService.getName().getLocalPart() + "_" + portTypeName.getLocalPart(), parent,
          "ServiceDeclaration");
      Group msgTypeGroup = createGroup("Messagetypes", serviceGroup, "MessageType");
      Group schemaGroup = createGroup("XMLSchema", serviceGroup, "XMLSchema");

      serviceGroupRef = serviceGroup.getReference();
      msgTypesGrpRef = msgTypeGroup.getReference();
      schemaGroupRef = schemaGroup.getReference();
    }
  }

  /**
   * Returns the first child Group whose member type equals typeName; when none matches, the
   * parent's own reference is returned, so message types or schemas then land directly in the
   * service group.
   */
  private Reference<Group> findChildGroup(Group parent, String typeName) {
    for (Iterator iterator = scenario.getInfos(parent.getReference()).iterator(); iterator.hasNext();) {
      ScenarioElementInfo<?> elementInfo = (ScenarioElementInfo<?>) iterator.next();
      if (elementInfo.getReference().getTypeName().equals("Group")) {
        Group child = (Group) scenario.load(elementInfo.getReference());
        if (typeName.equals(child.getMemberType())) {
          return child.getReference();
        }
      }
    }
    return parent.getReference();
  }

  public WSDLComposition getComposition() {
    return composition;
  }

  /**
   * New groups carry the auto-delete flag and are stored at once, so their references are valid
   * for the elements placed in them afterwards.
   */
  private Group createGroup(String groupName, Group parent, String typeName) throws EpiBaseException {
    Group group = scenario.create(Group.class);
    group.setAutoDeleteFlag(true);
    group.setGroup(parent);
    group.setMemberTypeName(typeName);
    group.setName(groupName);
    scenario.store(group);
    return group;
  }

  /**
   * Keyed by operation name; if two operations share a name, the later one replaces the earlier.
   */
  public void loadOperationMap(List<Reference<ServiceInterface>> operations) {
    for (Reference<ServiceInterface> serviceOperationRef : operations) {
      ServiceInterface serviceOperation = scenario.load(serviceOperationRef);
      operationMap.put(serviceOperation.getName(), serviceOperation);
    }
  };

  /**
   * Ermittelt alle im Szenario verwendeten Nachrichtentypen
   */
  public void loadReferencedMessageTypes() {
    progressIndicator.onProgressStart("Loading all referenced message types");
    // A set, so a message type used by several parameters is loaded only once.
    Set<Reference<MessageType>> usedMessages = new HashSet<Reference<MessageType>>();

    for (ServiceInterface serviceOperation : operationMap.values()) {
      for (Parameter parameter : serviceOperation.getParameter()) {
        // Only parameters of type message may have a messagetype annotated
        if (parameter.getType() == PropertyTypes.MESSAGE && parameter.getMessageType() != null) {
          usedMessages.add(parameter.getMessageType());
        }
      }
    }

    for (Reference<MessageType> msgTypeRef : usedMessages) {
      MessageType msgType = scenario.load(msgTypeRef);
      // Keyed by root name; two message types with the same root name keep only the last one
      // loaded.
      msgTypeMap.put(msgType.getMessageTypeRootName(), msgType);
    }

    progressIndicator.onProgressEnd(1);
  }

  /**
   * Ermittelt alle im Szenario verwendeten Schemadeklarationen und versucht diese zu laden und zu parsen.
   */
  public void loadReferencedSchemas() {
    progressIndicator.onProgressStart("Loading all referenced schema types from scenario");

    for (MessageType messageType : msgTypeMap.values()) {
      for (Reference<XMLSchema> schemaTypeRef : messageType.getReferencedSchemas()) {
        XMLSchema xmlSchema = scenario.load(schemaTypeRef);
        // Keys here are built from the target namespace alone, so two schemas with the same
        // namespace keep only the last one.
        schemaLocation.put(new SchemaKey(xmlSchema.getTargetNamespace()), xmlSchema);
      }
    }

    progressIndicator.onProgressEnd(1);
  }

  public MessageType lookupMessageType(QName msgType) {
    return msgTypeMap.get(msgType);
  }

  /**
   * Returns the port with the same name or a new, unattached PortImpl; the caller adds the new one
   * to the list, which lets a re-import update existing ports instead of duplicating them.
   */
  public PortImpl createOrFindPortImpl(List<PortImpl> ports, String portName) {
    for (PortImpl port : ports) {
      if (port.getPortName().equals(portName)) {
        return port;
      }
    }
    return new PortImpl();
  }

  public Port createOrFindPort(List<Port> ports, String portName) {
    for (Port port : ports) {
      if (port.getName().equals(portName)) {
        return port;
      }
    }
    return new Port();
  }

  /**
   * For a new declaration (null) only the groups are created and the maps stay empty; for an
   * update the existing operations, their message types and those types' schemas are loaded, in
   * that order, because each step reads the map the previous one filled.
   */
  public void prepare(ServiceDeclaration updateDeclaration) throws EpiBaseException {
    initializeScenarioGroups(updateDeclaration, ServiceDeclaration.class);
    if (updateDeclaration != null) {
      loadOperationMap(updateDeclaration.getOperations());
      loadReferencedMessageTypes();
      loadReferencedSchemas();
    }
  }

  public void prepare(ServiceProvider updateDeclaration) throws EpiBaseException {
    initializeScenarioGroups(updateDeclaration, ServiceProvider.class);
    if (updateDeclaration != null) {
      loadOperationMap(updateDeclaration.getSupportedOperations());
      loadReferencedMessageTypes();
      loadReferencedSchemas();
    }
  }

  public ServiceDeclaration createServiceDeclaration(ServiceDeclaration updateDeclaration, boolean isSubscriber,
      String importSource) throws EpiBaseException {
    ServiceDeclaration serviceDeclaration = null;
    if (updateDeclaration != null) {
      serviceDeclaration = updateDeclaration;
    } else {
      serviceDeclaration = scenario.create(ServiceDeclaration.class);
    }

    // The schema references are replaced, not merged, with every schema in schemaLocation.
    serviceDeclaration.clearSchemaReferences();
    for (XMLSchema schema : schemaLocation.values()) {
      serviceDeclaration.addSchemaReference(schema.getReference());
    }

    // TODO Setzen des Imports
    serviceDeclaration.setName(wsdlService.getName().getLocalPart() + "_" + portTypeName.getLocalPart());
    serviceDeclaration.setSubscriber(isSubscriber);
    serviceDeclaration.setImportSource(importSource);

    // Zugriff auf PortType
    WSDLPortType portType = composition.lookupPortType(portTypeName);
    serviceDeclaration.setPublicInterfaceName(portType.getName());
    // Operations are built before the port loop because createBinding resolves operation names
    // through operationMap, which createServiceInterface fills.
    serviceDeclaration.setOperations(createPortType(scenario, composition, portType));

    // Die Portelemente kommen doppelt vor, wenn man es mit mehreren Bindings zu tun hat
    List<Port> ports = serviceDeclaration.getPorts();
    // Every port of the WSDL service is visited; a binding shared by several ports is built once
    // thanks to the bindingMap cache in createBinding.
    for (WSDLPort portelem : wsdlService.getPorts()) {
      WSDLBinding wsdlBinding = composition.lookupBinding(portelem.getBinding());

      // Ports die nicht zum Binding des Operation passen werden übersprungen
      if (!wsdlBinding.getPortType().equals(portTypeName)) {
        progressIndicator.onProgressStart("Skipping port" + portelem.getName());
        continue;
      }
      progressIndicator.onProgressStart("Importing binding " + wsdlBinding.getName());
      
      // This check only reports a progress message; the binding is still imported below.
      if(!wsdlBinding.getBindingType().isProviderPossible()){
        progressIndicator.onProgressStart("Skipping binding " + wsdlBinding.getName() + ". It isn't supported by a service provider.");
      }
      
      // The existing binding of the same name, if any, lets createBinding keep method bindings
      // that are already configured.
      Binding myBinding = createBinding(wsdlBinding, serviceDeclaration.getBindingByName(wsdlBinding.getName()));
      progressIndicator.onProgressEnd(1);

      progressIndicator.onProgressStart("Importing port " + portelem.getName());

      // Reusing the port by name keeps its endpoint, which prepareEndpoint then updates instead of
      // replacing.
      Port myPort = createOrFindPort(ports, portelem.getName());
      myPort.setName(portelem.getName());
      myPort.setBinding(myBinding);

      prepareEndpoint(myPort, portelem);

      if (!ports.contains(myPort)) {
        ports.add(myPort);
      }

      progressIndicator.onProgressEnd(1);
    }
    // Bindings are taken from bindingMap, that is, every binding this builder has built so far.
    serviceDeclaration.setBindings(new ArrayList<Binding>(bindingMap.values()));
    serviceDeclaration.setPorts(ports);

    // serviceGroupRef comes from prepare; without a prior prepare call it is still null here.
    serviceDeclaration.setGroup(serviceGroupRef);
    scenario.store(serviceDeclaration);
    return serviceDeclaration;
  }

  public ServiceProvider createServiceProvider(ServiceProvider updateProvider, boolean isSubscriber, String importSource)
      throws EpiBaseException {
    ServiceProvider serviceProvider = null;
    if (updateProvider != null) {
      serviceProvider = updateProvider;
    } else {
      serviceProvider = scenario.create(ServiceProvider.class);
    }

    serviceProvider.clearSchemaReferences();
    for (XMLSchema schema : schemaLocation.values()) {
      serviceProvider.addSchemaReference(schema.getReference());
    }

    // TODO Setzen des Imports
    serviceProvider.setName(wsdlService.getName().getLocalPart() + "_" + portTypeName.getLocalPart());

    // Zugriff auf PortType
    WSDLPortType portType = composition.lookupPortType(portTypeName);
    serviceProvider.setPublicInterfaceName(portType.getName());
    // Unlike the declaration, the provider also records the namespace of the imported port type.
    serviceProvider.setNamespace(portTypeName.getNamespaceURI());
    serviceProvider.setSupportedOperations(createPortType(scenario, composition, portType));

    // Die Portelemente kommen doppelt vor, wenn man es mit mehreren Bindings zu tun hat
    List<PortImpl> ports = serviceProvider.getPorts();
    for (WSDLPort portelem : wsdlService.getPorts()) {
      WSDLBinding wsdlBinding = composition.lookupBinding(portelem.getBinding());

      // Ports die nicht zum Binding des Operation passen werden übersprungen
      if (!wsdlBinding.getPortType().equals(portTypeName)) {
        progressIndicator.onProgressStart("Skipping port" + portelem.getName());
        continue;
      }
      progressIndicator.onProgressStart("Importing binding " + wsdlBinding.getName());
      Binding myBinding = createBinding(wsdlBinding, serviceProvider.getBindingByName(wsdlBinding.getName()));
      progressIndicator.onProgressEnd(1);

      progressIndicator.onProgressStart("Importing port " + portelem.getName());

      PortImpl myPort = createOrFindPortImpl(ports, portelem.getName());
      myPort.setPortName(portelem.getName());
      myPort.setBinding(myBinding);

      // An endpoint implementation is created only when the port has none, so one configured on an
      // earlier import is kept unchanged.
      prepareDefaultEndpointImpl(myPort, portelem);

      if (!ports.contains(myPort)) {
        ports.add(myPort);
      }

      progressIndicator.onProgressEnd(1);
    }
    serviceProvider.setBindings(new ArrayList<Binding>(bindingMap.values()));
    serviceProvider.setPorts(ports);

    serviceProvider.setGroup(serviceGroupRef);
    scenario.store(serviceProvider);
    return serviceProvider;
  }

  /**
   * Copies each prefixed namespace declaration (xmlns:p) of the document's root element onto the
   * given element unless the element already declares that prefix, so the element still resolves
   * those prefixes when it is serialized on its own. The default declaration xmlns="..." has no
   * prefix and is not copied.
   */
  private void adjustNamespaces(Element element) {
    Document doc = element.getOwnerDocument();
    Element docElement = doc.getDocumentElement();
    NamedNodeMap nodeMap = docElement.getAttributes();
    for (int i = 0; i < nodeMap.getLength(); i++) {
      Attr attr = (Attr) nodeMap.item(i);
      if ("xmlns".equals(attr.getPrefix())) {
        String prefixedName = attr.getName();
        if (!element.hasAttribute(prefixedName)) {
          element.setAttributeNode((Attr) doc.importNode(attr, true));
        }
      }

    }
  }

  /**
   * Both xsd:import and xsd:include children are scanned; newly found schemas are appended to
   * schemaList.
   */
  private void analyzeSchema(SchemaReference schemaRoot, List<SchemaReference> schemaList, Set<URL> importSources)
      throws TechnicalException {
    analyzeNodeList(schemaRoot.getSchemaEntity(),
        schemaRoot.getSchemaData().getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "import"), schemaList,
        importSources, true);
    analyzeNodeList(schemaRoot.getSchemaEntity(),
        schemaRoot.getSchemaData().getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "include"), schemaList,
        importSources, false);
  }

  private URL makeURL(URL baseURL, String location) throws TechnicalException {
    if (baseURL == null) {
      return null;
    }
    try {
      return new URL(baseURL, location);
    } catch (MalformedURLException e) {
      throw new TechnicalException(e, false);
    }
  }

  /**
   * For each import or include with a schemaLocation, the referenced document is read once and
   * appended to schemaList as a new entry keyed by its URL. importSources holds the URLs already
   * loaded, so cyclic or repeated references are fetched only once. The namespace attribute of the
   * element is kept only for the error message; the entry takes the fetched document's own
   * targetNamespace.
   */
  private void analyzeNodeList(URL baseURL, NodeList nl, List<SchemaReference> schemaList, Set<URL> importSources,
      boolean isImport) throws TechnicalException {
    final int listLen = nl.getLength();

    for (int i = 0; i < listLen; i++) {
      Element importElement = (Element) nl.item(i);

      String referencedNamespace = importElement.getAttribute("namespace");
      String location = importElement.getAttribute("schemaLocation");
      // TODO: Schemas können inline deklariert werden und müssen separat behandelt werden

      // Sonderbehandlung für in-line deklarierte Schemas
      if (location == null || location.isEmpty()) {
        continue;
      } else {
        URL source = makeURL(baseURL, location);

        // Already loaded; skipping it stops import cycles between schemas.
        if (importSources.contains(source)) {
          continue;
        }

        if (location.length() == 0) {
          throw new TechnicalException(LocalizedStringRepository.get(
              "exception.failed_to_resolve_imported_schema:_{0}", new Object[] { referencedNamespace }), false);
        }

        InputStream in = null;
        Document doc = null;
        // Any failure in reading or parsing is reported with the resolved URL, and the whole
        // import stops.
        try {
          in = URLReader.readFromURLWithRedirect(source);
          doc = XMLHelper.getDocumentBuilder().parse(in);
          referencedNamespace = getTargetNamespace(doc.getDocumentElement());

        } catch (Exception e) {

          throw new TechnicalException(LocalizedStringRepository.get(
              "exception.failed_to_resolve_imported_schema_location:_{0}", new Object[] { source.toString() }), e,
              false);
        }

        SchemaReference entry = new SchemaReference(new SchemaKey(source), referencedNamespace, doc
            .getDocumentElement(), source);
        importSources.add(source);
        schemaList.add(entry);
      }
    }
  }

  public String getTargetNamespace(Element schemaElement) {
    return schemaElement.getAttribute("targetNamespace");
  }

  /**
   * Seeds the list with every types schema of the WSDL, keyed by namespace and given a distinct
   * entity URL made of the main URL plus "#0", "#1" and so on. The index loop rereads size on each
   * pass, so entries appended by analyzeSchema are analysed too, which yields the transitive
   * closure of imports and includes in breadth-first order.
   */
  private List<SchemaReference> findAllImports() throws TechnicalException {
    List<SchemaReference> schemaList = new ArrayList<SchemaReference>();
    Set<URL> locationSet = new HashSet<URL>();
    int posSchema =0;
    
    for (WSDLType type : composition.getAllTypes()) {
      schemaList.add(new SchemaReference(new SchemaKey(type.getNamespace()), type.getNamespace(), type.getContent(),makeURL(composition.getMainURL(), "#"+posSchema)));
      posSchema++;
    }
    
    for (int pos = 0; pos < schemaList.size(); pos++) {
      analyzeSchema(schemaList.get(pos), schemaList, locationSet);
    }
    return schemaList;
  }

  /**
   * Returns the part after the last "/" or, if there is none, after the last backslash;
   * "/x/y/types.xsd" gives "types.xsd". A separator at position 0 alone leaves the path unchanged,
   * since idx must be above 0.
   */
  private String makeResourceName(String path) {
    int idx = path.lastIndexOf("/");
    if (idx < 0) {
      idx = path.lastIndexOf("\\");
    }
    if (idx > 0) {
      return path.substring(idx + 1);
    }
    return path;
  }

  /**
   * Liefert das direkt im Szenario vorhandene XMLSchema anhand seines Namens.
   * 
   * @param name
   * @return
   */
  public XMLSchema findSchemaByName(String name) {
    return scenario.lookup(XMLSchema.class, name);
  }

  /**
   * Prefers the schema already mapped under this key; for a schema read from a URL it falls back
   * to a scenario schema named after the file, so re-importing updates that schema. An inline
   * schema with no mapping yields null, and importTypes then creates a new one.
   */
  public XMLSchema findSchemaForReload(SchemaKey schemaKey) {
    if (schemaLocation.containsKey(schemaKey)) {
      return schemaLocation.get(schemaKey);
    } else {
      if (!schemaKey.isInline()) {
        return findSchemaByName(makeResourceName(schemaKey.getSchemaEntity().getFile()));
      }
    }
    return null;
  }

  /**
   * Importiert alle im WSDL vorhandenen XMLSchema Deklarationen.
   * 
   * @throws EpiBaseException
   */
  public void importTypes() throws EpiBaseException {
    // Runs in two passes: the first decides for each schema whether to reuse or create it, names
    // it and maps it; the second serializes and stores the content.
    List<SchemaReference> allSchemaTypes = findAllImports();

    // Alle Schemas ins Szenario kopieren
    for (SchemaReference type : allSchemaTypes) {
      String namespace = type.getTargetNamespace();

      XMLSchema schema = findSchemaForReload(type.getSchemaKey());
      if (schema != null) {
        progressIndicator.onProgressStart("Reloading schema definition from " + type.getSchemaEntity());
      } else {
        progressIndicator.onProgressStart("Importing schema definition " + type.getSchemaEntity());
        schema = scenario.create(XMLSchema.class);
      }

      // Für in-line deklarierte Schemas wird ein Name vorgesehen
      if (type.getSchemaKey().isInline()) {
        schema.setName(namespace != null && namespace.length() != 0 ? namespace : "Default namespace");
        schema.setGroup(schemaGroupRef);
      } else {
        schema.setName(makeResourceName(type.getSchemaEntity().getFile()));
      }
      schema.setDescription("Import from wsdl");
      schemaLocation.put(type.getSchemaKey(), schema);
      progressIndicator.onProgressEnd(1);
    }

    // XMLSchema validation is switched off for the storing pass and switched on again in finally,
    // even when storing fails.
    ValidationService validationService = (ValidationService) ServiceRegistry.getServiceInstance("ValidationService",
        ValidationService.class);

    try {
      if (validationService != null) {
        validationService.disableValidation("XMLSchema");
      }

      // Alle Schemas Ins Szenario kopieren
      for (SchemaReference type : allSchemaTypes) {
        XMLSchema schema = schemaLocation.get(type.getSchemaKey());

        progressIndicator.onProgressStart("Preparing schema definition " + type.getSchemaKey());
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        try {
          // Namespace prefixes from the surrounding document must be copied before serializing, or
          // the stored schema would lose declarations it uses.
          adjustNamespaces(type.getSchemaData());
          // Inline schemas get the auto-delete flag; schemas from a URL do not.
          if (type.getSchemaKey().isInline()) {
            schema.setAutoDeleteFlag(true);
          }
          XMLHelper.writeNode(bOut, type.getSchemaData(), "UTF-8", true, "1.0", "yes");
          bOut.close();
        } catch (Exception e) {
          // Errors while serializing are ignored; whatever was written is stored
        }
        schema.setSchemaDefinition(bOut.toByteArray());
        scenario.store(schema);
        schemaLocation.put(type.getSchemaKey(), schema);
        progressIndicator.onProgressEnd(1);
      }
    } finally {
      if (validationService != null) {
        validationService.enableValidation("XMLSchema");
      }
    }
  }

  /**
   * With no handler for the binding type, the port is left without an endpoint; an existing
   * endpoint is updated from the WSDL port, otherwise a new one is created.
   */
  public void prepareEndpoint(Port port, WSDLPort wsdlPort) throws EpiBaseException {
    ServiceBindingHandler handler = BindingHelper.lookupHandler(port.getBinding().getBindingType());
    if (handler != null) {
      if (port.getEndpoint() != null) {
        handler.updateEndpointFromWSDL(wsdlPort, port.getEndpoint(), scenario);
      } else {
        port.setEndpoint(handler.createEndpointFromWSDL(wsdlPort, scenario));
      }
    }
  }

  public void prepareDefaultEndpointImpl(PortImpl port, WSDLPort wsdlPort) throws EpiBaseException {
    ServiceBindingHandler handler = BindingHelper.lookupHandler(port.getBinding().getBindingType());
    if (handler != null && port.getEndpointImpl() == null) {
      port.setEndpointImpl(handler.createDefaultEndpointImpl(port));
    }
  }

  /**
   * Returns the cached binding when one of this name was already built, so a second port on the
   * same binding shares it and its updateBinding argument is not used. Otherwise each WSDL method
   * binding is matched to its operation by name, an existing method binding for that operation is
   * reused from updateBinding, its protocol data is merged or replaced, and the binding handler
   * imports it.
   */
  public Binding createBinding(WSDLBinding wsdlBinding, Binding updateBinding) throws EpiBaseException {
    if (bindingMap.containsKey(wsdlBinding.getName())) {
      return bindingMap.get(wsdlBinding.getName());
    }

    Binding myBinding = new Binding();
    List<MethodBinding> methodBindings = new ArrayList<MethodBinding>();
    ServiceBindingHandler handler = BindingHelper.lookupHandler(wsdlBinding.getBindingType());

    myBinding.setName(wsdlBinding.getName());
    myBinding.setDescription("Imported from wsdl");
    myBinding.setBindingSpecific(wsdlBinding.getBindingSpecific());
    myBinding.setBindingType(wsdlBinding.getBindingType());

    for (WSDLMethodBinding methodBinding : wsdlBinding.getMethodBindings()) {
      // Resolves through operationMap, so an operation name not in the port type yields null.
      Reference<ServiceInterface> serviceOperation = findOperation(methodBinding.getOperationName());

      MethodBinding myMethodBinding = null;

      if (updateBinding != null) {
        myMethodBinding = updateBinding.getBinding(serviceOperation);
      }
      if (myMethodBinding == null) {
        myMethodBinding = new MethodBinding();
        myMethodBinding.setServiceOperation(findOperation(methodBinding.getOperationName()));
      }

      MethodBindingSpecific bindingSpecific = myMethodBinding.getProtocollData();
      // Existing protocol data is merged with the WSDL data; only when there is none is the WSDL
      // data taken as it is.
      if (bindingSpecific != null) {
        myMethodBinding.setProtocollData(bindingSpecific.updateMethodBindingSpecific(methodBinding.getProtocollData()));
      } else {
        myMethodBinding.setProtocollData(methodBinding.getProtocollData());
      }
      handler.importMethodBinding(scenario, this, myMethodBinding);
      methodBindings.add(myMethodBinding);
    }
    myBinding.setBindings(methodBindings);

    bindingMap.put(myBinding.getName(), myBinding);
    return myBinding;
  }

  /**
   * One operation reference per WSDL operation, in port-type order.
   */
  private List<Reference<ServiceInterface>> createPortType(ProcessScenario scenario, WSDLComposition composition,
      WSDLPortType portType) throws EpiBaseException {
    List<Reference<ServiceInterface>> operations = new ArrayList<Reference<ServiceInterface>>();
    for (WSDLOperation operation : portType.getOperations()) {
      operations.add(createServiceInterface(scenario, composition, operation));
    }
    return operations;
  }

  /**
   * Parses the stored schema bytes and returns its elementFormDefault; per DOM, a missing
   * attribute gives an empty string, which callers treat as not set.
   */
  private String getElementFormDefault(Reference<XMLSchema> refSchema, ProcessScenario scenario)
      throws TechnicalException {
    try {
      XMLSchema schema = scenario.load(refSchema);
      Document doc = XMLHelper.getDocumentBuilder().parse(new ByteArrayInputStream(schema.getContentBytes()));
      return doc.getDocumentElement().getAttribute("elementFormDefault");
    } catch (Exception e) {
      throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_xml_schema"), e, false);
    }
  }

  /**
   * Erstellt ein Document mit dem Datentyp als XML-Schema
   * 
   * @param typeName
   * @return
   * @throws TechnicalException
   */
  private Document createMessageForTypeRef(Reference<XMLSchema> refSchema, QName typeName, String namespace, String name)
      throws TechnicalException {
    Document doc = XMLHelper.getDocumentBuilder().newDocument();

    Element schema = doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:schema");
    schema.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
    schema.setAttribute("xmlns:typens", typeName.getNamespaceURI());
    // The wrapper inherits elementFormDefault from the referenced schema, so its local elements
    // are qualified the same way.
    String elementFormDefault = getElementFormDefault(refSchema, scenario);
    if (elementFormDefault != null && elementFormDefault.length() > 0) {
      schema.setAttribute("elementFormDefault", elementFormDefault);
    }

    Element include = doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:import");
    include.setAttribute("namespace", typeName.getNamespaceURI());
    include.setAttribute("schemaLocation", "orch:" + refSchema.getProcessScenarioID() + ":" + refSchema.getTypeName()
        + ":" + refSchema.getID());

    Element element = doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:element");
    element.setAttribute("type", "typens:" + typeName.getLocalPart());
    element.setAttribute("name", name);
    element.setAttribute("id", "e1");

    doc.appendChild(schema);
    schema.appendChild(include);
    schema.appendChild(element);

    return doc;
  }

  /**
   * Erstellt ein Document mit dem Element als XML-Schema
   * 
   * @param elementRef
   * @return
   * @throws TechnicalException
   */
  private Document createMessageForElement(Reference<XMLSchema> refSchema, QName elementRef) throws TechnicalException {
    Document doc = XMLHelper.getDocumentBuilder().newDocument();
    Element schema = doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:schema");
    schema.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");

    // If there is no ElementNamespace we need to write an element that contains no namespace at all.
    String typens = "";
    // With a namespace, the wrapper takes it as target namespace and binds it to the prefix
    // typens; without one, the ref stays unprefixed and so points to an element in no namespace.
    if (elementRef.getNamespaceURI() != null && elementRef.getNamespaceURI().length() > 0) {
      schema.setAttribute("targetNamespace", elementRef.getNamespaceURI());
      schema.setAttribute("xmlns:typens", elementRef.getNamespaceURI());
      typens = "typens:";
      schema.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "typens", elementRef.getNamespaceURI());
    }

    String elementFormDefault = getElementFormDefault(refSchema, scenario);
    if (elementFormDefault != null && elementFormDefault.length() > 0) {
      schema.setAttribute("elementFormDefault", elementFormDefault);
    }

    Element include = null;

    include = doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:import");
    include.setAttribute("namespace", elementRef.getNamespaceURI());
    include.setAttribute("schemaLocation", "orch:" + refSchema.getProcessScenarioID() + ":" + refSchema.getTypeName()
        + ":" + refSchema.getID());

    Element element = doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:element");
    element.setAttribute("ref", typens + elementRef.getLocalPart());
    element.setAttribute("id", "e1");

    doc.appendChild(schema);
    schema.appendChild(include);
    schema.appendChild(element);

    return doc;
  }

  /**
   * Maps one WSDL part to a parameter; it starts as ANY and stays so for an unknown built-in XSD
   * type. xsd:any becomes MESSAGE without a message type, and a known built-in type becomes its
   * translated base type. For other types and elements, the defining schema is found in
   * schemaLocation; a simple type becomes its base type, anything else becomes a stored
   * MessageType over a generated wrapper schema.
   */
  public Parameter preparePart(WSDLPart part, UsagePattern pattern) throws EpiBaseException {
    Parameter param = new Parameter(part.getName(), PropertyTypes.ANY, pattern);
    QName name = part.getTypeElement();

    if (name.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")) {
      if (name.getLocalPart().equals("any")) {
        param.setType(PropertyTypes.MESSAGE);
      } else {
        SimpleTypeDefInterface simpleTypeIF = TypeExpander.translateSimpleType(name.getLocalPart());
        if (simpleTypeIF != null) {
          param.setType(simpleTypeIF.getBaseType());
        }
      }

    } else {
      String targetNamespace = name.getNamespaceURI();
      SchemaKey targetSchema = null;

      // A part without a namespace is first searched in the namespace of the part's owner, then in
      // schemas without a namespace; the part's name is rewritten to that owner namespace.
      if (targetNamespace == null || targetNamespace.length() == 0) {
        targetNamespace = part.getOwner().getTargetNamespace();
        name = new QName(targetNamespace, name.getLocalPart());

        if (targetNamespace == null || targetNamespace.isEmpty()) {
          targetSchema = findSchemaReferenceForElementOrType("", part.isType(), name.getLocalPart());
        } else {
          targetSchema = findSchemaReferenceForElementOrType(targetNamespace, part.isType(), name.getLocalPart());

          if (targetSchema == null) {
            targetSchema = findSchemaReferenceForElementOrType("", part.isType(), name.getLocalPart());
          }
        }
      } else {
        targetSchema = findSchemaReferenceForElementOrType(targetNamespace, part.isType(), name.getLocalPart());
      }

      // No or more than one schema found
      if (targetSchema == null) {
        String msg = "Element "
            + name
            + " is possibly defined with no namespace. This is not valid according to the WSDL specification. ";
        // TODO: use a correct exception type.
        throw new ConfigurationException(msg);
      }

      ParsedSchema parsedSchema = getParsedSchema(targetSchema);
      XMLSchema schema = schemaLocation.get(targetSchema);

      // A named simple type maps to the base type of its definition when that is a built-in XSD
      // type, and to STRING otherwise; for example, a restriction of xsd:int gives the int base
      // type, and a restriction of another user type gives STRING.
      if (part.isType() && parsedSchema.lookupSimpleType(name.getLocalPart()) != null) {
        ContentDef contentDef = parsedSchema.lookupSimpleType(name.getLocalPart());
        BaseType baseType = PropertyTypes.STRING;

        if (contentDef.getBaseName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")) {
          SimpleTypeDefInterface simpleType = TypeExpander.translateSimpleType(contentDef.getBaseName()
              .getLocalPart());
          if (simpleType != null) {
            baseType = simpleType.getBaseType();
          }
        }

        param.setType(baseType);
      } else {
        Document doc = null;
        QName messageName = null;
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        // Erstelle temporär ein Dokument mit dem entsprechenden Schema
        if (part.isType()) {
          doc = createMessageForTypeRef(schema.getReference(), name, parsedSchema.getTargetNamespace(), part.getName());
          messageName = new QName(parsedSchema.getTargetNamespace(), part.getName());
        } else {
          doc = createMessageForElement(schema.getReference(), name);
          messageName = name;
        }
        try {
          XMLHelper.writeNode(bOut, doc);
        } catch (IOException e) {
          throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_message_type"), e,
              false);
        }

        // An existing message type with this root name is reused; initFrom below then overwrites
        // its content from the new wrapper schema.
        MessageType messageType = lookupMessageType(messageName);
        if (messageType == null) {
          messageType = scenario.create(MessageType.class);
          messageType.setAutoDeleteFlag(true);
          // With addNamespaceToNames, {urn:a}Order is named "{urn:a}Order"; otherwise just
          // "Order".
          if (addNamespaceToNames) {
            messageType.setName("{" + messageName.getNamespaceURI() + "}" + messageName.getLocalPart());
          } else {
            messageType.setName(messageName.getLocalPart());
          }
          messageType.setGroup(msgTypesGrpRef);
        }

        try {
          messageType.initFrom(bOut.toByteArray());
        } catch (Exception e) {
          throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_initialize_message_type"),
              e, false);
        }

        // MessageTypen werden hier sofort gespeichert und stehen dadurch sofort im Szenario
        scenario.store(messageType);
        // Storing at once and updating msgTypeMap lets later parts with the same root reuse this
        // message type.
        impTypeMap.add(messageType.getMessageTypeRootName());
        msgTypeMap.put(messageType.getMessageTypeRootName(), messageType);
        param.setType(PropertyTypes.MESSAGE);
        param.setMessageType(messageType.getReference());
      }
    }

    return param;
  }

  /**
   * Parsed schemas cached per key; the map holds keys weakly, so an entry may be dropped and the
   * schema parsed again.
   */
  private WeakHashMap<SchemaKey, ParsedSchema> parsedSchemas = new WeakHashMap<SchemaKey, ParsedSchema>();

  /**
   * Parses from the schema mapped under the key in schemaLocation and caches the result.
   */
  private ParsedSchema getParsedSchema(SchemaKey key) throws EpiBaseException {
    ParsedSchema parsedSchema = parsedSchemas.get(key);
    if (parsedSchema != null) {
      return parsedSchema;
    }
    parsedSchema = parseXMLSchema(schemaLocation.get(key));
    parsedSchemas.put(key, parsedSchema);
    return parsedSchema;
  }
  
  /**
   * Returns the keys of schemas whose target namespace equals the given one exactly, inline
   * schemas first, then schemas from URLs; within each group the order is the HashMap's iteration
   * order.
   */
  private List<SchemaKey> findRelevantSchemasNamespace(String namespace) throws EpiBaseException {
    List<SchemaKey> result = new ArrayList<SchemaKey>();

    //First all inline-Schemas
    for (SchemaKey key : schemaLocation.keySet()) {
      XMLSchema schema = schemaLocation.get(key);
      if (!key.isInline() || !schema.getTargetNamespace().equals(namespace)) {
        continue;
      }
      result.add(key);
    }

    //Then all non-inline schemas
    for (SchemaKey key : schemaLocation.keySet()) {
      XMLSchema schema = schemaLocation.get(key);
      if (key.isInline() || !schema.getTargetNamespace().equals(namespace)) {
        continue;
      }
      result.add(key);
    }
    
    return result;
  }
  
  

  /**
   * Find the schema for a specific element or type with a specific namespace
   * 
   * @param namespace The namespace
   * @param isType True if type should be found else false
   * @param name The name
   * @return A reference to the schema if found else null
   * @throws EpiBaseException
   */
  private SchemaKey findSchemaReferenceForElementOrType(String namespace, boolean isType, String name)
      throws EpiBaseException {

    // A single candidate is returned without checking that it defines the name; only with several
    // candidates is each parsed and searched.
    List<SchemaKey> relevantSchemas = findRelevantSchemasNamespace(namespace);

    if (relevantSchemas.isEmpty()) {
      return null;
    } else if (relevantSchemas.size() == 1) {
      return relevantSchemas.get(0);
    }

    // Check if the element or the type is defined in the found schemas
    for (SchemaKey key : findRelevantSchemasNamespace(namespace)) {
      ParsedSchema schema = getParsedSchema(key);

      if (!isType && schema.containsElementDef(name)) {
        return key;
      } else if (isType && schema.containsTypeDef(name)) {
        return key;
      }
    }

    return null;
  }

  /**
   * After parsing, the schema is registered with a navigator that resolves referenced schemas
   * through the scenario, and the registered form is returned.
   */
  private ParsedSchema parseXMLSchema(XMLSchema schema) throws EpiBaseException {
    SchemaParser parser = new SchemaParser(schema);

    ParsedSchema parsedSchema = parser.parseSchemaDefinition();

    ScenarioSchemaResolver schemaResolver = new ScenarioSchemaResolver(scenario);
    SchemaNavigator schemaNavigator = new SchemaNavigator(schemaResolver, ChildElementCollector.class);
    return schemaNavigator.registerSchema(parsedSchema.getTargetNamespace(), parsedSchema);
  }

  /**
   * Appends one parameter per part, in the message's part order.
   */
  public void prepareParts(List<Parameter> parameters, WSDLMessage message, UsagePattern pattern)
      throws EpiBaseException {
    for (WSDLPart part : message.getParts()) {
      parameters.add(preparePart(part, pattern));
    }
  }

  /**
   * Reuses the operation of the same name loaded by prepare, or creates one; its parameters are
   * always rebuilt, inputs before outputs. A missing input or output message contributes no
   * parameters. The operation is stored and put back into operationMap so that findOperation, used
   * by createBinding, finds newly created operations.
   */
  private Reference<ServiceInterface> createServiceInterface(ProcessScenario scenario, WSDLComposition composition,
      WSDLOperation operation) throws EpiBaseException {
    ServiceInterface serviceInterface = null;
    List<Parameter> parameters = new ArrayList<Parameter>();

    if (operationMap.containsKey(operation.getName())) {
      progressIndicator.onMessage(1, "Updating service operation: " + operation.getName());
      serviceInterface = operationMap.get(operation.getName());
    } else {
      serviceInterface = scenario.create(ServiceInterface.class);
      progressIndicator.onMessage(1, "Creating service operation: " + operation.getName());
      serviceInterface.setName(operation.getName());
    }

    serviceInterface.setExchangePattern(operation.getMep());
    serviceInterface.setAutoDeleteFlag(true);

    if (operation.getInput() != null) {
      WSDLMessage message = composition.lookupMessage(operation.getInput());
      prepareParts(parameters, message, UsagePattern.INPUT);
    }

    if (operation.getOutput() != null) {
      WSDLMessage message = composition.lookupMessage(operation.getOutput());
      prepareParts(parameters, message, UsagePattern.OUTPUT);
    }

    serviceInterface.setParameter(parameters);

    scenario.store(serviceInterface);

    operationMap.put(serviceInterface.getName(), serviceInterface);

    return serviceInterface.getReference();
  }

  /**
   * Returns null for a name that no imported or loaded operation carries.
   */
  public Reference<ServiceInterface> findOperation(String operation) {
    if (operationMap.containsKey(operation)) {
      return operationMap.get(operation).getReference();
    }
    return null;
  }
}
