/*
 * A long occurrence counter that starts at zero; incrementing by a negative amount lowers it, and
 * sums past the long range wrap.
 */
package emds.epi.decl.server.kpi;

public class KpiValue
{
	private long occurance;

	public void incrementOccurance()
	{
		++occurance;
	}
	
	public void incrementOccurance(long val)
	{
		occurance += val;
	}
	
	public void setOccurance(long occurance)
	{
		this.occurance = occurance;
	}
	
	public long getOccurance()
	{
		return occurance;
	}

	public String toString()
	{
		return ("" + occurance);
	}

	
	
}
