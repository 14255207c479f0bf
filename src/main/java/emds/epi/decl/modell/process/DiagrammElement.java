package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenario;

import javax.xml.namespace.QName;

public abstract class DiagrammElement implements Cloneable 
{
    /**
     * The process model to which this diagram element belongs.
     */
    private ProcessModell processModel;
    /**
     * Id of this element. It must be unique in the complete process model.
     * It should be positive and unique
     * */
    private int id;
    
    /**
     * Returns the identifier of this diagram element. Identifiers are unique inside a process
     * @return id or 0, if no id was assigned yet
     */
    public int getID()
    {
    	return id;
    }
	
	/**
	 * Create a diagram element instance with the given id.
	 * @param id Identifier of the new element
	 */
	public DiagrammElement(int id)
	{
		this.id = id;
	}

	/**
	 * Clones the entry. Reverts model and id to initial values
	 * @return the clone
	 */
	@Override
    public DiagrammElement clone()
	{
		DiagrammElement cloned;
		try
		{
			// The copy belongs to no model and has id 0 until setProcessModell assigns one.
			cloned = (DiagrammElement) super.clone();
			cloned.processModel = null;
			cloned.id = 0;
		} catch (CloneNotSupportedException exception)
		{
			cloned = null;
		}
		return cloned;
	}
	
	/**
	 * Returns a unique name for this entry
	 * The name is a combination of the ProcessModel qualified name and the local id
	 * @see ProcessModell#getQualifiedName()
	 * @return Unique qualified name
	 */
	public QName getUniqueName()
	{
	    // This requires an owning model. A model named {urn:x}Order with id 7 gives the namespace
	    // "urn:x:Order" and the local part "7".
	    QName nameOfModell = processModel.getQualifiedName();
	    String uri = nameOfModell.getNamespaceURI() + ":" + nameOfModell.getLocalPart();
	    String localName = Integer.toString(getID());
	    return new QName(uri, localName);
	}

	/**
	 * Sets the owning Diagram during Diagram construction:
	 * The identifier of the diagram element is set.
	 * @param modell process model that represents the new owner of the element
	 * @param id Identifier of this diagram element
	 */
	void setProcessModell(ProcessModell modell, int id)
	{
		this.processModel = modell;
		this.id = id;
		// The given id is kept and passed to the model's setMaxId, unlike the public overload,
		// which draws a new id from the model.
		modell.setMaxId(id);
	}

	/**
	 * Replaces all references to objects.
	 * The changes must be applied to the given process model.
	 * Default implementation: do nothing
	 * @param scenario Source scenario for references
	 * @param newModel process model to use
	 * */
	public void changeReferencedObjects(ProcessScenario scenario, ProcessModell newModel) 
	{
		
	}

	/**
	 * Sets the owning Diagram during Diagram construction:
	 * A valid new identifier is assigned for this Diagram element.
	 * @param modell process model that represents the new owner of the element
	 * */
	public void setProcessModell(ProcessModell modell)
	{
		this.processModel = modell;
		// Any existing id is replaced by a new one from the model.
		this.id = processModel.createNewId();	
	}
	
	/**
	 * Returns the process model containing this element
	 * @return Reference to the diagram
	 * */
	public ProcessModell getProcessModell()
	{
		return processModel;
	}

	/**
	 * Get the identifier of the element as string
	 * @see emds.epi.decl.modell.process.DiagrammElement#getIdentifier(java.lang.String)
	 * @return the identifier of the element
	 */
	public String getIdentifier()
	{
		return "" + id;
	}

	/**
	 * Converts the given identifier to an Integer
	 * @param identifier Identifier as returned by getIndentifier()
	 * @return Id
	 */
	public static int getIdentifier(String identifier)
	{
		// This is the inverse of getIdentifier() and throws NumberFormatException for text that is
		// not an integer.
		return Integer.parseInt(identifier);
	}
	
	/**
	 * Returns a description of the diagramm element
	 * @return Description line
	 */
	public String getDescription()
	{
		// There is no separator between the text and the id, so id 7 gives "Diagram element7".
		return "Diagram element" + id;
	}
	
	
	/**
	 * Sets the target scenario identifier. Default implementation: do nothing
	 */
	public void changeScenarioIdentifier(String scenarioIdentifier)
	{		
	}

}
