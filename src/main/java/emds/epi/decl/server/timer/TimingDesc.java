package emds.epi.decl.server.timer;

import javax.xml.namespace.QName;

/**
 * Description for a Timing
 */
public class TimingDesc 
{
    /**
     * the Timer-Id (-> QName)
     */
	private QName identifier;
    
	/**
     * The type of the owner object, e.g. Channel or Processmodell
     */
	private String ownerType; 
	
	/**
	 * Name of the Owner ...
	 */
	private String ownerName;
	
	/**
     * The type of the relevant detail
     */
	private String detailType;
    
	/**
	 * Name of the Detail ...
	 */
	private String detailName;
	
	/**
	 * Concrete Timing as Text
	 */
	private String timingText;
	
	/**
	 * the paused flag
	 */
	private boolean paused;
	
    /**
     * Leaves every field null. equals, hashCode and toString throw NullPointerException until an
     * identifier is set.
     */
    public TimingDesc()
    {
    	
    }
    
    
    

	/**
	 * Constructor
	 * @param identifier The identifier of the Timing
	 * @param ownerType The owner type
	 * @param ownerName the owner name
	 * @param detailType the type
	 * @param detailName the name
	 */
    public TimingDesc(QName identifier, String ownerType, String ownerName,
			String detailType, String detailName) {
		super();
		this.identifier = identifier;
		this.ownerType = ownerType;
		this.ownerName = ownerName;
		this.detailType = detailType;
		this.detailName = detailName;
	}
    
    /**
     * Constructor without details
     * @param identifier
     * @param ownerType
     * @param ownerName
     */
    public TimingDesc(QName identifier, String ownerType, String ownerName) {
		// Leaves detailType and detailName null, so toString prints a blank detail column.
		super();
		this.identifier = identifier;
		this.ownerType = ownerType;
		this.ownerName = ownerName;
	}

	
	/**
	 * @return the identifier
	 */
	public QName getIdentifier() {
		return identifier;
	}
	/**
	 * @param identifier the identifier to set
	 */
	public void setIdentifier(QName identifier) {
		this.identifier = identifier;
	}
	/**
	 * @return the ownerType
	 */
	public String getOwnerType() {
		return ownerType;
	}
	/**
	 * @param ownerType the ownerType to set
	 */
	public void setOwnerType(String ownerType) {
		this.ownerType = ownerType;
	}
	/**
	 * @return the ownerName
	 */
	public String getOwnerName() {
		return ownerName;
	}
	/**
	 * @param ownerName the ownerName to set
	 */
	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}
	/**
	 * @return the detailType
	 */
	public String getDetailType() {
		return detailType;
	}
	/**
	 * @param detailType the detailType to set
	 */
	public void setDetailType(String detailType) {
		this.detailType = detailType;
	}
	/**
	 * @return the detailName
	 */
	public String getDetailName() {
		return detailName;
	}
	/**
	 * @param detailName the detailName to set
	 */
	public void setDetailName(String detailName) {
		this.detailName = detailName;
	}
	
	
	
    /**
	 * @return the timingText
	 */
	public String getTimingText() {
		return timingText;
	}




	/**
	 * @param timingText the timingText to set
	 */
	public void setTimingText(String timingText) {
		this.timingText = timingText;
	}
	
	/**
	 * Pads with 14-space blocks and then cuts to exactly size characters, so longer input is
	 * truncated. For example, "abc" with size 10 becomes "abc" plus 7 spaces. Null data throws
	 * NullPointerException.
	 */
	private String makeFixed(String data, int size)
	{
		StringBuilder description = new StringBuilder(data);
		while (description.length()<size)
		{
			description.append("              ");
		}
		return description.substring(0,size);
	}
	
	/**
	 * Builds a fixed-width row of 60, 30, 30, 100 and 10 characters with " | " between columns, so
	 * rows line up in listings.
	 */
	@Override
	public String toString() 
	{
		StringBuilder description = new StringBuilder();
		description.append(makeFixed(identifier.toString(),60)); 
		description.append(" | ");
		// A null owner name or owner type is printed as "null".
		description.append(makeFixed(ownerName+"["+ownerType+"]",30));
		description.append(" | ");
		if (detailName != null)
		{
			description.append(makeFixed(detailName+"["+detailType+"]",30));
		}
		else
		{
			description.append(makeFixed("",30));
		}
		description.append(" | ");
		if (timingText != null)
		{
			description.append(makeFixed(timingText,100));
		}
		else
		{
			description.append(makeFixed("",100));
		}
		description.append(" | ");
		description.append(makeFixed(paused?"paused":"running",10));
		description.append(" | ");
		
		return description.toString();
	}




	/**
	 * @return the paused
	 */
	public boolean isPaused() {
		return paused;
	}




	/**
	 * @param paused the paused to set
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}




	/**
	 * Check for same Identifier!
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality depends only on the identifier; names, types, timing text and the paused flag
		// are ignored. Null is never equal.
		if (!(obj instanceof TimingDesc))
		{
			return false;
		}
		else
		{
			TimingDesc tobj = (TimingDesc)obj;
			// Throws NullPointerException if the other description has no identifier.
			return tobj.getIdentifier().equals(identifier);
		}
	}




	/**
	 * Compare by Identifier ---> hashcode
	 */
	@Override
	public int hashCode() {
		// Matches equals. Changing the identifier while the object is in a hash-based set or map
		// makes it impossible to find there.
		return identifier.hashCode();
	}

	
	
}
