/*
 * Scenario element holding a map of string test settings, with a fixed type name and a name that
 * falls back to "TEST" when none is set.
 */
package emds.epi.decl.modell;

import java.util.HashMap;
import java.util.Map;

/**
 * Scenario element holding the settings of a test environment.
 * 
 *
 */
public class TestEnvironment extends ScenarioElementImpl {
  

  public TestEnvironment(String processSenarioID, long ID) {
    super(processSenarioID, ID);
  }

  /**
   * The getter hands out this live map, so callers edit settings in place; the setter replaces it.
   */
  private Map<String, String> testSettings = new HashMap<String, String>(); // maps String to String
  
  public final static String TYPE_NAME = "TestEnvironment";

  @Override
  public String getType(){
    return TYPE_NAME;
  }

  @Override
  public Reference getReference() {
    return new Reference<TestEnvironment>(this);
  }

  public Map<String, String> getTestSettings() {
    return testSettings;
  }

  public void setTestSettings(Map<String, String> testSettings) {
    this.testSettings = testSettings;
  }
  
  @Override
  public String getName() {
    // Only null triggers the fallback; an empty name is returned unchanged.
    if (super.getName() == null) {
      return "TEST";
    }
    return super.getName();
  }

}
