package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Properties;

import javax.xml.namespace.QName;

/**
 * Lifecycle: call initialize first, then the getters and input channels, and finally finish to
 * release resources. Check supportsInputChannel before asking getInputChannel for an interface.
 */
public interface ContentReader {


  /**
   *
   * This method loads the message from the persistent storage. The message over
   * which the data part is initialized by this method.
   *
   * The entire data part may be loaded from the underlying storage or it is
   * initialized with a medium pointer.
   *
   * <p>
   * The caller should ensure that the message is locked for reading.
   *
   * @throws EpiBaseException
   */
  public void initialize(ContentProvider contentProvider, MessageMetaData metaData, Properties appConfig, MessageProperties langauge) throws EpiBaseException;


  /**
   *
   * This mthods returns the class name for the message.
   *
   * @return
   */
  public String getMessageClassName();


  /**
   *
   * This method returns a qualified name within the target-namespace.
   *
   * @return
   */
  public QName getMessageType();


  /**
   *
   * This method returns the properties of this message.
   *
   *
   * @return
   */
  public MessageProperties getMessageProperties();


  /**
   *
   * This method can be used for cleanup of all resources in use.
   *
   * @throws EpiBaseException
   */
  public void finish() throws EpiBaseException;

  
  /**
   * 
   * Are input channels supported? 
   * 
   * @param clazz
   * @return
   */
  public <T> boolean supportsInputChannel(Class<T> clazz);
  

  /**
   *
   * This method returns for a given interface a instance for this interface.
   * This can be used for extensions of the message interface for particular use
   * cases.
   *
   *
   * @param interfaceClass
   * @return
   */
  public <T> T getInputChannel(Class<T> interfaceClass) throws EpiBaseException;


  /**
   *
   * This returns if the data part comes from a backend for mass data.
   *
   * @return
   */
  public boolean isMassdata();
}
