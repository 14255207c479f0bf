package ixvarex.alert.decl;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.util.SourcePos;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixvarex.alert.server.decl.AlertRepositoryService;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

/**
 * parses expression definitions of monitor rules, optionally bound to a
 * monitor scope
 * 
 * 
 */
public class ExpressionParser {
	/**
	 * a general definition of the scope of monitor elements which are relevant
	 * or null if general (not referencing instances varables)
	 */
	private final Map<VariablePropertyDef, String> scope;
	private final Set<VariableDecl> varDecls;
	/**
	 * keyed by getVariableTypeName; if two declarations share a name, the later one in iteration
	 * order wins.
	 */
	private Map<String, VariableDecl> variableDecls = new HashMap<>();
	private AlertRepositoryService repository;
	
	public ExpressionParser(Map<VariablePropertyDef, String> scope, Set<VariableDecl> decls) {
		this.scope = scope;
		this.varDecls = decls;
		for (VariableDecl decl: varDecls)
			variableDecls.put(decl.getVariableTypeName(), decl);
		// looked up once per parser; function names resolve against this repository.
		this.repository = (AlertRepositoryService) ServiceRegistry.getServiceInstance("AlertRepositoryService",
				AlertRepositoryService.class);
	}
	
	public Set<VariableDecl> getVarDecls() {
		return varDecls;
	}
	
	/**
	 * builds an expression, wich refers to a specific variable
	 * @param name of the variable
	 * @return the variable reference expression
	 * @throws ConfigurationException if the variable is unknown
	 */
	public ExpressionDef getVariableExpression(String name) throws ConfigurationException {
		VariableDecl variableDecl = variableDecls.get(name);
		if (variableDecl == null)
			throw new ConfigurationException("unknown variable " + name);
		// with a scope, the variable is bound to it through a GeneralVariableReference; without
		// one, it becomes a local variable of the evaluation context.
		if (scope != null) {
			VariableReference varRef = new GeneralVariableReference(variableDecl, scope);
			return new VariableRefExprDef(varRef);
		}
		return new LocalVarExprDef(variableDecl);
	}
	

	/**
	 * parse a variable reference.
	 * @param pos the current position
	 * @return the parsed expression
	 * @throws ConfigurationException
	 * @throws SyntaxException 
	 */
	private ExpressionDef parseVariableRef (SourcePos pos) throws ConfigurationException, SyntaxException {
		String name;
		// accepts $name and $(name), both allowing '.' in the name; a bare name is read without
		// the '.' argument.
		if (pos.at('$')) {
			// AlertScript style variable reference
			pos.skip1();
			if (! pos.at('(')) { 
				// simple reference
				name = pos.readName('.');
			} else {
				pos.skip1();
				// name enclosed in parentheses
				name = pos.readName('.');
				pos.expect(')',"variable name not closed");
			}
		} else {
			// simple quickform style variable reference
			name = pos.readName();
		}
		return getVariableExpression(name);
	}
	
	/**
	 * parses an expression from a source string
	 * @param source
	 * @return the parsed expression or null, if the source is empty
	 * @throws EpiBaseException
	 */
	public ExpressionDef parse(String source) throws EpiBaseException {
		// an empty source yields null rather than an error; a null source throws
		// NullPointerException.
		if (source.isEmpty())
			return null;
		SourcePos pos = new SourcePos(source,1);
		ExpressionDef expr = parse(pos);
		// a complete expression followed by more text, such as an unmatched closing parenthesis,
		// is rejected.
		if (expr != null && !pos.atEnd())
			pos.syntaxError("expected end of expression");
		return expr;
	}
	
	public static double parseDouble(String source) throws ConfigurationException {
		Constant value = parseNumber(source);
		if (value == null)
			throw new ConfigurationException("invalid number");
		// the cast holds because parseNumber builds its Constant from a Number.
		Number number = (Number) value.getValue();
		return number.doubleValue();
	}
	/**
	 * parses a number constant.
	 * @param source
	 * @return a constant expression or null, if not found
	 * @throws ConfigurationException
	 */
	public static Constant parseNumber(String source) throws ConfigurationException {
		// empty text returns null, which parseDouble reports as "invalid number".
		if (source.isEmpty())
			return null;
		SourcePos pos = new SourcePos(source, 1);
		try {
			Constant value = parseNumber(pos);
			// anything left after the number, or text that does not start with one, ends in
			// "invalid number suffix".
			if (pos.atEnd())
				return value;
		} catch (SyntaxException e) {
			throw new ConfigurationException(e.getMessage());
		}
		throw new ConfigurationException("invalid number suffix ");
	}
	
