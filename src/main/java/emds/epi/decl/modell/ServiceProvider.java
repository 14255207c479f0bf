/*
 * Describes a service provider in a process scenario: its public provider and interface names, an
 * optional service declaration, and its operations, mappings, bindings, ports and schema
 * references. When the interface name or operation list is not set locally, the getters load the
 * declaration from the scenario through the PersistenceService found in the ServiceRegistry.
 * Reference-collection methods walk the local lists and delegate to each mapping, binding and
 * port, so the scenario can learn everything the provider depends on. Renaming the element keeps
 * the local part of the public provider name in step with the element name.
 */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.service.Binding;
import emds.epi.decl.service.PortImpl;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Definition of a service provider.
 * <p> 
 *
 */
public class ServiceProvider extends ScenarioElementImpl implements InterfaceInquiry {
  
  //The public logger used for the EPI
  public static Logger logger = Logger.getLogger("emds.epi");

  /**
   * Type key returned by getType; the same string for every provider.
   */
  public final static String TYPE_NAME = "ServiceProvider";
  
  /**
   * Null until setNamespace is called; setName only rewrites the local part of an existing value
   * and never creates one.
   */
  private QName publicProviderName;

  /**
   * When null, getPublicInterfaceName fills it from the service declaration and caches the result
   * here.
   */
  private QName publicInterfaceName;
  
  /**
   * Optional declaration; when set, it supplies the supported interfaces and the fallback values
   * for interface name and operations.
   */
  private Reference<ServiceDeclaration> serviceDelaration;
  
  private List<ServiceMapping> serviceMappings;

  private Set<NamedReference<Role>> roles;

  private int authMethod;

  private boolean isPublicService;

  private boolean allowWSDLWithoutSecurity;

  private NamedReference<Credential> trustedSigner;

  /**
   * Selects the model type published by setInfoProperties: true gives CALLBACK_IMPL, false gives
   * SERVICE_IMPL.
   */
  private boolean subscriberImpl;
  
  private boolean categoryProcess;

  private List<Reference<ServiceInterface>> supportedOperations;

  private List<Binding> bindings;

  private List<PortImpl> ports;
  
  /**
   * Schema references are reported by getReferenceElements but are not counted among the owned
   * elements.
   */
  private List<Reference<XMLSchema>> schemas = new ArrayList<Reference<XMLSchema>>();
  
  private String defaultAction;

  /**
   * Create a stub for the provider
   */
  public ServiceProvider(String processSenarioID, long ID) {
    super(processSenarioID, ID);
    // Operations, bindings and ports start as empty lists, so getSupportedOperations consults the
    // declaration only after setSupportedOperations stores null.
    supportedOperations = new ArrayList<Reference<ServiceInterface>>();
    bindings = new ArrayList<Binding>();
    ports = new ArrayList<PortImpl>();
  }

  @Override
  public String getType(){
    return TYPE_NAME;
  }

  @Override
  public Reference<ServiceProvider> getReference() {
    return new Reference<ServiceProvider>(this);
  }
  
  /**
   * list of inner elements:<br>
   * - the supported operations
   */
  @Override
  public List<Reference<?>> getOwnedElements(ProcessScenarioReader scenario) {
    // Returns a new list, so callers can change it without altering the provider; only operations
    // count as owned, not schemas, bindings or ports.
    return new ArrayList<Reference<?>>(supportedOperations);
  }

  /**
   *  If the name is changed the change must be performed in the public provider
   *  name too.
   */
  @Override
  public void setName(String name) {
    super.setName(name);
    // Keeps the namespace and replaces only the local part, e.g. {urn:a}Old renamed to New becomes
    // {urn:a}New.
    if(publicProviderName!=null)publicProviderName=new QName(publicProviderName.getNamespaceURI(),name);
  }
  
  
  public void addSchemaReference(Reference<XMLSchema> schemaReference){
    // Creates the list on demand so adding never fails on a null list.
    if(schemas==null) schemas = new ArrayList<Reference<XMLSchema>>();
    schemas.add(schemaReference);
  }
  
