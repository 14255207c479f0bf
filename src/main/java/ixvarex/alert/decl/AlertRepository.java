/*
 * Holds the alert configuration: functions, variable declarations, actions and rules. It is loaded
 * from an XML document and written back to XML with the same group names. initializeRepository
 * clears all state and registers the built-in getReceivedTime function. It then reads functions,
 * document variables, extra server variables, actions and rules, in that order. Rule, action and
 * expression objects are created by buildInstance from simple class names in this package.
 * Afterwards, mutators such as addRule, addVariableDecl and removeActionDef keep the maps
 * consistent, and serialize can leave out variables that no rule references.
 */
package ixvarex.alert.decl;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.BaseTypeDef;
import emds.util.OrchestraFactoryLoader;
import emds.util.XMLEncoder;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import ixvarex.alert.decl.actions.ActionDef;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

public class AlertRepository {
  protected static Logger logger = Logger.getLogger("ixvarex.alert");

  /**
   * Rules keyed by RuleDef.getUniqueIdent; addRule rejects a second rule with the same ident.
   */
  private final Map<String, RuleDef> rules = new HashMap<String, RuleDef>();
  /**
   * Declarations keyed as "name(source)", e.g. name "cpu" and source "host" give "cpu(host)";
   * variableSet holds the same declarations and is what serialization iterates over.
   */
  private final Map<String, VariableDecl> variableMap = new HashMap<String, VariableDecl>();
  private final Set<VariableDecl> variableSet = new HashSet<VariableDecl>();
  /**
   * Functions keyed by name, including the built-in getReceivedTime; a loaded function with the
   * same name replaces the earlier entry.
   */
  private final Map<String, FunctionDef> functions;
  /**
   * Only functions read from the document, so the built-in getReceivedTime is absent here although
   * it is present in functions.
   */
  private final List<UserDefinedFunctionDef> userDefined;
  /**
   * Actions keyed by ident; loadActions replaces a duplicate silently while addActionDef rejects
   * it.
   */
  private final Map<String, ActionDef> actions = new HashMap<String, ActionDef>();

  public AlertRepository() {
    functions = new HashMap<String, FunctionDef>();
    userDefined = new ArrayList<UserDefinedFunctionDef>();
  }

  /**
   * Reads the named resource through this class's class loader, so the name is a classpath path
   * rather than a file system path; no server variables are merged on this path.
   */
  public void loadConfiguration(String repositoryFilename) throws EpiBaseException {
    try {
      InputStream dataStream;
      ClassLoader classLoader = getClass().getClassLoader();
      dataStream = classLoader.getResourceAsStream(repositoryFilename);
      logger.info("load rule descriptions from file " + repositoryFilename);
      Document doc = parseXML(dataStream);
      initializeRepository(doc, null);
    }
    catch (EpiBaseException e) {
      throw e;
    }
    catch (Exception ioe) {
      throw new ConfigurationException("error while loading alert rules", ioe);
    }
  }

  /**
   * Writes the file next to the classpath resource of the same name: the parent directory is
   * resolved through the class loader and the file name is appended. The name must have a parent
   * path that exists as a resource. Output always uses the used-variables filter.
   */
  public void serialize(String repositoryFilename) throws EpiBaseException {
    File file = new File(repositoryFilename);
    // Backslashes become slashes because class loader resource names use '/' as separator.
    String parentPath = file.getParent().replace('\\', '/');
    ClassLoader classLoader = getClass().getClassLoader();
    URL url = classLoader.getResource(parentPath);
    // URL paths encode spaces as "%20", so they are turned back into spaces for the File path to
    // match the directory on disk.
    String path = url.getPath().replace("%20", " ");

    file = new File(path, file.getName());
    exportTo(file);
  }
  
  /**
   * Any failure, including opening the file, is rethrown as TechnicalException; the stream is
   * closed in finally whether or not writing succeeded.
   */
  public void exportTo(File file) throws EpiBaseException {
    OutputStream outStream = null;
    try {
      outStream = new FileOutputStream(file);
      serialize(outStream, true);
    }
    catch (Exception e) {
      throw new TechnicalException("failed to serialize alertRepository", e, false);
    }
    finally {
      ResourceHelper.close(outStream);
    }    
  }

