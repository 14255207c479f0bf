package emds.mapping.type;

/**
 * Used in type replacement.
 */
public class ReplacementHint
{
  /**
   * the AttributeDef to be replaced
   */
  public AttributeDef oldDef;

  /**
   * the replacement AttributeDef
   */
  public AttributeDef newDef;

  /**
   * Holds the definition to replace together with its replacement.
   */
  public ReplacementHint(AttributeDef oldDef, AttributeDef newDef)
  {
    this.oldDef = oldDef;
    this.newDef = newDef;
  }
}
