package emds.mapping.type;

import emds.util.ReloadStatus;

/**
 * Type replacements are described by set of ReplacementNode objects. This allows to call the same methods on
 * replacements of AttributeDef objects and on TypeReplacementNode objects.
 */
public abstract class ReplacementNode
{
  /**
   * type of TypeReplacementNode
   */
  protected ReloadStatus status;
  /**
   * tells whether the replaced definition belongs to a source type
   */
  protected boolean isSource;

  /**
   * The status decides which of the old and new definitions writeInfo prints.
   */
  protected ReplacementNode(boolean isSource, ReloadStatus status)
  {
    this.isSource = isSource;
    this.status = status;
  }

  public ReloadStatus getStatus()
  {
    return status;
  }

  public boolean hasStatus(ReloadStatus status)
  {
    return this.status == status;
  }

  public abstract AttributeDef getOldDef();

  public abstract AttributeDef getNewDef();

  /**
   * Introspection for debugging
   */
  protected void writeInfo(StringBuilder builder, int depth)
  {
    // Indents two spaces per depth level, so nested nodes line up as a tree.
    for(int idx = 0; idx < depth; idx++) {
      builder.append("  ");
    }
    builder.append(status);
    builder.append(' ');
    // Other statuses print only the status itself. REPLACE prints the full old definition but only
    // the simple name of the new one.
    if(status == ReloadStatus.DELETE || status == ReloadStatus.MISSING)
      builder.append(getOldDef());
    else if(status == ReloadStatus.NEW) {
      builder.append(getNewDef());
    } else if(status == ReloadStatus.REPLACE) {
      builder.append(getOldDef());
      builder.append(" by ");
      builder.append(getNewDef().getSimpleName());
    }

  }

  /**
   * @see Object#toString()
   */
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder(100);
    writeInfo(builder, 0);
    return builder.toString();
  }
}