  /**
   * ISO-8859-1 is declared both on the writer and in the XML declaration so the two agree; closing
   * the StAX writer does not close outStream, which the caller still owns.
   */
  public void serialize(OutputStream outStream, boolean filter) throws IOException, XMLStreamException {
    String encoding = "ISO-8859-1";
    XMLOutputFactory factory = OrchestraFactoryLoader.newXMLOutputFactory();
    XMLStreamWriter writer = factory.createXMLStreamWriter(outStream, encoding);

    writer.writeStartDocument(encoding, "1.0");
    
    XMLEncoder encoder = new XMLEncoder(writer);
    serialize(encoder, filter);
    encoder.newline();
    writer.close();
  }

  /**
   * Writes functions, variables, actions and rules in the order initializeRepository reads them,
   * skipping any group that is empty. With filter set, a variable is written only when some rule's
   * getReferencedVariables points at its declaration. The variables wrapper is still written
   * whenever variableSet is non-empty, even if no variable passes the filter.
   */
  private void serialize(XMLEncoder encoder, boolean filter) throws XMLStreamException {
    encoder.startElement("alerts");
    
    if (!functions.isEmpty()) {
      encoder.startElement("functions");
      // Every function is written, including the built-in one registered by initBaseFunctions.
      for (FunctionDef function : functions.values()) {
        encoder.startElement("function");
        function.serialize(encoder);
        encoder.endElement();
      }
      encoder.endElement();
      encoder.newline();
    }
    
    // null means no filtering; otherwise the set collects the declarations referenced by any rule.
    Set<VariableDecl> usedVars = null;
    if (filter) {
      usedVars = new HashSet<VariableDecl>();
      
      for (RuleDef ruleDef : getRules()) {
        Set<VariableReference> ruleRefs = ruleDef.getReferencedVariables();
        
        for (VariableReference variableRef : ruleRefs) {
          VariableDecl varDecl = variableRef.getVariableDeclaration();
          usedVars.add(varDecl);
        }
      }
    }
    
    if (!variableSet.isEmpty()) {
      encoder.startElement("variables");
      for (VariableDecl variable : variableSet) {
        // Whether a variable is skipped depends on VariableDecl equality between the set members
        // and the declarations reached through the rule references.
        if ((usedVars != null) && !usedVars.contains(variable)) {
          continue;
        }
        
        encoder.startElement("variable");
        variable.serialize(encoder);
        encoder.endElement();
      }
      encoder.endElement();
      encoder.newline();
    }
    
    if (!actions.isEmpty()) {
      encoder.startElement("actions");
      encoder.newline();
      for (ActionDef action : actions.values()) {
        encoder.startElement("action");
        action.serialize(encoder);
        encoder.endElement();
        encoder.newline();
      }
      
      encoder.endElement();
      encoder.newline();
    }

    if (!rules.isEmpty()) {
      encoder.startElement("rules");
      encoder.newline();
      if ((rules != null) && !rules.isEmpty()) {
        Collection<RuleDef> ruleDefs = rules.values();
        if ((ruleDefs != null) && !ruleDefs.isEmpty()) {
          for (RuleDef ruleDef : ruleDefs) {
            encoder.startElement("rule");
            ruleDef.serialize(encoder);
            encoder.endElement();
            encoder.newline();
          }
        }
      }

      encoder.endElement();
      encoder.newline();
    }
    encoder.endElement();    
  }

  /**
   * Parses the whole stream into a DOM with the shared document builder, then closes the stream.
   */
  public static Document parseXML(final InputStream dataStream) 
    throws IOException, SAXException, EpiBaseException {

    BufferedInputStream bis = new BufferedInputStream(dataStream);
    Document doc = XMLHelper.getDocumentBuilder().parse(bis);
    bis.close();
    return doc;
  }
  
