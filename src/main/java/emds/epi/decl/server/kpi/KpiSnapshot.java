/*
 * One time slot of a KPI: lower and upper timestamps, a slot index and the value recorded for that
 * slot.
 */
package emds.epi.decl.server.kpi;

public class KpiSnapshot
{
	private long 	timeStampLower;
	private long 	timeStampUpper;
	private long 	timeIndex;
	
	
	private KpiValue value;
	
	public KpiSnapshot(long timeStampLower, long timeStampUpper, long timeIndex,
						KpiValue value)
	{
		this.timeStampLower = timeStampLower;
		this.timeStampUpper = timeStampUpper;
		this.timeIndex = timeIndex;
		this.value = value;
	}
	
	
	/**
	 * Replaces only the value; the bounds and the index stay unchanged.
	 */
	public void reset(KpiValue value)
	{
		this.value = value;
	}
	
	public long getTimeStampLower()
	{
		return timeStampLower;
	}
	
	public long getTimeStampUpper()
	{
		return timeStampUpper;
	}
	
	public long getTimeIndex()
	{
		return timeIndex;
	}

	public KpiValue getValue()
	{
		return value;
	}

	/**
	 * Identity is the time index alone, so snapshots with equal indices are equal whatever their
	 * bounds or value; the hash is the index shifted left by two, so index 5 gives 20.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof KpiSnapshot)) return false;
		KpiSnapshot ot = (KpiSnapshot) other;
		return (ot.timeIndex == timeIndex);
	}

	@Override
	public int hashCode()
	{
		return (int)timeIndex<<2;
	}
	
	public String toString()
	{
		return ("timeindex: "+timeIndex);
	}
}
