/*
 * Builds a message of a given type by running a nested list of select statements, each writing its
 * rows into one shared MessageConstructor, then stores the finished message in an external
 * variable. Prepare and release are delegated to the nested list. The constructor is obtained from
 * the MessageStore service on each execution and is closed in every case, including when a select
 * fails.
 */
package emds.epi.impl.adapter.database.interpreter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.adapter.database.parser.syntax.CreateMessageStatement;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.type.Parameter;

import java.sql.SQLException;
import java.util.List;

import javax.xml.namespace.QName;

public class InterpretedCreateMessageData implements InterpretedStatement {

    String variable;
    QName messageType;
    InterpretedStatementList statementList;
    
    public InterpretedCreateMessageData(final ScenarioElement ownerElement,
            final CreateMessageStatement sqlStatement, final List<Parameter> paramters, 
            final List<NamespaceDeclaration> namespaceContext) throws EpiBaseException {
        super();
        this.variable = sqlStatement.getVariableName();
        this.messageType = sqlStatement.getMessageType();
        this.statementList =
            new InterpretedStatementList(ownerElement, sqlStatement.getStatementList(), paramters, namespaceContext);
    }
    
    @Override
    public void executeStatement(final QueryContext queryContext) throws EpiBaseException, SQLException {
        final MessageStore msgStore =
            ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        MessageConstructor messageConstructor = null;
        try {
            // The query context's mass-data flag is handed to the store together with the message
            // type.
            messageConstructor = msgStore.getMessageBuilder(messageType, null,
                    MessageConstructor.class, queryContext.isOptimizeForMassdata());
    
            final String namespace = messageType.getNamespaceURI(); 
            // Only a type with a non-empty namespace URI gets a namespace context; otherwise no
            // context is set on the constructor.
            if (!namespace.equals("")) {
                final BasicNamespaceContext namespaces = new BasicNamespaceContext(namespace);
                messageConstructor.setNamespaceContext(namespaces);
            }
    
            for (final InterpretedStatement stmt: statementList.getStatementList()) {
                // Every nested statement is cast to SelectStatement, so the list may only contain
                // select statements; any other kind fails with a ClassCastException.
                final SelectStatement select = (SelectStatement) stmt;
                select.executeAndBuildResult(namespace, null, queryContext.getExtVariables(), messageConstructor);
            }
    
            final Message msg = messageConstructor.getMessage();
            queryContext.getExtVariables().setVariable(variable, msg);
        } finally {
            // The null check covers a failure inside getMessageBuilder, where no constructor has
            // been assigned yet.
            if (messageConstructor != null) {
                messageConstructor.close();
            }
        }
    }
    
    @Override
    public void prepareStatement(final QueryContext queryContext) throws EpiBaseException, SQLException {
        statementList.prepareStatement(queryContext);
    }

    @Override
    public void releaseResources() {
        statementList.releaseResources();
    }
}
