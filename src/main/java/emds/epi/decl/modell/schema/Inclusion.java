package emds.epi.decl.modell.schema;

/**
 * represents reference to external schema definition which should be added to
 * the target namespace
 */
public class Inclusion {
  /** determines if this is an include or a redefine element */
  private final String declName;
  /** resolved location of external schema */
  private final String schemaLocation;
  /**
   * if not null these redefinitions of complex types are applied immediately
   * after resolving and supersede definitions with same name in the schema of
   * this inclusion entry
   */
  private DefinitionSet redefinitions;


  public Inclusion(String declName, String schemaLocation) {
    this.declName = declName;
    this.schemaLocation = schemaLocation;
  }


  @Override
  public String toString() {
    // Prints the declaration name followed by the location, for example "include types.xsd".
    return declName + ' ' + schemaLocation;
  }


  public String getSchemaLocation() {
    return schemaLocation;
  }


  /**
   * Exact, case-sensitive comparison. declName must not be null.
   */
  public boolean is(String type) {
    return declName.equals(type);
  }

  public String getType() {
    return declName;
  }

  /**
   * A redefine element with no or empty redefinitions answers false and is then handled like a
   * plain include.
   */
  public boolean isRedefine() {
    return is("redefine") && redefinitions != null && !redefinitions.isEmpty();
  }

  public DefinitionSet getRedefinitions() {
    return redefinitions;
  }

  public void setRedefinitions(DefinitionSet redefinitions) {
    this.redefinitions = redefinitions;
  }
}
