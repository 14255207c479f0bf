/*
 * Lets code wrap message builders and content representations so they are freed with the active
 * runtime context. createContextVariable supplies a fresh MessageResourceMember and getClassType
 * names its type; the static helpers look that member up in the context by that class and let it
 * return a cleanup proxy.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.impl.context.ContextTransactionMember;
import emds.epi.impl.context.ContextVariableHandler;
import emds.epi.impl.context.RuntimeContext;

/**
 * Context variable handler which registers message resources for cleanup
 * in the active runtime context.
 */
public class MessageResourceManager implements ContextVariableHandler {

    public ContextTransactionMember createContextVariable(RuntimeContext runtimeContext, QualityOfService qos) throws EpiBaseException {
        return new MessageResourceMember();
    }

    public Class<?> getClassType(){
        return MessageResourceMember.class;
    }

    /**
     * A null input yields null and, without an active context, the object comes back unwrapped, so
     * only objects obtained inside a context get a proxy.
     */
    public static <T>T  intEnsureResourceCleanup(final T contentRepresentation,final Class<T> contentType) throws EpiBaseException{
        if (contentRepresentation==null){return null;}
        if (!RuntimeContext.isActive()){return contentRepresentation;}
        RuntimeContext  runtimeContext = RuntimeContext.obtainContext();
        MessageResourceMember  messageResource =  (MessageResourceMember)runtimeContext.getContextObject(MessageResourceMember.class);
        return messageResource.ensureResourceCleanup(contentRepresentation,contentType);
    }

    /**
     * The two public overloads limit wrapping to the two types the cleanup handler knows how to
     * close.
     */
    public static <T extends MessageBuilder> T ensureResourceCleanup(final    T  contentRepresentation,final Class<T> contentType) throws EpiBaseException {
      return intEnsureResourceCleanup(contentRepresentation,contentType);
    }

    public static <T extends ContentRepresentation> T ensureResourceCleanup(final    T  contentRepresentation,final Class<T> contentType) throws EpiBaseException {
      return intEnsureResourceCleanup(contentRepresentation,contentType);
    }

}
