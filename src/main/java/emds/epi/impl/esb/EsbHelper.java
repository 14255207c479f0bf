package emds.epi.impl.esb;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.esb.Abonement;
import emds.epi.decl.server.esb.ServiceEvent;
import emds.epi.decl.server.esb.ServiceSignal;
import emds.epi.decl.server.esb.monitor.data.ESBIdentifier;
import emds.epi.decl.server.esb.monitor.data.SignalVariable;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ProcessVariable;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that build string handles for ESB registrations and write info-level log entries
 * for service calls and signals.
 */
public class EsbHelper {

  private static final Logger logger = LoggerFactory.getLogger("emds.runtime.esb.soap");

  public static QName REQUEST = new QName("urn:emds:operation:", "request");
  public static QName RESPONE = new QName("urn:emds:operation:", "response");

  /**
   * Wraps each part in square brackets using QName.toString, which gives
   * "{namespaceURI}localPart". For example, ESB_SIGNAL with operation {urn:a}op gives
   * "[{urn:emds:bpm}signal][{urn:a}op]". The third part is appended only when name is not null;
   * serviceDecl and operation must not be null.
   */
  private static String createIdentifier(final QName serviceDecl, final QName operation, final QName name) {
    StringBuilder builder = new StringBuilder();
    builder.append("[");
    builder.append(serviceDecl.toString());
    builder.append("][");
    builder.append(operation.toString());
    builder.append("]");
    if (name != null) {
      builder.append("[");
      builder.append(name.toString());
      builder.append("]");
    }
    return builder.toString();
  }

  public final static QName ESB_SIGNAL = new QName("urn:emds:bpm", "signal");

  final static QName ESB_TOPIC = new QName("urn:emds:bpm", "topic");

  final static QName ESB_TOPIC_SUB = new QName("urn:emds:bpm", "topic.subscription");

  /**
   * Create the a string based ESB topic subscription handle.
   *
   * @param abonement
   *          The abonement to be registered under the handle.
   * @param topic
   *          The topic for which the handle is valid.
   * @return The generated handle
   */
  public static String createTopicSubscriptionHandle(final Abonement abonement, final QName topic) {
    // The topic fills the third slot, so one abonement gets a separate subscription handle for
    // each topic.
    return createIdentifier(ESB_TOPIC_SUB, abonement.getServiceOperation(), topic);
  }

  /**
   * Create the a string based ESB topic handle.
   *
   * @param abonement
   *          The abonement to be registered under the handle.
   * @return The generated handle
   */
  public static String createTopicHandle(final Abonement abonement) {
    // Produces exactly the same string as createHandle(Abonement), so both methods name the same
    // registration for a given abonement.
    return createIdentifier(ESB_SIGNAL, abonement.getServiceOperation(), null);
  }

  /**
   * Create the a handle for the given event.
   *
   * @param serviceEvent
   *          Event to create the handle for.
   * @return The handle
   */
  public static String createHandle(final ServiceEvent serviceEvent) {
    final ServiceSignal signal = serviceEvent.getServiceSignal();
    // The event's signal category fills the first slot. An event with category ESB_SIGNAL and a
    // null topic name therefore yields the same handle as createHandle(Abonement) for the same
    // operation.
    return createIdentifier(serviceEvent.getSignalCategory(), signal.getServiceOperation(), serviceEvent.getTopicName());
  }

  /**
   * Create the a handle for the given abonement.
   *
   * @param abonement
   *          Abonement to create the handle for.
   * @return The handle
   */
  public static String createHandle(final Abonement abonement) {
    return createIdentifier(ESB_SIGNAL, abonement.getServiceOperation(), null);
  }

  /**
   * Create the string based handle for a already concatinates service operation specification.
   *
   * @param serviceDeclaration
   *          The service declaration including namespace
   * @param serviceOperation
   *          The service operarion including namespace
   * @param serviceProvider
   *          The service provider including namespace
   * @return The generated handle
   */
  public static String createServiceOperationHandle(final QName serviceDeclaration, final QName serviceOperation, final QName serviceProvider) {
    return createIdentifier(serviceDeclaration, serviceOperation, serviceProvider);
  }

  /**
   * Helper method to generate log messages by dumping all given variables.
   *
   * @param logInfo
   *          The {@link StringBuilder} holding the log message
   * @param requestVariables
   *          The variable container
   */
  public static void createVariablesLog(final StringBuilder logInfo, final VariableContainer requestVariables) {
    // A null container is logged as one marker line instead of failing.
    if (requestVariables == null) {
      logInfo.append("No variables given\n");
      return;
    }
    final Map<String, Object> variables = requestVariables.getProperties();
    // Each entry becomes one indented line "    key = [value]". Null values print as "<null>" so
    // they differ from the text "null".
    for (String key : variables.keySet()) {
      Object value = variables.get(key);
      logInfo.append("    " + key);
      logInfo.append(" = [" + (value == null ? "<null>" : value.toString()) + "]");
      logInfo.append("\n");
    }
  }

  /**
   * Retrieve the SOAP Action from the incoming HTTP requests header.
   *
   * @param req
   * @return The SOAP Action, null if SOAP-Action not used by client
   */
  public static String getSoapAction(HttpServletRequest req) {
    // try to retrieve SOAP-Action header first
    String soapAction = req.getHeader("SOAPAction");
    // now try to retrive action form Content-Type header
    String contentType = req.getHeader("Content-Type");

    // give up, if both undefinded
    if (soapAction == null && contentType == null) {
      logger.warn("Neither SOAPAction nor Content-Type available in HTTP Header. SOAP action could not be determined.");
      return null;
    }
    // try to get operation from content type
    if (soapAction == null) {
      soapAction = getActionFromContentType(contentType);
    }

    return soapAction;
  }

