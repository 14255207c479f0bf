/*
 * Models a service interface inside a process scenario, holding an exchange pattern, a parameter
 * list split into request and response parts by filters, error parameters, an optional public
 * QName and an optional reference to a parent interface it extends. When a parent reference is
 * set, getName, getExchangePattern and getParameter load the parent through the PersistenceService
 * from ServiceRegistry and the scenario reader for this element's scenario ID. getParameter then
 * puts the parent's parameters before the local ones. The copy and import methods pass parameter
 * lists through TypeHelper.cloneParameterList and assign references and the QName directly.
 */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * A request contains input parameters and a response or error output parameter.
 * A Description contains all information that can be described in Quality of Service parameters.
 * Nothing handling protocol specific details.
 */
public class ServiceInterface extends ScenarioElementImpl implements ImportableScenarioElement
{
    /**
     * Used by getName to log a failed parent load before it falls back to the element's own name.
     */
    public static Logger logger = Logger.getLogger("emds.epi");
    
    /**
     * Info property set to PUBLIC when the interface has a public name.
     */
    public static final String ACCESS_PROP = "ACCESS";
    /**
     * Property value
     */
    public static final String ACCESS_PUBLIC_VAL = "PUBLIC";
    
    public static final String TYPE_NAME = "ServiceInterface";
    
    public static final String DEFAULT_INTERFACE = "DEFAULT_INTERFACE";
    public static final String DERIVED_INTERFACE = "DERIVED_INTERFACE";
    
    private ServiceExchangePattern exchangePattern = null;
    private List<Parameter> parameters = null;
    private List<Parameter> errorParameters = null;
    private QName publicInterfaceName = null;
    /**
     * When non-null, the name, exchange pattern and parameter list are resolved from the
     * referenced parent instead of local state alone.
     */
    private Reference<ServiceInterface> extendedInterface = null;
    /**
     * Applied to local parameter names only inside getParameter, and only when the prefix is
     * non-empty.
     */
    private String extendedNamePrefix = null;
    
    public ServiceInterface(String processSenarioID, long ID)
    {
        super(processSenarioID, ID);
    }

    public boolean supportsCopy()
    {
        return true;
    }
    
    
    /**
     * The target's description becomes "copy of " plus the source name, for example "copy of
     * Order" when the name is "Order".
     */
    public void copyState(ServiceInterface target)
    {
        target.name = name;
        target.description = "copy of "+name;
        target.exchangePattern = exchangePattern;
        target.parameters = TypeHelper.cloneParameterList(parameters);
        target.errorParameters = TypeHelper.cloneParameterList(errorParameters);
        target.extendedInterface = extendedInterface;
        target.extendedNamePrefix = extendedNamePrefix;
        target.publicInterfaceName = publicInterfaceName;
    }
    /**
     * Unlike copyState, this leaves the target's name, description and name prefix untouched.
     */
    public void copyStateSignal(ServiceInterface target)
    {
        target.exchangePattern = exchangePattern;
        target.parameters =TypeHelper. cloneParameterList(parameters);
        target.errorParameters = TypeHelper.cloneParameterList(errorParameters);
        target.extendedInterface = extendedInterface;
        target.publicInterfaceName = publicInterfaceName;
    }

    /**
     * A loaded parent's pattern always wins, and the call recurses up the extension chain. The
     * local pattern is used only when there is no parent reference or the parent can't be loaded.
     * A load failure surfaces as a RuntimeException from getParentInterface.
     */
    public ServiceExchangePattern getExchangePattern()
    {
        ServiceInterface parent = extendedInterface != null ? getParentInterface() : null;
        if (parent != null){
            return parent.getExchangePattern();
        }
        return exchangePattern;
    }

