package emds.epi.decl.common;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.CellHelper;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.util.LocalizedStringRepository;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An orchestra link is kind of representation of an model reference that can
 * address the current node as local.
 * 
 * <p>
 * <b>URL format</b>
 * </p>
 * <b>
 * 
 * <pre>
 * orc://&lt;node or ORC for local&gt;/&lt;id or 'runtime' for runtime model&gt;/&lt;type name&gt;/&lt;object id&gt;/[&lt;optional namespace&gt;/&lt;optional id&gt;]
 * </pre>
 * 
 * </b> Supported owner identifiers are
 * <ul>
 * <li>* the owner is not relevant (wildcard)</li>
 * <li>ORC the local orchestra node where the reference will be executed</li>
 * <li>Specific instance name, in such situations there is a race condition
 * hazard.</li>
 * <li>Specific cell name</li>
 * </ul>
 * 
 * <b>Examples</b>
 * <ul>
 * <li>Reference to a special entity in the runtime model that is not contained in a activity:<br>
 * <pre>orc://ORC/0d643f34-9e95-4b22-a0b8-0e3ca1b0ee8a/ProcessModell/21/V:ORC_001347028807779_000000000000004?token=VOLATILE:0/155799921945354/{0d643f34-9e95-4b22-a0b8-0e3ca1b0ee8a:ProcessModell}21&activity=101</pre></li>
 * </ul>
 * 
 */
public class OrchestraLink implements Serializable
{
    /**
     * Bumping this breaks deserialization of links serialized with the current value.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Static definitions of sources
     */
    private static String EMPTY_IDENTIFIER = null;
    /**
     * Static and not final; every constructor without an explicit node falls back to LOCAL
     * instead.
     */
    private static String EMPTY_NODE = null;
    private static String SEPERATOR = "/";
    private static String PATH_RUNTIME = "runtime";
    private static String PROTOCOLL = "orc://";
    private static String ANY = "*";
    private static String LOCAL  = "local";
    
    
    /**
     * instance variables,this the model parts 
     */
    private String scenarioIdentifier;
    private String refType;
    private String refID;
    
    /**
     * This is an addition
     */
    private String instanceIdent;
    private String  node;
    private Map<String,String> additionals = null;
    private Serializable sourceObject;
    
    
    /**
     * Construction with a simple reference
     * 
     * @param refScenarioID
     * @param refType
     * @param refID
     */
    public OrchestraLink(String  refScenarioID, String refType, long refID)
    {
        this(refScenarioID,refType,refID,EMPTY_IDENTIFIER,EMPTY_NODE);
    }
    
    /**
     * Construction with a instance identifier, node and reference
     * 
     * @param scenarioIdentifier
     * @param refType
     * @param refID
     * @param instanceIdent
     * @param node
     */
    public OrchestraLink(String  scenarioIdentifier, String refType, long refID, String instanceIdent, String node)
    {
        this(scenarioIdentifier,refType,Long.toString(refID),instanceIdent,node);
    }
    
    /**
     * Construction with a simple reference
     * 
     * @param refScenarioID
     * @param refType
     * @param refID
     */
    public OrchestraLink(String  refScenarioID, String refType, String refID)
    {
        this(refScenarioID,refType,refID,EMPTY_IDENTIFIER,EMPTY_NODE);
    }
    
    /**
     * Construction with a instance identifier, node and reference
     * 
     * @param scenarioIdentifier
     * @param refType
     * @param refID
     * @param instanceIdent
     * @param node
     */
    public OrchestraLink(String  scenarioIdentifier, String refType, String refID, String instanceIdent, String node)
    {
        // node is never null after construction: a null argument becomes "local", so isLocal and
        // getModelURN never see a null node.
        this.scenarioIdentifier = scenarioIdentifier;
        this.refType = refType;
        this.refID = refID;
        this.instanceIdent = instanceIdent;
        this.node = (node != null) ? node : LOCAL;
    }
    
