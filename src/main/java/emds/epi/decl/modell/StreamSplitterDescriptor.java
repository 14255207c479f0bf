/*
 * Describes one kind of stream splitter: identifier, display name, description, and the class
 * names for its configuration, runtime and dialog. All values are fixed by the constructor and
 * only read afterwards.
 */
package emds.epi.decl.modell;

public class StreamSplitterDescriptor {
  
  private String ident;
  private String displayName;
  private String description;
  /**
   * Class names are kept as plain strings; nothing here loads or checks them.
   */
  private String configClassName;
  private String runtimeClassName;
  private String dialogClassName;

  public StreamSplitterDescriptor(String ident, String displayName, String description,
                                  String configClassName, String runtimeClassName, String dialogClassName) {

    this.ident = ident;
    this.displayName = displayName;
    this.description = description;
    this.configClassName = configClassName;
    this.runtimeClassName = runtimeClassName;
    this.dialogClassName = dialogClassName;
  }
  
  public String getIdent() {
    return ident;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getDescription() {
    return description;
  }
  
  public String getConfigClassName() {
    return configClassName;
  }
  
  public String getRuntimeClassName() {
    return runtimeClassName;
  }
  
  public String getDialogClassName() {
    return dialogClassName;
  }
  
  @Override
  public String toString() {
    // Text is a fixed prefix plus the display name, e.g. display name Line gives "stream splitter
    // descriptor + Line".
    return "stream splitter descriptor + " + displayName;
  }


}
