package emds.util.type;

import java.sql.Types;

/** This class describes a column in a table. It tells us the name of the column and
 * its associated typte. */
public class ColumnType 
{

/** Tên kiểu dữ liệu từ nguồn. */
public String typeName;

/** Kiểu dữ liệu của cột (theo mã của JDBC). */
public int type;

/** Số chữ số sau dấu phẩy. */
public int scale;

/** Có cho phép giá trị NULL không. */
public boolean nullable;

/** Constructor cho lớp ColumnType.
 * @param type Kiểu dữ liệu của cột (theo mã của JDBC).
 * @param scale Số chữ số sau dấu phẩy.
 * @param typeName Tên kiểu dữ liệu từ nguồn 
 * @param allowesNulls Có cho phép giá trị NULL không.
 */
public ColumnType(String typeName, int type, int scale, boolean allowesNulls)
{
  this.typeName = typeName;
  this.type = type;
  this.scale = scale;
  this.nullable = allowesNulls;
}

/** Cho biết cột có chứa chuỗi ký tự hay không. */
public boolean isString() 
{
  // Only CHAR and VARCHAR count. Other JDBC character types such as NCHAR or LONGVARCHAR are not
  // treated as strings.
  return type == Types.CHAR || type == Types.VARCHAR;
}

/** Cho biết cột có chứa số hay không. */
public boolean isNumeric() 
{
  // REAL is not in this list, though FLOAT and DOUBLE are.
  return 
    type == Types.INTEGER || type == Types.SMALLINT ||
    type == Types.TINYINT || type == Types.DECIMAL ||
    type == Types.NUMERIC || type == Types.BIGINT ||
    type == Types.DOUBLE || type == Types.FLOAT;
}

/** Xác định xem cột có chứa số nguyên hay không. */
public boolean isIntegral() 
{
  // Any positive scale rules out integral, even for INTEGER. DECIMAL and NUMERIC with scale 0 or
  // below count as integral, while DOUBLE and FLOAT never do.
  if(scale > 0) 
  {
    return false;
  }
  return type == Types.INTEGER || type == Types.SMALLINT ||
           type == Types.TINYINT || type == Types.DECIMAL ||
           type == Types.NUMERIC || type == Types.BIGINT;
}
}
