package emds.epi.impl.expressionservice;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.partner.PartnerService;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.expression.ExpressionContext;
import emds.epi.decl.server.expression.ExpressionEvaluatorBase;
import emds.epi.decl.server.expression.ExpressionEvaluatorService;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageAcessor;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.security.PrincipalReference;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.landscapedirectory.globalvar.LookupVar;
import emds.epi.impl.messagestore.MessageResourceManager;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredNodeDom;
import emds.mapping.data.StructuredValue;
import emds.util.LocalizedStringRepository;
import emds.util.type.BaseType;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;
import emds.util.xpath.VarContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

/**
 * class to implement shared methods for diffrent EHP Runtimes.
 */
public class BaseExpressionJanino {

  protected static Logger logger = java.util.logging.Logger.getLogger("ixvarex.java.expression");

  // einige Konvertierungsmöglichekiten bereitstellen
  public static final SimpleType STRING = SimpleTypes.STRING;

  // einige Konvertierungsmöglichekiten bereitstellen
  public static final SimpleType DECIMAL = SimpleTypes.DECIMAL;

  // einige Konvertierungsmöglichekiten bereitstellen
  public static final SimpleType INTEGER = SimpleTypes.INTEGER;

  // einige Konvertierungsmöglichekiten bereitstellen
  public static final SimpleType BOOLEAN = SimpleTypes.BOOLEAN;

  /**
   * Liefert Content-Knoten als StructuredNode zurück.
   *
   * @param message
   * @return
   */
  public static StructuredNode getContent(Message message) throws EpiBaseException {
    return new StructuredNodeDom(VarContext.getDomContent(message));
  }

  /**
   * Wrapper for the (internal) xpath method to allow access from expression contexts.
   *
   * @param message
   *          Message to use as base.
   * @param expression
   *          The expression.
   * @param resultType
   *          Result type of the expression.
   * @param nsDecls
   *          Namespace declarations
   * @return
   */
  public static Object evalXPath(Message message, String expression, BaseType resultType, String nsDecls) throws Exception {
    return MessageAcessor.evalXPath(message, expression, resultType, nsDecls);
  }

  /**
   * Wrapper for the (internal) xpath method to allow access from expression contexts.
   *
   * @param structNode
   *          Node to use as base.
   * @param expression
   *          The expression.
   * @param resultType
   *          Result type of the expression.
   * @param nsDecls
   *          Namespace declarations
   * @return
   */
  public static Object evalXPath(StructuredNode structNode, String expression, BaseType resultType, String nsDecls) throws Exception {
    return MessageAcessor.evalXPath(structNode, expression, resultType, nsDecls);
  }

  /**
   * Always throws a TechnicalException.
   *
   * @return
   */
  public static boolean makeBooleanException() throws TechnicalException {
    // The declared boolean return type lets an expression put this call where a boolean value is
    // expected.
    throw new TechnicalException("xxx", false);
  }

  /**
   * Always throws a TechnicalException.
   *
   * @return never returns
   */
  public static Message makeException() throws TechnicalException {
    // The declared Message return type lets an expression put this call where a Message is
    // expected.
    throw new TechnicalException("xxx", false);
  }

  /**
   * Liefert den Content als StructuredNode zurück oder eine runtime exception.
   *
   * @param message
   *          Message auf das das Node selektiert wird.
   * @return Das Node das man als Resultat erhält wenn man ein //* auf das
   *         Resultat des Expressionausdruckes macht.
   * @throws Exception
   */
  public static StructuredNode getContentNode(Message message) throws Exception {
    // The content is registered with MessageResourceManager before its root is handed out.
    StructuredValue structuredContent = message.getContent(StructuredValue.class);
    MessageResourceManager.ensureResourceCleanup(structuredContent, StructuredValue.class);
    return structuredContent.getRoot();
  }

  /**
   * Returns the value of a global variable.
   *
   * @param varName
   *          Name of the global variable.
   * @return The value of the global variable as string.
   * @throws EpiBaseException
   */
  public static String getGlobalVariable(String varName) throws EpiBaseException {
    // The name resolves against the scenario of the current expression context, so the same name
    // can give different values in different scenarios.
    return LookupVar.getValue(varName, ExpressionEvaluatorBase.intGetContextScenarioIdentifier());
  }

  /**
   * Returns the value of a global variable.
   *
   * @param varName
   *          Name of the global variable.
   * @return The value of the global variable as Object.
   * @throws EpiBaseException
   */
  public static Object getGlobalVariableValue(String varName) throws EpiBaseException {
    return LookupVar.getVariableValue(varName, ExpressionEvaluatorBase.intGetContextScenarioIdentifier());
  }

  /**
   * This methods load a foreign name from the EPI Landscape data.
   *
   * @param nameMappingKey
   * @param nameIntern
   * @return
   * @throws EpiBaseException
   */
  public static String resolveNameMapping(String nameMappingKey, String nameIntern) throws EpiBaseException {
    PartnerService partnerService = (PartnerService) ServiceRegistry.getServiceInstance("PartnerService",
        PartnerService.class);

    // The argument order differs from this method's: the internal name comes first, then the
    // scenario, then the mapping key.
    return partnerService.resolveNameMapping(nameIntern, ExpressionEvaluatorBase.intGetContextScenarioIdentifier(), nameMappingKey);
  }

  /**
   * Returns the current scenario identifier.
   *
   * @return
   * @throws EpiBaseException
   */
  public static String getScenarioIdentifier() throws EpiBaseException {
    return ExpressionEvaluatorBase.intGetContextScenarioIdentifier();
  }

