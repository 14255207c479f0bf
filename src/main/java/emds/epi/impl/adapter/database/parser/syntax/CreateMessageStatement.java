/*
 * A statement that builds a message into a variable from a list of select statements, with the
 * message type given as a qualified name and an isExternal flag. The constructor strips all double
 * quotes from the message and namespace. It builds a namespace-free QName when the namespace is
 * null. The flag is stored as given and only reported through isExternal. validate requires the
 * variable to be declared with a type that accepts MESSAGE before the select list is validated by
 * the superclass.
 */
package emds.epi.impl.adapter.database.parser.syntax;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class CreateMessageStatement extends CreateTemporaryData
{
	QName messageName;
	boolean isExternal;

	public CreateMessageStatement(boolean isExternal, int column, int line, String variableName , StatementList<SQLSelectStatement> statementList,
			String message, String namespace)
	{
		super(column, line,variableName,statementList);
		this.isExternal=isExternal;
		// Every double quote is removed, so "\"Order\"" becomes Order; the message must not be
		// null or replace fails.
		message = message.replace("\"", "");
		if (namespace != null) namespace = namespace.replace("\"", "");
		messageName = namespace != null ? new QName(namespace, message) : new QName(message);
	}
	
	public boolean isExternal()
	{
		return isExternal;
	}
	
	public QName getMessageType()
	{
		return messageName;
	}

	@Override
	public void validate(ScenarioElement element, Map<String, Parameter> properties, List<NamespaceDeclaration> namespaceContext)
			throws EpiBaseException
	{
		// Both variable checks run before super.validate, so the select list is validated only for
		// a correctly typed target.
		if (!properties.containsKey(variableName))
			throw new ConfigurationException(wrapException("Variable " + variableName + " is not declared"));
		
		Parameter property = properties.get(variableName);
		if (!property.getType().isAssignableFrom(PropertyTypes.MESSAGE))
			throw new ConfigurationException(wrapException("Variable " + variableName + " has wrong type. Message is required here"));

		super.validate(element, properties, namespaceContext);
	}
}
