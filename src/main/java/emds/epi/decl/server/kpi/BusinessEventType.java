/*
 * Describes a business event type by a name, the dimension types it carries, a description and an
 * internal-only flag; the dimension set is stored as passed in.
 */
package emds.epi.decl.server.kpi;

import java.util.Set;

public class BusinessEventType
{
	private String 						name;
	private Set<KpiDimensionType>	dimensions;
	private String						description;
	private boolean						internalOnly;
	
	public BusinessEventType(String name, Set<KpiDimensionType> dimensions,
							 String description, boolean internalOnly)
	{
		this.name = name;
		this.dimensions = dimensions;
		this.description = description;
		this.internalOnly = internalOnly;
	}
	
	public String getName()
	{
		return name;
	}

	public Set<KpiDimensionType> getDimensions()
	{
		return dimensions;
	}
	
	/**
	 * Identity rests on the name alone, so two types with the same name but different dimensions
	 * or descriptions are equal and collapse in a HashSet; a null name makes hashCode and equals
	 * throw.
	 */
	public int hashCode()
	{
		return name.hashCode();
	}
	
	public boolean equals(Object obj)
	{
		if (!(obj instanceof BusinessEventType)) return false;
		
		BusinessEventType other = (BusinessEventType) obj;
		
		return other.name.equals(name);
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isInternalOnly()
	{
		return internalOnly;
	}
	
}
