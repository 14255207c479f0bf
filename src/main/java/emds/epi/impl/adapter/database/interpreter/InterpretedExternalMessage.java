/*
 * Creates a database-backed message: each nested select contributes a data entry source to a
 * DBMessageBuilder, and the resulting message is stored in an external variable. Unlike
 * InterpretedCreateMessageData, the selects are asked for a data entry source rather than run
 * against a constructor. The database reference is taken from the query context in
 * prepareStatement and reused by each later execution, so preparation must come first.
 */
package emds.epi.impl.adapter.database.interpreter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.message.DBMessageBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.adapter.database.parser.syntax.CreateMessageStatement;
import emds.util.type.Parameter;

import java.sql.SQLException;
import java.util.List;

import javax.xml.namespace.QName;

public class InterpretedExternalMessage implements InterpretedStatement {

    String variable;
    QName messageType;
    InterpretedStatementList statementList;
    /**
     * Set only by prepareStatement; it stays null until then.
     */
    Reference<DatabaseEnvironmentEntry> databaseReference;

    public InterpretedExternalMessage(final ScenarioElement ownerElement,
            final CreateMessageStatement sqlStatement,
            final List<Parameter> paramters, 
            final List<NamespaceDeclaration> namespaceContext) throws EpiBaseException {
        super();
        variable = sqlStatement.getVariableName();
        messageType = sqlStatement.getMessageType();
        statementList =
            new InterpretedStatementList(ownerElement, sqlStatement.getStatementList(),
                    paramters, namespaceContext);

    }

    @Override
    public void executeStatement(final QueryContext queryContext) throws EpiBaseException, SQLException {
        final MessageStore messageStore =
            ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        DBMessageBuilder messageBuilder=null;
        try {    
            messageBuilder =
                messageStore.getMessageBuilder(messageType, null, 
                        DBMessageBuilder.class, false);
    
            messageBuilder.setDatbase(databaseReference);
    
            for (final InterpretedStatement statement : statementList.getStatementList()) {
                final SelectStatement select = (SelectStatement) statement;
                // Entries are added in the order of the statement list; each statement must be a
                // SelectStatement or the cast fails.
                messageBuilder.addDataEntry(select.getDataEntrySource(queryContext.getExtVariables()));
            }
    
            queryContext.getExtVariables().setVariable(variable, messageBuilder.getMessage());
        } finally {
            // Closed in every case, including on failure; it is null only when getMessageBuilder
            // itself threw.
            if (messageBuilder != null) {
                messageBuilder.close();
            }
        }
    }

    @Override
    public void prepareStatement(final QueryContext queryContext) throws EpiBaseException, SQLException {
        // The nested statements are not prepared here; only the reference is captured.
        this.databaseReference = queryContext.getDatabaseReference();
    }

    @Override
    public void releaseResources() {
    }


}
