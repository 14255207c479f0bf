/*
 * Routes message requests to a list of message factories that comes from configuration.
 * loadConfiguration fills the list in configuration order and must run before any lookup. A
 * builder request goes to the first factory that says it is applicable. A lookup by identifier
 * picks the factory whose namespace prefix matches the text before the first colon. The list is
 * the only state the methods share, and releaseService empties it.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ClassLoaderHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The message store service: hands out message builders of the message factories configured as
 * <code>&lt;message_factory class="..." namespace="..."&gt;&lt;message_builder class="..."/&gt;...</code>
 * child elements (the first applicable factory in their order builds) and finds messages by their
 * identifier, whose part before the first ':' is the namespace prefix of their factory.
 */
public class MessageStoreImpl implements MessageStore
{
    private static final String ELEMENT_MESSAGE_FACTORY = "message_factory";

    /**
     * Filled in configuration order by loadConfiguration, and that order decides which factory
     * wins when several are applicable. Calling loadConfiguration again without releaseService
     * appends to the existing entries.
     */
    private final List<MessageFactory> factories = new ArrayList<MessageFactory>();

    private final MessageListFactory messageListFactory = new MemoryMessageListFactory();

    @Override
    public void loadConfiguration(ConfigurationElement element) throws Exception
    {
        for (ConfigurationElement child : element.getChildElements(ELEMENT_MESSAGE_FACTORY))
        {
            // ClassLoaderHelper loads each child's class as a MessageFactory; if one fails,
            // loading stops and the factories added so far stay in the list.
            factories.add(ClassLoaderHelper.loadTypedClassFromConfiguration(child, MessageFactory.class));
        }
        // A store without factories could build nothing, so a configuration with no
        // message_factory element is rejected at once.
        if (factories.isEmpty())
        {
            throw new ConfigurationException("no " + ELEMENT_MESSAGE_FACTORY + " configured for the message store");
        }
    }

    @Override
    public <T extends MessageBuilder> T getMessageBuilder(QName ident, Map<String, String> props, Class<T> interfaceType,
        QualityOfService qos, boolean persistent) throws EpiBaseException
    {
        for (MessageFactory factory : factories)
        {
            // The first factory that accepts the identifier, interface, quality of service and
            // persistence flag builds the message; later factories are not asked.
            if (factory.isApplicable(ident, interfaceType, qos, persistent))
            {
                return factory.getMessageBuilder(ident, props, interfaceType, qos, persistent);
            }
        }
        // Reached when no factory is applicable, which includes an empty list.
        throw new ConfigurationException("no message factory builds " + interfaceType.getName() + " for message type " + ident
            + (persistent ? " (mass data)" : ""));
    }

    @Override
    public <T extends MessageBuilder> T getMessageBuilder(QName ident, Map<String, String> props, Class<T> interfaceType,
        boolean persistent) throws EpiBaseException
    {
        // Outside an active runtime context the builder is requested with VOLATILE quality of
        // service.
        QualityOfService qos = RuntimeContext.isActive() ? RuntimeContext.obtainContext().getQualityOfService()
            : QualityOfService.VOLATILE;
        return getMessageBuilder(ident, props, interfaceType, qos, persistent);
    }

    @Override
    public MessageFactory getMessageFactory(String namespace)
    {
        // Only the text before the first colon counts, so "abc:x:1" looks up prefix "abc". An
        // identifier without a colon is taken whole as the prefix.
        int colon = namespace.indexOf(':');
        return getMessageFactoryForPrefix(colon < 0 ? namespace : namespace.substring(0, colon));
    }

    @Override
    public MessageFactory getMessageFactoryForPrefix(String prefix)
    {
        for (MessageFactory factory : factories)
        {
            // Because the comparison starts from the argument, a factory with a null prefix never
            // matches, and the prefix passed in must not be null.
            if (prefix.equals(factory.getFactoryNamespacePrefix()))
            {
                return factory;
            }
        }
        // Null marks an unknown prefix; the reference lookups below turn it into an exception or
        // false.
        return null;
    }

    @Override
    public Message getMessageByReference(String ident) throws EpiBaseException
    {
        MessageFactory factory = getMessageFactory(ident);
        if (factory == null)
        {
            throw new TechnicalException("no message factory for message " + ident, false);
        }
        return factory.getMessageByReference(ident);
    }

    @Override
    public boolean isMessageAvailable(String ident) throws EpiBaseException
    {
        MessageFactory factory = getMessageFactory(ident);
        // An unknown prefix yields false here rather than the exception getMessageByReference
        // throws.
        return factory != null && factory.isMessageAvailable(ident);
    }

    @Override
    public MessageListFactory getMessageListFactory()
    {
        return messageListFactory;
    }

    /**
     * Messages of this store live in memory only, so there are no message locks: returns null.
     */
    @Override
    public MessageLock getMessageLock()
    {
        return null;
    }

    @Override
    public void releaseService()
    {
        factories.clear();
    }
}
