/*
 * Plain holder for a result column's name, types and table.
 */
package gallenex.zdek.zql;

public class QueryColumn
{
  public String    mName ;
  public ValueType mLogicalType;
  public ValueType mPhysicalType;
  public String    mTableName;
}
