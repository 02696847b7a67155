/*
 * Builds index arrays for a parsed Select: one QueryTable per table reference and one QueryColumn
 * per selected node, each holding its position in the query. Tables are registered by alias or by
 * name first, then each column reference is resolved to its table. Each table records the first
 * selected column that is a primary key.
 */
package gallenex.zdek.zql;

import java.util.HashMap;

import gallenex.zdek.ZUtil;

/**
 * This class represents a query as a set of tables and columns.
 */
public class QueryStructure
{

  public static class QueryTable
  {
    int         mIndexInQuery;
    String      mName;
    Model.Table mTable;
    /**
     * Stays VOID_INDEX until a selected column of this table turns out to be a primary key.
     */
    int         mPkIndexInQuery=VOID_INDEX;
  }


  public static class QueryColumn
  {
    int       mIndexInQuery;
    String    mName;
    QueryTable mTable;
    Model.Column mColumn;
  }

  public static final int VOID_INDEX = 100000;

  public QueryTable  mTables []  ;
  public QueryColumn mColumns[]  ;


  public QueryStructure(ZqlParser.AST.Select sel)
  {
    HashMap<String, QueryTable> htab = new HashMap<String, QueryTable>();
    QueryTable lastSeenQueryTable = null;
    int i;
    mTables=new QueryTable[sel.mTableList.size()];
    i=0;
    for(ZqlParser.AST.Node tabltr : sel.mTableList)
    {
      assert(tabltr.getNodeType()==ZqlParser.AST.Node.Type.TABLE_REF);

      ZqlParser.AST.TableRef tblref = (ZqlParser.AST.TableRef) tabltr;

      assert(tblref.mTable!=null);

      QueryTable tref = new QueryTable();

      tref.mIndexInQuery = i++;
      mTables[tref.mIndexInQuery]=tref;
      tref.mTable = tblref.mTable;
      tref.mName = ZUtil.isVoid(tblref.mAlias) ? tblref.mTableName : tblref.mAlias;
      htab.put(tref.mName, tref);
      lastSeenQueryTable = tref;
    }

    mColumns=new QueryColumn[sel.mColumns.size()];

    i=0;
    for(ZqlParser.AST.Node colnde : sel.mColumns)
    {
      QueryColumn cref = new QueryColumn();

      cref.mIndexInQuery = i++;
      mColumns[cref.mIndexInQuery]=cref;
      // Other nodes keep an entry with only mIndexInQuery set; their table and column stay null.
      if(colnde.getNodeType()==ZqlParser.AST.Node.Type.COL_REF)
      {
        ZqlParser.AST.ColRef colr = (ZqlParser.AST.ColRef) colnde;
        QueryTable t;
        // With one distinct name, every column goes to the single table even without a qualifier;
        // two references sharing a name also collapse into one map entry.
        if(htab.size()==1)
        {
          t = lastSeenQueryTable;
        }
        else
        {
          t = (QueryTable) htab.get(colr.mTableName);
        }

        assert(t!=null);

        cref.mTable = t;
        cref.mName = colr.mColumnName;
        cref.mColumn = colr.mColumn;

        if(t.mPkIndexInQuery==VOID_INDEX)
        {
          if(colr.mColumn.isPK())
          {
            t.mPkIndexInQuery = cref.mIndexInQuery;
          }
        }
      }
    }
  }

}
