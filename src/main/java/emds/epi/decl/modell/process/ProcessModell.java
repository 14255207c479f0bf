package emds.epi.decl.modell.process;

import emds.epi.decl.common.SchedulePriority;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementImpl;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Das ProcessModell Objekt besteht aus einer Anzahl von FlowObject Objekten, Kanten und Annotationen. 
 * <p>Das ProcessModell Objekt besteht unter anderem aus folgenden Attributen:
 * <ul>
 * <li><code>isPersistent:</code> Kennzeichen, ob das Prozessmodell persistent ist.
 * <li><code>businessKeys:</code> Die fuer diesen Prozess festgelegten Businessschluessel.
 * <li><code>priority:</code> Die Prioritaet fuer das Scheduling dieses Prozesses. Default-Einstellung ist <em>normal</em>.
 * <li><code>logLevel:</code> Der fuer die Instanzen dieses Prozesses zu verwendende Loglevel.
 * <li><code>deleteLog:</code> Mit diesem Flag kann festgelegt werden, ob die Logeintraege beendeter Prozessinstanzen geloescht werden sollen.
 * <li><code>volatilePoicy:</code> Das Verhalten des Prozesses im Recovery-Fall.
 * <li><code>redeployPolicy:</code> Das Verhalten des Prozesses fuer neu deployte Prozessversionen.
 * </ul>
 * @see FlowObject
 * @see Edge
 */ 
public class ProcessModell extends ScenarioElementImpl
{
    /**
     * Type name returned by getType().
     */
    static public final String TYPE_NAME =  "ProcessModell";

    // mögliche Belegungen für redeploy_policy und volatile_policy
    public static final int ABORT_ON_REDEPLOY = 0;
    public static final int RESTART_ON_REDEPLOY = 1;
    public static final int DENY_REDEPLOY_WHEN_RUNNING = 2;
    
    // mögliche Belegungen für volatile_policy
    public static final int ABORT_ON_RECOVERY = 0;
    public static final int RESTART_ON_RECOVERY = 1;
    
    /**
     * Values for processTyp. The default 0 equals PROCESS_TYPE_LONG_RUNNING.
     */
    public static final int PROCESS_TYPE_LONG_RUNNING = 0;
    public static final int PROCESS_TYPE_FUNCTION = 1;
    
    /**
     * Value for clusterMode. The default 0 matches none of the named constants.
     */
    public static final int CLUSTER_MODE_FIFO_GLOBAL = 1;

    public ProcessModell(String processSenarioID, long ID) 
	{
	    super(processSenarioID,ID);
	}
	
	private boolean isPersistent;
	private boolean useRecovery = false;
	private boolean isMassData = false;
	private boolean isFifo = false;
	private boolean isGroupedFifo = false;
	private boolean ensureEventFifo = false;
	// einzelner Schluessel, wird in getBusinessKeys() uebernommen
	private Parameter businessKey = null;
    /**
     * NORMAL is the start value, and getPriority() also maps a null set via setPriority back to
     * NORMAL.
     */
    private SchedulePriority priority = SchedulePriority.NORMAL;
    private boolean priorityDerived = false;
    private int logLevel = 0;
    
    private boolean deleteLog = false;
	/**
	 * Both policies start at 0, which is ABORT_ON_REDEPLOY and ABORT_ON_RECOVERY respectively.
	 */
	private int redeployPolicy = 0;
	private int volatilePoicy = 0;
	private boolean manualRestart = false;
	
	private TransactionSpec transactionSpec = null;
	
	private int processTyp = 0;
    private int clusterMode = 0;


	/**
	 * Starts non-null, so the businessKey fallback in getBusinessKeys() only applies after
	 * setBusinessKeys(null).
	 */
	private List<Parameter> businessKeys = new ArrayList<Parameter>(); 
	
	// Liste der in diesem Prozess enthaltenen FlowObjekte
	private List<FlowObject> processObjects = new ArrayList<FlowObject>();
	// Liste der Annotationen
	private List<Annotation> annotations = new ArrayList<Annotation>();
	// Liste aller Verbindungen zwischen Elementen
	private List<Edge> edges = new ArrayList<Edge>();
    // Liste an zum Prozess gehörenden Properties
	private List<Parameter> properties = new ArrayList<Parameter>();
	private String groupField;
	
