/*
 * Hands out increasing int ids, starting one above the given value, so the default start yields 1,
 * 2, 3.
 */
package emds.mapping;

public class DefaultIdGenerator implements IdGenerator 
{
	private int maxId;
	
	public DefaultIdGenerator(int maxId)	{
		this.maxId = maxId;
	}
	public DefaultIdGenerator() {
		this(0);
	}
	
	/* (non-Javadoc)
	 * @see emds.mapping.IdGenerator#nextId()
	 */
	public int nextId() {
		return ++maxId;
	}

}
