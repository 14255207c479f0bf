/*
 * Describes one kind of stream step: name, display name, description, the class names for runtime,
 * configuration and dialog, and the direction it works in. The class is final, every value comes
 * from the constructor, and none can be changed afterwards; toString gives just the display name.
 */
package emds.epi.decl.modell;

import emds.epi.decl.server.communicationengine.SerializerMode;

public final class StreamStepDescriptor {
  
  private String name;
  private String displayname;
  private String description;
  private String runtimeClassName;
  private String configClassName;
  private String dialogClassName;
  /**
   * Read only by isIngoing; any value other than INGOING, including null, counts as not ingoing.
   */
  private SerializerMode mode;
  
  public StreamStepDescriptor(String name, 
                              String displayname, 
                              String description, 
                              String runtimeClassName, 
                              String configClassName,
                              String dialogClassName, 
                              SerializerMode mode) {

    this.name = name;
    this.displayname = displayname;
    this.description = description;

    this.runtimeClassName = runtimeClassName;
    this.configClassName = configClassName;
    this.dialogClassName = dialogClassName;
    this.mode = mode;
  }
  
  public String getName() {
    return name;
  }
  
  public String getDescription() {
    return description;
  }

  public String getDisplayName() {
    return displayname;
  }

  public String getRuntimeClassName() {
    return runtimeClassName;
  }
  
  public String getConfigClassName() {
    return configClassName;
  }
  
  public String getDialogClassName() {
    return dialogClassName;
  }
  
  public boolean isIngoing() {
    return mode == SerializerMode.INGOING;
  }
  
  @Override
  public String toString() {
    return displayname;
  }

}