	/**
	 * Element ids are handed out above this value. With the start value 100, the first
	 * createNewId() returns 101.
	 */
	private int maxElementId=100;

	/**
	 * Pre-increment: after setMaxId(250), the next id is 251.
	 */
	public final int createNewId(){
	    return ++maxElementId;
	}
	
	/**
	 * Only raises the counter; lower values are ignored, so ids already taken by loaded elements
	 * are not issued again.
	 */
	public void setMaxId(int id){
	    if(id>maxElementId){
	        maxElementId = id;
	    }
    }

    /**
     * Returns a new list in model order; instances of subclasses of myType match as well.
     */
    public <T extends FlowObject> List<T> findByType(Class<T> myType){
        List<T> result = new ArrayList<T>();
        for(FlowObject flowObject : processObjects){
            if(myType.isInstance(flowObject)){
                result.add(myType.cast(flowObject));
            }
        }

        return result;
    }

	/**
	 * Returns the first match or null. name must not be null, since equals is called on it;
	 * elements with a null display text never match.
	 */
	public FlowObject findByDisplayName(String name){
        for(FlowObject flowObject : processObjects){
            if(name.equals(flowObject.getDisplayText())){
                return flowObject;
            }
        }

        return null;
    }
    
    public boolean isDeleteLog()
    {
        return deleteLog;
    }
    
    public void setDeleteLog(boolean deleteLog)
    {
        this.deleteLog = deleteLog;
    }
    	
	/**
	 * Fuegt dem Prozessmodell ein neues FlowObject Element hinzu
	 * @param toAdd Das hinzuzufuegende Element
	 */
	public void addFlowObject( FlowObject toAdd )
	{
	    // The element is bound to this model before it is listed.
	    toAdd.setProcessModell(this);
	    processObjects.add( toAdd );
	}

    /**
     * The clone keeps the ID of the source element. Edges and annotations cloned later look up
     * their nodes by that ID, so flow objects have to be cloned first.
     */
    public final void addCloneOf(FlowObject object)
    {
    	FlowObject toAdd = object.clone();
    	toAdd.setProcessModell(this,object.getID());
    	processObjects.add(toAdd);
    }

    /**
     * No dependencies to release at this level.
     */
    public void releaseDependencies(ProcessScenario scenario) throws EpiBaseException
    {
    }

    /**
	 * Entfernt das uebergebene Flow-Objekt aus dem Prozessmodell
	 * @param toRemove Das zu entfernende Element
	 */
	public void removeFlowObject( FlowObject toRemove )
	{
	    // Edges and annotations pointing to the element are left in place. onRemove() runs even if
	    // the element was not in the list.
	    processObjects.remove( toRemove );
		toRemove.onRemove();
	}
	
	/**
	 * Liefert eine Collection mit allen im Prozessmodell enthaltenen FlowObject Objekten
	 * @return Die Objekte des Prozessmodells
	 */
	public List<FlowObject> getFlowObjects()
	{
		// Live list: changes to it skip setProcessModell().
		return processObjects;
	}

    /**
     * Linear search; null if no element has this id.
     */
    public FlowObject getFlowObjectByID(int id)
    {
        for(FlowObject fObject: processObjects)
        {
            if (fObject.getID()== id)
            {
                return fObject;
            }
        }
        return null;
    }
    
    /**
     * Compares by unique name; QName equality uses namespace URI and local part.
     */
    public FlowObject getFlowObjectByID(QName id)
    {
        for(FlowObject fObject: processObjects)
        {
            if (fObject.getUniqueName().equals(id))
            {
                return fObject;
            }
        }
        return null;
    }