  /**
   * Empties every collection so that a reload never mixes old and new entries.
   */
  private void clear() {
    functions.clear();
    userDefined.clear();      
    variableMap.clear();
    variableSet.clear();
    
    rules.clear();
    actions.clear();    
  }
    
  /**
   * Same as a load with isImport false.
   */
  public void initializeRepository(Document doc, Set<VariableDecl> serverVars) throws EpiBaseException {
    initializeRepository(doc, serverVars, false); 
  } 
  
  /**
   * Replaces the whole content: after clear, only getReceivedTime exists, and a null document
   * leaves it that way. Functions come first because buildExpression resolves function names
   * through the functions map. Document variables are added before serverVars, so a server
   * declaration with the same key goes through the replace path of addVariableDecl. isImport is
   * handed to each RuleDef.initialize.
   */
  public void initializeRepository(Document doc, Set<VariableDecl> serverVars, boolean isImport) throws EpiBaseException {
    clear();
    initBaseFunctions();

    if (doc == null) {
      return;
    }
    Element root = doc.getDocumentElement();
    loadFunctions(XMLHelper.getFirstChildElement(root, "functions"));
    loadVariables(XMLHelper.getFirstChildElement(root, "variables"));
    if (serverVars != null) {
      for (VariableDecl decl : serverVars) {
        addVariableDecl(decl);
      }
    }
    
    loadActions(XMLHelper.getFirstChildElement(root, "actions"));
    loadRules(XMLHelper.getFirstChildElement(root, "rules"), isImport);
  }
  
  /**
   * Registers getReceivedTime(started, received). It yields null unless started is true; otherwise
   * it yields received, or the current time when received is null. It is not added to userDefined.
   */
  private void initBaseFunctions() {
    UserDefinedFunctionDef def = new UserDefinedFunctionDef("getReceivedTime", SimpleTypes.DATETIME);
    def.addParameter(new Parameter("started", SimpleTypes.BOOLEAN));
    def.addParameter(new Parameter("received", SimpleTypes.DATETIME));
    
    def.setSourceCode("return started ? (received == null ? new java.util.Date() : received) : null;");
    addFunction(def);
  }

  /**
   * An unknown type name fails with ConfigurationException instead of returning null.
   */
  public SimpleType getType(String typeName) throws EpiBaseException {
    BaseTypeDef typeDef = BaseTypeDef.lookupSimpleType(typeName);
    if (typeDef == null) {
      throw new ConfigurationException("unknown type " + typeName); 
    }
    return typeDef.getBaseType();
  }

  /**
   * Resolves the simple name against this class's package, e.g. "Foo" becomes
   * "ixvarex.alert.decl.Foo", and calls its no-argument constructor. A missing class, missing
   * constructor or failing constructor all surface as ConfigurationException naming the full class
   * name.
   */
  public Object buildInstance(String simpleClassName) throws ConfigurationException {
    String thisClassName = AlertRepository.class.getName();
    ClassLoader classLoader = AlertRepository.class.getClassLoader();
    String thisPackageName = thisClassName.substring(0, thisClassName.lastIndexOf('.')); 
    String className = thisPackageName + '.' + simpleClassName;
    try {
      return classLoader.loadClass(className).newInstance();
    }
    catch (Exception e) {
      throw new ConfigurationException("failed to build instance of " + className, e);
    }
  }

  public Object buildInstance(Element configNode, String classAttr) throws ConfigurationException {
    String simpleClassName = configNode.getAttribute(classAttr);
    return buildInstance(simpleClassName);
  }

