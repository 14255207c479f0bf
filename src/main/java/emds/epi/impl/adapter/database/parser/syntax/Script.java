/*
 * Holds a parsed script: a top-level statement list plus parameter declarations that are set after
 * construction. Validation indexes the declarations by name and hands that map to the statement
 * list, which passes it on to each statement together with the scenario element and namespace
 * context.
 */
package emds.epi.impl.adapter.database.parser.syntax;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.util.type.Parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Script {

	List<Parameter> declarations;
	StatementList<?> statement;
	
	public Script(StatementList<?> statement) {
		super();
		this.statement = statement;
	}
	
	public void printIt ( ) {
		statement.printIt();
	}

	/**
	 * @return the statement
	 */
	public StatementList<?> getStatementList() {
		return statement;
	}

	public void setDeclarations(List<Parameter> declarations) {
		this.declarations = declarations;
	}

	/**
	 * @return the declarations
	 */
	public List<Parameter> getDeclarations() {
		return declarations;
	}
	
	public void validate ( ScenarioElement element, List<NamespaceDeclaration> namespaceContext ) throws EpiBaseException {
		
		// When two declarations share a name, the later one replaces the earlier in the map, so
		// the last one wins.
		Map<String, Parameter> properties = new HashMap<>();
		for (Parameter paramDeclaration : declarations) {
			properties.put(paramDeclaration.getName(), paramDeclaration);
		}
		statement.validate(element, properties, namespaceContext);
	}
	
}
