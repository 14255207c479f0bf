/*
 * A general system event with a description, an optional ScenarioContext and ErrorContext, and a
 * changeable event target. The full constructor builds the description from the context's short
 * line, the given text and the error message. clone clones both contexts, so a copy does not share
 * them with this event.
 */
package emds.epi.decl.server.event;

/**
 * beschreibt ein Ereignis im System
 */

public class SystemEvent extends Event implements Cloneable {

  private static final long serialVersionUID = 1L;
  private String            description;
  private ErrorContext      errorContext;
  private ScenarioContext   eventContext;
  /**
   * The field's starting value gives the no-argument constructor the same target that the
   * six-argument constructor passes.
   */
  private String            target          = "SYSTEM_EVENT";

  public SystemEvent clone() throws CloneNotSupportedException {
    SystemEvent result = (SystemEvent) super.clone();
    if (errorContext != null) result.errorContext = errorContext.clone();
    if (eventContext != null) result.eventContext = eventContext.clone();
    return result;
  }

  public SystemEvent() {

  }

  /**
   * The description is built in steps. For example, "failed" with a context whose short line is
   * "scenario X" and an error message "E" becomes "scenario X: failed\n[E]". With a context but a
   * null description the text becomes "scenario X: null". Only when all three are null does "not
   * available" apply.
   */
  public SystemEvent(final EventType eventType, final EventSource eventSource, final Enum<?> eventAction, final String description, final ScenarioContext eventContext, final ErrorContext errorContext, final String target) {
    super(eventType, eventSource, eventAction);
    this.eventContext = eventContext;
    this.errorContext = errorContext;
    this.target = target;
    this.description = description;
    if (eventContext != null) {
      this.description = eventContext.getSimpleContext() + ": " + description;
    }
    if (errorContext != null) this.description = this.description + "\n[" + errorContext.getErrorMessage() + "]";

    if (this.description == null) this.description = "not available";
  }

  public SystemEvent(final EventType eventType, final EventSource eventSource, final Enum<?> eventAction, final String description, final ScenarioContext eventContext, final ErrorContext errorContext) {
    // Delegates with the default target, so the description is built the same way.
    this(eventType, eventSource, eventAction, description, eventContext, errorContext, "SYSTEM_EVENT");
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public ErrorContext getErrorContext() {
    return errorContext;
  }

  public void setErrorContext(final ErrorContext errorContext) {
    this.errorContext = errorContext;
  }

  public ScenarioContext getEventContext() {
    return eventContext;
  }

  public void setEventContext(final ScenarioContext orchestraContext) {
    this.eventContext = orchestraContext;
  }

  /**
   * Returns the changeable target field, so setTarget changes where this event reports itself to
   * belong.
   */
  @Override
  public String getEventTarget() {
    return this.target;
  }

  // nur mit großer Vorsicht benutzen ...
  public void setTarget(final String target) {
    this.target = target;
  }

  public String getTarget() {
    return target;
  }
}