	/**
	 * Fuegt dem Prozessmodell eine neue Annotation hinzu
	 * @param toAdd Die hinzuzufuegende Annotation
	 */
	public void addAnnotation( Annotation toAdd )
	{
	    toAdd.setProcessModell(this);
		annotations.add( toAdd );
	}
	
	
    /**
     * The clone is re-linked to the element with the same ID in this model. If that element has
     * not been cloned yet, the link becomes null.
     */
    public final void addCloneOf(Annotation annotation)
    {
    	Annotation toAdd = annotation.clone();
    	FlowObject associatedElement = annotation.getAssociatedDiagramElement();
    	if (associatedElement!=null)
    	{
    		int elementId = associatedElement.getID();
    		
			FlowObject diagramElement = getFlowObjectByID(elementId);
			toAdd.setAssociatedDiagramElement(diagramElement);
    	}
    	toAdd.setProcessModell(this,annotation.getID());
    	annotations.add(toAdd);
    }

    
    /**
	 * Entfernt die uebergebene Annotation aus dem Prozessmodell
	 * @param toRemove Die zu entfernende Annotation
	 */
	public void removeAnnotation( Annotation toRemove )
	{
	    // No effect if the annotation is not present.
	    annotations.remove( toRemove );
	}
	
	/**
	 * Liefert eine Collection mit allen im Prozessmodell enthaltenen Annotation Objekten
	 * @return Die Annotation Objekte des Prozessmodells
	 */
	public List<Annotation> getAnnotations()
	{
		return annotations;
	}
	
	public Annotation getAnnotationById(int id)
	{
		// Linear search; null if not found.
		for (Annotation k : annotations)
			if (k.getID()== id)
				return k;
		return null;
		
	}
	
    /**
     * Fuegt dem Prozessmodell eine neue Kante hinzu, sofern diese anwendbar ist
     * @param toAdd die hinzuzufuegende Kante
     * @return <code>true</code> wenn die Aktion erfolgreich war
     */
	public boolean addEdge( Edge toAdd )
	{
	    // Edges that are not applicable are refused: the method returns false, and the edge
	    // neither gets this model nor is listed.
	    if (toAdd.isApplicable()==false)
	        return false;
	 
	    toAdd.setProcessModell(this);
	    edges.add( toAdd );
		return true;
	}

    /**
     * Both nodes of the source edge must be set, since their IDs are read. The clone is wired to
     * the nodes with the same IDs in this model. A node missing here becomes null, and a clone
     * that is then not applicable is dropped without notice.
     */
    public final void addCloneOf(Edge edge)
    {
    	FlowObject sourceNode = edge.getNode(NodeRole.SOURCE);
    	FlowObject destNode = edge.getNode(NodeRole.DESTINATION);
    	
    	int sourceNodeId = sourceNode.getID();
    	int destNodeId   = destNode.getID();
    	
    	Edge toAdd = edge.clone();
    	sourceNode = getFlowObjectByID(sourceNodeId);
    	destNode   = getFlowObjectByID(destNodeId);
    	
    	toAdd.setNode(sourceNode, NodeRole.SOURCE);
    	toAdd.setNode(destNode, NodeRole.DESTINATION);
    	
	    if (toAdd.isApplicable()==false)
	        return;
	    
	    toAdd.setProcessModell(this,edge.getID());
	    edges.add( toAdd );
    }
	
	/**
	 * Entfernt eine Kante aus dem Diagramm
	 * @param toRemove Die zu entfernende Kante
	 */
	public void removeEdge( Edge toRemove )
	{
		// Removing an edge that is not present has no effect.
		if (edges.contains(toRemove))
			edges.remove( toRemove );
	}
	
	/**
	 * Liefert alle Kanten des Prozessmodells
	 * @return Die enthaltenen Kanten
	 */	
	public List<Edge> getEdges()
	{
		// Live list of the edges.
		return edges;
	}
	
    public List<Parameter> getProperties()
    {
        return properties;
    }

    public void setProperties( List<Parameter> properties )
    {
        // Stores the given list itself; later changes to it show up here.
        this.properties = properties;
    }

	public boolean isPersistent() 
	{
		return isPersistent;
	}
	public void setPersistent(boolean isPersistent) 
	{
		this.isPersistent = isPersistent;
	}
	