  /**
   * Chooses the expression kind from the node's attributes in fixed precedence: "class", then
   * "varName", then "function", "pattern" and "value". For example, a node with both function and
   * value attributes becomes a FunctionCallDef, and one with varName and varSource becomes a
   * VariableRefExprDef. The chosen object then reads its own settings through initialize with this
   * repository and the current rule.
   */
  public ExpressionDef buildExpression(RuleDef currentRule, Element exprNode) throws EpiBaseException {
    ExpressionDef def = null;
    String simpleClassName = exprNode.getAttribute("class");
    // DOM getAttribute returns an empty string for an absent attribute, so an empty value stands
    // for "not set".
    if (!simpleClassName.isEmpty()) {
      def = (ExpressionDef)buildInstance(simpleClassName);
    }
    else if (exprNode.hasAttribute("varName")) {
      if (exprNode.hasAttribute("varSource")) 
      {
        def = new VariableRefExprDef();
      } 
      else 
      {
        def = new LocalVarExprDef();
      }
    }
    else {
      String functionName = exprNode.getAttribute("function");
      if (!functionName.isEmpty()) {
        FunctionDef function = functions.get(functionName);
        def = new FunctionCallDef(function);
      }
      else if (exprNode.hasAttribute("pattern")) {
        def = new PatternDef();
      }
      else if (exprNode.hasAttribute("value")) {
        def = new Constant();
      }
    }
    // A node matching none of the attribute patterns is rejected here.
    if (def == null) {
      throw new ConfigurationException("unknown expression type");
    }
    def.initialize(this, currentRule, exprNode);
    return def;
  }

   

  private void addFunction(FunctionDef functionDef) {
    functions.put(functionDef.getName(), functionDef);
  }

  /**
   * The return type and each parameter type are resolved with getType, so an unknown type stops
   * the load. The source code is the text of the "code" child. Each function goes into both
   * functions and userDefined.
   */
  private void loadFunctions(Element functions) throws EpiBaseException {
    if (functions == null) {
      return;
    }
    for (Element functionNode = XMLHelper.getFirstChildElement(functions, "function");
    functionNode != null; functionNode = XMLHelper.getNextSiblingElement(functionNode, "function")) 
    {
      String functionName = functionNode.getAttribute("name");
      String typeName = functionNode.getAttribute("type");
      UserDefinedFunctionDef def = new UserDefinedFunctionDef(functionName, getType(typeName));
      for (Element parameterNode = XMLHelper.getFirstChildElement(functionNode, "parameter");
      parameterNode != null; parameterNode = XMLHelper.getNextSiblingElement(parameterNode, "parameter")) 
      {
        String parName = parameterNode.getAttribute("name");
        String parType = parameterNode.getAttribute("type");
        Parameter parameter = new Parameter(parName, getType(parType));
        def.addParameter(parameter);
      }
      Element codeNode = XMLHelper.getFirstChildElement(functionNode, "code");
      String sourceCode = codeNode.getTextContent();
      def.setSourceCode(sourceCode);
      addFunction(def);
      userDefined.add(def);
    }
  }

