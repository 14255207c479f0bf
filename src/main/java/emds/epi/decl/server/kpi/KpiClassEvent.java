/*
 * A KPI class bound to a single business event type, set through the setter.
 */
package emds.epi.decl.server.kpi;

import java.util.HashSet;
import java.util.Set;

public class KpiClassEvent extends KpiClass
{
	private BusinessEventType businessEventType;

	public BusinessEventType getBusinessEventType()
	{
		return businessEventType;
	}

	public void setBusinessEventType(BusinessEventType businessEventType)
	{
		this.businessEventType = businessEventType;
	}

	/**
	 * Builds a new one-element set on each call; if no type was set, the set holds null.
	 */
	public Set<BusinessEventType> getRelevantBusinessEventTypes()
	{
		Set<BusinessEventType> result = new HashSet<BusinessEventType> ();
		result.add(businessEventType);
		return result;
	}
	
	
	
}
