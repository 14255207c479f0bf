package emds.epi.decl.server.message;

/** An object as semantic counter part to describe a reference assignment.
 *  This can be a reference from a message to a global variable or a variable 
 *  inside a process instance, or from a MessageList to a message assigned.
 */
public class MessageReference {
    /**
     * ownerIdentifier and referenceObject must not be null, because equals and hashCode call
     * methods on both.
     */
    private String ownerIdentifier;
    
    /** The type of the owner, one of the constants MessageLock.RT_* */
    private int ownerType;
    
    /** The identification of the reference target or the message identifier. 
     *  Semantic depends on the referencing entity type property.
     */
    private String referenceObject;
    
    /** Type of the reference, one of the constants MessageLock.REF_TYPE_* */
    private int referencedType;

    public MessageReference(String ownerIdentifier, int ownerType, String refObject, int refType) {
        super();
        this.ownerIdentifier = ownerIdentifier;
        this.ownerType = ownerType;
        this.referenceObject = refObject;
        this.referencedType = refType;
    }
    
    /**
     * True only when owner, owner type, referenced type and target all match, so a
     * Set<MessageReference> keeps one entry per such combination.
     */
    public boolean equals(Object o) {
        if (!(o instanceof MessageReference)) {
            return false;
        }
        MessageReference r = (MessageReference)o;
        return ownerIdentifier.equals(r.ownerIdentifier)  
            && ownerType == r.ownerType 
            && referencedType == r.referencedType
            && referenceObject.equals(r.referenceObject);
    }
    
    public String toString() {
    	return ownerIdentifier + "/" + ownerType + " --> " + referenceObject + "/" + referencedType;
    }
    
    /**
     * Reads only the two strings that equals also compares, so equal references get equal hash
     * codes.
     */
    public int hashCode() {
    	return ownerIdentifier.hashCode() << 8 + referenceObject.hashCode();
    }

	public String getOwnerIdentifier() {
		return ownerIdentifier;
	}

	public int getOwnerType() {
		return ownerType;
	}

	public int getReferencedType() {
		return referencedType;
	}

	public String getReferenceObject() {
		return referenceObject;
	}
}
