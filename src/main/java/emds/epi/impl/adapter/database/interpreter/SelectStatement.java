/*
 * Executes a script select and turns each result row into a message element, running child selects
 * for each row and nesting their elements inside it. Before each execution the parameters are
 * bound from compiled expressions; a JoinColumn value instead binds the named column of the parent
 * row. Column values are converted to message types by the declared column definitions when
 * present, otherwise by their JDBC object type. A second, static path runs the same kind of query
 * tree from a DataEntrySource snapshot. getDataEntrySource builds that snapshot by evaluating all
 * bindings up front, so the tree can later run with only a connection.
 */
package emds.epi.impl.adapter.database.interpreter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.message.DataEntrySource;
import emds.epi.decl.server.message.JoinColumn;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.ColumnDefinition;
import emds.epi.impl.adapter.database.DatabaseMessageDefinition;
import emds.epi.impl.adapter.database.TableDefinition;
import emds.epi.impl.adapter.database.interpreter.optimize.JoinStatementImpl;
import emds.epi.impl.adapter.database.parser.syntax.SQLSelectStatement;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.Base64Binary;
import emds.util.type.BaseFunctions;
import emds.util.type.Parameter;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.io.Serializable;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import oracle.sql.TIMESTAMP;

public class SelectStatement extends SimpleSQLStatement
{
    /**
     * Shared logger. Each execution logs the SQL and every bound parameter value at info level.
     */
    private static Logger logger = Logger.getLogger("emds.runtime");

    private InterpretedStatementList childStatements = null;
    /**
     * Serves two roles: it is the default element name for each row, and it is the variable name
     * under which the current row's ResultSet is visible while child selects run.
     */
    private String into = null;
    private List<ColumnDefinition> columnDefs = null;
    private SQLSelectStatement source = null;
    /**
     * Lazily filled cache of the join positions, computed on the first call to getJoinPositions.
     */
    private Set<Integer> excludeSet = null;

    public SelectStatement(ScenarioElement ownerElement, SQLSelectStatement sqlStatement, List<Parameter> parameters, List<NamespaceDeclaration> namespaceContext) throws EpiBaseException
    {
        super(ownerElement, sqlStatement, parameters, namespaceContext);
        into = sqlStatement.getIntoName();
        columnDefs = sqlStatement.getColumnDefs();
        source = sqlStatement;
        childStatements = new InterpretedStatementList(ownerElement, sqlStatement.getChildStatements(), parameters, namespaceContext);
    }
    
    /**
     * Returns the 1-based positions of parameters whose expression language is "Join". For
     * example, parameters [value, Join, value] give {2}. The set is computed once and the cached
     * set is returned afterwards.
     */
    public Set<Integer> getJoinPositions()
    {
        if (excludeSet != null)
            return excludeSet;
        
        List<Expression> params = source.getParameterList();
        excludeSet = new HashSet<Integer>();
        for (int i = 0; i < params.size(); i++)
        {
            Expression exp = (Expression)params.get(i);
            if (exp.getLanguage().equals("Join"))
                excludeSet.add(i+1);

        }
        return excludeSet;
    }

    public SQLSelectStatement getSource()
    {
        return source;
    }
    
    /**
     * Evaluates every binding now, so the snapshot holds values rather than expressions. A
     * JoinColumn value is kept as is, so the static executor can read it from the parent row
     * later. Children are cast to SelectStatement and snapshotted recursively with the same
     * variables.
     */
    public DataEntrySource getDataEntrySource(VariableContainer variables) throws EpiBaseException
    {
        List<Serializable> values = new ArrayList<Serializable>();
        for (ExpressionEvaluator eval: variableBindings)
        {
            values.add((Serializable)eval.evaluateExpression(variables));
        }
        
        DataEntrySource entry = new DataEntrySource(into, sqlStatment, values, source.getOptimizerHint(), getJoinPositions());
        
        for (InterpretedStatement statement: childStatements.getStatementList())
            entry.addChild(((SelectStatement)statement).getDataEntrySource(variables));
        return entry;
    }
    