  public void clearSchemaReferences(){
    if(schemas!=null)
      schemas.clear();
  }
  
  public QName getPublicInterfaceName() {
    // Loads only when no name is stored and a declaration exists; the scenario comes from the
    // registered PersistenceService, and the declaration's name is kept in the field so later
    // calls skip the load.
    if(publicInterfaceName==null&&serviceDelaration!=null){
      PersistenceService persistenceService;
      try {
        persistenceService = (PersistenceService)ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        ProcessScenario scenario = persistenceService.getProcessScenario(getProcessScenarioID());
        ServiceDeclaration serviceDecl = scenario.load(serviceDelaration);
        publicInterfaceName=serviceDecl.getPublicInterfaceName();
      } catch (EpiBaseException e) {
        // A failed load is logged, not thrown, so the method returns null and the next call tries
        // again.
        logger.log(Level.SEVERE, "couldn't load data from scenario "+getProcessScenarioID(), e);
      } 
    }
    return publicInterfaceName;
  }

  public void setPublicInterfaceName(QName publicInterfaceName) {
    this.publicInterfaceName = publicInterfaceName;
  }
  
  public QName getPublicProviderName() {
    return publicProviderName;
  }

  public void setNamespace(String namespace) {
    // Builds the QName from the current element name, so the name should be set first; later
    // renames only adjust this QName.
    this.publicProviderName = new QName(namespace, name);
  }

  public Reference<ServiceDeclaration> getServiceDeclaration() {
    return serviceDelaration;
  }

  public void setServiceDeclaration(Reference<ServiceDeclaration> serviceDeclaration) {
    serviceDelaration = serviceDeclaration;
  }

  public List<ServiceMapping> getServiceMappings() {
    return serviceMappings;
  }

  public void setServiceMappings(List<ServiceMapping> serviceMappings) {
    this.serviceMappings = serviceMappings;
  }

