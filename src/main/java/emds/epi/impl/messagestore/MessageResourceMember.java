/*
 * Closes message builders and content representations that were handed out during a runtime
 * context but not closed by their users. ensureResourceCleanup wraps each object in a
 * CloseHandler, records the handler and returns a dynamic proxy for the requested interface;
 * voteCommit and rollback then let every recorded handler free its object. commit and close do
 * nothing.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.impl.context.ContextTransactionMember;
import emds.epi.impl.util.ResourceHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * implementation of the ContextTransactionMember class for Messages
 */
public class MessageResourceMember implements ContextTransactionMember {
    /**
     * Handlers are kept in registration order and are never removed.
     */
    private List<CloseHandler<?>> messageContent = new ArrayList<CloseHandler<?>>();

    public int getTransactionType() {    
        return 0;
    }

    public boolean hasGlobalVote() {    
        return false;
    }

    /**
     * Resources are released here, at the vote, rather than in commit.
     */
    public void voteCommit() throws EpiBaseException {
       for (CloseHandler<?> handler : messageContent){
         handler.freeResources();
       }
    }
    
    public void commit() throws EpiBaseException {
      
    }

   
    public void rollback() {
       for (CloseHandler<?> handler : messageContent){
         handler.freeResources();
       }
    }

    public void close() {
      
    }
    
    public Object getContextObject() {
    
        return this;
    }
 
    /** This implements pooled releasing of object passed to it */
    public static class CloseHandler<T> implements InvocationHandler {
        
        /** Object which should be closed  */
        private T objectToClose = null;
        
        /** True if the representation should be closed explicit */
        private boolean needClose = true;
        
        public CloseHandler(T objectToClose){
            this.objectToClose=objectToClose;
        }

        /**
         * {@inheritDoc}
         */
        public Object invoke(Object object, Method method, Object[] arguments) throws Throwable {
            Object objTarget=objectToClose;
            // A no-argument close through the proxy marks the object as closed by its user, so
            // freeResources skips it; that call still reaches the target through objTarget, while
            // any later call through the proxy fails with "Access not allowed".
            if (method.getName().equals("close") && (arguments==null || arguments.length==0)){
                needClose=false;
                objectToClose=null;
            }
            if (objTarget ==null){
                throw new TechnicalException("Access not allowed", false);
            }

            try {
              return method.invoke(objTarget, arguments);
            }catch (InvocationTargetException e) {
                // rethrow the original exception of the target instead of the reflection wrapper
                throw e.getCause();
            }

        }
        /** free registered ressources into underlaying object*/
        public void freeResources(){
            // Objects already closed through the proxy, and objects of any other type, are left
            // untouched.
            if (needClose){
                if (objectToClose instanceof ContentRepresentation){
                  ResourceHelper.close( (ContentRepresentation)objectToClose);
                }else  if (objectToClose instanceof MessageBuilder){
                  ResourceHelper.close((MessageBuilder)objectToClose);
                }
            }
        }
    }//end of class CloseHandler
    
  /**
   * contentType must be an interface, since Proxy implements only interfaces; the returned proxy
   * is what callers use in place of contentRepresentation, so their calls pass through the
   * handler.
   */
  public <T>T ensureResourceCleanup(final T contentRepresentation, final Class<T> contentType){
    

    CloseHandler<T> handler = new CloseHandler<T>(contentRepresentation);
    
    // register in contextmember for cleanup
    messageContent.add(handler);
    return contentType.cast(Proxy.newProxyInstance(
                contentType.getClassLoader(), new Class[] { contentType }, handler));

  }


  
}
