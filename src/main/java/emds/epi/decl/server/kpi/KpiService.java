/*
 * Service contract registered under NAME; it hands out event handles per event class and
 * dimensions, lists KPI classes, and reads snapshots and timelines back through filters.
 */
package emds.epi.decl.server.kpi;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.Service;

import java.util.List;

public interface KpiService extends Service
{
	public static final String NAME = "KpiService";
	
	
	public BusinessEventHandle obtainHandle(String 					busEventClass,
											KpiDimensionValue... 	dimensions)  
	throws
				EpiBaseException;
	
	public void releaseHandle(BusinessEventHandle handle);
	
	public List<KpiClass> getKpiClasses();
	
	public KpiClass getKpiClass(String name)
	throws
				TechnicalException;
	
	/**
	 * The list form takes several filters in one call; the single form takes one.
	 */
	public List<KpiAbsolute> getSnapshot(List<KpiFilterCriteria> kpiType)
	throws
		TechnicalException;
	
	public List<KpiAbsolute> getSnapshot(KpiFilterCriteria kpiType)
	throws
		TechnicalException;
	
	public List<KpiTimeLine> getTimeLine(List<KpiRangeFilter> kpiRangeFilters)
	throws
		TechnicalException;
	
	public void initializeKPIInstance(String kpiClassType,
										long timeStamp,
										KpiDimensionValue... dimensions)
	throws
				EpiBaseException;
}