    public void prepareStatement(QueryContext queryContext) throws EpiBaseException, SQLException
    {
        // The superclass prepares this select's own statement first, and then the children are
        // prepared. Preparation therefore reaches the whole child tree before anything executes.
        super.prepareStatement(queryContext);
        childStatements.prepareStatement(queryContext);
    }
    
    /**
     * Sets parameters in the order of variableBindings, at positions 1, 2, and so on. Only a
     * JoinColumn result reads resSet: it takes that column from the parent row and binds it
     * unconverted. Any other value goes through toSQLType first.
     */
    public void bindParameter(ResultSet resSet, VariableContainer variables) throws EpiBaseException, SQLException
    {
        int pos = 1;
        logger.info("Executing sql statement : " + sqlStatment);
        for (ExpressionEvaluator eval: variableBindings)
        {
            Object expr = eval.evaluateExpression(variables);
            if (expr instanceof JoinColumn)
            {
                Object data = resSet.getObject(((JoinColumn)expr).getColumn());
                logger.info("Binding parameter " + pos + ": >" + (data != null ? data : null) + "<");
                prepStatement.setObject(pos++, data);
            }
            else
            {
                logger.info("Binding parameter " + pos + ": >" + (expr != null ? expr : null) + "<");
                Object data = toSQLType(expr);
                prepStatement.setObject(pos++, data);
            }
        }        
    }


    /**
     * Without column definitions, the conversion follows the JDBC object type. With definitions,
     * the declared SimpleType chooses the getter and the conversion. A SQL NULL yields null in
     * every branch that checks for it.
     */
    private static Object getValue(List<ColumnDefinition> columnDefs, ResultSet resSet, int columnIndex) throws SQLException
    {
        if (columnDefs == null)
        {
            Object value = resSet.getObject(columnIndex);
            if (value == null)
                return value;
            
            // Strings pass through XMLHelper.getXMLString, and byte arrays are wrapped as
            // Base64Binary.
            if (value instanceof String)
                return XMLHelper.getXMLString((String)value);
            
            if (value instanceof byte[])
            {
                byte[] bytes = (byte[])value;
                return new Base64Binary(bytes);
            }
            // An Oracle TIMESTAMP is first turned into a java.sql.Timestamp, so that the Timestamp
            // branch below converts it like any other timestamp.
            if (value instanceof TIMESTAMP) {
            	TIMESTAMP timestamp = (TIMESTAMP)value;	
				value = timestamp.timestampValue();
			}
            // java.sql.Date and java.sql.Timestamp are unrelated classes, so each is matched by
            // its own test. Values of other types are returned unchanged.
            if (value instanceof Date)
                value = BaseFunctions.convertDate((Date)value);
            else if (value instanceof Timestamp)
                value = BaseFunctions.convertDatetime((Timestamp)value, false);
            return value;
        }

        // Indexed from 0 while JDBC columns start at 1. The list must have one definition per
        // selected column, in select order.
        ColumnDefinition columnDef = columnDefs.get(columnIndex - 1);

        SimpleType valueType = columnDef.getColumnType();
        if (valueType == SimpleTypes.STRING)
        {
            String strVal = resSet.getString(columnIndex);
            if (strVal == null)
                return null;
            
            String dbTypeName = columnDef.getDBTypeName();
            // SQL CHAR columns are fixed width, so a value whose DB type name starts with "CHAR"
            // goes through BaseFunctions.rtrim before XML handling.
            if (dbTypeName != null && dbTypeName.startsWith("CHAR"))
                strVal = BaseFunctions.rtrim(strVal);

            return XMLHelper.getXMLString(strVal);
        }
        else if (valueType == SimpleTypes.INT)
        {
            Object value = resSet.getObject(columnIndex);
            if (value == null)
                return null;
            
            // Narrowed with Number.intValue, so a value outside the int range is truncated the way
            // intValue defines.
            return new Integer(((Number)value).intValue());
        }
        else if (valueType == SimpleTypes.LONG)
        {
            Object value = resSet.getObject(columnIndex);
            if (value == null)
                return null;
            
            return new Long(((Number)value).longValue());
        }
        else if (valueType == SimpleTypes.INTEGER)
        {
            // Read as text into a BigInteger, which has no size limit. The text must be a plain
            // integer, since "12.5" would make the BigInteger constructor throw.
            String strVal = resSet.getString(columnIndex);
            return strVal == null? null: new BigInteger(strVal);
        }
        else if (valueType == SimpleTypes.DECIMAL)
        {
            // getBigDecimal itself returns null for SQL NULL, so no separate check is needed.
            return (resSet.getBigDecimal(columnIndex));
        }
        else if (valueType == SimpleTypes.DATETIME)
        {
            Timestamp timestamp = resSet.getTimestamp(columnIndex);
            return timestamp == null? null : BaseFunctions.convertDatetime(timestamp, false);
        }
        else if (valueType == SimpleTypes.DATE)
        {
            Date date = resSet.getDate(columnIndex);
            return date == null? null : BaseFunctions.convertDate(date);
        }
        else if (valueType == SimpleTypes.TIME)
        {
            Time time = resSet.getTime(columnIndex);
            return time == null? null : BaseFunctions.convertTime(time);
        }
        else if (valueType == SimpleTypes.DOUBLE)
        {
            Object value = resSet.getObject(columnIndex);
            if (value == null)
                return null;
            
            return new Double(((Number)value).doubleValue());
        }
        else if (valueType == SimpleTypes.FLOAT)
        {
            Object value = resSet.getObject(columnIndex);
            if (value == null)
                return null;
            
            return new Float(((Number)value).floatValue());
        }
        else if (valueType == SimpleTypes.BASE64BINARY)
        {
            byte[] bytes = resSet.getBytes(columnIndex);
            if (bytes == null)
                return null;
            
            return new Base64Binary(bytes);
        }
        else if (valueType == SimpleTypes.BOOLEAN)
        {
            Object value = resSet.getObject(columnIndex);
            if (value == null)
                return null;
            
            if (value instanceof Boolean)
                return value;
            
            // A non-Boolean value is judged by the first letter of its lowercased text. For
            // example, "True" and "yes" give TRUE, while "1", "0" and "no" give FALSE.
            String str = value.toString().toLowerCase();
            return (str.startsWith("t") || str.startsWith("y"))? Boolean.TRUE : Boolean.FALSE;
            
        }
        else
        {
            // Any other declared type is left to the SimpleType's own cast.
            Object value = resSet.getObject(columnIndex);
            return valueType.cast(value);
        }
    }

