/*
 * Shows a simple type's restrictions as a two-column table of tag name and text value, and edits
 * the list the type returns directly. setTypeDef swaps the backing list and fires a full refresh;
 * add and remove change the list before firing a row event.
 */
package emds.mapping.type;

import emds.util.BaseTableModel;

import java.util.ArrayList;
import java.util.List;

public class RestrictionsTableModel extends BaseTableModel
{
  private SimpleTypeDefInterface contentType;
  private List<Restriction> restrictions;

  public RestrictionsTableModel(SimpleTypeDefInterface contentType)
  {
    addColumnDefinition("Name", String.class);
    addColumnDefinition("Value", String.class);
    setTypeDef(contentType);
  }

  @Override
  public int getRowCount()
  {
    return restrictions.size();
  }

  public Restriction getRow(int rowIndex)
  {
    return restrictions.get(rowIndex);
  }

  public void removeRestriction(int rowIndex)
  {
    restrictions.remove(rowIndex);
    fireRowDeleted(rowIndex);
  }

  public void addRestriction(Restriction restriction)
  {
    // Taken before adding, so it is the new row's index: with three rows, the event reports row 3.
    int newIndex = restrictions.size();
    restrictions.add(restriction);
    fireRowCreated(newIndex);
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    Restriction restriction = restrictions.get(rowIndex);
    if(columnIndex == 0)
      return restriction.getTagname();

    return restriction.getTextValue();
  }

  public void setTypeDef(SimpleTypeDefInterface contentType)
  {
    this.contentType = contentType;
    // A null type gets an empty list, so the row count is zero.
    if(contentType == null)
      restrictions = new ArrayList<Restriction>(0);
    else
      restrictions = contentType.getRestrictions();

    super.fireCompleteChanged();
  }
}
