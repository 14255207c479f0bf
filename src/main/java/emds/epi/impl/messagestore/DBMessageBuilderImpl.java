/*
 * Collects a database reference and data entries, and on build opens one connection through the
 * landscape directory's connection factory. SelectStatement then runs each entry in the order
 * added, writing its rows into a DOMMessageConstructor. That constructor is set up with this
 * builder's identifier, type, properties, quality of service and creation date, and its message
 * becomes the result. SQL failures become TechnicalException; whether the build succeeds or fails,
 * every entry is released and the connection closed. setDatbase has to be called before building,
 * since hasContent depends on it.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.message.DBMessageBuilder;
import emds.epi.decl.server.message.DataEntrySource;
import emds.epi.impl.adapter.database.interpreter.SelectStatement;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.type.BasicNamespaceContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a structured message from data entries read through a database of the landscape, as "create message" of a
 * database script does: below the root element named by the message type, each row of an entry's select is an element
 * named by the entry holding its columns and the rows of the child entries joined to it.
 */
public class DBMessageBuilderImpl extends AbstractMemoryMessageBuilder implements DBMessageBuilder
{
    public static final String BUILDER_NAME = "MessageBuilder.Memory.DB";

    private Reference<DatabaseEnvironmentEntry> database;

    /**
     * Entries in insertion order; buildMessage runs their selects in this order, so their rows
     * appear in the message in the same order.
     */
    private final List<DataEntrySource> entries = new ArrayList<DataEntrySource>();

    @Override
    public String getBuilderName()
    {
        return BUILDER_NAME;
    }

    @Override
    public void setDatbase(Reference<DatabaseEnvironmentEntry> dbReference)
    {
        this.database = dbReference;
    }

    @Override
    public void addDataEntry(DataEntrySource dataEntry)
    {
        entries.add(dataEntry);
    }

    @Override
    protected boolean hasContent()
    {
        // Content depends only on the database being set, so a builder with a database but no
        // entries still builds, yielding a message with just the empty root element.
        return database != null;
    }

    @Override
    protected MemoryMessage buildMessage() throws EpiBaseException
    {
        DOMMessageConstructor constructor = new DOMMessageConstructor();
        constructor.initializeMessageBuilder(factory, messageIdentifier, messageType, properties, qualityOfService, creationDate);
        String namespace = messageType.getNamespaceURI();
        // An empty namespace URI means the message type has no namespace, and the constructor
        // keeps its default empty context.
        if (!namespace.equals(""))
        {
            constructor.setNamespaceContext(new BasicNamespaceContext(namespace));
        }
        Connection connection = ServiceRegistry.getServiceInstance(LandscapeDirectory.NAME, LandscapeDirectory.class)
            .getConnectionFactory(database, DatabaseConnectionFactory.class).getConnection(false);
        try
        {
            for (DataEntrySource entry : entries)
            {
                // All entries share the one connection opened above, so each select runs on it in
                // turn and writes below the root through the same constructor.
                SelectStatement.executeAndBuildResult(connection, namespace, entry, null, constructor);
            }
            return constructor.getMessage();
        }
        catch (SQLException e)
        {
            throw new TechnicalException(e, false);
        }
        finally
        {
            // Releasing in finally frees the entries' resources even when a select fails; the
            // connection is closed only after every entry has been released.
            for (DataEntrySource entry : entries)
            {
                entry.relaseAll();
            }
            ResourceHelper.close(connection);
        }
    }
}