    /**
     * Each public call gets a fresh SelectionContext, which is then handed down through the child
     * recursion.
     */
    public void buildMessage(String namespaceURI, DatabaseMessageDefinition messageDef, VariableContainer variables, ResultSet resSet, ResultSetMetaData resMeta, MessageConstructor constructor) throws EpiBaseException, SQLException
    {
        SelectionContext context = new SelectionContext();
        buildMessage(context, namespaceURI, messageDef, variables, resSet, resMeta, constructor);
    }

    private void buildMessage(SelectionContext context, String namespaceURI, DatabaseMessageDefinition messageDef, VariableContainer variables, ResultSet resSet, ResultSetMetaData resMeta, MessageConstructor constructor) throws EpiBaseException, SQLException
    {
        // The element name defaults to the INTO name. It is replaced by the table's element name
        // when the message definition has a table of that name.
        String elementName = into;
        TableDefinition tableDef = null;
        if (messageDef != null)
        {
            tableDef = messageDef.searchTable(into);
            if (tableDef != null)
                elementName = tableDef.getElementName();
        }

        constructor.createElement(new QName(namespaceURI, elementName), null);


        for (int i = 1; i <= resMeta.getColumnCount(); i++)
        {
            Object objData = getValue(columnDefs, resSet, i);
            // A null column value produces no element at all, so SQL NULL shows up as an absent
            // element.
            if (objData != null)
            {
                String columnName = resMeta.getColumnLabel(i);
                String attrName = columnName;
                // With a table definition, the column label is mapped to its attribute name;
                // otherwise the label itself is used as the element name.
                if (tableDef != null)
                    attrName = tableDef.getColumnDefinition(columnName).getAttributeName();
                
                constructor.addSimpleElement(new QName(namespaceURI, attrName), objData);
            }
        }

        // The current row is published under the INTO name while the children run, so their
        // expressions can read it. The row is also passed to them as the parent result set for
        // JoinColumn binding. The previous value is restored afterwards.
        Object objOldValue = variables.getVariable(into);
        variables.setVariable(into, resSet);
        for (InterpretedStatement stmt: childStatements.getStatementList())
            ((SelectStatement)stmt).executeAndBuildResult(context, namespaceURI, messageDef, resSet, variables, constructor);
        variables.setVariable(into, objOldValue);

        constructor.closeElement();
    }


    

