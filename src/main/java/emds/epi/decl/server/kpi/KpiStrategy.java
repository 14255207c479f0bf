/*
 * Behaviour of a KPI's values: creating them, applying events with no amount or with a long or
 * double amount, merging one value into another, finalizing, and reacting when the time window
 * shifts.
 */
package emds.epi.decl.server.kpi;

import java.util.List;

public interface KpiStrategy
{
	public Class<?> getValueType();
	
	public KpiValue createValue();
	public void onEventOccured(KpiValue value);
	public void onEventOccured(KpiValue value, long amount);
	
	public void onEventOccured(KpiValue value, double amount);
	
	public void mixIn(KpiValue target, KpiValue source);
	
	public void finalizeValue(KpiValue value);
	
	public boolean supportsGrouping();
	
	public void oWindowsShifted(KpiValue value, List<KpiSnapshot> shifted);
}
