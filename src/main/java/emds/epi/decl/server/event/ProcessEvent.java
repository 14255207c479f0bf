/*
 * Describes a process-related event with process identifier, model reference and name, version
 * tag, info texts, extra serializable data, an error object, a duration and an update revision.
 * The constructors fill different subsets: those taking a ProcessInstance derive identifier,
 * qualified model name, model name and version tag from it, while the String forms take the values
 * directly. Fields a constructor does not set stay null, or 0 for the longs, until a setter is
 * called. Its event target is always the process category.
 */
package emds.epi.decl.server.event;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessInstance;

import java.io.Serializable;

/**
 * ProzessEvent, der an den {@link EventClient} publiziert wird.
 * 
 *
 */
public class ProcessEvent extends Event {

  private static final long serialVersionUID = 1L;

  private String processID;
  /**
   * Holds the qualified model name as a string, while processModellName holds the plain model
   * name.
   */
  private String processModell;
  
  private String processModellName;
  
  private String versionTag;
  
  private String infoField;
  
  private String additionalInfo;
  
  private Serializable additionlData;
  
  private ErrorObject errorObject;
  
  /**
   * Set only by the two constructors with a duration argument and has no setter, so otherwise it
   * stays 0.
   */
  private long duration;
  
  /**
   * No constructor sets this; it stays 0 until setUpdateRevision is called.
   */
  private long updateRevision;



  /**
   * Requires a non-null instance whose getModell() is non-null, since identifier, qualified name,
   * name and version tag are all read from it.
   */
  public ProcessEvent(EventType eventType, EventSource eventSource, Enum<?> eventAction, ProcessInstance processInstance) {
    super(eventType, eventSource, eventAction);
    this.processID = processInstance.getProcessIdentifier();
    this.processModell = processInstance.getModell().getQualifiedName().toString();
    this.processModellName = processInstance.getModell().getName();
    this.versionTag = processInstance.getProcessModellVersionTag();
  }
  
  /**
   * Built from a model reference, so processModellName and versionTag remain null.
   */
  public ProcessEvent(EventType eventType, EventSource eventSource, Enum<?> eventAction, String processIdentifier, Reference<ProcessModell> reference, long duration) {
    super(eventType, eventSource, eventAction);
    this.processID = processIdentifier;
    this.processModell = reference.getQualifiedName().toString();
    this.duration = duration;
  }

  /**
   * Same derivation as the instance-only constructor, plus the duration.
   */
  public ProcessEvent(EventType eventType, EventSource eventSource, Enum<?> eventAction, ProcessInstance processInstance, long duration) {
    super(eventType, eventSource, eventAction);
    this.processID = processInstance.getProcessIdentifier();
    this.processModell = processInstance.getModell().getQualifiedName().toString();
    this.processModellName = processInstance.getModell().getName();
    this.duration = duration;
    this.versionTag = processInstance.getProcessModellVersionTag();
  }
  
  /**
   * Instance-derived fields plus a single info text; additionalInfo and additionlData stay null.
   */
  public ProcessEvent(EventType eventType, EventSource eventSource, Enum<?> eventAction, ProcessInstance processInstance, String infoField) {
    super(eventType, eventSource, eventAction);
    this.processID = processInstance.getProcessIdentifier();
    this.processModell = processInstance.getModell().getQualifiedName().toString();
    this.infoField = infoField;
    this.processModellName = processInstance.getModell().getName();
    this.versionTag = processInstance.getProcessModellVersionTag();
  }
  
  /**
   * The fullest instance-based form, adding both info texts and the extra serializable data.
   */
  public ProcessEvent(EventType eventType, EventSource eventSource, Enum<?> eventAction, ProcessInstance processInstance, String infoField, String additionalInfo, Serializable additionlData) {
    super(eventType, eventSource, eventAction);
    this.processID = processInstance.getProcessIdentifier();
    this.processModell = processInstance.getModell().getQualifiedName().toString();
    this.infoField = infoField;
    this.additionalInfo = additionalInfo;
    this.processModellName = processInstance.getModell().getName();
    this.additionlData = additionlData;
    this.versionTag = processInstance.getProcessModellVersionTag();
  }
  
  public ProcessEvent(EventType eventType, EventSource eventSource, Enum<?> eventAction, ProcessInstance processInstance, String infoField, String additionalInfo) {
    super(eventType, eventSource, eventAction);
    this.processID = processInstance.getProcessIdentifier();
    this.processModell = processInstance.getModell().getQualifiedName().toString();
    this.infoField = infoField;
    this.additionalInfo = additionalInfo;
    this.processModellName = processInstance.getModell().getName();
    this.versionTag = processInstance.getProcessModellVersionTag();
  }
  
  /**
   * Here processInstance is the process identifier string, not an instance; model name and version
   * tag stay null.
   */
  public ProcessEvent(EventType eventType, EventSource eventSource, Enum<?> eventAction, String processInstance, String processModell) {
    super(eventType, eventSource, eventAction);
    this.processID = processInstance;
    this.processModell = processModell;
  }

  public ProcessEvent(EventType eventType, EventSource eventSource, Enum<?> eventAction, String processInstance, String processModell, String infoField) {
    super(eventType, eventSource, eventAction);
    this.processID = processInstance;
    this.processModell = processModell;
    this.infoField = infoField;
  }

  /**
   * Among the String-based constructors only this one also sets model name and version tag.
   */
  public ProcessEvent(EventType eventType, EventSource eventSource, Enum<?> eventAction, String processInstance, String processModellRef, String modellName, String version, String infoField) {
    super(eventType, eventSource, eventAction);
    this.processID = processInstance;
    this.processModell = processModellRef;
    this.infoField = infoField;
    this.processModellName = modellName;
    this.versionTag = version;
  }

  /**
   * No constructor sets the error object, so it is null until this setter is called.
   */
  public void setErrorObject(ErrorObject errorObject) {
    this.errorObject = errorObject;
  }
  
  public ErrorObject getErrorObject() {
    return errorObject;
  }

  public Serializable getAdditionlData() {
    return additionlData;
  }
  public void setAdditionlData(Serializable additionlData) {
    this.additionlData = additionlData;
  }
  public String getProcessID() {
    return processID;
  }

  public void setProcessID(String processID) {
    this.processID = processID;
  }

  public String getInfoField() {
    return infoField;
  }

  public void setInfoField(String infoField) {
    this.infoField = infoField;
  }
  
  public String getProcessModell() {
    return processModell;
  }
  
  public void setProcessModell(String processModell) {
    this.processModell = processModell;
  }
  
  public String getAdditionalInfo() {
    return additionalInfo;
  }
  
  public void setAdditionalInfo(String additionalInfo) {
    this.additionalInfo = additionalInfo;
  }
  
  @Override
  public String getEventTarget() {
    return EventService.EVENT_CATEGORY_PROCESS;
  }

  public String getProcessModellName() {
    return processModellName;
  }

  public void setProcessModellName(String processModellName) {
    this.processModellName = processModellName;
  }
  
  public long getDuration() {
    return duration;
  }

  public String getVersionTag() {
    return versionTag;
  }

  public void setVersionTag(String versionTag) {
    this.versionTag = versionTag;
  }

  public void setUpdateRevision(long updateRevision) {
    this.updateRevision = updateRevision;
  }
  
  public long getUpdateRevision() {
    return updateRevision;
  }
}