  /**
   * Returns the name of the current scenario element.
   *
   * @return
   * @throws EpiBaseException
   */
  public static String getOwnerName() throws EpiBaseException {
    return ExpressionEvaluatorBase.intGetScenarioElement().getName();
  }

  /**
   * Returns the current scenario name.
   *
   * @return
   * @throws EpiBaseException
   */
  public static String getScenarioName() throws EpiBaseException {
    String scenarioID = getScenarioIdentifier();
    PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService",
        PersistenceService.class);
    // Fetches the scenario from persistence on every call; nothing is cached here.
    ProcessScenarioReader scenario = persistenceService.getProcessScenarioReader(scenarioID);
    return scenario.getName();
  }

  // running counter that keeps generated identifiers distinct
  static long counter = 0;

  /**
   * Builds the id as prefix + counter + current millis + node id, joined with no separators. For
   * example, prefix "P", counter 7, millis 1000 and node "n1" give "P71000n1". The counter
   * separates ids created in the same millisecond, and the node id separates nodes.
   */
  public static String generateIdentifier(String prefix) {

    MasterdataService masterdataService = (MasterdataService)
        ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);
    ExpressionEvaluatorService exprService = (ExpressionEvaluatorService)
        ServiceRegistry.getServiceInstance("ExpressionEvaluatorService", ExpressionEvaluatorService.class);

    String id = masterdataService.getParameterValue("runtime.nodeid");
    // The lock is the registered evaluator service instance. It covers the increment and read of
    // the static counter, so callers are serialized only when they obtain that same instance.
    synchronized (exprService) {
      String s = prefix + (counter++) + System.currentTimeMillis() + id;
      return s;
    }
  }

  /**
   * Utility method to create an ErrorObject.
   *
   * @param errorCode
   * @param errorMessage
   * @return
   */
  public static ErrorObject createErrorInfo(String errorCode, String errorMessage) {
    return new ErrorObject(errorCode, errorMessage, null, null);
  }

  /**
   * Utility method to make sure some result is returned.
   *
   * @param errorCode
   * @return
   */
  public static ErrorObject passOrCreateDefaultError(ErrorObject errorCode) {
    // A given error is passed through unchanged; only null is replaced by a generic "ERROR"
    // object, so the result is never null.
    if (errorCode != null) {
      return errorCode;
    }
    return new ErrorObject("ERROR", "No detail message available", null, null);
  }

  /**
   * x-path Funktion, die in der Lage ist XPath-Ausdrücke auf das Default-Dokument und auf alle Variablen über Prozessvariablen im XPath-Ausdruck anzuwenden.
   *
   * @param expression
   * @param targetType
   * @param context
   * @return
   * @throws Exception
   */

  public static Object xpath(String expression, String targetType, ExpressionContext context) throws Exception {
    // A null base object means the expression starts without a message.
    return xpath(null, expression, targetType, context);
  }

  /**
   * x-path Funktion, die in der Lage ist XPath-Ausdrücke auf das Default-Dokument und auf alle Variablen über Prozessvariablen im XPath-Ausdruck anzuwenden.
   *
   * @param baseObject
   *          Message to start from, or null
   * @param expression
   * @param targetType
   * @param context
   * @return
   * @throws Exception
   */

  public static Object xpath(Object baseObject, String expression, String targetType, ExpressionContext context) throws Exception {
    // Only null or a Message is accepted as the start object; null can be cast to Message. Any
    // other type raises a TechnicalException with a localized text.
    if ((baseObject == null) || (baseObject instanceof Message)) {
      // Namespace declarations and process variables come from the context, so the expression can
      // refer to variables. The context must not be null.
      return MessageAcessor.evalXPath((Message) baseObject, expression, BaseType.lookup(targetType), context.getNamespaceDecls(),
          context.getVariableContainer());
    } else {
      throw new TechnicalException(LocalizedStringRepository.get("exception.only_a_message_is_allowed_as_start_object"), false);
    }
  }

  public static String getFormattedTimestamp(String formatExpression) {
    // The pattern uses SimpleDateFormat syntax, and an invalid pattern throws
    // IllegalArgumentException. A new formatter is created per call, using the default time zone
    // and locale.
    SimpleDateFormat sdf = new SimpleDateFormat(formatExpression);
    return sdf.format(new Date());
  }

  /**
   * The WORKLIST variants pass the fixed scope "WORKLIST" where the finders below take a scenario
   * identifier.
   */
  public static PrincipalReference findWorklistPrincipalByName(String owner) throws EpiBaseException {
    SecurityService securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
    return securityService.findPrincialByName("WORKLIST", owner);
  }

  public static PrincipalReference findWorklistUserByName(String owner) throws EpiBaseException {
    SecurityService securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
    return securityService.findUserByName("WORKLIST", owner);
  }

  public static PrincipalReference findWorklistGroupByName(String owner) throws EpiBaseException {
    SecurityService securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
    return securityService.findGroupByName("WORKLIST", owner);
  }

  public static PrincipalReference findPrincipalByName(String scenarioIdentifier, String owner) throws EpiBaseException {
    SecurityService securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
    return securityService.findPrincialByName(scenarioIdentifier, owner);
  }

  public static PrincipalReference findUserByName(String scenarioIdentifier, String owner) throws EpiBaseException {
    SecurityService securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
    return securityService.findUserByName(scenarioIdentifier, owner);
  }

  public static PrincipalReference findGroupByName(String scenarioIdentifier, String owner) throws EpiBaseException {
    SecurityService securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
    return securityService.findGroupByName(scenarioIdentifier, owner);
  }

}