  @Override
  public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
    // Adds the superclass's references, then the declaration, operations and schemas directly,
    // then whatever each mapping and binding reports; a null part contributes nothing.
    super.getReferenceElements(scenario, referenceList);
    if(serviceDelaration!=null)referenceList.add(serviceDelaration);
    if (supportedOperations != null) {
      for (Reference<ServiceInterface> serviceInterface : supportedOperations) {
        referenceList.add(serviceInterface);
      }
    }
    if(schemas!=null) referenceList.addAll(schemas);
    if(serviceMappings!=null){
      for (ServiceMapping mapping : serviceMappings) {
        mapping.getReferenceElements(scenario, referenceList);
      }
    }
    if (bindings != null) {
      for (Binding binding: bindings) {
        binding.getReferenceElements(scenario, referenceList);
      }
    }
  }
  
  @Override
  public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
    // Beyond the superclass's named references, only the ports contribute here.
    super.getNamedReferences(scenario, referenceList);
    if (ports != null) {
      for (PortImpl port : ports) {
        port.getNamedReferences(scenario, referenceList);
      }
    }
  }

  /**
   * Returns the interfaces of the service declaration if one is set, otherwise the supported operations.
   */
  @Override
  public List<Reference<ServiceInterface>> getSupportedInterfaces(ProcessScenarioReader reader) {
    // The declaration is loaded through the given reader, and its interfaces replace the local
    // operations entirely.
    if(serviceDelaration!=null){
      ServiceDeclaration decl = reader.load(serviceDelaration);
      return decl.getSupportedInterfaces(reader);
    }
    return getSupportedOperations();
  }

  @Override
  public Reference<ServiceInterface> getDefaultOperation() {
    // No default operation is offered; callers get null.
    return null;
  }

  public List<Reference<ServiceInterface>> getSupportedOperations() {
    // Falls back to the declaration only when the local list is null; the loaded list is returned
    // but not stored, so each such call loads again.
    if(supportedOperations == null&&serviceDelaration!=null){
      PersistenceService persistenceService;
      try {
        persistenceService = (PersistenceService)ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        ProcessScenario scenario = persistenceService.getProcessScenario(getProcessScenarioID());
        ServiceDeclaration serviceDecl = scenario.load(serviceDelaration);
        return serviceDecl.getOperations();
      } catch (EpiBaseException e) {
        logger.log(Level.SEVERE, "couldn't load data from scenario "+getProcessScenarioID(), e);
        // On a load failure it logs and returns an empty list rather than null.
        return new ArrayList<Reference<ServiceInterface>>();
      } 
    }
    return supportedOperations;
  }


  public void setSupportedOperations(List<Reference<ServiceInterface>> supportedOperations) {
    this.supportedOperations = supportedOperations;
  }

  public List<Reference<ServiceInterface>> getClonedSupportedOperations() {
    // Shallow copy: the list is new but holds the same Reference objects.
    return new ArrayList<Reference<ServiceInterface>>(getSupportedOperations());
  }

  public List<Binding> getBindings() {
    // Created on demand, so the returned live list can be filled even after setBindings(null).
    if (bindings == null) bindings = new ArrayList<Binding>();
    return bindings;
  }

  public void setBindings(List<Binding>bindings) {
    this.bindings = bindings;
  }
  
  public List<PortImpl> getPorts() {
    // Created on demand, like the bindings list.
    if (ports == null) ports = new ArrayList<PortImpl>();
    return ports;
  }

  public void setPorts(List<PortImpl>ports) {
    this.ports = ports;
  }

  public boolean isSubscriberImpl() {
    return subscriberImpl;
  }

  public void setSubscriberImpl(boolean subscriberImpl) {
    this.subscriberImpl = subscriberImpl;
  }

  /**
   *  @return true if this is a category process.
   */
  public boolean isCategoryProcess() {
    return categoryProcess;
  }

  public void setCategoryProcess(boolean categoryProcess) {
    this.categoryProcess = categoryProcess;
  }

  /**
   * Property key and its two values written by setInfoProperties.
   */
  public static final String MODELL_TYPE = "ServiceModellType"; 
  public static final String SERVICE_IMPL = "ServiceProvider.Service"; 
  public static final String CALLBACK_IMPL = "ServiceProvider.Callback"; 

  @Override
  public boolean setInfoProperties(ScenarioElementInfo info){
    boolean changed = super.setInfoProperties(info);
    // Returns true if either the superclass or this property reported a change, e.g. switching
    // subscriberImpl from false to true moves the value from SERVICE_IMPL to CALLBACK_IMPL and
    // yields true.
    if(info.setProperty(MODELL_TYPE,(isSubscriberImpl()? CALLBACK_IMPL : SERVICE_IMPL))) changed=true;
    return changed;
  }
  
  public List<Binding> getClonedBindings() throws EpiBaseException{
    List<Binding> result = new ArrayList<Binding>();
    try{
      // Each binding is cloned; if any one refuses cloning, no partial list is returned and a
      // TechnicalException with the localized message is thrown.
      for (Binding binding : bindings) {
        result.add((Binding) binding.clone());
      }
      return result;
    } catch (CloneNotSupportedException e) {
      throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_make_a_deep_copy_of_the_bindings"), e, false);
    }
  }
  
  public Binding getBindingByName(QName bindingName) {
    // Linear search comparing qualified names with equals; returns the first match, or null if
    // none matches.
    for (Binding binding : bindings) {
      if (binding.getName().equals(bindingName)) {
        return binding;
      }
    }
    return null;
  }

  public String getDefaultAction() {
    return defaultAction;
  }

  public void setDefaultAction(String defaultAction) {
    this.defaultAction = defaultAction;
  }

}
