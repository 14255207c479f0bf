/*
 * Holds the descriptive data of a scenario: reference, name and description, plus optional
 * processing and initiating ElementContexts. It turns them into text in two forms: a multi-line
 * report for toString and a short comma-joined line. clone also clones both element contexts, so a
 * copy can change them on its own.
 */
package emds.epi.decl.server.event;

import java.io.Serializable;

/**
 * beschreibt alle wesentlichen Daten des Prozesskontextes
 */

public class ScenarioContext implements Serializable, Cloneable
 {
  private static final long serialVersionUID = 1L;

  private String          reference;
  private String          name;
  private String          description;
  private ElementContext  processor;
  private ElementContext  initiator;
  
  public ScenarioContext clone() throws CloneNotSupportedException {
    // The String fields may be shared by the copy because Strings cannot change. Only the two
    // element contexts are cloned.
    ScenarioContext result = (ScenarioContext)super.clone();
    if (processor != null) result.processor = processor.clone();
    if (initiator != null) result.initiator = initiator.clone();
    return result;
  }
  
	public ScenarioContext ()
	 {
	 }

	public ScenarioContext (final String reference, final String name, final String description)
	 {
		super ();
		this.reference = reference;
		this.name = name;
		this.description = description;
	 }
	
	public String toString() {
	  return getFullDescription();
	}
	
	/**
	 * The description field is not part of this text. Null name or reference print as "null", for
	 * example "  Reference : null". Each element context adds its own block under the label given
	 * here.
	 */
	public String getFullDescription() {
	  StringBuilder info = new StringBuilder();

    info.append("Scenariocontext\n");
    info.append("==========================================\n");
    info.append("  Name      : " + name + "\n");
    info.append("  Reference : " + reference + "\n");
    info.append("\n");

    if (processor != null) {
      info.append(processor.getFullDescription("Processing element"));
      info.append("\n");
    }
    if (initiator != null) {
      info.append(initiator.getFullDescription("Initiator"));
      info.append("\n");
    }

	  return info.toString();
	}
	
	/**
	 * Joins the available parts with ", " and leaves out the null ones. For example, name "X", a
	 * processor description "P" and no initiator give "scenario X, P". If all three are null the
	 * result is an empty string.
	 */
	public String getSimpleContext() {
      StringBuilder info = new StringBuilder();
      if (name != null) {
        info.append("scenario ");
        info.append(name);
      }
      
      if (processor != null) {
        if (info.length() > 0) info.append(", ");
        info.append(processor.getDescription());
      }

      if (initiator != null) {
        if (info.length() > 0) info.append(", ");
        info.append(initiator.getDescription());
      }      
      return info.toString();
	}
	
	public String getReference ()
	 {
		return reference;
	 }

	public void setReference (final String reference)
	 {
		this.reference = reference;
	 }

	public String getName ()
	 {
		return name;
	 }

	public void setName (final String name)
	 {
		this.name = name;
	 }

  public ElementContext getProcessor() {
    return processor;
  }

  public void setProcessor(ElementContext processor) {
    this.processor = processor;
  }

  public ElementContext getInitiator() {
    return initiator;
  }

  public void setInitiator(ElementContext initiator) {
    this.initiator = initiator;
  }

 
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

}