    /**
     * Pretty much a convenience method that checks whether the target of the 
     * link is the local epi line
     * 
     * @return true if the link is on the same epi line
     */
    public boolean isLocal()
    {
        // Three ways to be local: the literal "local", this node's unique cell name, or a node
        // CellHelper places in our own cell.
        if (node.equals(LOCAL))
            return true;
        if (BaseNodeData.getUniqueCellName().equals(node))
            return true;
        return CellHelper.belongsToOwnCell(node);
    }
    
    /**
     * An optional java object that can deliver further information to an
     * OrchestraLink.
     * 
     * When an orchestralink is created from an Orchestra urn there will be no 
     * instance data available
     * 
     * @return
     */
    public Object getSourceObject()
    {
        return sourceObject;
    }
    
    /**
     * This can be done by subclasses to inject the instance data
     * 
     * @param sourceObject
     */
    public void setSourceObject(Serializable sourceObject)
    {
        this.sourceObject = sourceObject;
    }
    
    /**
     * Utility that appends a path to an existing urn
     * 
     * @param urn
     * @param path
     * @param defaultValue
     */
    private void appenPath(StringBuffer urn, String path, String defaultValue)
    {
        urn.append(SEPERATOR);
        if (path != null && path.length() > 0)
            urn.append(path);
        else if (defaultValue != null && defaultValue.length() > 0)
                urn.append(defaultValue);
    }
    
    /**
     * Convenience method that returns a representation of the model
     * reference encapsulated in an object
     * 
     * @return
     */
    public StringBuffer getModelURN()
    {
        StringBuffer modellUrn = new StringBuffer();
        modellUrn.append(PROTOCOLL);
        modellUrn.append(node);
        // Null or empty parts fall back: scenario to "runtime", type and id to "*". The long
        // constructors turn -1 into "-1", never "*".
        appenPath(modellUrn,scenarioIdentifier,PATH_RUNTIME);
        appenPath(modellUrn,refType,ANY);
        appenPath(modellUrn,refID,ANY);
        return modellUrn;
    }
    
    /**
     * Clients can add additionals data in the URN. These will be transformed
     * to name value pairs
     * 
     * @param key
     * @param val
     */
    public void addAddition(String key, String val)
    {
        // Lazy creation; a null map means getURN writes no "?" at all.
        if (additionals == null)
            additionals = new HashMap<String,String>();
        additionals.put(key, val);
    }
    
    /**
     * Gets additional data from the Urn
     * @return
     */
    public String getAdditional(String key)
    {
        if (additionals == null)
            return null;
        return additionals.get(key);
    }
    
