/*
 * Abstract base for channels that carry a serializer and a deserializer configuration plus inbound
 * and outbound stream step lists. SerializerMode selects the side: INGOING picks the deserializer
 * and inbound steps, any other mode picks the serializer and outbound steps. copyState gives
 * another channel clones of the configurations and steps, and the reference methods collect
 * references from the configurations and from the steps through StreamStepHelper.
 */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.util.StreamStepHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all Channels that have a Message Serializer
 * <p>
 * 
 * 
 */
public abstract class StreamChannel extends Channel {

  /**
   * Used for every mode other than INGOING.
   */
  private MessageSerializationConfig messageSerializerConfig;
  /**
   * Used only for INGOING mode.
   */
  private MessageSerializationConfig messageDeserializerConfig;

  /**
   * Both step lists start empty, but setStreamSteps can replace them with null.
   */
  private List<StreamStepConfig> inboundSteps = new ArrayList<StreamStepConfig>(); ;
  private List<StreamStepConfig> outboundSteps = new ArrayList<StreamStepConfig>(); ;

  public StreamChannel(String processSenarioID, long ID) {
    super(processSenarioID, ID);
  }
  
  /**
   * Clones each step into a new list of the same size, so the copy shares no step objects with the
   * source; null in gives null out.
   */
  public static List<StreamStepConfig> copyStreamStepConfig(List<StreamStepConfig> steps) {
    if (steps == null) {
      return null;
    }
    int cnt = steps.size();
    List<StreamStepConfig> result = new ArrayList<StreamStepConfig>(cnt);
    for (StreamStepConfig step : steps) {
      result.add(step.clone());
    }
    return result;
  }
  
  @Override
  public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
    // The target must be a StreamChannel, otherwise the cast fails before anything is copied.
    StreamChannel targetConfig = (StreamChannel) target;
    super.copyState(scenario, targetConfig);
    // A null configuration is not copied, so the target keeps the configuration it already had.
    if (messageSerializerConfig != null) {
      targetConfig.messageSerializerConfig = messageSerializerConfig.clone();
    }
    if (messageDeserializerConfig != null) {
      targetConfig.messageDeserializerConfig = messageDeserializerConfig.clone();
    }
    // Step lists are always replaced with clones; a null source list makes the target's list null.
    targetConfig.inboundSteps = copyStreamStepConfig(inboundSteps);
    targetConfig.outboundSteps = copyStreamStepConfig(outboundSteps);
  }

  @Override
  public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
    super.getReferenceElements(scenario, referenceList);
    if (messageSerializerConfig != null) {
      messageSerializerConfig.getReferenceElements(scenario, referenceList);
    }
    if (messageDeserializerConfig != null) {
      messageDeserializerConfig.getReferenceElements(scenario, referenceList);
    }
    StreamStepHelper.getReferenceElements(scenario, inboundSteps, referenceList);
    StreamStepHelper.getReferenceElements(scenario, outboundSteps, referenceList);
  }
  
  @Override
  public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
    // The superclass is not asked here, so only the steps' named references are added.
    StreamStepHelper.getNamedReferences(scenario, inboundSteps, referenceList);
    StreamStepHelper.getNamedReferences(scenario, outboundSteps, referenceList);
  }

  public void setSerializationConfig(MessageSerializationConfig messageSerializerConfig, SerializerMode streamMode) {
    // Any mode other than INGOING, null included, selects the serializer side.
    if (streamMode == SerializerMode.INGOING) {
      messageDeserializerConfig = messageSerializerConfig;
    }
    else {
      this.messageSerializerConfig = messageSerializerConfig;
    }
  }
  
  public MessageSerializationConfig getSerializationConfig(SerializerMode streamMode) {
    if (streamMode == SerializerMode.INGOING) {
      return messageDeserializerConfig;
    }
    else {
      return messageSerializerConfig;
    }
  }

  public List<StreamStepConfig> getStreamSteps(SerializerMode streamMode) {
    if (streamMode == SerializerMode.INGOING) {
      return inboundSteps;
    }
    else {
      return outboundSteps;
    }
  }

  public void setStreamSteps(List<StreamStepConfig> steps, SerializerMode streamMode) {
    if (streamMode == SerializerMode.INGOING) {
      inboundSteps = steps;
    }
    else {
      outboundSteps = steps;
    }
  }

}
