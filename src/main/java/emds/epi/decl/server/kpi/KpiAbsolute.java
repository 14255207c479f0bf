/*
 * Pairs a KPI instance with a value that is created once, at construction, by the strategy of the
 * instance's KPI class.
 */
package emds.epi.decl.server.kpi;

public class KpiAbsolute
{
	private KpiInstance	busEvent;
	
	private KpiValue value;
	
	public KpiAbsolute(KpiInstance busEvent)
	{
		this.busEvent = busEvent;
		this.value = busEvent.getKpiType().getStrategy().createValue();
	}

	public KpiInstance getBusEvent()
	{
		return busEvent;
	}

	public KpiValue getValue()
	{
		return value;
	}
	
}
