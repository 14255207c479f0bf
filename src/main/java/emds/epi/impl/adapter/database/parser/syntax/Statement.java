package emds.epi.impl.adapter.database.parser.syntax;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.util.type.Parameter;

import java.util.List;
import java.util.Map;

/**
 * Base class of databaseparser models
 */
public abstract class Statement {
	
    /**
     * Both values are fixed at construction. Only the line number appears in error text from
     * wrapException.
     */
    private int column;
    private int line;

    /**
     * Constructs a statement at a given location in the source code.
     * @param column columnNumber of its declaration in the source code
     * @param line linenumber of its declaration in the source code
     */
    public Statement(int column, int line) {
        this.column = column;
        this.line = line;
    }
    
    /**
     * @return the column
     */
    public int getColumn() {
        return column;
    }
    
    /**
     * @return the line
     */
    public int getLine() {
        return line;
    }
    
	public String wrapException(String message) {
		StringBuilder errorText = new StringBuilder();
		errorText.append("Error in line ");
		errorText.append(getLine());
		errorText.append(":\n");
		
		if (message.contains("Line")) {
			int start = message.indexOf(":");
			if (start > 0) {
				errorText.append(message.substring(start + 1));
			}
		} else {
			errorText.append(message);
		}

		return errorText.toString();
	}
    
    public abstract void printIt();
    
    /**
     * Validate a statement.
     * 
     * @param element						An {@link ScenarioElement} this statement belongs to 
     * @param properties					A map of variable declarations by name
     * @param namespaceContext				The namespace declarations in scope
     * @throws EpiBaseException
     */
    public abstract void validate( ScenarioElement element, Map<String, Parameter> properties, List<NamespaceDeclaration> namespaceContext ) throws EpiBaseException;
}