    /**
     * Returns the name of the Interface. If the interface extends another interface, the name of that
     * parent interface is returned; otherwise the name attribute of the scenario element is returned.
     */
    public String getName()
    {
        // Failures here only log and fall back to the own name. A reference whose parent can't be
        // found yields DERIVED_INTERFACE plus the ID, so ID 7 gives "DERIVED_INTERFACE7".
        if (extendedInterface != null)
        {
            try
            {
                PersistenceService persistenceService = (PersistenceService)ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
                ProcessScenarioReader scenarioReader = persistenceService.getProcessScenarioReader(getProcessScenarioID());
                if (scenarioReader == null)
                {
                    return super.getName();
                }
                ServiceInterface parent = scenarioReader.load(extendedInterface);
                if (parent == null){
                    return ServiceInterface.DERIVED_INTERFACE+extendedInterface.getID();
                }
                return parent.getName();
            }
            catch (EpiBaseException e)
            {
                logger.log(Level.SEVERE, "couldn't load data from scenario "+getProcessScenarioID(), e);
            }
            
        }
        return super.getName();
    }

    public void setExchangePattern(ServiceExchangePattern exchangePattern)
    {
        this.exchangePattern = exchangePattern;
    }

    public List<Parameter> getRequestParameters()
    {
        // Filters the combined list from getParameter, so inherited parameters are included.
        List<Parameter> requestParameters = TypeHelper.filterParameters(getParameter(), TypeHelper.INPUT_FILTER, false);
        return requestParameters;
    }

    public List<Parameter> getResponseParameters()
    {
        return TypeHelper.filterParameters(getParameter(), TypeHelper.OUTPUT_FILTER, false);
    }
    

    public List<Parameter> getErrorParameters()
    {
        return errorParameters;
    }

    public void setParameter(List<Parameter> filterData)
    {
        // Stores the filtered result, not the list that was passed in.
        this.parameters = TypeHelper.filterParameters(filterData, TypeHelper.SERVICE_INTERFACE, true);
    }
    
    
    /**
     * Only the locally declared parameters, without the parent's parameters or the name prefix.
     */
    public List<Parameter> getLocalParameter()
    {
        return this.parameters;
    }
    
    /**
     * Callers check extendedInterface first. The result is null when there is no reader or the
     * load finds nothing, and an EpiBaseException is rethrown unchecked.
     */
    private ServiceInterface getParentInterface()
    {
        try
        {
            PersistenceService persistenceService = (PersistenceService)ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
            ProcessScenarioReader scenarioReader = persistenceService.getProcessScenarioReader(getProcessScenarioID());
            ServiceInterface serviceInterface = scenarioReader == null ? null : scenarioReader.load(extendedInterface);
            return serviceInterface;
        }
        catch (EpiBaseException e)
        {
            throw new RuntimeException("Failed to load service interface", e);
        } 
    }
    /**
     * Null only when no parent is referenced. An unloadable parent gives an empty list, so the
     * addAll call in getParameter never receives null.
     */
    public List<Parameter> getSuperParameter()
    {
        if (extendedInterface != null){
            ServiceInterface parent = getParentInterface();
            return parent == null ? new ArrayList<Parameter>() : parent.getParameter();
        }
        return null;
    }
    
    /**
     * the returned list must never be modified.
     */
    public List<Parameter> getParameter()
    {
        // With a parent, a fresh list is built with the parent's parameters first, then the local
        // ones. With prefix "ext_", a local parameter "id" is named "ext_id". The rename acts on
        // the elements that cloneParameterList returns.
        if (extendedInterface != null){
            ArrayList<Parameter> result = new ArrayList<Parameter>();
            result.addAll(getSuperParameter());
            if (extendedNamePrefix != null && extendedNamePrefix.length() > 0)
            {
                for (Parameter paramExt : TypeHelper.cloneParameterList(parameters)){
                    paramExt.setName(extendedNamePrefix+paramExt.getName());
                    result.add(paramExt);
                }
            }
            else
            {
                result.addAll(parameters);
            }
            return result;
        }
        // Without a parent, the stored field itself is returned, which is why callers must not
        // modify it.
        return this.parameters;
    }

    public void setErrorParameters(List<Parameter> errorParameters)
    {
        this.errorParameters = errorParameters;
    }

