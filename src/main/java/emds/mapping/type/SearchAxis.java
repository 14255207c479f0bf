/*
 * Search directions, converted between constant names and lower-case hyphenated text:
 * "following-sibling" parses to FOLLOWING_SIBLING and prints back the same.
 */
package emds.mapping.type;

public enum SearchAxis
{
  SELF,
  PARENT,
  CHILD,
  FOLLOWING_SIBLING,
  FOLLOWING_CONSECUTIVE,
  ;

  public static SearchAxis parse(String extRepr)
  {
    String name = extRepr.toUpperCase().replace('-', '_');
    return valueOf(name);
  }

  @Override
  public String toString()
  {
    String name = name();
    return name.toLowerCase().replace('_', '-');
  }
}
