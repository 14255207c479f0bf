/*
 * Turns an incoming stream into a message without parsing it. createMessageFromStream hands the
 * raw stream to a structured binary builder from the registered message store, tagged with
 * DEFERRED_MESSAGE_TYPE and with a descriptor that carries the adapter name and the serialization
 * config. configure must run first: it records that name and config and drops any earlier parser.
 * The deserializer named by the config is built lazily by getParser, which only inferEncoding
 * triggers here, so resetState and getState do nothing or return null until then.
 */
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageSerializerDescriptor;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.DelayeMessageParsingDescriptor;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.StructuredBinaryMessageBuilder;
import emds.epi.impl.modell.OrchestraModelImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Deserializer for channels that parse their messages on demand: the stream is stored unparsed in
 * the message store together with a {@link DelayeMessageParsingDescriptor}, so that the message
 * store parses it with the configured deserializer when the content is first read.
 */
public class DeferredMessageDeSerializer implements MessageDeSerializer
{
    /** Message type of messages whose parsing is deferred. */
    public static final QName DEFERRED_MESSAGE_TYPE = new QName("urn:emds:structured", "deferred");

    /**
     * The adapter name given to configure; it is used both as the scenario id of the loaded
     * message and as the name the lazily built parser is configured with.
     */
    private String scenarioId;

    private MessageSerializationConfig config;

    /**
     * Built on first use by getParser and cleared by configure, so it always matches the config
     * held in this instance.
     */
    private MessageDeSerializer parser;

    public void configure(String adapterName, MessageSerializationConfig configuration) throws EpiBaseException
    {
        this.scenarioId = adapterName;
        this.config = configuration;
        // Dropping the parser makes the next getParser build one for the new configuration instead
        // of reusing one configured with the old one.
        this.parser = null;
    }

    /**
     * Stores the stream unparsed, with the parsing descriptor, and returns the message.
     */
    public Message createMessageFromStream(InputStream stream, Map<String, String> headers, boolean pageHook)
        throws EpiBaseException
    {
        // Without a registered message store there is nowhere to keep the raw stream, so the call
        // fails at once.
        MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        if (msgStore == null)
        {
            throw new TechnicalException("MessageStore service is not registered", false);
        }
        // With no headers a fresh map is used; when headers are given, the default Content-Type is
        // written into the caller's own map.
        Map<String, String> properties = headers == null ? new HashMap<String, String>() : headers;
        // The configured default content type is added only when the config has one and the
        // headers do not already name a Content-Type.
        if (config != null && config.getDefaultContentType() != null && !properties.containsKey("Content-Type"))
        {
            properties.put("Content-Type", config.getDefaultContentType());
        }
        StructuredBinaryMessageBuilder builder = null;
        try
        {
            builder = msgStore.getMessageBuilder(DEFERRED_MESSAGE_TYPE, properties, StructuredBinaryMessageBuilder.class,
                pageHook);
            // The stream goes to the builder unparsed, together with the descriptor that holds the
            // adapter name and config needed to parse it later.
            builder.loadStructuredMessage(scenarioId, stream, new DelayeMessageParsingDescriptor(scenarioId, config));
            return builder.getMessage();
        }
        finally
        {
            // The builder is closed on every path, also when loading throws; on success getMessage
            // has already produced the return value before this runs.
            if (builder != null)
            {
                builder.close();
            }
        }
    }

    public String inferEncoding(InputStream stream) throws IOException
    {
        try
        {
            return getParser().inferEncoding(stream);
        }
        catch (EpiBaseException e)
        {
            // Failures from building the parser, or from the parser itself, are rethrown as
            // IOException because this method may only throw that.
            throw new IOException(e.getMessage(), e);
        }
    }

    public void resetState() throws EpiBaseException
    {
        if (parser != null)
        {
            parser.resetState();
        }
    }

    public List<AdapterDetailInfo> getState() throws EpiBaseException
    {
        // Null until inferEncoding has caused the parser to be built.
        return parser == null ? null : parser.getState();
    }

    /**
     * Returns the deserializer the configuration names, created on first use.
     */
    private MessageDeSerializer getParser() throws EpiBaseException
    {
        // The first call builds the parser; later calls return the same instance until configure
        // clears it.
        if (parser == null)
        {
            if (config == null)
            {
                throw new TechnicalException("Deferred deserializer is not configured", false);
            }
            // The serializer type name of the config selects the descriptor whose executable class
            // is instantiated.
            MessageSerializerDescriptor descriptor =
                OrchestraModelImpl.getInstance().lookupMessageSerializerDescriptor(config.getSerializerTypeName());
            if (descriptor == null)
            {
                throw new TechnicalException("Unknown deserializer " + config.getSerializerTypeName(), false);
            }
            try
            {
                // The class is loaded through this class's class loader and needs a public
                // no-argument constructor.
                MessageDeSerializer instance = (MessageDeSerializer)DeferredMessageDeSerializer.class.getClassLoader()
                    .loadClass(descriptor.getExecutableClass()).getDeclaredConstructor().newInstance();
                instance.configure(scenarioId, config);
                // Assigned only after configure succeeded, so a failing configure leaves the field
                // null and the next call tries again.
                parser = instance;
            }
            catch (ReflectiveOperationException e)
            {
                throw new TechnicalException("Failed to create deserializer " + descriptor.getExecutableClass(), e,
                    false);
            }
        }
        return parser;
    }
}