  /**
   * The dimensions attribute is a comma-separated list of VariablePropertyDef constant names.
   * valueOf needs exact names and the split keeps surrounding spaces, so a space after a comma
   * makes the load fail. The element's text becomes the description. Any failure is rethrown as
   * ConfigurationException.
   */
  private void loadVariables(Element variables) throws EpiBaseException  {
    if (variables == null) {
      return;
    }

    String variableTypeName = null;
    try  {
      for (Element varNode = XMLHelper.getFirstChildElement(variables, "variable");
      varNode != null; varNode = XMLHelper.getNextSiblingElement(varNode, "variable"))
      {
        variableTypeName = varNode.getAttribute("name");      
        String variableSource = varNode.getAttribute("source");
        String typeName = varNode.getAttribute("type");
        SimpleType varType = getType(typeName);
        
        Set<VariablePropertyDef> dimensionSet = EnumSet.noneOf(VariablePropertyDef.class);
        String dimensions = varNode.getAttribute("dimensions");
        if (!dimensions.isEmpty()) {
          String[] dimNames = dimensions.split(",");
          for (String dimName : dimNames) {
            VariablePropertyDef propertyDef = VariablePropertyDef.valueOf(dimName);
            dimensionSet.add(propertyDef);
          }
        }
        String description = varNode.getTextContent();
        VariableDecl varDecl = new VariableDecl(variableTypeName, variableSource, dimensionSet, varType);
        if (description != null) {
          varDecl.setDescription(description);
        }
        addVariableDecl(varDecl);
      }
    }
    catch (Exception e) {
      // variableTypeName holds the name of the last variable element reached, so it is null only
      // when the failure came before any name was read.
      if (variableTypeName == null) {
        throw new ConfigurationException("failed to initialize variables", e);
      }
      else {
        throw new ConfigurationException("failed to initialize declaration of variable " + variableTypeName, e);
      }
    }
  }

  
  /**
   * Each action element names a class in this package that must be an ActionDef. The instance
   * configures itself from the element and is stored under its ident; a later action with the same
   * ident replaces the earlier one.
   */
  private void loadActions(Element actionsElement) throws EpiBaseException {
    if (actionsElement == null) {
      return;
    }
    ActionDef actionDef = null;
    try {
      for (Element actionNode = XMLHelper.getFirstChildElement(actionsElement, "action");
          actionNode != null; actionNode = XMLHelper.getNextSiblingElement(actionNode, "action")) 
      {
        String simpleClassName = actionNode.getAttribute("class");
        actionDef = (ActionDef)buildInstance(simpleClassName);
        actionDef.initialize(this, actionNode);
        actions.put(actionDef.getIdent(), actionDef);
      }
    }
    catch (EpiBaseException e) {
      throw e;
    }
    catch (Exception e) {
      // actionDef is the most recently built instance, so the message names its class once one
      // exists.
      if (actionDef == null) {
        throw new ConfigurationException("failed to initialize actions", e);
      }
      else {
        throw new ConfigurationException("failed to initialize instance of " + actionDef.getClass(), e);
      }
    }
  }

  /**
   * Rules are built like actions from the "class" attribute, then initialized with isImport and
   * added through addRule, which throws on a duplicate unique ident and ends the load.
   */
  private void loadRules(Element rulesElement, boolean isImport) throws EpiBaseException {
    if (rulesElement == null) {
      return;
    }
    RuleDef rule = null;
    try {
      for (Element ruleNode = XMLHelper.getFirstChildElement(rulesElement, "rule");
      ruleNode != null; ruleNode = XMLHelper.getNextSiblingElement(ruleNode, "rule")) 
      {
        rule = (RuleDef)buildInstance(ruleNode, "class");
        rule.initialize(ruleNode, isImport);
        addRule(rule);
      }
    }
    catch (EpiBaseException e) {
      throw e;
    }
    catch (Exception e) {
      if (rule == null) {
        throw new ConfigurationException("failed to initialize rules", e);
      }
      else {
        throw new ConfigurationException("failed to initialize instance of " + rule.getClass(), e);
      }
    }
  }

  /**
   * An existing entry with the same "name(source)" key is replaced only when variableSet held a
   * declaration equal to decl, which is removed here. Otherwise the old entry stays and a warning
   * is logged. A new key is simply added to both collections.
   */
  public void addVariableDecl(VariableDecl decl) {
    String name = decl.getVariableTypeName();
    String source = decl.getVariableSource();
    String key = name + '(' + source + ')';
    if (variableMap.containsKey(key) && !variableSet.remove(decl)) {
      logger.warning("failed to overwrite variable " + name);
    }
    else  {
      variableMap.put(key, decl);
      variableSet.add(decl);
    }
  }

  /**
   * Builds the key in the same name-then-source form as addVariableDecl; a miss is logged and
   * returns null.
   */
  public VariableDecl getVariable(String varSource, String varName) {
    VariableDecl result = variableMap.get(varName + '(' + varSource + ')');
    if (result == null) {
      logger.warning("variable " + varName + " is null");
    }
    return result;
  }

  /**
   * Returns the live set, so changes by the caller alter the repository.
   */
  public Set<VariableDecl> getVariables(){
    return variableSet;
  }

  /**
   * A view backed by the actions map, not a copy.
   */
  public Collection<ActionDef> getActions() {
    return actions.values();
  }

  public ActionDef getAction(String actorId){
    return actions.get(actorId);
  }