    /**
     * Runs the select without a message definition, so every row element is named by the INTO
     * name.
     */
    public void executeAndBuildResult(String namespaceURI, ResultSet parentResSet, VariableContainer variables, MessageConstructor constructor) throws EpiBaseException, SQLException
    {
        SelectionContext context = new SelectionContext();
        executeAndBuildResult(context, namespaceURI, null, parentResSet, variables, constructor);
    }
    
    private void executeAndBuildResult(SelectionContext context, String namespaceURI, DatabaseMessageDefinition messageDef, ResultSet parentResSet, VariableContainer variables, MessageConstructor constructor) throws EpiBaseException, SQLException
    {
        ResultSet resSet = null;
        ResultSetMetaData resMeta = null;
        try
        {
            // Parameters are bound again for every execution, so the one prepared statement is
            // reused with new values for each parent row.
            bindParameter(parentResSet, variables);
            resSet = prepStatement.executeQuery();
            resMeta = resSet.getMetaData();
            
            while (resSet.next())
            {
                buildMessage(context, namespaceURI, messageDef, variables, resSet, resMeta, constructor);
            }
        }
        finally
        {
            // The result set is closed even when building the message fails. The prepared
            // statement stays open until releaseResources.
            ResourceHelper.close(resSet);
        }
    }
    
    /**
     * Reads the rows of a data entry into the constructor as a select of the script does: each row an element named by
     * the entry with its columns and the rows of the child entries joined to it. The entry's statement is prepared on
     * the connection (with its optimizer hint) once and stays open until the entry is released.
     */
    public static void executeAndBuildResult(Connection connection, String namespaceURI, DataEntrySource entry, ResultSet parentResSet, MessageConstructor constructor) throws EpiBaseException, SQLException
    {
        // Prepared on first use and cached in the entry, so later calls for further parent rows
        // reuse the same statement.
        if (entry.getStatement() == null)
            entry.setStatement(JoinStatementImpl.prepare(connection, entry.getSqlStatement(), entry.getHint(), entry.getExclude()));
        int pos = 1;
        // Binds by position, in the entry's expression order starting at 1. A JoinColumn value
        // reads its column from the parent row.
        for (Serializable value: entry.getExpressions())
        {
            if (value instanceof JoinColumn)
                entry.getStatement().setObject(pos++, parentResSet.getObject(((JoinColumn)value).getColumn()));
            else
                entry.getStatement().setObject(pos++, toSQLType(value));
        }
        ResultSet resSet = null;
        try
        {
            resSet = entry.getStatement().executeQuery();
            ResultSetMetaData resMeta = resSet.getMetaData();
            while (resSet.next())
            {
                constructor.createElement(new QName(namespaceURI, entry.getName()), null);
                for (int i = 1; i <= resMeta.getColumnCount(); i++)
                {
                    // Entries carry no column definitions, so values are converted by their JDBC
                    // type, and column labels become element names directly.
                    Object objData = getValue(null, resSet, i);
                    if (objData != null)
                        constructor.addSimpleElement(new QName(namespaceURI, resMeta.getColumnLabel(i)), objData);
                }
                // Child entries run once per row, with this row as their parent result set. Their
                // elements are therefore nested inside this row's element before it is closed.
                for (DataEntrySource child: entry.getChilds())
                    executeAndBuildResult(connection, namespaceURI, child, resSet, constructor);
                constructor.closeElement();
            }
        }
        finally
        {
            ResourceHelper.close(resSet);
        }
    }

    /**
     * Releases this select's own statement through the superclass first, then every child select.
     */
    public void releaseResources()
    {
        super.releaseResources();
        if (childStatements != null)
            childStatements.releaseResources();
    }

}
