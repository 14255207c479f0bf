/*
 * Provides the shared part of a message factory. Configuration supplies a namespace and an ordered
 * list of MessageBuilder classes. Each builder request takes the first listed class assignable to
 * the requested interface, creates it reflectively and initializes it with a fresh message
 * identifier. Identifiers join the namespace, the node ID read from master data at construction, a
 * HILO number and a local counter. loadConfiguration must run before builders or identifiers are
 * requested, because both the builder list and the namespace come from it. Subclasses supply
 * lookup by reference and may change how imported messages are identified.
 */
package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.impl.util.ClassLoaderHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 *
 * This class is a base implementation for the {@link MessageFactory}
 * interface.
 *
 *
 */
public abstract class BaseMessageFactory implements MessageFactory, ConfigurableObject {

  private static final String ELEMENT_MESSAGE_BUILDER = "message_builder";

  private static final String ATTRIBUTE_NAMESPACE = "namespace";

  /**
   * Set only by loadConfiguration; it prefixes every identifier and is returned as the factory
   * namespace prefix.
   */
  private String namespace;


  /**
   * Kept within 0..999999 by getNewMessageIdentifier, whose synchronization guards it.
   */
  private long messageCounter = 0;

  private DecimalFormat formatter_low = new DecimalFormat();

  /**
   * Pads the HILO number to 14 digits, e.g. 42 becomes 00000000000042.
   */
  private DecimalFormat formatter_high = new DecimalFormat("00000000000000");

  protected boolean alwaysApplicable = false;

  protected String nodeID = "";

  /**
   * Fixed at construction; getBuilderForImport hands this one to builders, while getMessageBuilder
   * passes on the caller's argument.
   */
  private QualityOfService qualityOfService = null;

  /**
   * Kept in configuration order, which decides the winner when several classes implement the
   * requested interface.
   */
  private List<Class<? extends MessageBuilder>> messageBuilders = new ArrayList<Class<? extends MessageBuilder>>();


  public BaseMessageFactory(QualityOfService qualityOfService) {

    // Gives the counter seven-digit zero padding, e.g. 7 becomes 0000007.
    formatter_low.applyLocalizedPattern("0000000");

    // The MasterdataService must already be registered when any factory is constructed.
    MasterdataService masterdataService = (MasterdataService)ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);
    nodeID = masterdataService.getParameterValue("runtime.nodeid");

