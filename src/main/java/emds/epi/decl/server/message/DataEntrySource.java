package emds.epi.decl.server.message;

import emds.epi.impl.util.ResourceHelper;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 
 * An instance of this class represents a single entity (joined table or record) because of the
 * mapping of a object model to a relational model because of reference by foreign keys.
 * 
 *
 */
public class DataEntrySource implements Serializable {


  private static final long serialVersionUID = 1L;

  private String sqlStatement;

  private List<Serializable> expressions;

  /**
   * getChilds returns this live list, so changes made through it affect the tree.
   */
  private List<DataEntrySource> childs = new ArrayList<>();

  private Set<Integer> exclude;

  private String name;

  private OptimizerHint hint;

  /**
   * Transient: after deserialization the statement is null and has to be prepared again.
   */
  private transient PreparedStatement statement;

  /**
   * The expressions list and the exclude set are stored as given, not copied.
   */
  public DataEntrySource(String name, String sqlStatement, List<Serializable> expressions, OptimizerHint hint, Set<Integer> exclude) {
    this.hint = hint;
    this.name = name;
    this.sqlStatement = sqlStatement;
    this.expressions = expressions;
    this.exclude = exclude;
  }


  public void addChild(DataEntrySource dataEntry) {
    childs.add(dataEntry);
  }


  public List<DataEntrySource> getChilds() {
    return childs;
  }


  public String getSqlStatement() {
    return sqlStatement;
  }


  public PreparedStatement getStatement() {
    return statement;
  }


  public void setStatement(PreparedStatement statement) {
    this.statement = statement;
  }


  public OptimizerHint getHint() {
    return hint;
  }


  public String getName() {
    return name;
  }


  public List<Serializable> getExpressions() {
    return expressions;
  }


  /**
   * 
   * Closes the statement of this entry and of all child entries.
   */
  public void relaseAll() {
    // Closes depth-first through all children. The field is set to null so that no closed
    // statement is handed out afterwards.
    ResourceHelper.close(statement);
    statement = null;
    for (DataEntrySource entry : childs) {
      entry.relaseAll();
    }
  }


  public Set<Integer> getExclude() {
    return exclude;
  }


}
