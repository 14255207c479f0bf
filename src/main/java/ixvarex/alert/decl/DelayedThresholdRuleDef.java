/*
 * Defines a toggle rule that compares the rule's value expression with a numeric threshold. The
 * start condition calls "higher" (or "lower" when compareLower is set) with the value and the
 * threshold. The end condition calls the opposite function with the same arguments. The threshold
 * is kept as text and parsed into a constant each time the conditions are rebuilt. initConditions
 * looks up the repository through ServiceRegistry. The threshold and relation setters rebuild the
 * conditions, but only once they exist. Serialization writes relation, threshold and delay. value,
 * threshold, delay and currentTime are added as action and context variables.
 */
package ixvarex.alert.decl;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.util.Duration;
import emds.util.TimeUnit;
import emds.util.XMLEncoder;
import emds.util.type.SimpleTypes;

import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ixvarex.alert.server.decl.AlertRepositoryService;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

/**
 * detects if a numeric value stays above (or below) a certain threshold for a certain time.
 * 
 *
 */
public class DelayedThresholdRuleDef extends ToggleRuleDef {
	public static final String TYPE_NAME = "Delayed threshold rule";
	public static final String DESCRIPTION = "Checks if a numeric value exceeds a certain threshold for a certain time";

	/**
	 * Kept as text and parsed by ExpressionParser.parseNumber, which accepts an optional GB, MB or
	 * KB suffix: "2GB" becomes a constant 2 with unit "GB".
	 */
	private String threshold;
	/**
	 * false means the rule starts when the value is higher than the threshold; true means it
	 * starts when the value is lower.
	 */
	private boolean compareLower;

	private Duration delay;
	private FunctionCallDef startCondition;
	private FunctionCallDef endCondition;

	public DelayedThresholdRuleDef() {
	}

	protected void initialize() {
		super.initialize();
		// Defaults only. The conditions are not built here, so startCondition stays null and the
		// setters skip rebuilding.
		threshold = "100";
		delay = new Duration(10, TimeUnit.SECOND);
	}

	public void initialize(Element ruleNode, boolean isImport) throws EpiBaseException, DOMException {
		super.initialize(ruleNode, isImport);
		String strDelay = ruleNode.getAttribute("delay");
		delay = Duration.parse(strDelay);
		threshold = ruleNode.getAttribute("threshold");

		String relation = ruleNode.getAttribute("relation");
		// Any relation other than exactly "lower", including a missing attribute, gives the higher
		// comparison. This matches serializeAttributes, which omits the attribute in that case.
		compareLower = "lower".equals(relation);

		initConditions();
	}

	private void initConditions()
			throws ConfigurationException {
		AlertRepositoryService repository = (AlertRepositoryService)ServiceRegistry.getServiceInstance(
				"AlertRepositoryService", AlertRepositoryService.class);

		FunctionDef higherFunction = repository.getFunction("higher");
		FunctionDef lowerFunction = repository.getFunction("lower");
		
		// Example: with compareLower false and threshold "100", start = higher(value, 100) and end
		// = lower(value, 100).
		startCondition = new FunctionCallDef(compareLower ? lowerFunction : higherFunction);
		startCondition.addArgument(getValueExpression());
		// The threshold is parsed separately for each condition, so start and end hold separate
		// Constant objects.
		startCondition.addArgument(ExpressionParser.parseNumber(threshold));
		endCondition = new FunctionCallDef(compareLower ? higherFunction : lowerFunction);
		endCondition.addArgument(getValueExpression());
		endCondition.addArgument(ExpressionParser.parseNumber(threshold));
	}


	@Override
	protected void serializeAttributes(XMLEncoder encoder) throws XMLStreamException {
		super.serializeAttributes(encoder);
		
		// Omitted for the default higher comparison, which initialize(Element, boolean) restores
		// when the attribute is absent.
		if (compareLower)
			encoder.writeAttribute("relation", "lower");
		encoder.writeAttribute("threshold", threshold);
		encoder.writeAttribute("delay", delay.toString());
	}

