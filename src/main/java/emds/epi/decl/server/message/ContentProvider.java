/*
 * Declares the storage operations a backend implements for messages: writing and loading metadata,
 * loading and writing properties, checking availability, and removing a message by its metadata or
 * by its identifier alone.
 */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import java.util.Date;

import javax.xml.namespace.QName;

/**
 * 
 * Interface to be implemented for a specific backend.
 *
 */
public interface ContentProvider {

  public MessageMetaData writeMetaData(String messageIdentifier, QName messageType, String messageClassName, Date createDate) throws EpiBaseException;


  public MessageMetaData loadMetaData(String messageIdentifier) throws EpiBaseException;


  public MessageProperties loadProperties(String messageIdentifier, QName messageType) throws EpiBaseException;


  /**
   * Properties are written against a MessageMetaData object, such as one returned by writeMetaData
   * or loadMetaData.
   */
  public void writeProperties(MessageMetaData metaData, MessageProperties props) throws TechnicalException, EpiBaseException;

  

  public boolean isMessageAvailable(String messageIdentifier) throws EpiBaseException;


  public void removeMessage(MessageMetaData metaData) throws EpiBaseException;


  public void removeMessageForId(String messageIdentifier) throws EpiBaseException;
}
