/*
 * Holds the parameters that KpiService.getSnapshot takes: an event class, dimension values to
 * select, dimension names to group by, a group-all flag and a KPI group.
 */
package emds.epi.decl.server.kpi;

import java.util.List;

public class KpiFilterCriteria
{
	private String 					businessEventClass;
	/**
	 * The lists start null and groupAll starts false until they are set; the setters store the
	 * given lists without copying.
	 */
	private List<KpiDimensionValue>	selectCriteria; 
	private List<String>			groupCriteria;
	private boolean					groupAll;
	private String					kpiGroup;

	public String getBusinessEventClass()
	{
		return businessEventClass;
	}

	public void setBusinessEventClass(String businessEventClass)
	{
		this.businessEventClass = businessEventClass;
	}

	public List<KpiDimensionValue> getSelectCriteria()
	{
		return selectCriteria;
	}

	public void setSelectCriteria(List<KpiDimensionValue> selectCriteria)
	{
		this.selectCriteria = selectCriteria;
	}

	public List<String> getGroupCriteria()
	{
		return groupCriteria;
	}

	public void setGroupCriteria(List<String> groupCriteria)
	{
		this.groupCriteria = groupCriteria;
	}

	public String getKpiGroup()
	{
		return kpiGroup;
	}

	public void setKpiGroup(String kpiGroup)
	{
		this.kpiGroup = kpiGroup;
	}

	public boolean isGroupAll()
	{
		return groupAll;
	}

	public void setGroupAll(boolean groupAll)
	{
		this.groupAll = groupAll;
	}

}