	@Override
	public String getRuleType() {
		return TYPE_NAME;
	}

	@Override
	public void appendRuleDetails(StringBuilder builder) {
		super.appendRuleDetails(builder);

		builder.append(", threshold=");
		builder.append(threshold);
		builder.append(", delay=");
		builder.append(delay);
	}

	public DelayedThresholdRuleDef(String ident) {
		super(ident);
	}

	/**
	 * build a rule instance for some defined monitor scope.
	 * @param scope
	 * @param exprDef
	 * @param threshold
	 * @param delay
	 * @throws ConfigurationException
	 * @throws EpiBaseException 
	 */
	public DelayedThresholdRuleDef(Map<VariablePropertyDef, String> scope, ExpressionDef exprDef, String threshold,
			Duration delay) throws ConfigurationException, EpiBaseException {
		super("DTR", scope, exprDef);
		this.threshold = threshold;
		this.delay = delay;
		// The scope constructor always compares higher; calling setCompareLower(true) afterwards
		// rebuilds both conditions.
		this.compareLower = false;

		initConditions();
	}

	public String getNamePrefix() {
		return "DTR";
	}

	public String getThreshold() {
		return threshold;
	}

	public void setThreshold(String threshold) throws ConfigurationException {
		// The field is assigned before initConditions runs. If the new text fails parseNumber, the
		// ConfigurationException is thrown with the field already changed.
		this.threshold = threshold;
		if (startCondition != null)
			initConditions();
	}

	public boolean isCompareLower() {
		return compareLower;
	}

	public void setCompareLower(boolean compareLower) throws ConfigurationException {
		this.compareLower = compareLower;
		if (startCondition != null)
			initConditions();
	}

	/**
	 * No rebuild is needed, because the delay is not part of either condition.
	 */
	public void setDelay(Duration delay) {
		this.delay = delay;
	}

	public Duration getDelay() {
		return delay;
	}

	@Override
	public ExpressionDef getStartCondition() {
		return startCondition;
	}

	@Override
	public ExpressionDef getEndCondition() {
		return endCondition;
	}

	// out parameters
	private static VariableDecl valueDecl = new VariableDecl("value", SimpleTypes.DOUBLE,
			"value of the variable wich exceeded the threshold");
	private static VariableDecl thresholdDecl = new VariableDecl("threshold", SimpleTypes.DOUBLE,
			"value of the threshold");
	private static VariableDecl delayDecl = new VariableDecl("delay", SimpleTypes.DURATION,
			"time span after which the value must fall under the threshold");

	/**
	 * This static version builds on AbstractRuleDef's action variables, while getContextVariables
	 * goes through the superclass chain.
	 */
	public static Set<VariableDecl> getActionVars() {
		Set<VariableDecl> varDecls = AbstractRuleDef.getActionVars();
		varDecls.add(valueDecl);
		varDecls.add(thresholdDecl);
		varDecls.add(delayDecl);
		varDecls.add(currentTimeDecl);
		return varDecls;
	}

	public Set<VariableDecl> getContextVariables() {
		Set<VariableDecl> varDecls = super.getContextVariables();
		varDecls.add(valueDecl);
		varDecls.add(thresholdDecl);
		varDecls.add(delayDecl);
		varDecls.add(currentTimeDecl);
		return varDecls;
	}

	@Override
	public VariableDecl lookupVariableDeclaration(String varName) {
		// Checked in order value, threshold, delay, currentTime; any other name goes to the
		// superclass.
		if (varName.equals(valueDecl.getVariableTypeName()))
			return valueDecl;
		if (varName.equals(thresholdDecl.getVariableTypeName()))
			return thresholdDecl;
		if (varName.equals(delayDecl.getVariableTypeName()))
			return delayDecl;
		if (varName.equals(currentTimeDecl.getVariableTypeName()))
			return currentTimeDecl;
		return super.lookupVariableDeclaration(varName);
	}

}
