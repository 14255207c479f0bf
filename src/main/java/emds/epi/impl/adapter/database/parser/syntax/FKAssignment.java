/*
 * A mutable pair that links a parent column definition to a detail column definition. Both fields
 * are null until their setters are called.
 */
package emds.epi.impl.adapter.database.parser.syntax;

import emds.epi.impl.adapter.database.ColumnDefinition;

public class FKAssignment
{
	ColumnDefinition parentColumn;
	ColumnDefinition detailColumn;
	
	public ColumnDefinition getParentColumn()
	{
		return parentColumn;
	}
	public void setParentColumn(ColumnDefinition parentColumn)
	{
		this.parentColumn = parentColumn;
	}
	public ColumnDefinition getDetailColumn()
	{
		return detailColumn;
	}
	public void setDetailColumn(ColumnDefinition detailColumn)
	{
		this.detailColumn = detailColumn;
	}
	
}
