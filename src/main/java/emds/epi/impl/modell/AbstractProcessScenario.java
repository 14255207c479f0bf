package emds.epi.impl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.UUID;

public abstract class AbstractProcessScenario extends AbstractProcessScenarioBase {

  /**
   * The copy gets the same UUID as the source, so both scenarios share one identifier until it is
   * set again. The base data are copied after it.
   */
  protected final void copyBaseDataFrom(AbstractProcessScenario other) throws EpiBaseException {
    uniqueIdentifier = other.uniqueIdentifier;
    super.copyBaseDataFrom(other);
  }

  /**
   * Der global eindeutige Identifier für das Scenario.
   */
  protected UUID uniqueIdentifier;

  /**
   * Creates a new scenario, initializes it with the given name and an empty
   * description.
   * 
   * @param name the name of the scenario
   */
  public AbstractProcessScenario(String name) {
    super(name);
  }
  
  /**
   * uniqueIdentifier must be set before this is called; on null the toString call throws
   * NullPointerException.
   */
  public String getUnqiueID() {
    return uniqueIdentifier.toString();
  }
  
}
