package emds.epi.decl.server.event;

/**
 * Base defintion of EventAction. <p>
 * Should be overwritten within individual implementation
 * 
 *
 */
public enum EventAction {
  
  /**
   * This is the only constant. Event constructors accept any Enum<?> as the action, so other enums
   * can be passed instead.
   */
  UNDEFINED 

}
