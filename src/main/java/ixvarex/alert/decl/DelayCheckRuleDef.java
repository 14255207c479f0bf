/*
 * Defines a toggle rule that checks whether an expected event fails to arrive within a delay after
 * the rule's value expression starts to hold. The start condition is the value expression itself.
 * The end condition is a call to the repository's "not" function on that same expression. The rule
 * is built in one of three ways: from an XML element (a "delay" attribute and a receivedExpr
 * child), from a scope with explicit expressions, or with defaults in initialize(). Serialization
 * writes the layout that the XML initializer reads. eventTime, delay and currentTime are added as
 * action and context variables, and lookupVariableDeclaration resolves them by name before
 * deferring to the superclass.
 */
package ixvarex.alert.decl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.util.XMLHelper;
import emds.util.Duration;
import emds.util.TimeUnit;
import emds.util.XMLEncoder;
import emds.util.type.SimpleTypes;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ixvarex.alert.AlertHelper;
import ixvarex.alert.server.decl.AlertRepositoryService;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

/**
 * detects if a bad state occurs or if an event doesn't occurr for a certain time, after some other event occurred.
 * 
 *
 */
public class DelayCheckRuleDef extends ToggleRuleDef {
	public static final String TYPE_NAME = "Delay check rule";
	public static final String DESCRIPTION = "Checks if an event doesn't occurr for a certain time";

	/**
	 * Read from and written to the "delay" attribute; initialize() sets it to 10 seconds.
	 */
	private Duration delay;
	/**
	 * expeession that returns the time when the expected event occurred or null, if it is not yet available.
	 */
	protected ExpressionDef receivedExprDef;
	/**
	 * The end condition, built only by initConditions. Only the XML initializer and the scope
	 * constructor call that method, so after the other constructors or initialize() this field
	 * stays null and getEndCondition returns null.
	 */
	private FunctionCallDef notCall;

	public DelayCheckRuleDef() {
	}

	protected void initialize() {
		super.initialize();
		delay = new Duration(10, TimeUnit.SECOND);
		// Gives receivedExprDef a non-null DATETIME variable reference before any configuration,
		// so appendRuleDetails, getReferencedVariables and references can dereference it.
		VariableDecl dummyVar = new VariableDecl("dummyReceived", "dummy", Collections.EMPTY_SET,
				SimpleTypes.DATETIME);

		receivedExprDef = new VariableRefExprDef(AlertHelper.makeScalarVarReference(dummyVar));
	}

	public void initialize(Element ruleNode, boolean isImport) throws EpiBaseException, DOMException, NumberFormatException {
		super.initialize(ruleNode, isImport);
		// serializeAttributes writes this attribute with delay.toString(), so that text must be
		// accepted by Duration.parse.
		String strDelay = ruleNode.getAttribute("delay");
		delay = Duration.parse(strDelay);

        AlertRepositoryService repository = (AlertRepositoryService)ServiceRegistry.getServiceInstance(
                        "AlertRepositoryService", AlertRepositoryService.class);

        // serializeRule writes the received expression under this child element, with a class
        // attribute.
        Element exprNode = XMLHelper.getFirstChildElement(ruleNode, "receivedExpr");
        receivedExprDef = repository.buildExpression(this, exprNode);
        
        // Runs after super.initialize(...) has loaded the rule, because notCall wraps the
        // expression returned by getValueExpression().
        initConditions(repository);
	}

	/**
	 * Builds notCall = not(valueExpression). The argument is the same object that
	 * getStartCondition returns, so the start and end conditions are logical opposites.
	 */
	private void initConditions(AlertRepositoryService repository) {
		ExpressionDef argExpr = getValueExpression();
        FunctionDef notFunction = repository.getFunction("not");
        notCall = new FunctionCallDef(notFunction);
        notCall.addArgument(argExpr);
	}


	@Override
	protected void serializeAttributes(XMLEncoder encoder) throws XMLStreamException {
		super.serializeAttributes(encoder);
		
		// Must round-trip through Duration.parse in initialize(Element, boolean).
		encoder.writeAttribute("delay", delay.toString());
	}

