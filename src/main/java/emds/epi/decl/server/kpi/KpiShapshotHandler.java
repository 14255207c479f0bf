/*
 * A configurable, named handler that is initialised with the KPI service, then generates snapshots
 * from it and reports its sampling duration.
 */
package emds.epi.decl.server.kpi;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.util.Duration;

public interface KpiShapshotHandler extends ConfigurableObject
{
	public String getHandlerName();
	
	public void init(KpiService service)
	throws
		EpiBaseException;
	
	public Duration getSamplingDuration();
	
	public void generateSnapshot(KpiService service)
	throws
				EpiBaseException;
}
