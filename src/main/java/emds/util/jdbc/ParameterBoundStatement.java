/*
 * Records typed JDBC parameter values as they are set and binds them to a PreparedStatement later,
 * so one set of values can be bound again to several statements, for example on a retry. Each
 * setter appends a ParameterType holding position, type code and value to the current list, and
 * bindStatement replays that list in call order. addBatch moves the current list into
 * parameterBatch and starts an empty one, so a batch is built by setting values, calling addBatch,
 * and repeating.
 */
package emds.util.jdbc;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ParameterBoundStatement {

  final static int TYPE_STRING = 0;

  final static int TYPE_INT = 1;

  final static int TYPE_TIMESTAMP = 2;

  final static int TYPE_NULL = 3;

  final static int TYPE_BINSTREAM = 4;
  
  final static int TYPE_OBJECT = 5;
  
  final static int TYPE_LONG = 6;
  
  final static int TYPE_BYTES = 7;
  
  protected static class ParameterType {
    
    private int pos;

    private int type;

    private Object value;

    public ParameterType(int pos, int type, Object value) {
      this.pos = pos;
      this.type = type;
      this.value = value;
    }

    /**
     * Dispatches on the type code and casts the value back to the class its setter stored, so a
     * value paired with a mismatched code throws ClassCastException, and a code with no case binds
     * nothing. Setting the same position twice binds both entries, and the later JDBC setter call
     * replaces the earlier value.
     */
    public void bindToStatement(PreparedStatement stmt) throws SQLException {
      switch (type) {
      case TYPE_STRING:
        stmt.setString(pos, (String) value);
        break;
      case TYPE_LONG:
          stmt.setLong(pos, (Long) value);
          break;
      case TYPE_INT:
        stmt.setInt(pos, (Integer) value);
        break;
      case TYPE_TIMESTAMP:
        stmt.setTimestamp(pos, (Timestamp) value);
        break;
      case TYPE_NULL:
        // For TYPE_NULL the stored value is the java.sql.Types code passed to setNull, not a
        // column value.
        stmt.setNull(pos, ((Integer) value).intValue());
        break;
      case TYPE_BINSTREAM:
        byte[] data = (byte[]) value;
        // A new stream over the byte array is made on each bind, so rebinding for a retry reads
        // the data again from the start.
        stmt.setBinaryStream(pos, new ByteArrayInputStream(data), data.length);
        break;
      case TYPE_BYTES:
        stmt.setBytes(pos, (byte[]) value);
        break;
      case TYPE_OBJECT:
          stmt.setObject(pos, value);
          break;
      }
    }

    public Object getValue() {
      return value;
    }

  }
  
  protected String statement;

  protected Connection connection;

  protected List<ParameterType> parameter = new ArrayList<ParameterType>();
  
  protected List<List<ParameterType>> parameterBatch = new ArrayList<List<ParameterType>>();
  
  public ParameterBoundStatement(Connection connection, String statement) {
    this.statement = statement;
    this.connection = connection;
  }
  
  public void setBytes(int pos, byte[] data) {
    parameter.add(new ParameterType(pos, TYPE_BYTES, data));
  }
  
  public void setBinaryStream(int pos, byte[] data) {
    parameter.add(new ParameterType(pos, TYPE_BINSTREAM, data));
  }

  public void setObject(int pos, Object data) {
    parameter.add(new ParameterType(pos, TYPE_OBJECT, data));
  }
  
  public void setInt(int pos, int value) {
    parameter.add(new ParameterType(pos, TYPE_INT, value));
  }
  
  public void setLong(int pos, long value) {
    parameter.add(new ParameterType(pos, TYPE_LONG, value));
  }

  public void setTimestamp(int pos, Timestamp value) {
    parameter.add(new ParameterType(pos, TYPE_TIMESTAMP, value));
  }
  
  public void setString(int pos, String value) {
    parameter.add(new ParameterType(pos, TYPE_STRING, value));
  }
  
  public void setNull(int pos, int columnType) {
    parameter.add(new ParameterType(pos, TYPE_NULL, columnType));
  }
  
  protected void bindStatement(PreparedStatement statement) throws SQLException {
    for (ParameterType param : parameter) {
      param.bindToStatement(statement);
    }    
  }
  
  public void addBatch() {
    parameterBatch.add(parameter);
    // The list itself goes into the batch, not a copy, so a fresh list is needed to keep later
    // setter calls out of the stored set.
    parameter = new ArrayList<ParameterBoundStatement.ParameterType>();
  }
  
  public void clearBatch() {
    // Only the stored batch sets are dropped; parameters set since the last addBatch stay in
    // place.
    parameterBatch.clear();
  }
}
