package emds.epi.decl.server.event;

import emds.epi.decl.modell.Reference;

import java.io.Serializable;

/**
 * Represents an event occuring to an external (<i>externalElement</i>) element, that must be propagated to the partner application by 
 * the communication engine. Can be sent as throwing event or catching event.
 *
 */
public class BusinessEvent implements Serializable {

  private static final long serialVersionUID = 1L;
  private Reference<?> externalElement;
  private String businessGroup;

  private boolean throwing;
  // this event is fired the first time an event occures, i.e. no the same event has previousely occured 
  private boolean firstOccurance;

  /**
   * A new event always starts with firstOccurance true. Only alreadyOccured() produces one with
   * false.
   */
  public BusinessEvent(Reference<?> externalElement, String businessGroup, boolean throwing) {
    this.externalElement = externalElement;
    this.businessGroup = businessGroup;
    this.throwing = throwing;
    this.firstOccurance = true;
  }

  public Reference<?> getExternalElement() {
    return externalElement;
  }

  public String getBusinessGroup() {
    return businessGroup;
  }

  public boolean isThrowing() {
    return throwing;
  }

  public boolean isFirstOccurance() {
    return firstOccurance;
  }

  /**
   * Returns a new event and leaves this one unchanged, so the caller's instance keeps
   * firstOccurance true.
   */
  public BusinessEvent alreadyOccured() {
    BusinessEvent result = new BusinessEvent(externalElement, businessGroup, throwing);
    result.firstOccurance = false;
    return result;
  }

  /**
   * Hash and equals use only externalElement and throwing, and ignore businessGroup and
   * firstOccurance. A copy from alreadyOccured() therefore equals its source.
   */
  @Override
  public int hashCode() {
    return externalElement.hashCode() << 1 + (isThrowing() ? 0 : 1);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof BusinessEvent))
      return false;
    BusinessEvent other = (BusinessEvent) obj;
    return other.externalElement.equals(this.externalElement) && other.isThrowing() == this.isThrowing();
  }

  //TODO improve hashcode and equals

}