	public Reference<ProcessModell> getReference() {
    	return new Reference<ProcessModell>(this);
    }

    public final String getType()
    {
        return TYPE_NAME;
    }

	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
    {
		// References are first gathered in a private list so that null entries from the super
		// class and from the flow objects can be dropped before they reach the caller's list.
		// Edges and annotations are not asked.
		List <Reference<?>> resultList = new ArrayList<Reference<?>>();
        super.getReferenceElements(scenario,resultList);
        
        //FlowObject
        for(FlowObject flowObject : processObjects)
        {
            flowObject.getReferenceElements(scenario, resultList);
        }
        
        //Rückgabe der Objekte ohne NULL
        for(Reference<?> ref : resultList)
        {
        	if (ref == null)
        	   continue;
        	
            referenceList.add(ref);
        }
    }

    public boolean isUseRecovery()
    {
        return useRecovery;
    }

    public void setUseRecovery(boolean useRecovery)
    {
        this.useRecovery = useRecovery;
    }

    public boolean isMassData()
    {
        return isMassData;
    }

    public void setMassData(boolean isMassData)
    {
        this.isMassData = isMassData;
    }

    public boolean isFifo()
    {
        return isFifo;
    }

    public void setFifo(boolean isFifo)
    {
        this.isFifo = isFifo;
    }

    public boolean isEnsureEventFifo()
    {
        return ensureEventFifo;
    }

    public void setEnsureEventFifo(boolean ensureEventFifo)
    {
        this.ensureEventFifo = ensureEventFifo;
    }

    public SchedulePriority getPriority()
    {
        if (priority == null)
            return SchedulePriority.NORMAL;
    
        return priority;
    }

    public void setPriority(SchedulePriority priority)
    {
        this.priority = priority;
    }

    public int getLogLevel()
    {
        return logLevel;
    }

    public void setLogLevel(int logLevel)
    {
        this.logLevel = logLevel;
    }

    public boolean isPriorityDerived()
    {
        return priorityDerived;
    }

    public void setPriorityDerived(boolean priorityDerived)
    {
        this.priorityDerived = priorityDerived;
    }

    public int getRedeployPolicy()
    {
        return redeployPolicy;
    }

    public void setRedeployPolicy(int redeployPolicy)
    {
        this.redeployPolicy = redeployPolicy;
    }

    public int getVolatilePoicy()
    {
        return volatilePoicy;
    }

    public void setVolatilePoicy(int volatilePoicy)
    {
        this.volatilePoicy = volatilePoicy;
    }
    
    public boolean isManualRestart()
    {
        return manualRestart;
    }
    
    public void setManualRestart(boolean manualRestart)
    {
        this.manualRestart = manualRestart;
    }

    /**
     * Only if businessKeys is null is a new list built, holding businessKey if it is set. The list
     * returned is the live field.
     */
    public List<Parameter> getBusinessKeys()
    {
        if(businessKeys==null)
        {
            businessKeys = new ArrayList<Parameter>();
            if(businessKey!=null)
            {
                businessKeys.add(businessKey);
            }
        }
        return businessKeys;
    }

    public void setBusinessKeys(List<Parameter> businessKeys)
    {
        this.businessKeys = businessKeys;
    }

    public TransactionSpec getTransactionSpec()
    {
        return transactionSpec;
    }

    public void setTransactionSpec(TransactionSpec transactionSpec)
    {
        this.transactionSpec = transactionSpec;
    }

    public int getProcessTyp()
    {
        return processTyp;
    }

    public void setProcessTyp(int processTyp)
    {
        this.processTyp = processTyp;
    }

    public int getClusterMode()
    {
        return clusterMode;
    }

    public void setClusterMode(int clusterMode)
    {
        this.clusterMode = clusterMode;
    }

    public boolean isGroupedFifo()
    {
        return isGroupedFifo;
    }

    public void setGroupedFifo(boolean isGroupedFifo)
    {
        this.isGroupedFifo = isGroupedFifo;
    }

    public String getGroupField()
    {
        return groupField;
    }

    public void setGroupField(String groupField)
    {
        this.groupField = groupField;
    }
}
