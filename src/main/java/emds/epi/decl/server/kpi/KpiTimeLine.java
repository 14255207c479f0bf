/*
 * A KPI instance together with its series of snapshots and its sample rate.
 */
package emds.epi.decl.server.kpi;

import java.util.List;

public class KpiTimeLine
{
	private KpiInstance			busEvent;
	/**
	 * The list stays null and the rate zero until their setters are called; the list is stored
	 * without copying.
	 */
	private List<KpiSnapshot>	snapshotList;
	private long				sampleRate;

	public KpiTimeLine(KpiInstance busEvent)
	{
		this.busEvent = busEvent;
	}
	
	public KpiInstance getBusEvent()
	{
		return busEvent;
	}
	
	public List<KpiSnapshot> getSnapshotList()
	{
		return snapshotList;
	}

	public void setSnapshotList(List<KpiSnapshot> snapshotList)
	{
		this.snapshotList = snapshotList;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	
	

}
