/*
 * Ordered container of parsed statements that forwards printing and validation to each member in
 * insertion order. Validation stops at the first statement that throws, so later statements are
 * not checked.
 */
package emds.epi.impl.adapter.database.parser.syntax;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatementList<T extends Statement> {

	List<T> statementList = new ArrayList<>();
	
	public void add ( T statement ) {
		statementList.add(statement);
	}
	
    public void printIt ( ) {
        for ( Statement stmt : statementList ) {
            stmt.printIt();
        }
    }

	/**
	 * @return the statementList
	 */
	public List<T> getStatementList() {
		// Returns the live list, so a caller that changes it also changes what later calls print
		// and validate.
		return statementList;
	}
	
	public void validate ( ScenarioElement element, Map<String, Parameter> properties, List<NamespaceDeclaration> namespaceContext ) throws EpiBaseException {
		for ( Statement statement : statementList ) {
			statement.validate(element, properties, namespaceContext);
		}
	}
	
}
