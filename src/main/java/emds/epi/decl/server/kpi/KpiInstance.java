/*
 * Combines one KPI class with a concrete set of dimension values, plus an optional extended set
 * that adds further values. Equality and hashing use only the class and the base dimensions, so
 * appending extended values never changes an instance's identity in maps or sets.
 */
package emds.epi.decl.server.kpi;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class KpiInstance
{
	private KpiClass	 				kpiType;
	private Set<KpiDimensionValue> 		dimension;
	private Set<KpiDimensionValue>		extendedDimensions;
	
	/**
	 * Both constructors copy the input into a new HashSet, so duplicates collapse and later
	 * changes to the caller's array or collection are not seen; a null input throws.
	 */
	public KpiInstance(KpiClass 			kpiType, 
						KpiDimensionValue[] dimension)
	{
		this.kpiType = kpiType;
		this.dimension = new HashSet<KpiDimensionValue> ();
		
		for (KpiDimensionValue dim : dimension)
		{	
			this.dimension.add(dim);
		}
	}
	
	public KpiInstance(KpiClass 							kpiType, 
						Collection<KpiDimensionValue> 		dimension)
	{
		this.kpiType = kpiType;
		this.dimension = new HashSet<KpiDimensionValue> ();
		this.dimension.addAll(dimension);
	}

	public KpiClass getKpiType()
	{
		return kpiType;
	}

	public void setEventType(KpiClass kpiType)
	{
		this.kpiType = kpiType;
	}

	public Set<KpiDimensionValue> getDimension()
	{
		return dimension;
	}

	/**
	 * Stores the set itself; an extended set built earlier keeps the old base values.
	 */
	public void setDimension(Set<KpiDimensionValue> dimension)
	{
		this.dimension = dimension;
	}

	/**
	 * Scans linearly and returns the first value whose type matches, or null; if two values share
	 * a type, set order decides which one is returned.
	 */
	public KpiDimensionValue getValue(String type)
	{
		for (KpiDimensionValue value : dimension)
		{
			if (value.getBusDimensionType().equals(type))
				return value;
		}
		
		return null;
	}
	
	@Override
	public int hashCode()
	{
		return (kpiType.getIdentifier().hashCode() << 5 + dimension.hashCode());
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof KpiInstance)) return false;
		
		KpiInstance other = (KpiInstance) obj;
		
		return (other.dimension.equals(dimension) &&
				other.kpiType.equals(kpiType));
	}

	@Override
	public String toString()
	{
		return (kpiType.getIdentifier() + 
				getExtendedDimensions().toString());
	}
	
	
	
	/**
	 * The extended set is created lazily and starts with the base dimensions, so base {NODE=a}
	 * plus {SCENARIO.NAME=x} yields both values.
	 */
	public void appendExtenedDimension(Set<KpiDimensionValue> extDimension)
	{
		if (extendedDimensions == null)
		{
			extendedDimensions = new HashSet<KpiDimensionValue> ();
			extendedDimensions.addAll(dimension);
		}
		
		extendedDimensions.addAll(extDimension);
	}

	/**
	 * Falls back to the base set until something has been appended.
	 */
	public Set<KpiDimensionValue> getExtendedDimensions()
	{
		if (extendedDimensions == null) return dimension;
		return extendedDimensions;
	}

	
	
	
}