  /**
   * Unlike loadActions, this refuses an ident that is already present.
   */
  public void addActionDef(ActionDef newAction) throws EpiBaseException {
    String ident = newAction.getIdent();
    if (actions.containsKey(ident)) {
      throw new ConfigurationException("action with id " + ident + " already contained in repository");
    }
    actions.put(ident, newAction);
  }

  /**
   * Refuses removal while any rule has an action call whose actor ident equals this action's
   * ident. The error names the rule by display name, or by toString when that is null or empty,
   * and nothing is removed in that case.
   */
  public void removeActionDef(ActionDef actionDef) throws EpiBaseException {
    String actionId = actionDef.getIdent();
    if ((rules != null) && !rules.isEmpty()) {
      Collection<RuleDef> ruleDefs = rules.values();
      if ((ruleDefs != null) && !ruleDefs.isEmpty()) {
        for (RuleDef ruleDef : ruleDefs) {
          for (ActionCallDef call : ruleDef.getActionCalls()) {
            if (actionId.equals(call.getActorIdent())) {
              String displayName = ruleDef.getDisplayName();
              if ((displayName == null) || displayName.isEmpty()) {
                displayName = ruleDef.toString();
              }

              throw new ConfigurationException(String.format("action %s is used by rule %s", actionId, displayName));
            }
          }
        }
      }
    }

    actions.remove(actionId);
  }

  /**
   * Returns true when no stored ident equals actorId, the same result as the map lacking that key.
   */
  public boolean isUniqueActionId(String actorId) {
    for (String actionId : actions.keySet()) {
      if (actionId.equals(actorId)) {
        return false;
      }
    }

    return true;
  }
    
  /**
   * Returns a fresh copy, so callers may change the list without touching the repository; the
   * order follows hash map iteration and is not fixed.
   */
  public List<RuleDef> getRules(){
    if ((rules != null) && (rules.values() != null)) {
      return new ArrayList<RuleDef>(rules.values());
    }
    
    return new ArrayList<RuleDef>();
  }

  public RuleDef getRule(String ident){
    if (rules.containsKey(ident)) {
      return rules.get(ident);
    }
    
    return null;
  }

  /**
   * Builds "<prefix>_<n>" with n from the identity service, e.g. prefix "CPU" and number 42 give
   * "CPU_42".
   */
  public String newRuleIdent(String prefix) throws EpiBaseException {
    return prefix + '_' + String.valueOf(getAlertRuleUniqueId(prefix));
  }

  /**
   * Asks the registered IdentityService for its SEQUENCE strategy and reads a long identifier
   * under the key "ALERT_RULE_" plus the prefix.
   */
  private long getAlertRuleUniqueId(String prefix) throws EpiBaseException {
    IdentityService sequenceService = (IdentityService) 
    ServiceRegistry.getServiceInstance("IdentityService",IdentityService.class);                                     
    return sequenceService.getStrategy("SEQUENCE").getLongIdentifier("ALERT_RULE_" + prefix);
  }

  /**
   * Returns the number of rules after insertion, e.g. 1 for the first rule.
   */
  public int addRule(RuleDef newRule) throws EpiBaseException {
    String ident = newRule.getUniqueIdent();
    if (rules.containsKey(ident)) {
      throw new ConfigurationException("rule with id " + ident + " already exists in repository");
    }
    
    rules.put(ident, newRule);
    return rules.size();
  }

  /**
   * A null rule, or one not stored under its unique ident, only logs a warning.
   */
  public void removeRule(RuleDef ruleDef) {
    String ident = (ruleDef != null) ? ruleDef.getUniqueIdent() : null;
    if ((ruleDef != null) && rules.containsKey(ident)) {
      rules.remove(ident);
    } 
    else {
      logger.warning("failed to remove rule from repository");
    }
  }

  public FunctionDef getFunction(String functionName) {
    return functions.get(functionName);
  }

  /**
   * Live list of the functions read from the document; it excludes getReceivedTime.
   */
  public List<UserDefinedFunctionDef> getUserDefinedFunctions() {
    return userDefined;
  }
}