	@Override
	protected void serializeRule(XMLEncoder encoder) throws XMLStreamException {
		super.serializeRule(encoder);
		
		encoder.startElement("receivedExpr");
		// Stores the simple class name of the expression next to its serialized form.
		encoder.writeAttribute("class", receivedExprDef.getClass().getSimpleName());
		receivedExprDef.serialize(this, encoder);
		encoder.endElement();
	}

	/**
	 * returns the rule name
	 * @return "Delay check rule"
	 */
	public String getRuleType() {
		return TYPE_NAME;
	}

	public void appendRuleDetails(StringBuilder builder) {
		super.appendRuleDetails(builder);
		builder.append(", ");
		builder.append(receivedExprDef);
		builder.append(", delay=");
		builder.append(delay);
	}

	public DelayCheckRuleDef(String ident) {
		super(ident);
	}

	public DelayCheckRuleDef(Map<VariablePropertyDef, String> scope, ExpressionDef stateExprDef, ExpressionDef receivedExprDef,
			Duration delay) throws EpiBaseException {
		// Uses the same "DCR" prefix that getNamePrefix returns.
		super("DCR", scope, stateExprDef);
		this.receivedExprDef = receivedExprDef;
		this.delay = delay;

        AlertRepositoryService repository = (AlertRepositoryService)ServiceRegistry.getServiceInstance(
                        "AlertRepositoryService", AlertRepositoryService.class);
        // Called after the superclass constructor has set the value expression, which
        // initConditions wraps in "not".
        initConditions(repository);
	}

	public String getNamePrefix() {
		return "DCR";
	}

	public Duration getDelay() {
		return delay;
	}

	public void setDelay(Duration delay) {
		this.delay = delay;
	}

	public void setReceivedExprDef(ExpressionDef receivedExprDef) {
		this.receivedExprDef = receivedExprDef;
	}

	public ExpressionDef getReceivedExpression() {
		return receivedExprDef;
	}

	public Set<VariableReference> getReferencedVariables() {
		Set<VariableReference> set = super.getReferencedVariables();
		// Adds the received expression's variables to the set from the superclass, so the result
		// covers both expressions.
		receivedExprDef.getReferenceVariables(set);
		return set;
	}

	@Override
	public boolean references(Variable var) {
		return super.references(var)
				|| receivedExprDef.references(var);
	}

	@Override
	public ExpressionDef getStartCondition() {
		return getValueExpression();
	}

	@Override
	public ExpressionDef getEndCondition() {
		return notCall;
	}

	private static VariableDecl eventTimeDecl = new VariableDecl("eventTime", SimpleTypes.DATETIME,
			"time when the last event was received");
	private static VariableDecl delayDecl = new VariableDecl("delay", SimpleTypes.DURATION,
			"maximum time span between receipt of events");

	public static Set<VariableDecl> getActionVars() {
		// This static version builds on AbstractRuleDef's action variables. The instance method
		// getContextVariables goes through the superclass chain instead.
		Set<VariableDecl> varDecls = AbstractRuleDef.getActionVars();
		varDecls.add(eventTimeDecl);
		varDecls.add(delayDecl);
		varDecls.add(currentTimeDecl);
		return varDecls;
	}

	public Set<VariableDecl> getContextVariables() {
		Set<VariableDecl> varDecls = super.getContextVariables();
		varDecls.add(eventTimeDecl);
		varDecls.add(delayDecl);
		varDecls.add(currentTimeDecl);
		return varDecls;
	}

	@Override
	public VariableDecl lookupVariableDeclaration(String varName) {
		// Names are matched against getVariableTypeName in this order. Any other name falls
		// through to the superclass.
		if (varName.equals(eventTimeDecl.getVariableTypeName()))
			return eventTimeDecl;
		if (varName.equals(delayDecl.getVariableTypeName()))
			return delayDecl;
		if (varName.equals(currentTimeDecl.getVariableTypeName()))
			return currentTimeDecl;
		return super.lookupVariableDeclaration(varName);
	}
}
