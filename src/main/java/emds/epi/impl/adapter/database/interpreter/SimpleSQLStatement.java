package emds.epi.impl.adapter.database.interpreter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionEvaluatorService;
import emds.epi.impl.adapter.database.parser.syntax.SQLStatement;
import emds.epi.impl.util.ResourceHelper;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Compiled query instruction.
 * <p>
 * The compiled variant handles the following transformation: <br>
 * <ul>
 * <li>resolves the parameter
 * <li>translate Dates into SQL type
 * <li>prepare a statement instance
 * <li>execute the expression
 * </ul>
 */
public class SimpleSQLStatement implements InterpretedStatement {

	private static Logger logger = Logger.getLogger("emds.runtime");
	/**
	 * One evaluator per parameter marker, in statement order. Entry i is bound at JDBC position i
	 * + 1.
	 */
	protected final List<ExpressionEvaluator> variableBindings = new ArrayList<ExpressionEvaluator>();
	protected final String sqlStatment;
	protected PreparedStatement prepStatement;

	/**
	 * Compile the SQL statement variables
	 * 
	 * @param sqlStatement
	 *            original parser output
	 * @param parameters
	 *            list of out parameters and their XML representation
	 */
	public SimpleSQLStatement(ScenarioElement ownerElement,
			SQLStatement sqlStatement, List<Parameter> parameters,
			List<NamespaceDeclaration> namespaceContext)
			throws EpiBaseException {

		// The evaluator service is looked up by its simple class name.
		ExpressionEvaluatorService expressionFactory = (ExpressionEvaluatorService) ServiceRegistry
				.getServiceInstance(
						ExpressionEvaluatorService.class
								.getSimpleName(),
						ExpressionEvaluatorService.class);

		sqlStatment = sqlStatement.getSqlStatement();

		// The order of the parser's parameter list fixes the binding positions.
		for (Expression expr : sqlStatement.getParameterList()) {
			variableBindings.add(expressionFactory.compileExpression(
					ownerElement, expr, parameters, PropertyTypes.ANY,namespaceContext));
		}
	}

	public String getNativeStatment() {
		return sqlStatment;
	}

	/**
	 * Helper methodto conver java objects into ist database equivalent.
	 * 
	 * @param value
	 *            java object
	 * @return depending the type of object the matching SQL equivalent
	 */
	protected static Object toSQLType(Object value) {

		// An XMLGregorianCalendar with no hour, minute or second becomes java.sql.Date. If any of
		// them is set, it becomes Timestamp. For example, a plain date value binds as Date. All
		// other values pass through unchanged.
		if (value instanceof XMLGregorianCalendar) {
			XMLGregorianCalendar xcal = (XMLGregorianCalendar) value;
			GregorianCalendar cal = xcal.toGregorianCalendar();
			long millis = cal.getTimeInMillis();
			if (xcal.getSecond() == DatatypeConstants.FIELD_UNDEFINED
					&& xcal.getMinute() == DatatypeConstants.FIELD_UNDEFINED
					&& xcal.getHour() == DatatypeConstants.FIELD_UNDEFINED)
				return new Date(millis);
			else
				return new Timestamp(millis);
		}
		return value;
	}

	/**
	 * Evaluate the parameter expressions and bind the results to the
	 * prepared statement.
	 */
	protected void bindParameter(QueryContext queryContext)
			throws EpiBaseException, SQLException {
		// JDBC parameter positions start at 1.
		int pos = 1;

		logger.info("Executing sql statement : " + sqlStatment);

		for (ExpressionEvaluator eval : variableBindings) {
			Object data = eval.evaluateExpression(queryContext
					.getExtVariables());
			logger.info("Binding parameter " + pos + ": >"
					+ (data != null ? data : null) + "<");
			prepStatement.setObject(pos++, toSQLType(data));
		}
	}

	/**
	 * Helper methode used by the derived class to reveal the initialized
	 * variable mapping expressions
	 * 
	 * @return list of evaluation expressions
	 */
	public List<ExpressionEvaluator> getVariableBindings() {
		return variableBindings;
	}


	/**
	 * prepareStatement must run first; until then prepStatement is null.
	 */
	public void executeStatement(QueryContext queryContext)
			throws EpiBaseException, SQLException {

		bindParameter(queryContext);
		prepStatement.executeUpdate();

	}

	public ResultSet getResults(QueryContext queryContext)
			throws EpiBaseException, SQLException {

		bindParameter(queryContext);

		return prepStatement.executeQuery();
	}

	/**
	 * The context builds the statement from this object, so the native SQL comes from
	 * getNativeStatment.
	 */
	public void prepareStatement(QueryContext queryContext)
			throws EpiBaseException, SQLException {

		prepStatement = queryContext.prepareStatement(this);
	}

	public void releaseResources() {

		ResourceHelper.close(prepStatement);
	}
}