    public String getType()
    {
        return TYPE_NAME;
    }

    public Reference<ServiceInterface> getReference()
    {
        return new Reference<ServiceInterface>(this);
    }
    
    /**
     * Collects message-type references of local and error parameters plus the parent reference,
     * without removing duplicates. The parent's own parameters are not visited.
     */
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
    {
        if ( parameters != null){
            for (Parameter parameter : parameters){
                if (parameter.getMessageType() != null)
                {
                    referenceList.add(parameter.getMessageType());
                }
                
            }
        }
        if ( errorParameters != null){
            for (Parameter parameter : errorParameters){
                if (parameter.getMessageType() != null)
                {
                    referenceList.add(parameter.getMessageType());
                }
                
            }
        }
        if (this.extendedInterface != null)
        {
            referenceList.add(extendedInterface);
        }
    }

    public boolean isPublicInterface()
    {
        // Public status depends only on whether a QName is set. setInfoProperties reports it as
        // ACCESS=PUBLIC.
        return publicInterfaceName != null;
    }

    public QName getPublicSignalName()
    {
        return publicInterfaceName;
    }

    public void setPublicSignalName(QName publicInterfaceName)
    {
        this.publicInterfaceName = publicInterfaceName;
    }
    
    @Override
    public boolean setInfoProperties(ScenarioElementInfo info)
    {
        // Reports a change whenever a public name exists, even if the property already held
        // PUBLIC.
        boolean changed = super.setInfoProperties(info);
        if (publicInterfaceName != null){
            info.setProperty(ACCESS_PROP, ACCESS_PUBLIC_VAL);
            changed = true;
        }
        return changed;
    }

    public Reference<ServiceInterface> getExtendedInterface()
    {
        return extendedInterface;
    }

    public void setExtendedInterface(Reference<ServiceInterface> extendedInterface)
    {
        this.extendedInterface = extendedInterface;
    }

    public String getExtendedNamePrefix()
    {
        return extendedNamePrefix;
    }

    public void setExtendedNamePrefix(String extendedNamePrefix)
    {
        this.extendedNamePrefix = extendedNamePrefix;
    }
    
    
    /**
     * Only one level is resolved. The parent's own extension is not followed.
     */
    public Reference<ServiceInterface> getBaseReference(){
        if (extendedInterface != null){
            return extendedInterface;
        }
        return getReference();
    }

    
    // *******************************************************
    // *******************************************************
    // import from repository handling
    private Reference<?> importSource = null;
    /**
     * Stays 0 and importSource stays null until importFromOtherScenario runs. isImported relies on
     * that null.
     */
    private long importRevision = 0;
    
    public long getImportRevision()
    {
        return importRevision;
    }
    
    public void importFromOtherScenario(ScenarioElement other) throws EpiBaseException
    {
        // An exact class match is required, so subclasses are rejected.
        if (this.getClass() != other.getClass()){
            throw new ConfigurationException("Invalid environment entry supplied. The elements must have the same type");
        }
        ServiceInterface mtOther = (ServiceInterface)other;
        
        // The source revision and reference are recorded before the state is copied. The name and
        // description are not taken from the source.
        this.importRevision = other.getRevisionNumber();
        this.importSource = other.getReference();
        
        this.exchangePattern = mtOther.exchangePattern;
        this.parameters = TypeHelper.cloneParameterList(mtOther.parameters);
        this.errorParameters = TypeHelper.cloneParameterList(mtOther.errorParameters);
        this.publicInterfaceName = mtOther.publicInterfaceName;
        this.extendedInterface = mtOther.extendedInterface;
        this.extendedNamePrefix = mtOther.extendedNamePrefix;
    
    }

    public boolean isImported()
    {
        return this.importSource != null;
    }
    
    public Reference<?> getImportSource()
    {
        return importSource;
    }
    
    public boolean isUseRuntimeLink()
    {
        // Always false for service interfaces.
        return false;
    }

}
