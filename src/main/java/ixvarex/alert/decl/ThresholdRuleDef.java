package ixvarex.alert.decl;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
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
 * Rule definition for threshold rules. The rule fires if a value exceeds two thresholds, depnding on whether the value crosses the start or end threshold at first.
 */
public class ThresholdRuleDef extends ToggleRuleDef {

	/**
	 * Identifying rule type Name of the rule type, presented in rule management dialog
	 */
	public static final String TYPE_NAME = "Threshold rule";
	/**
	 * Description of this rule type, presented in rule management dialog
	 */
	public static final String DESCRIPTION = "Checks if a numeric value exceeds a certain threshold";

	/**
	 * Expression string representing the primary threshold
	 */
	private String threshold1;
	/**
	 * Expression string representing the alternative, secondary threshold
	 */
	private String threshold2;

	/**
	 * If this is set, values are compared to be lower than the thresholds.
	 */
	private boolean compareLower;

	/**
	 * Condition to enter the firing state; consists of comparison of the value expression with the primary threshold; result of the expression is boolean
	 */
	private FunctionCallDef startCondition;

	/**
	 * Condition to restore the rule; consists of comparison of the value expression with the secondary threshold; result of the expression is boolean
	 */
	private FunctionCallDef endCondition;

	/**
	 * Constructor to be used directly only from loading methods
	 */
	public ThresholdRuleDef() {
		super();
	}
	@Override
	protected void initialize() {
		// Both thresholds default to 100 until loading or a setter replaces them.
		super.initialize();
		threshold1="100";
		threshold2="100";
	}

	@Override
	public void initialize(Element ruleNode, boolean isImport) throws EpiBaseException, DOMException {
		super.initialize(ruleNode, isImport);
		threshold1 = ruleNode.getAttribute("threshold1");
		threshold2 = ruleNode.getAttribute("threshold2");
		// A missing threshold2 copies threshold1, so the rule starts and restores at the same
		// value.
		if (threshold2.length() == 0) {
			threshold2 = threshold1;
		}
		String relation = ruleNode.getAttribute("relation");
		// Only the exact value "lower" selects lower comparison. Any other or absent value means
		// higher.
		this.compareLower = "lower".equals(relation);
		// Must run after thresholds and relation are read, because initConditions builds from
		// those fields.
		initConditions();
	}

	private void initConditions() throws ConfigurationException {
		AlertRepositoryService repository = (AlertRepositoryService) ServiceRegistry.getServiceInstance("AlertRepositoryService", AlertRepositoryService.class);
		FunctionDef higherFunction = repository.getFunction("higher");
		FunctionDef lowerFunction = repository.getFunction("lower");
		// Start and end use opposite functions. With higher comparison and thresholds 80 and 70,
		// the rule starts on higher(value,80) and restores on lower(value,70).
		this.startCondition = new FunctionCallDef(compareLower ? lowerFunction : higherFunction);
		// Both conditions share the same value expression object.
		this.startCondition.addArgument(getValueExpression());
		// Thresholds are kept as strings and parsed again on every rebuild.
		this.startCondition.addArgument(ExpressionParser.parseNumber(threshold1));
		this.endCondition = new FunctionCallDef(compareLower ? higherFunction : lowerFunction);
		this.endCondition.addArgument(getValueExpression());
		this.endCondition.addArgument(ExpressionParser.parseNumber(threshold2));
	}

	/**
	 * Serializes the rule definition properties.
	 */
	@Override
	protected void serializeAttributes(XMLEncoder encoder) throws XMLStreamException {
		super.serializeAttributes(encoder);

		// The relation is written only for "lower". Its absence reads back as higher in
		// initialize.
		if (this.compareLower) {
			encoder.writeAttribute("relation", "lower");
		}

		encoder.writeAttribute("threshold1", threshold1);
		encoder.writeAttribute("threshold2", threshold2);
	}

	/**
	 * Constructor called from loading methods with the identifying id
	 */
	public ThresholdRuleDef(String ident) {
		super(ident);
	}

	/**
	 * Constructor
	 * 
	 * @param scope
	 * @param exprDef
	 * @param threshold1
	 * @param threshold2
	 * @throws EpiBaseException
	 */
	public ThresholdRuleDef(Map<VariablePropertyDef, String> scope, ExpressionDef exprDef, String threshold1, String threshold2) throws EpiBaseException {
		// This constructor always compares higher. Use setCompareLower to switch.
		super("TTR", scope, exprDef);
		this.threshold1 = threshold1;
		this.threshold2 = threshold2;
		this.compareLower = false;
		initConditions();
	}

	@Override
	public String getNamePrefix() {
		return "TTR";
	}

	@Override
	public String getRuleType() {
		return TYPE_NAME;
	}

	@Override
	public void appendRuleDetails(StringBuilder builder) {
		super.appendRuleDetails(builder);
		builder.append(", threshold1=");
		builder.append(threshold1);
		builder.append(", threshold2=");
		builder.append(threshold2);
	}

	/**
	 * Returns the string representation of the primary threshold
	 * 
	 * @return
	 */
	public String getThreshold1() {
		return this.threshold1;
	}

	/**
	 * Returns the string representation of the secondary threshold
	 * 
	 * @return
	 */
	public String getThreshold2() {
		return this.threshold2;
	}

	public void setThreshold1(String threshold1) throws ConfigurationException {
		this.threshold1 = threshold1;
		// Conditions are rebuilt only once they exist. Before that the setter only stores the
		// value, and the conditions are built later from it.
		if (startCondition != null)
			initConditions();
	}

	public void setThreshold2(String threshold2) throws ConfigurationException {
		this.threshold2 = threshold2;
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
	@Override
	public ExpressionDef getStartCondition() {
		return startCondition;
	}

	@Override
	public ExpressionDef getEndCondition() {
		return endCondition;
	}

	/**
	 * Variable declaration of the variable value
	 */
	private static VariableDecl valueDecl = new VariableDecl("value", SimpleTypes.DOUBLE, "value of the variable wich exceeded the threshold");

	/**
	 * Variable declaration of the threshold
	 */
	private static VariableDecl thresholdDecl = new VariableDecl("threshold", SimpleTypes.DOUBLE, "value of the threshold");

	/**
	 * Returns a list of the general variable declarations plus the specific ones.
	 * 
	 * @return
	 */
	public static Set<VariableDecl> getActionVars() {
		Set<VariableDecl> varDecls = AbstractRuleDef.getActionVars();
		// Actions of threshold rules additionally see the value, threshold and current time
		// variables.
		varDecls.add(valueDecl);
		varDecls.add(thresholdDecl);
		varDecls.add(currentTimeDecl);
		return varDecls;
	}

	@Override
	public Set<VariableDecl> getContextVariables() {
		Set<VariableDecl> varDecls = super.getContextVariables();
		varDecls.add(valueDecl);
		varDecls.add(thresholdDecl);
		varDecls.add(currentTimeDecl);
		return varDecls;
	}

	@Override
	public VariableDecl lookupVariableDeclaration(String varName) {
		// Rule-specific names are checked first, so they shadow any same-named declaration from
		// the superclass.
		if (varName.equals(valueDecl.getVariableTypeName())) {
			return valueDecl;
		}
		if (varName.equals(thresholdDecl.getVariableTypeName())) {
			return thresholdDecl;
		}
		if (varName.equals(currentTimeDecl.getVariableTypeName())) {
			return currentTimeDecl;
		}
		return super.lookupVariableDeclaration(varName);
	}
}
