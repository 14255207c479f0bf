/*
 * Models a service endpoint in a process scenario: the operations it supports as ServiceInterface
 * references, its bindings, ports, schema references, an optional public interface name, and
 * whether it is subscribed to rather than implemented. Reference collection walks schemas,
 * operations, ports and bindings so the scenario can find everything the declaration depends on.
 * The role is published to the element info as SubscriberEndpoint or ServiceEndpoint. The setters
 * store lists as given, including null, which is why several accessors re-create an empty list
 * before use.
 */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.service.Binding;
import emds.epi.decl.service.Port;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class ServiceDeclaration extends ScenarioElementImpl implements InterfaceInquiry
{
    public static final String TYPE_NAME = "ServiceDeclaration";
    
    public static final String ROLE_ENDPOINT_SUBSCRIBER="SubscriberEndpoint";
    public static final String ROLE_ENDPOINT_SERVICE="ServiceEndpoint";

    /**
     * Live list of operation references; getOperations and getSupportedInterfaces hand this exact
     * list out, while getOwnedElements and getClonedOperations return copies.
     */
    private List<Reference<ServiceInterface>> supportedOperations = new ArrayList<>();
    private List<Binding> bindings = new ArrayList<>();
    private List<Port> ports = new ArrayList<>();
    private List<Reference<XMLSchema>> schemas = new ArrayList<>();
    private QName publicInterfaceName;
    /**
     * if omitted or false; service implemented in this process scenario.
     * if true; the service is not implemented here but subscribed to. 
     */
    private boolean isSubscriber;
    /**
     * ref. to parent, if imported from extern process scenario
     */
    private String importSource;

    public static final String MODELL_TYPE = "ServiceDeclarationType";

    public ServiceDeclaration(String processSenarioID, long ID)
    {
        super(processSenarioID, ID);
    }

    public String getType()
    {
        return TYPE_NAME;
    }

    public Reference<ServiceDeclaration> getReference()
    {
        return new Reference<ServiceDeclaration>(this);
    }
    

    @Override
    public boolean setInfoProperties(ScenarioElementInfo info)
    {
        boolean changed = super.setInfoProperties(info);
        if (info.setProperty(MODELL_TYPE, (this.isSubscriber?ROLE_ENDPOINT_SUBSCRIBER:ROLE_ENDPOINT_SERVICE))){
            changed = true;
        }
        return changed;
    }

    /**
     * Returns a new list holding the operation references, so callers may modify it without
     * touching supportedOperations.
     */
    public List<Reference<?>> getOwnedElements(ProcessScenarioReader scenario)
    {
        return new ArrayList<Reference<?>>(supportedOperations);
    }

    
    /**
     * Re-creates the schema list when a setter-free path left it null, so adding always succeeds.
     */
    public void addSchemaReference(Reference<XMLSchema> schemaReference)
    {
        if (this.schemas == null){
            this.schemas = new ArrayList<Reference<XMLSchema>>();
        }
        this.schemas.add(schemaReference);
    }

    public void clearSchemaReferences()
    {
        if (schemas != null){
            this.schemas.clear();
        }
    }

    public List<Reference<ServiceInterface>> getOperations()
    {
        return supportedOperations;
    }
    public List<Reference<ServiceInterface>> getClonedOperations()
    {
        return new ArrayList<Reference<ServiceInterface>>(supportedOperations);
    }
    public void setOperations(List<Reference<ServiceInterface>> operations)
    {
        this.supportedOperations = operations;
    }

    public QName getPublicInterfaceName()
    {
        return publicInterfaceName;
    }

    public void setPublicInterfaceName(QName publicInterfaceName)
    {
        this.publicInterfaceName = publicInterfaceName;
    }

    /**
     * Appends in a fixed order: superclass references, schemas, operations, then whatever each
     * port and each binding contributes; null lists are skipped.
     */
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
    {
        super.getReferenceElements(scenario, referenceList);

        if (this.schemas != null){
            referenceList.addAll(schemas);
        }
        if (supportedOperations != null){
            referenceList.addAll(this.supportedOperations);
        }
        if (this.ports != null){
            for (Port port : ports){
                port.getReferenceElements(scenario, referenceList);
            }
        }
        if (this.bindings != null){
            for (Binding binding : bindings){
                binding.getReferenceElements(scenario, referenceList);
            }
        }
    }
    
    @Override
    public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList)
    {
        super.getNamedReferences(scenario, referenceList);
        if (this.ports != null)
        {
            for (Port port : ports){
                port.getNamedReferences(scenario, referenceList);
            }
        }
    }

    /**
     * Ignores the reader and returns the live operation list.
     */
    public List<Reference<ServiceInterface>> getSupportedInterfaces(ProcessScenarioReader reader)
    {
        return supportedOperations;
    }
    
    /**
     * Returning null obliges callers to name an operation explicitly when addressing this
     * declaration.
     */
    public Reference<ServiceInterface> getDefaultOperation()
    {
        // no default, this service declaration must be requested by operation ref
        return null;
    }
    
    //*****************************************************************
    //*****************************************************************
    //* BINDING Management
    
    public List<Binding> getBindings()
    {
        if (this.bindings == null){
            this.bindings = new ArrayList<Binding>();
        }
        return bindings;
    }

    /**
     * Keeps only bindings whose binding type allows a provider and clones each one, so callers can
     * alter the copies freely; a CloneNotSupportedException is rethrown as a TechnicalException
     * with a localized message.
     */
    public List<Binding> getClonedBindingsProvider() throws EpiBaseException
    {
        List<Binding> result = new ArrayList<Binding>();
        try
        {
            for (Binding binding : bindings){
                if (binding.getBindingType().isProviderPossible()){
                    result.add((Binding)binding.clone());
                }
            }
            return result;
        }
        catch (CloneNotSupportedException e)
        {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_make_a_deep_copy_of_the_bindings"), e, false);
        }
        
    }

    /**
     * Returns the first binding whose QName equals name, or null; name must be non-null because
     * equals is invoked on it.
     */
    public Binding getBindingByName(QName name)
    {
        for (Binding binding : bindings){
            if (name.equals(binding.getName())){
                return binding;
            }
        }
        return null;
    }
    
    public void setBindings(List<Binding> bindings)
    {
        this.bindings = bindings;
    }

    //*****************************************************************
    //*****************************************************************
    //* PORT Management
    
    public List<Port> getPorts()
    {
        if (ports == null){
            ports = new ArrayList<Port>();
        }
        return ports;
    }

    public void setPorts(List<Port> ports)
    {
        this.ports = ports;
    }

    /**
     * Returns the first port whose name equals portName, or null when no port matches.
     */
    public Port getPortByName(String portName)
    {
        for (Port port : ports){
            if (port.getName().equals(portName)){
                return port;
            }
        }
        return null;
    }


    public boolean isSubscriber()
    {
        return isSubscriber;
    }

    public void setSubscriber(boolean isSubscriber)
    {
        this.isSubscriber = isSubscriber;
    }

    public String getImportSource()
    {
        return importSource;
    }

    public void setImportSource(String importSource)
    {
        this.importSource = importSource;
    }

}
