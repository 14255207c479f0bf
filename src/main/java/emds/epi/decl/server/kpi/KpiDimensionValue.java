/*
 * Pairs a dimension type name with a value; it is used as a set element in KPI instances and as a
 * select criterion in filters.
 */
package emds.epi.decl.server.kpi;

public class KpiDimensionValue
{
	private String busDimensionType;
	
	private String busValue;
	
	public KpiDimensionValue(String busDimensionType, String busValue)
	{
		this.busDimensionType = busDimensionType;
		this.busValue = busValue;
	}

	public String getBusDimensionType()
	{
		return busDimensionType;
	}

	/**
	 * hashCode and equals read both fields, so change them only while the object is outside any
	 * hash-based set.
	 */
	public void setBusDimensionType(String busDimensionType)
	{
		this.busDimensionType = busDimensionType;
	}

	public String getBusValue()
	{
		return busValue;
	}

	public void setBusValue(String busValue)
	{
		this.busValue = busValue;
	}

	
	/**
	 * Both fields feed the hash, which matches equals comparing both; a null field makes hashCode
	 * and equals throw.
	 */
	@Override
	public int hashCode()
	{
		return (busDimensionType.hashCode() << 5 + busValue.hashCode());
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof KpiDimensionValue)) return false;
		
		KpiDimensionValue other = (KpiDimensionValue) obj;
		
		return (other.busDimensionType.equals(busDimensionType) &&
				other.busValue.equals(busValue));
	}

	/**
	 * Prints as type=value, for example NODE=n1.
	 */
	@Override
	public String toString()
	{
		return (busDimensionType + "="+busValue);
	}
}