    /**
     * Returns the creation string for the Orchestra urn.
     * 
     * @return
     */
    public String getURN()
    {
        // The instance identifier gets no default, so a null one leaves only the trailing
        // separator.
        StringBuffer theURN = getModelURN();
        
        appenPath(theURN,instanceIdent,null);
        
        if (additionals != null)
        {
            theURN.append("?");
            boolean needSep = false;
            // Query order follows HashMap iteration, not insertion order.
            for (Map.Entry<String, String> entry : additionals.entrySet())
            {
                if (needSep)
                    theURN.append("&");
                
                theURN.append(entry.getKey());
                // A null value writes the bare key with no '='. createFromURN reads that back as a
                // null value.
                if (entry.getValue() != null)
                {
                    theURN.append('=');
                    theURN.append(entry.getValue());
                }
                needSep = true;
            }
        }
        
        return theURN.toString();
    }
    
    
    /**
     * Returns a Model reference to the entity that is pointed by this link
     * 
     * @param requiredClass
     * @return
     */
    public <T extends ScenarioElement> Reference<T> getModellReference(Class<T> requiredClass)
    {
        // refID must parse as a long. A null or non-numeric id throws NumberFormatException.
        return new Reference<T>(scenarioIdentifier,refType,Long.parseLong(refID));
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof OrchestraLink))
            return false;
        OrchestraLink other = (OrchestraLink)o;
        // Equality is by URN text only, so sourceObject is ignored. A null scenario and "runtime"
        // count as equal, since both are written as "runtime".
        return other.getURN().equals(getURN());
    }
    
    @Override
    public int hashCode()
    {
        return getURN().hashCode();
    }
    
    @Override
    public String toString()
    {
        return getURN();
    }
    
    /**
     * Utility that creates a OrchestraLink from a ORC urn
     * 
     * @param urn
     * @return
     */
    public static OrchestraLink createFromURN(String urn) throws TechnicalException
    {
        // urn must not be null.
        if (!urn.startsWith(PROTOCOLL))
            throw new TechnicalException(LocalizedStringRepository.get("exception.invalid_protocoll_supplied"),false);
        
        // protocoll is stripped
        String fullUrn = urn.substring(PROTOCOLL.length());
        
        String parsedUrn = fullUrn;
        String queryParam = null;
        
        // Splits at the last '?'. A '?' as the first character is not taken as a query start.
        int queryStart = fullUrn.lastIndexOf("?");
        
        if (queryStart > 0)
        {
            parsedUrn = fullUrn.substring(0,queryStart);
            queryParam = fullUrn.substring(queryStart+1);
        }
        
        // The query, which may itself contain "/", is already cut off here. Fewer than four path
        // parts fail with ArrayIndexOutOfBoundsException before the length check below. Example:
        // "ORC/<scenario>/ProcessModell/21/V:ORC_..." gives five parts.
        String[] elements = parsedUrn.split("/");
        
        OrchestraLink result = null;
        
        // structure ist stable
        String node = elements[0];
        // "runtime" maps back to a null scenario, and a "*" type maps back to null. A "*" id
        // becomes -1, which getURN later writes as "-1".
        String scenarioID = PATH_RUNTIME.equals(elements[1]) ? null :  elements[1];
        String refTyp = ANY.equals(elements[2]) ? null :  elements[2];
        long refID = ANY.equals(elements[3]) ?  -1L :  Long.parseLong(elements[3]);
        
        if (elements.length == 4)
        {
            result = new OrchestraLink(scenarioID,refTyp,refID,null,node);
        }
        else if (elements.length == 5)
        {
            result = new OrchestraLink(scenarioID,refTyp,refID,elements[4],node);
        }
        else if (elements.length == 6)
        {
            // Six parts are namespace and id, joined back into one instance identifier.
            result = new OrchestraLink(scenarioID,refTyp,refID,elements[4]+"/"+elements[5],node);
        }
        else
        {
            throw new TechnicalException(LocalizedStringRepository.get("exception.invalid_orchestra_urn_supplied"),false);
        }
        
        if (queryParam != null)
        {
            String[] params = queryParam.split("&");
            int idx = 0;
            for (String param : params)
            {
                // "a=b" gives key a and value b, a bare "a" gives a null value, and "=b" gives key
                // "" with a null value.
                idx = param.indexOf('=');
                if (idx > 0)
                    result.addAddition(param.substring(0, idx),param.substring(idx+1));
                else
                    result.addAddition(idx < 0 ? param : param.substring(0, idx),null);
            }
        }
        
        return result;
    }

    public String getScenarioIdentifier()
    {
        return scenarioIdentifier;
    }

    public String getRefType()
    {
        return refType;
    }

    public String getRefID()
    {
        return refID;
    }

    public String getInstanceIdent()
    {
        return instanceIdent;
    }

    public String getNode()
    {
        return node;
    }
    
    /**
     * Demo of building, parsing and comparing links; prints the URNs and the equality results.
     */
    public static void main(String[] args) throws TechnicalException
    {
        OrchestraLink verA = new OrchestraLink(null,null,-1);
        OrchestraLink verB = new OrchestraLink("scenarioid","type",1,"insta","node");
        
        OrchestraLink oA = OrchestraLink.createFromURN("orc://ORC/0d643f34-9e95-4b22-a0b8-0e3ca1b0ee8a/ProcessModell/21/V:ORC_001347028807779_000000000000004?token=VOLATILE:0/155799921945354/{0d643f34-9e95-4b22-a0b8-0e3ca1b0ee8a:ProcessModell}21&activity=101");
        OrchestraLink oB = OrchestraLink.createFromURN(verB.getURN());
       
        System.out.println(oA);
        System.out.println(oB);
        System.out.println(oA.equals(verA));
        System.out.println(oB.equals(verB));
    }
}
