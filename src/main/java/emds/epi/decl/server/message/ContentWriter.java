package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Properties;

import javax.xml.namespace.QName;

/**
 * 
 * A ContentWriter provides support for storing message properties and data.<br>
 * 
 *
 */
public interface ContentWriter {

  /**
   * Must be called before any other method; it binds the writer to the backend and to the metadata
   * of the message being written.
   */
  public void initialize(ContentProvider contentProvider, MessageMetaData metaData, Properties appConfig) throws EpiBaseException;


  /**
   *
   *
   * @Param messageType type of the virtual message to be written.
   */
  public void setMessageType(QName messageType) throws EpiBaseException;


  /**
   *
   * This message returns the message properties object hat belongs to message.
   *
   * @return
   */
  public MessageProperties getMessageProperties();


  /**
   * Completes the write. Call it before close, because after close a call to finish has no effect.
   */
  public void finish() throws EpiBaseException;


  /**
   * 
   * Close and forget the message. <br>
   * subsequent calls to finish or close have no effect.
   * 
   * @throws EpiBaseException
   */
  public void close() throws EpiBaseException;


  /**
   *
   * This method returns whether an output channel for the given interface is
   * supported.
   *
   *
   * @param interfaceClass
   * @return
   */
  public <T> boolean supportsOutputChannel(Class<T> interfaceClass);


  /**
   *
   * This method returns for a given interface a instance for this interface.
   * This can be used for extensions of the message interface for particular use
   * cases. The interface class may have different implementation in different
   * message providers. The interface supported to be true for a message reader
   * write implementation, but the channel is allocated per message request. If
   * there is another request for the same or another interface, a new channel
   * instance is used and the former one is destroyed.<br>
   * 
   * 
   * @param interfaceClass
   * @return an instance that implemented the specified class or interface;
   *         null, if no such class or interface could be found.
   */
  public <T> T getOutputChannel(Class<T> interfaceClass) throws EpiBaseException;


  /**
   * Discards the message under construction.
   */
  public void removeMessage() throws EpiBaseException;
  
  
  
  /**
   * 
   * Access to the meta data under construction for the message currently being written.<br>
   * This method is only intended to get access to information that may not be complete yet.<br>
   * The Meta Object should not be stored permanently.
   * 
   * @return meta data under construction for the message currently being written.
   */
  public MessageMetaData getMessageMetaData();

}
