/*
 * A KPI class driven by several event types: toggle events, each mapped to a long, plus a set of
 * reset events.
 */
package emds.epi.decl.server.kpi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KpiClassToggle extends KpiClass
{
	private Map<BusinessEventType, Long> toggleConfig = new HashMap<BusinessEventType, Long> ();
	private Set<BusinessEventType> resetEvents = new HashSet<BusinessEventType> ();
	
	
	/**
	 * Builds a fresh union of the reset events and the toggle keys; a type present in both appears
	 * once, because BusinessEventType equality is by name.
	 */
	public Set<BusinessEventType> getRelevantBusinessEventTypes()
	{
		Set<BusinessEventType> result = new HashSet<BusinessEventType> ();
		result.addAll(resetEvents);
		result.addAll(toggleConfig.keySet());
		
		return result;
	}

	/**
	 * Stores the given set itself, not a copy; a null set makes getRelevantBusinessEventTypes
	 * throw.
	 */
	public void setResetEvents(Set<BusinessEventType> resetEvents)
	{
		this.resetEvents = resetEvents;
	}

	public Set<BusinessEventType> getResetEvents()
	{
		return resetEvents;
	}

	public Map<BusinessEventType, Long> getToggleConfig()
	{
		return toggleConfig;
	}

	public void setToggleConfig(Map<BusinessEventType, Long> toggleConfig)
	{
		this.toggleConfig = toggleConfig;
	}

}
