/*
 * Reports occurrences of one business event, either bare or with a long or double amount, and
 * exposes the event's type and its extended dimension values.
 */
package emds.epi.decl.server.kpi;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Set;

public interface BusinessEventHandle
{
	public void onEventOccured()
	throws 
	 			EpiBaseException;
	
	public void onEventOccured(long value)
	throws
				EpiBaseException;
	
	public void onEventOccured(double value)
	throws 
				EpiBaseException;
	
	public BusinessEventType getEventType();
	
	public Set<KpiDimensionValue> getExtendedDimensions();
}