  /**
   * Returns null when the header is missing, cannot be parsed, or has no action parameter. Each
   * case is logged rather than thrown.
   */
  private static String getActionFromContentType(String contentType) {
    String soapAction = null;
    if (contentType != null) {
      try {
        ContentType ct = new ContentType(contentType);
        soapAction = ct.getParameter("action");
        if (soapAction == null) {
          logger.warn("No action parameter in Content-Type header found. SOAP action could not be determined.");
        }
      } catch (ParseException e) {
        logger.error("Invalid Content-Type: " + contentType);
      }
    } else {
      logger.warn("missing Content-Type in SOAP call");
    }
    return soapAction;
  }

  /**
   * Creates an SOAP call logging entry including the provided variables.
   *
   * @param context
   * @param soapAction
   * @param requestVariables
   */
  public static void logSOAPCall(final String context, final String soapAction,
      final VariableContainer requestVariables) {
    // The message, including the variable dump, is only built when info logging is enabled.
    if (logger.isInfoEnabled()) {
      StringBuilder logInfo = new StringBuilder();
      logInfo.append("Calling service operation: \n");
      logInfo.append("    Context    : " + context);
      // The SOAPAction line is left out when the action is unknown.
      if (soapAction != null) {
        logInfo.append("    SOAPAction : " + soapAction + "\n");
      }
      createVariablesLog(logInfo, requestVariables);
      logger.info(logInfo.toString());
    }
  }

  /**
   * Creates an log entry for the given service call
   *
   * @param logger
   *          The logger to be used
   * @param context
   *          The logging context
   * @param targetNode
   *          The target node, local if null
   * @param serviceDeclaration
   * @param serviceOperation
   * @param serviceProvider
   * @param requestVariables
   *          The variables for the service call
   */
  public static void logServiceCall(Logger logger, final String context, final String targetNode, final QName serviceDeclaration,
      final String serviceOperation, final String serviceProvider, final VariableContainer requestVariables) {
    // The logger parameter shadows the class logger, so the entry goes to the caller's category.
    // When info is enabled, serviceDeclaration, serviceOperation and serviceProvider must not be
    // null.
    if (logger.isInfoEnabled()) {
      StringBuilder logInfo = new StringBuilder();
      logInfo.append("Calling service operation: \n");
      logInfo.append("    Context    : " + context);
      logInfo.append("    Declaration: " + serviceDeclaration.toString() + "\n");
      logInfo.append("    Operation  : " + serviceOperation.toString() + "\n");
      logInfo.append("    Provider   : " + serviceProvider.toString() + "\n");
      logInfo.append("    Cell       : " + (targetNode == null ? "local" : targetNode) + "\n");
      createVariablesLog(logInfo, requestVariables);
      logger.info(logInfo.toString());
    }
  }

  /**
   * Creates an log entry for the given service signal
   *
   * @param logger
   *          The logger to be used
   * @param context
   *          The logging context
   * @param targetNode
   *          The target node, local if null
   * @param serviceEvent
   *          The event being signaled
   */
  public static void logEventCall(Logger logger, final String context, final String targetNode, final ServiceEvent serviceEvent) {
    if (logger.isInfoEnabled()) {
      StringBuilder logInfo = new StringBuilder();
      // serviceEvent and its signal must not be null when info is enabled.
      final ServiceSignal signal = serviceEvent.getServiceSignal();
      logInfo.append("Signaling event: \n");
      logInfo.append("    Context    : " + context);
      logInfo.append("    Operation  : " + signal.getServiceOperation() + "\n");
      createVariablesLog(logInfo, serviceEvent.getParameters());
      logger.info(logInfo.toString());
    }
  }

  /**
   * This and the next overload convert in opposite directions: namespace maps to namespace URI and
   * identifier maps to local part.
   */
  public static final QName convertIdentifier(ESBIdentifier identifier) {
    return new QName(identifier.getNamespace(), identifier.getIdentifier());
  }

  public static final ESBIdentifier convertIdentifier(QName identifier) {
    return new ESBIdentifier(identifier.getNamespaceURI(), identifier.getLocalPart());
  }

  /**
   * utility method to specify the identifier as used in ESB for the given process model.
   *
   * @param reference
   * @return
   */
  public static ESBIdentifier convertIdentifier(Reference<ProcessModell> reference) {
    // The process model's qualified name serves as its ESB identifier.
    return convertIdentifier(reference.getQualifiedName());
  }

  /**
   * utility method to convert variables for signalisation.
   *
   * @param container
   */
  public static List<SignalVariable> convertVariables(VariableContainer container) {
    List<SignalVariable> result = new ArrayList<>();
    // Produces one SignalVariable per process variable. The value is the string form of the data,
    // and null data stays null.
    for (ProcessVariable var : container.getAllValues()) {
      SignalVariable sigVar = new SignalVariable();
      sigVar.setKey(var.getName());
      sigVar.setValue(var.getData() != null ? var.getData().toString() : null);
      // Null data yields false here, because instanceof is false for null.
      sigVar.setMessageReference(var.getData() instanceof Message);
      result.add(sigVar);
    }
    return result;
  }
}
