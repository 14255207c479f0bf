/*
 * Abstract base for splitter settings that holds a type name and can be shallow-cloned.
 */
package emds.epi.decl.modell;

public abstract class StreamSplitterConfig implements Cloneable {
  
  private String splitterType;

  @Override
  public StreamSplitterConfig clone() {
    try {
      // Object.clone copies fields shallowly, so reference fields of subclasses are shared with
      // the copy.
      return (StreamSplitterConfig) super.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
      return null;
    }
  }
  
  public String getSplitterTypeName() {
    return splitterType;
  }
  
  public void setSplitterTypeName(String splitterType) {
    this.splitterType = splitterType;
  }
  
  /**
   * The base accepts every configuration by returning null.
   */
  public String validate() {
    return null;
  }

}