    this.qualityOfService = qualityOfService;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public <T extends MessageBuilder> T getMessageBuilder(QName messageType, Map<String, String> properties, Class<T> builderInterface, QualityOfService qualityOfService, boolean optimizeForMassData) throws EpiBaseException {

    // Linear scan; later matching classes are never used.
    for (int i = 0; i < messageBuilders.size(); i++) {
      if (builderInterface.isAssignableFrom(messageBuilders.get(i))) {
        MessageBuilder objBuilder = null;
        try {
          // Needs an accessible no-argument constructor; any reflective failure is wrapped in a
          // TechnicalException.
          objBuilder = messageBuilders.get(i).newInstance();
        } catch (Exception e) {
          throw new TechnicalException(e, false);
        }

        objBuilder.initializeMessageBuilder(this, getNewMessageIdentifier(), messageType, properties, qualityOfService, new Date());
        return builderInterface.cast(objBuilder);
      }
    }
    // No configured class implements the interface, so the caller gets null rather than an
    // exception.
    return null;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public <T extends MessageBuilder> T getBuilderForImport(Message message, Class<T> builderInterface, boolean optimizeForMassData, boolean createNewIdentifier) throws EpiBaseException {

    // The source message's own factory, found through the MessageStore, supplies the metadata so
    // the original creation date carries over.
    MessageStore messageStore = (MessageStore)ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);

    MessageFactory messageFactory = messageStore.getMessageFactory(message.getMessageID());

    MessageMetaData metaData = messageFactory.getMessageMetaData(message.getMessageID());

    for (int i = 0; i < messageBuilders.size(); i++) {
      if (builderInterface.isAssignableFrom(messageBuilders.get(i))) {
        MessageBuilder objBuilder = null;
        try {
          objBuilder = messageBuilders.get(i).newInstance();
        } catch (Exception e) {
          throw new TechnicalException(e, false);
        }


        String messageIdentifier;
        if (createNewIdentifier) {
          messageIdentifier = getNewMessageIdentifier();
        } else {
          // The default hook issues a new identifier as well, so both branches behave alike unless
          // a subclass overrides it.
          messageIdentifier = newMessageIdentifierForImport(message.getMessageID());
        }

        // Falls back to the current time when no metadata is found.
        objBuilder.initializeMessageBuilder(this, messageIdentifier, message.getMessageType(), message.getProperties().getUnmodifieableMap(), qualityOfService, metaData != null ? metaData.getCreateDate() : new Date());

        return builderInterface.cast(objBuilder);
      }
    }

    return null;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isApplicable(QName msgType, Class<? extends MessageBuilder> builderInterface, QualityOfService qualityOfService, boolean optimizeForMassData) {

    // Only the builder interface is checked; message type, quality of service and the mass-data
    // flag do not change the answer.
    for (int i = 0; i < messageBuilders.size(); i++) {
      if (builderInterface.isAssignableFrom(messageBuilders.get(i))) {
        return true;
      }
    }
    return false;

  }


  /**
   * Its result sits between the namespace and the literal 1 in each identifier.
   */
  public String getAdditionalsForIdentifier() {
    return nodeID;
  }


  /**
   *
   * Reserve the messageIdentifier for this node.
   *
   * @param messageIdentifier
   * @return
   */
  protected String newMessageIdentifierForImport(String messageIdentifier) throws EpiBaseException {
    // Ignores the given identifier.
    return getNewMessageIdentifier();
  }


  /**
   *
   * This implementation uses this identifier to create a unique system wide
   * identifier for a message. There is a message counter that is incremented
   * on every message creation and wraps around at 1000000.
   *
   * @return
   */
  @Override
  public synchronized String getNewMessageIdentifier() throws EpiBaseException {

    // The service lookup and the HILO call run inside the lock on every call, so concurrent
    // callers queue on this factory.
    IdentityService identityService = (IdentityService) ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
    IdentifierStrategy identStrategy = identityService.getStrategy("HILO");
    long identifier = identStrategy.getLongIdentifier("MSGID");
    // Wraps around: after 999999 the next value is 0.
    messageCounter = (messageCounter + 1) % 1000000;
    // Example: namespace ns, node N1, HILO 42 and counter 7 give ns:N1100000000000042/0000007.
    return namespace + ":" + getAdditionalsForIdentifier() + "1" + formatter_high.format(identifier) + "/" + formatter_low.format(messageCounter);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getFactoryNamespacePrefix() {
    return namespace;
  }


  @Override
  public void loadConfiguration(ConfigurationElement element) throws Exception {
    // A missing namespace aborts configuration before any builder class is loaded.
    if (!element.hasAttribute(ATTRIBUTE_NAMESPACE))
      throw new ConfigurationException("Attribute " + ATTRIBUTE_NAMESPACE + " not present in configuration");

    namespace = element.getAttribute(ATTRIBUTE_NAMESPACE);

    for (ConfigurationElement messageFactory : element.getChildElements(ELEMENT_MESSAGE_BUILDER)) {
      // Each message_builder child names a class that must implement MessageBuilder.
      Class<? extends MessageBuilder> impl = ClassLoaderHelper.loadClass(messageFactory, MessageBuilder.class);
      messageBuilders.add(impl);
    }

    // Any other value leaves alwaysApplicable unchanged.
    if (element.getAttribute("applicable").equals("always"))
      alwaysApplicable = true;
  }


  @Override
  abstract public Message getMessageByReference(String reference) throws EpiBaseException;


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isMessageImported(String messageIdentifier) throws EpiBaseException {
    // The base implementation answers false for every identifier.
    return false;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isMessageAvailable(String messageIdentifier) throws EpiBaseException {
    return false;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getImportedMessageIdentifier(String messageIdentifier) throws EpiBaseException {
    // Delegates to the import hook, so by default each call yields a new identifier.
    return newMessageIdentifierForImport(messageIdentifier);
  }


}
