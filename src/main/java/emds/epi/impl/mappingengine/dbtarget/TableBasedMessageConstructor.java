/*
 * Writes a mapped message straight into database tables instead of building a message object, so
 * getMessage returns null. The builder callbacks walk a tree of TableConfigurationMap levels.
 * createElement descends one level, and addSimpleElement collects column values for the current
 * row. setAttribute("MODE") chooses insert, update, replicate or delete for that row, and
 * closeElement writes the row and ascends. Each write uses the connection given to setConnection,
 * and close delegates cleanup to the root table map.
 */
package emds.epi.impl.mappingengine.dbtarget;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.LocalizedStringRepository;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class TableBasedMessageConstructor implements MessageConstructor, MessageBuilder
{
   private static Logger logger = Logger.getLogger("emds.epi.impl.mappingengine.dbtarget");

   /**
    * Column values of the row being built, keyed by element local name; cleared only after a
    * successful write.
    */
   private Map<String, Object> dataTable = new HashMap<String, Object>();
   /**
    * Write mode for the next row. It is reset to insert after each write, so a MODE attribute
    * applies to one row only.
    */
   private String modeValue = "insert";
   private String lastElementName = null;
   /**
    * Key name from the most recent createElement, passed to every execute call.
    */
   private String currentKey = null;

   /**
    * Table that receives the current row. It is null after a flush, until setData restores it from
    * the top of openTables.
    */
   private TableConfiguration currentTable = null;
   private Connection connection = null;

   /**
    * Stack of configuration levels used to resolve element names. It starts with the root map and
    * gains each created table's child map.
    */
   private Stack<TableConfigurationMap> tableStack = new Stack<TableConfigurationMap>();
   /**
    * Tables whose elements are not yet closed, innermost on top.
    */
   private Stack<TableConfiguration> openTables = new Stack<TableConfiguration>();
   private TableConfigurationMap rootTable = null;

   /**
    * Namespaces are ignored because only local names are used.
    */
   @Override
   public void setNamespaceContext(BasicNamespaceContext namespaces)
   {
   }

   public TableBasedMessageConstructor(TableConfigurationMap baseTables)
   {
      tableStack.push(baseTables);
      rootTable = baseTables;
   }

   public void setConnection(Connection connection) throws EpiBaseException
   {
      this.connection = connection;
   }

   @Override
   public void addContent(Object contentValue) throws EpiBaseException
   {
      // Text content is rejected; values arrive only through addSimpleElement.
      throw new TechnicalException(LocalizedStringRepository.get("exception.not_supported"), false);
   }

   private void setData(String columnName, Object data)
   {
      // Columns that arrive after a child element closes go to the enclosing table. Example:
      // parent columns a, then a child element, then parent column b produce three writes: a
      // parent row with a, the child row, and a second parent row with b.
      if (currentTable == null && !openTables.isEmpty())
      {
         currentTable = openTables.peek();
      }
      dataTable.put(columnName, data);
      lastElementName = columnName;
   }

   private void writeDataToDatabase() throws EpiBaseException
   {
      // Nothing is written when there is no current table, for example when a parent closes with
      // no columns after its last child.
      if (currentTable != null)
      {
         try
         {
            logger.fine("write data to database");

            if (modeValue.equals("insert"))
            {
               currentTable.executeInsert(connection, dataTable, currentKey);
            }
            else if (modeValue.equals("update"))
            {
               currentTable.executeUpdate(connection, dataTable, currentKey);
            }
            else if (modeValue.equals("replicate"))
            {
               currentTable.executeReplicate(connection, dataTable, currentKey);
            }
            else if (modeValue.equals("delete"))
            {
               currentTable.executeDelete(connection, dataTable, currentKey);
            }
            else
            {
               throw new TechnicalException(LocalizedStringRepository.get("exception.invalid_value_for_attribute_mode_specified"), false);
            }
            // The data is cleared and the mode reset only on success. After an SQLException or an
            // invalid mode, the collected data remains.
            dataTable.clear();
            modeValue = "insert";
         }
         catch (SQLException e)
         {
            throw new TechnicalException(e, true);
         }
      }
      // Cleared after a write, or when there was nothing to write, so the next setData takes its
      // table from openTables.
      currentTable = null;
   }

   @Override
   public void addSimpleElement(QName qname, Object contentValue) throws EpiBaseException
   {
      String localName = qname.getLocalPart();
      setData(localName, contentValue);
   }

   @Override
   public void closeElement() throws EpiBaseException
   {
      writeDataToDatabase();
      // Pops the child level that createElement pushed, restoring the level that holds this
      // element's siblings.
      tableStack.pop();
      if (!openTables.isEmpty())
      {
         openTables.pop();
      }
   }

   @Override
   public void createElement(QName qname, String keyName) throws EpiBaseException
   {
      String localName = qname.getLocalPart();

      // The parent's collected columns are flushed as their own row before descending, so the
      // parent row is written before its children.
      if (currentTable != null)
      {
         writeDataToDatabase();
      }

      currentKey = keyName;
      // An element name that is not configured at the current level aborts with a
      // TechnicalException.
      if (!tableStack.peek().containsKey(localName))
      {
         throw new TechnicalException(LocalizedStringRepository.get("exception.error._message_structure_isn't_conform_with_message_type"), false);
      }
      
      currentTable = tableStack.peek().get(localName);
      openTables.push(currentTable);
      
      // Makes this table's child tables the level used to resolve nested elements.
      tableStack.push(currentTable.getChildTables());
   }

   @Override
   public void setAttribute(String attributeName, Object contentValue) throws EpiBaseException
   {
      if (attributeName.equals("MODE"))
      {
         // Any string form is stored here; it is checked against insert, update, replicate and
         // delete only at write time.
         modeValue = contentValue.toString();
      }
      else
      {
         throw new TechnicalException(LocalizedStringRepository.get("exception.attributes_are_not_supported"), false);
      }
   }

   @Override
   public void setAttribute(QName attributeName, Object contentValue) throws EpiBaseException
   {
      // The namespace of a qualified attribute name is ignored; only its local part is matched.
      setAttribute(attributeName.getLocalPart(), contentValue);
   }

   @Override
   public String getBuilderName()
   {
      return getClass().getSimpleName();
   }

   @Override
   public Message getMessage() throws EpiBaseException
   {
      return null;
   }

   @Override
   public void setMessageType(QName messageType) throws EpiBaseException
   {
   }

   @Override
   public void initializeMessageBuilder(BaseMessageFactory messageFactory, String messageIdentfifier, QName msgType,
                                        Map<String, String> props, QualityOfService qos, Date date) throws EpiBaseException
   {
   }

   @Override
   public void close() throws EpiBaseException
   {
      try
      {
         // Delegates cleanup to the root table map; an SQLException is wrapped in a
         // TechnicalException.
         rootTable.cleanUp();
      }
      catch (SQLException e)
      {
         throw new TechnicalException(e, false);
      }
   }
}