	public static Constant parseNumber(SourcePos pos) throws SyntaxException {
		Number number = pos.readNumber();
		if (number == null)
			return null;
		// the unit is optional; "512MB" gives Constant(512, "MB"), and "512" gives a constant with
		// a null unit.
		String unit = pos.readKey("GB", "MB", "KB");
		return new Constant(number,unit);
	}

	/**
	 * parses a pattern to a list of expressions, consisting of text constants and variable references
	 * @param pattern
	 * @return a List of parsed expressions building the pattern in their evaluation context
	 * @throws ConfigurationException
	 */
	public static List<ExpressionDef> parsePatternDef(String pattern) throws ConfigurationException {
		List<ExpressionDef> expressions = new ArrayList<ExpressionDef>();
		if (pattern.isEmpty())
			return expressions;
		SourcePos pos = new SourcePos(pattern,1);
		try {
		// "Host $(src.name) down" yields the text "Host ", a STRING variable src.name and the text
		// " down"; pattern variable names are not checked against the declarations.
		while (!pos.atEnd()){
			if (pos.at('$')) {
				pos.skip1();
				if (pos.readKey("(")) {
					String name = pos.readName('.');
					if (!pos.at(')'))
						pos.syntaxError("variable not closed");
					pos.skip1();
					ExpressionDef varExpr = new LocalVarExprDef(name,SimpleTypes.STRING);
					expressions.add(varExpr);
				} else {
					// a bare $name is rejected in patterns, unlike in expressions.
					pos.syntaxError("within a pattern a variable is enclosed in $(<varname>)");
				}
			} else {
				String text = pos.readUntil('$');
				expressions.add(new Constant(text,SimpleTypes.STRING));
			}
	}
		return expressions;
		} catch (SyntaxException e) {
			throw new ConfigurationException(e.getMessage());
		}
	}
	/**
	 * parses an expression definition for the current position and returns it, leaving the pos after the parsed expression
	 * @param pos
	 * @return the parsed expression or null, is not found
	 * @throws EpiBaseException 
	 */
	private ExpressionDef parse(SourcePos pos) throws EpiBaseException {
		// true and false are tried before numbers and names, so they never resolve as function
		// names.
		String literal = pos.readKey("true", "false");
		if (literal != null) {
			boolean value = Boolean.parseBoolean(literal);
			return new Constant(value, SimpleTypes.BOOLEAN);
		}

		try {
			Constant number = parseNumber(pos);
			if (number != null)
				return number;
			if (pos.at('$')) {
					return parseVariableRef(pos);
			}

			if (pos.at('\'')) {
				// a character constant
				String str = pos.readString('\'',"expected string literal");
				return new Constant(str,SimpleTypes.STRING);
			}

			if (pos.at('"')) {
				// a pattern
				String pattern = pos.readString('"',"expected pattern literal");
				PatternDef result =  new PatternDef();
				result.initialize(pattern, parsePatternDef(pattern));
				return result;
			}

			// look for function name

			String name = pos.readName();
			// outside '$' references, names resolve only as functions; an unknown name ends in
			// "invalid expression".
			if (name != null) {
				FunctionDef function = repository.getFunction(name);
				if (function != null) {
					FunctionCallDef functionCall = new FunctionCallDef(function);
					// a function name without parentheses is a call with no arguments, and
					// validate decides whether that is allowed; commas between arguments are
					// optional.
					if (pos.at('(')) {
						pos.readCharToken();
						while (!pos.readKey(")")) {
							ExpressionDef argument = parse(pos);
							pos.readKey(",");
							functionCall.addArgument(argument);
						}
					}
					functionCall.validate();
					return functionCall;
				}
			}

			pos.syntaxError("invalid expression");
		} catch (EpiBaseException e) {
			throw e;
		} catch (NumberFormatException e) {
			pos.syntaxError("invalid number");
		} catch (Exception e) {
			pos.syntaxError("invalid expression");
		}
		return null;
	}
}
