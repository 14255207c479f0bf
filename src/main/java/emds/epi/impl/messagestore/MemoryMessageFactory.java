package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Message factory whose messages live in memory while they are referenced. Attributes besides those of
 * {@link BaseMessageFactory}: <code>massdata</code> ("true": the factory serves the builders asked for mass
 * data, whose content is kept in a buffer that moves to a temporary file above <code>memory_limit</code>
 * bytes, in <code>temp_dir</code> or the system's temporary folder).
 */
public class MemoryMessageFactory extends BaseMessageFactory
{
    private final Map<String, WeakReference<MemoryMessage>> messages = new HashMap<String, WeakReference<MemoryMessage>>();

    private boolean massData;

    private int memoryLimit;

    private File tempDir;

    public MemoryMessageFactory()
    {
        super(QualityOfService.VOLATILE);
    }

    @Override
    public void loadConfiguration(ConfigurationElement element) throws Exception
    {
        super.loadConfiguration(element);
        massData = Boolean.parseBoolean(element.getAttribute("massdata", "false"));
        memoryLimit = Integer.parseInt(element.getAttribute("memory_limit", "65536"));
        tempDir = element.hasAttribute("temp_dir") ? new File(element.getAttribute("temp_dir")) : null;
    }

    @Override
    public boolean isApplicable(QName msgType, Class<? extends MessageBuilder> builderInterface, QualityOfService qos,
        boolean optimizeForMassData)
    {
        return massData == optimizeForMassData && super.isApplicable(msgType, builderInterface, qos, optimizeForMassData);
    }

    /**
     * @return true if the messages of this factory are built for mass data
     */
    public boolean isMassData()
    {
        return massData;
    }

    /**
     * @return a new content buffer: in memory, for mass data moving to a temporary file above the memory limit
     */
    ContentBuffer newContentBuffer()
    {
        return new ContentBuffer(massData ? memoryLimit : Integer.MAX_VALUE, tempDir);
    }

    /**
     * Registers a message built by a builder of this factory.
     */
    synchronized void register(MemoryMessage message)
    {
        messages.values().removeIf(ref -> ref.get() == null);
        messages.put(message.getMessageID(), new WeakReference<MemoryMessage>(message));
    }

    private synchronized MemoryMessage lookup(String ident)
    {
        WeakReference<MemoryMessage> ref = messages.get(ident);
        return ref == null ? null : ref.get();
    }

    @Override
    public Message getMessageByReference(String ident) throws EpiBaseException
    {
        MemoryMessage message = lookup(ident);
        if (message == null)
        {
            throw new TechnicalException("message " + ident + " is not available", false);
        }
        return message;
    }

    @Override
    public boolean isMessageAvailable(String ident)
    {
        return lookup(ident) != null;
    }

    @Override
    public MessageProperties getMessageProperties(String ident) throws EpiBaseException
    {
        return getMessageByReference(ident).getProperties();
    }

    @Override
    public MessageMetaData getMessageMetaData(String msgName)
    {
        MemoryMessage message = lookup(msgName);
        if (message == null)
        {
            return null;
        }
        return new MessageMetaData(msgName, message.getMessageType(), MemoryMessage.class.getName(), message.getCreateDate(), null);
    }

    @Override
    public synchronized void removeMessage(String msgName)
    {
        WeakReference<MemoryMessage> ref = messages.remove(msgName);
        MemoryMessage message = ref == null ? null : ref.get();
        if (message != null)
        {
            message.release();
        }
    }
}
