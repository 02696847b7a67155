/*
 * Parses a SQL-like script language into a tree of AST nodes, binds the tree's column references
 * to tables of a Model, and renders the tree as SQL for a chosen database engine. parseScript
 * reads tokens through getToken, which returns pushed-back tokens first, and getBlock hands each
 * ';'-terminated instruction to its own getX method. Expressions go through getExpression, an
 * operator-precedence parser driven by the Keyword table that the static block fills. Statements
 * resolve their ColRef nodes against their table lists before returning, while sub-selects are
 * resolved later, against the outer tables first. Every node belongs to one AST instance and reads
 * its engine and variable map only when getInDBDialect runs, and rendering string comparisons
 * dereferences the bound model column, so resolution must come before rendering.
 */
package gallenex.zdek.zql;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.ZDek;
import gallenex.zdek.ZLogger;
import gallenex.zdek.ZUtil;
import gallenex.zdek.parser.AbstractReader;
import gallenex.zdek.parser.Lexer;
import gallenex.zdek.parser.ReaderNotAutoCloseable;
import gallenex.zdek.parser.StringInputCharStream;
import gallenex.zdek.parser.SyntaxException;

/**
 * Each parseScript call replaces the reader and lexer held in fields, so calls on one instance
 * cannot overlap. All nodes this parser builds belong to its single AST and share that AST's
 * engine and variables.
 */
public class ZqlParser {
  
  /**
   * Holds the target engine and the variable map that every node reads at render time. Node
   * classes are inner classes created through an AST instance, as in mAST.new Select(), so they
   * see these fields directly.
   */
  public static class AST {
    
      /*
       * In case we need to change the transformation of operators to the different
       * database flavors, we keep some flags here.
       */
      PhysicalConnection.DatabaseEngine mDatabaseEngine;
      
      /**
       * Holds the values substituted verbatim for $name variables at render time. It may be null,
       * in which case every Variable node fails to render and getVariableValue returns null.
       */
      HashMap<String, String> mVariables;

      /**
       * C'tor for SQL generator when we need to translate for a specific DB engine.
       */
      public AST(PhysicalConnection.DatabaseEngine target) {
        // With no variable map, any Variable node in the tree throws a SyntaxException when
        // rendered.
        this(null, target);
      }

      /**
       * C'tor when generating SQL with variables (dynamic and procedurals)
       */
      public AST(HashMap<String, String> variables) {
        // A null engine suits only trees whose rendering never switches on the engine, because a
        // Java switch on a null enum throws NullPointerException, for example in SimpleType,
        // GETCURRENTDATE or Exists.
        this(variables, null);
      }

      /**
       * C'tor for generating SQL with variables and/or for a specific engine.
       */
      public AST(HashMap<String, String> variables, PhysicalConnection.DatabaseEngine target) {
        mVariables = variables;
        mDatabaseEngine = target;
      }

      /**
       * Nodes read mDatabaseEngine only while rendering, so changing it here also changes the SQL
       * produced by trees that were already parsed.
       */
      public void setDatabaseEngine(PhysicalConnection.DatabaseEngine target) {
        mDatabaseEngine = target;
      }

      // A literal compared with a string column takes the column's string kind
      private void ensureRightStringType(Node node, ValueType type) {
        // Non-literal operands are left untouched. A literal becomes WSTRING for a WSTRING column
        // and STRING for any other type passed in, which decides whether getSqlString quotes it
        // with the wide flag. The node is changed in place, so the new type persists after this
        // rendering.
        if (node.getNodeType() != Node.Type.LITERAL) {
          return;
        }
        ((Literal) node).mType = type == ValueType.WSTRING ? LiteralType.WSTRING : LiteralType.STRING;
      }

      /**
       * Kinds of catalog object that EXISTS TABLE, VIEW, COLUMN, INDEX or CONSTRAINT can test;
       * Exists maps each kind to a row of its catalog-name arrays.
       */
      enum DatabaseObjectType {
        TABLE, INDEX, VIEW, COLUMN, CONSTRAINT
      }

      /**
       * Type names accepted after AS in a cast. getType looks them up with valueOf on the token
       * text, so they must be written exactly as spelled here.
       */
      enum DBType {
        INT, SMALLINT, BIT, NUMERIC, DOUBLE, VARCHAR, NVARCHAR
      }

      /**
       * Decides how a Literal is written: LONG and FLOAT through the ValueParser number
       * formatters, STRING and WSTRING through getSqlString (WSTRING with the wide flag), and
       * AS_IS as its String value unchanged.
       */
      enum LiteralType {
        LONG, FLOAT, STRING, WSTRING, AS_IS
      }

      /**
       * Base of every tree node. Each subclass renders itself into a shared TextBuilder and may
       * override resolveColumnReferences to bind the ColRef nodes below it to model columns.
       */
      public abstract static class Node {

        /**
         * Accumulates the SQL of a whole tree in one StringBuilder, so nodes append to it
         * recursively instead of returning strings.
         */
        static class TextBuilder {

          private StringBuilder mStringBuilder = new StringBuilder();

          /**
           * Node operands render themselves into this same buffer, and any other operand goes
           * through toString. Integers such as pagination offsets are therefore appended in
           * decimal, and a null operand throws NullPointerException.
           */
          public void add(Object... operands) throws SyntaxException {
            for (Object o : operands) {
              if (o instanceof Node) {
                ((Node) o).getInDBDialect(this);
              } else {
                mStringBuilder.append(o.toString());
              }
            }
          }

          /**
           * Insert text at the given offset of the text currently in the buffer.
           * @param text
           */
          public void insert(int offset, String text) {
            // Select uses this to prepend a wrapper where its own text began. The offset must lie
            // between 0 and length(), or StringBuilder.insert throws.
            mStringBuilder.insert(offset, text);
          }

          int length() {
            return mStringBuilder.length();
          }

          /**
           * Appends the keyword text exactly as given and then the nodes, so the caller supplies
           * any spacing, as in " ORDER BY ".
           */
          void addKeywordAndNodes(String keyword, NodeList nodes, boolean includeParentheses)
              throws SyntaxException {
            add(keyword);
            addNodes(nodes, includeParentheses);
          }

          /**
           * Writes the nodes separated by ", ", so a, b and c give "(a, b, c)" with parentheses.
           * An empty list gives "()" with parentheses and nothing without them.
           */
          void addNodes(NodeList nodes, boolean addParentheses) throws SyntaxException {
            if (addParentheses) {
              mStringBuilder.append('(');
            }
            String sep = "";
            for (Node n : nodes) {
              mStringBuilder.append(sep);
              sep = ", ";
              n.getInDBDialect(this);
            }
            if (addParentheses) {
              mStringBuilder.append(')');
            }
          }

          @Override
          public String toString() {
            return mStringBuilder.toString();
          }
        }

        /**
         * Tag returned by getNodeType. Code that casts a Node checks this tag first, as
         * ensureRightStringType does before casting to Literal.
         */
        public static enum Type {
          UNDEF, NULL, VARIABLE, OPERATOR, BASIC_TYPE, SCRIPT, SELECT, INSERT, UPDATE, DELETE,
          TABLE_REF, COL_REF, SET, LITERAL, IN, EXISTS, CAST, BETWEEN, LOOP, IF, BREAK, TRY, CHECK
        }

        private Type mNodeType;

        protected Node(Type type) {
          mNodeType = type;
        }

        Type getNodeType() {
          return mNodeType;
        }

        /**
         * This is the real interface to that method that all derived classes must implement.
         * <p>
         * They have to append the text to the given builder, and if operands are nodes,
         * they have to call recursively the method on the operand.
         * 
         * This way we do not create a new String for every small aspect of the SQL construct.
         */
        abstract void getInDBDialect(TextBuilder buff) throws SyntaxException;

        /**
         * This is the generic interface offered to the programmers of this API.
         */
        public String getInDBDialect() throws SyntaxException {
          // Public entry point that renders the whole subtree into a fresh builder. Column
          // references should be resolved first, because comparisons and IN lists read each
          // ColRef's model column.
          TextBuilder buff = new TextBuilder();
          getInDBDialect(buff);
          return buff.toString();
        }

        /**
         * The default implementation does nothing. Will be implemented mostly in the ColumnRef class and Select
         * class to traverse the subtree of nodes.
         */
        void resolveColumnReferences(NodeList tableList) throws SyntaxException {
          // default is do nothing...
        }

        /**
         * Resolves against the first list and retries with the second only when a column was not
         * found there (ReferenceException); ambiguity errors are not retried. Columns bound during
         * the first attempt stay bound, because ColRef skips columns that are already resolved.
         */
        public void resolveColumnReferences(NodeList mainTableList, NodeList subTablesList) throws SyntaxException {
          try {
            resolveColumnReferences(mainTableList);
          } catch (ReferenceException ex) {
            resolveColumnReferences(subTablesList);
          }
        }

        /**
         * Convenience for single-table statements: the one table is wrapped in a one-element list.
         */
        public void resolveColumnReferences(TableRef mainTable) throws SyntaxException {
          NodeList tables = new NodeList();
          tables.add(mainTable);
          resolveColumnReferences(tables);
        }

      }

      /**
       * Ordered list of nodes. The parser appends to it with addLast, while OperandStack treats
       * its head as the top of a stack.
       */
      public static class NodeList extends LinkedList<Node> {

        private static final long serialVersionUID = 6967162146490462173L;

      }

      /**
       * Type written inside a CAST, rendered differently per engine. mPrecision and mSize hold the
       * numbers read by getType: NUMERIC(10, 2) gives precision 10 and size 2, and VARCHAR(30)
       * gives size 30.
       */
      public class SimpleType extends Node {

        DBType mType;
        int mPrecision;
        int mSize;

        SimpleType() {
          super(Node.Type.BASIC_TYPE);
        }

        void delete() {
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {
          // Every switch on mDatabaseEngine below needs a non-null engine, because a switch on a
          // null enum throws NullPointerException. DOUBLE is the one case that compares with ==
          // instead of switching.
          String res;
          switch (mType) {
            case BIT:
              switch (mDatabaseEngine) {
                case SQL_SERVER:
                  res = "BIT";
                  break;
                default:
                  res = "SMALLINT"; // There's no boolean in Oracle
                  break;
              }
              break;
            case SMALLINT:
              res = "SMALLINT";
              break;
            case INT:
              switch (mDatabaseEngine) {
                case SQL_SERVER:
                  res = "INT";
                  break;
                default:
                  res = "INTEGER";
                  break;
              }
              break;
            case DOUBLE:
              res = (mDatabaseEngine == PhysicalConnection.DatabaseEngine.SQL_SERVER) ? "FLOAT" : "DOUBLE";
              break;
            // Example: NUMERIC with precision 10 and size 2 is written NUMBER(10, 2) on ORACLE and
            // NUMERIC(10, 2) on every other engine.
            case NUMERIC:
              switch (mDatabaseEngine) {
                case ORACLE:
                  // On Oracle, NUMERIC is using NUMBER
                  res = String.format("NUMBER(%d, %d)", mPrecision, mSize);
                  break;
                default:
                  res = String.format("NUMERIC(%d, %d)", mPrecision, mSize);
                  break;
              }
              break;
            case VARCHAR:
              switch (mDatabaseEngine) {
                case ORACLE:
                  res = String.format("VARCHAR2(%d)", mSize);
                  break;
                default:
                  res = String.format("VARCHAR(%d)", mSize);
                  break;
              }
              break;
            // NVARCHAR(40) is written NVARCHAR(40) on SQL_SERVER, NVARCHAR2(40) on ORACLE and
            // VARCHAR(40) on any other engine.
            case NVARCHAR:
              switch (mDatabaseEngine) {
                case SQL_SERVER:
                  res = String.format("NVARCHAR(%d)", mSize);
                  break;
                case ORACLE:
                  res = String.format("NVARCHAR2(%d)", mSize);
                  break;
                default: // We map NVARCHAR to VARCHAR on all other databases
                  res = String.format("VARCHAR(%d)", mSize);
                  break;
              }
              break;
            // Reached only if DBType has a value with no case above.
            default:
              throw new AssertionError();
          }
          buff.add(res);
        }

      }

      /**
       * Renders the keyword NULL. getExpression also pushes a Null operand when it meets a ')'
       * where an operand was expected.
       */
      public class Null extends Node {

        Null() {
          super(Node.Type.NULL);
        }

        void delete() {
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {
          buff.add("NULL");
        }

      }

      /**
       * Placeholder for $name that is replaced by the variable's text at render time.
       */
      public class Variable extends Node {

        String mName;

        Variable() {
          super(Node.Type.VARIABLE);
        }

        /**
         * Returns null both when there is no variable map and when the name is absent from it.
         */
        public String getVariableValue() {
          if (mVariables != null) {
            return mVariables.get(mName);
          } else {
            return null;
          }
        }

        void delete() {
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {
          // Unlike getVariableValue, rendering treats a missing map or a missing name as an error.
          // The value is inserted as raw text, so a value written with its own quotes, such as
          // 'abc', yields a quoted string, and 42 yields a number.
          String value = null;
          if (mVariables != null) {
            value = mVariables.get(mName);
          }
          if (value == null) {
            throw new SyntaxException(String.format("Variable <%s> was not found", mName));
          }

          buff.add(value);
        }

      }

      /**
       * Node for functions and for unary and binary operators, named after the Keyword it came
       * from. mOperands keeps the operands in source order, so a - b stores [a, b].
       */
      public class Operator extends Node {

        String mName;
        boolean mIsAggregator = false;
        NodeList mOperands;

        Operator() {
          super(Node.Type.OPERATOR);
          mOperands = new OperandStack();
        }

        void delete() {

        }

        /**
         * Compares the name case-sensitively with the keyword's registered spelling.
         */
        public final boolean is(String keywordName) {
          return mName.equals(keywordName);
        }

        /**
         * An operator binds no columns itself; it passes the table list on to each operand.
         */
        @Override
        void resolveColumnReferences(NodeList tables) throws SyntaxException {
          AST.resolveColumnReferences(mOperands, tables);
        }

        /**
         * Needs resolved column references, because the ColRef's mColumn is dereferenced.
         * Whichever side is the literal takes the string kind of the column on the other side: in
         * name = 'x' with a WSTRING column, 'x' becomes a WSTRING literal. Two literals or two
         * columns are left alone.
         */
        private void checkWStringCol2DataMapping(Node op1, Node op2) {
          if (op1.getNodeType() == Node.Type.LITERAL) {
            if (op2.getNodeType() == Node.Type.COL_REF) {
              ColRef colRef = (ColRef) op2;
              if (colRef.mColumn.mType == ValueType.WSTRING || colRef.mColumn.mType == ValueType.STRING) {
                ensureRightStringType(op1, colRef.mColumn.mType);
              }
            }
          } else if (op2.getNodeType() == Node.Type.LITERAL) {
            if (op1.getNodeType() == Node.Type.COL_REF) {
              ColRef colRef = (ColRef) op1;
              if (colRef.mColumn.mType == ValueType.WSTRING || colRef.mColumn.mType == ValueType.STRING) {
                ensureRightStringType(op2, colRef.mColumn.mType);
              }
            }
          }
        }

        /**
         * Serves both ordinary binary operators and BITAND/BITOR on SQL_SERVER. Only the first two
         * operands are written, and the pair is wrapped in parentheses, so a = 1 renders as (a =
         * 1).
         */
        private void buildBinaryOperator(TextBuilder buff, String operSymbol) throws SyntaxException {
          // Fewer than two operands is treated as an internal error rather than a syntax error.
          if (mOperands.size() < 2) {
            throw new AssertionError();
          }

          Node op1 = mOperands.getFirst();
          Node op2 = mOperands.get(1);
          checkWStringCol2DataMapping(op1, op2);
          buff.add("(", op1, " ", operSymbol, " ", op2, ")");
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {

          // An operator name with no registered keyword is treated as an internal error.
          Keyword k;
          if ((k = Keyword.get(mName)) == null) {
            throw new AssertionError();
          }

          // The default we add when building the dialect statements
          String res = k.mName;

          // Check for special ZWork functions
          if (k.is("GETCURRENTDATE")) {
            // In SQL Server it is a function, but in Oracle we write SYSDATE directly
            switch (mDatabaseEngine) {
              // Only SQL_SERVER and ORACLE have a form for this function, and its operands, if
              // any, are not written.
              case SQL_SERVER:
                buff.add("CONVERT(NVARCHAR(10), GETDATE(), 112)");
                break;
              case ORACLE:
                buff.add("TO_CHAR(SYSDATE, 'yyyymmdd')");
                break;
              default:
                throw new AssertionError();
            }
            return;
          }

          // On ORACLE, SUBSTRING(s, 1, 3) is written SUBSTR(s, 1, 3) and LEN(s) becomes LENGTH(s).
          // The SQL_SERVER case continues into default, which only breaks.
          switch (mDatabaseEngine) {
            case ORACLE:
              if (k.is("SUBSTRING")) {
                res = "SUBSTR";
              } else if (k.is("LEN")) {
                res = "LENGTH";
              }
              break;
            case SQL_SERVER:
              // On SQL Server these two are written as infix '&' and '|' between the first two
              // operands instead of as function calls.
              if (k.is("BITAND")) {
                buildBinaryOperator(buff, "&");
                return;
              } else if (k.is("BITOR")) {
                buildBinaryOperator(buff, "|");
                return;
              }
            default:
              break;
          }

          // Functions render as name(operands), for example UPPER(name) or REPLACE(a, b, c), using
          // the possibly renamed res.
          if (k.mType == Keyword.Type.FUNCTION) {

            buff.addKeywordAndNodes(res, mOperands, true);

          } else { // it's an operator

            switch (k.mArity) {

              case 1:
                // The assert runs only when assertions are enabled; otherwise an empty operand
                // list makes getFirst throw NoSuchElementException.
                assert !mOperands.isEmpty();

                Node operand = mOperands.getFirst();
                // Post operators follow their operand. ASC and DESC are complements and stay bare,
                // as in x DESC, while IS NULL and IS NOT NULL are wrapped, giving (x IS NULL).
                if (k.mIsPostOperator) {
                  if (k.mIsOperatorComplement) {
                    // Like "x ASC", we do not need to enclose it in parentheses
                    buff.add(operand, " ", res);
                  } else {
                    buff.add("(", operand, " ", res, ")");
                  }
                } else {
                  // In the dialects, we do not differentiated the unary + - from
                  // the binary ones

                  String newRes;
                  // Unary minus and plus are registered as -x and +x so they get their own
                  // precedence. Here they are written back as plain signs, so -a renders as (- a).
                  if (k.is("-x")) {
                    newRes = "-";
                  } else if (k.is("+x")) {
                    newRes = "+";
                  } else {
                    newRes = k.mName;
                  }

                  if (k.mIsOperatorComplement) {
                    // Complements are not enclosed in parentheses
                    buff.add(newRes, " ", operand);
                  } else {
                    buff.add("(", newRes, " ", operand, ")");
                  }
                }

                break;

              case 2:
                // Binary operators such as AND, =, LIKE or || render as (left op right), and every
                // one of them gets the same string-kind adjustment as comparisons.
                buildBinaryOperator(buff, res); // regular binary operator
                break;

              default:
                // Operators whose arity is neither 1 nor 2 are not expected at render time.
                throw new AssertionError();
            }
          }
        }

      }

      /**
       * Parsed SELECT. Rendering adapts TOP/ROWNUM row limits, logical-deletion filters, lock
       * hints and FOR UPDATE to the engine.
       */
      public class Select extends Node {

        public boolean mHasDistinctKeyword;
        /**
         * Set by WITH (NOLOCK) after the FROM list; only SQL_SERVER output uses it.
         */
        public boolean mWithNoLock;

        public NodeList mColumns;
        /**
         * FROM tables followed by JOIN tables in source order. Once rendering meets a TableRef
         * with mIsJoin, it treats every later entry as a join.
         */
        public NodeList mTableList;
        public Node mWhere = null;
        public NodeList mGroup;
        public Node mHaving = null;
        public NodeList mOrder;

        public int mMaxRowNumber; // 0 when there's no TOP clause
        /**
         * Set by ORDER BY ... OFFSET n ROWS FETCH NEXT m ROWS ONLY, and written only when an ORDER
         * BY list exists.
         */
        public boolean mHasPagination;
        public int mPaginationStartRow;
        public int mPaginationRowCount;

        /**
         * Set by a trailing FOR UPDATE. It becomes lock hints on SQL_SERVER and a FOR UPDATE
         * clause on ORACLE.
         */
        public boolean mIsForUpdate = false;

        Select() {
          super(Node.Type.SELECT);
          mHasDistinctKeyword = false;
          mWithNoLock = false;
          mHasPagination = false;
          mPaginationStartRow = 0;
          mPaginationRowCount = 0;
        }

        /**
         * Resolves every clause against the same table list, then each join's ON expression. The
         * list passed in is also the one scanned for joins, so every entry must be a TableRef.
         */
        @Override
        void resolveColumnReferences(NodeList tables) throws SyntaxException {
          AST.resolveColumnReferences(mColumns, tables);
          resolveColumnReferencesIfNotNull(mWhere, tables);
          AST.resolveColumnReferences(mGroup, tables);
          resolveColumnReferencesIfNotNull(mHaving, tables);
          AST.resolveColumnReferences(mOrder, tables);

          // Then there's the joins
          for (Node node : tables) {
            if (((TableRef) node).mJoinExpression != null) {
              resolveColumnReferencesIfNotNull(((TableRef) node).mJoinExpression, tables);
            }
          }
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {

          /*
           * Prepare the statement
           */
          int selectStart = buff.length();
          // selectStart records where this SELECT begins in a buffer that may already hold
          // enclosing text, such as an INSERT or an outer query, so the ORACLE wrapper can be
          // inserted at the right place.
          buff.add("SELECT ");
          if (mHasDistinctKeyword) {
            buff.add("DISTINCT ");
          }

          // If we have a MaxRow param and it's not Oracle, generate the TOP here
          if (mMaxRowNumber > 0) {
            // TOP n is written only for SQL_SERVER and ZDEK. ORACLE limits rows with ROWNUM
            // further down, and any other engine gets no limit from mMaxRowNumber.
            if ((mDatabaseEngine == PhysicalConnection.DatabaseEngine.SQL_SERVER)
                || (mDatabaseEngine == PhysicalConnection.DatabaseEngine.ZDEK)) {
              buff.add(String.format("TOP %d ", mMaxRowNumber));
            }
          }

          // Now the select list: only remaining case of * was already transformed
          // into a list full of column references. But after that transformation,
          // for Oracle, if we also have an order by and a max row limit, we set
          // an automatic alias for the column
          ZDek.CHECK(!ZUtil.isVoid(mColumns));

          // When the ORACLE row limit will wrap an ordered query, each selected column gets an
          // automatic alias: with three columns mAliasNumber runs 1, 2, 3, and ColRef writes T.a
          // A1, T.b A2, T.c A3. Each entry is cast to ColRef, so this path needs a select list
          // made only of column references.
          if ((mDatabaseEngine == PhysicalConnection.DatabaseEngine.ORACLE) && (mMaxRowNumber > 0)
              && !ZUtil.isVoid(mOrder)) {
            int aliasCount = 1;
            for (Node n : mColumns) {
              ColRef col = (ColRef) n;
              col.mUseAutomaticAlias = true;
              // Integer.toString in ColRef widens the char back to an int, so the alias text is
              // the number itself, not a character.
              col.mAliasNumber = (char) aliasCount++;
            }
          }

          // Columns are written without parentheses, separated by ", ".
          buff.addNodes(mColumns, false);

          /*
           * FROM: In all DB flavors, the JOINS are after the tables but we do not know if there will be
           * joins (especially with delete and excludeFlaggedForDeletion here).
           */
          buff.add(" FROM ");
          ZDek.CHECK(!ZUtil.isVoid(mTableList));

          // Collects the IsDeleted filters of the plain (non-joined) tables, joined by AND, to be
          // merged into WHERE. Joined tables put their filter in their ON clause instead.
          StringBuilder autoDeletionScript = new StringBuilder();

          String joinPart;

          String andInsert = "";
          String coma = "";

          // withNoLockAdded makes sure WITH (NOLOCK) is written only once, either before the first
          // join or after the last table.
          boolean withNoLockAdded = false;
          boolean atLeastOneIsJoined = false;

          for (Node node : mTableList) {

            TableRef ref = (TableRef) node;

            String automaticFlagDeletion = null;

            // For a table marked with '!', the filter names the alias when there is one: Orders!
            // AS o gives (o.IsDeleted = 0), and plain Orders! gives (Orders.IsDeleted = 0).
            if (ref.mExcludeDeleted) {

              // We will use the alias if we have one of course
              automaticFlagDeletion = String.format("(%s.IsDeleted = 0)", ZUtil.isVoid(ref.mAlias) ? ref.mTableName : ref.mAlias);
            }

            // Until the first join is seen, tables are written as a comma list. The first TableRef
            // with mIsJoin switches the loop into join mode for good, and the join branch below
            // writes that same entry.
            if (!atLeastOneIsJoined) {
              if (ref.mIsJoin) {
                atLeastOneIsJoined = true;
              } else {
                buff.add(coma, node);
                // With FOR UPDATE, SQL_SERVER gets the lock hint right after each table; other
                // engines get nothing here.
                if (mIsForUpdate) {
                  switch (mDatabaseEngine) {
                    case SQL_SERVER:
                      buff.add(" WITH (UPDLOCK, HOLDLOCK) ");
                      break;
                    case ORACLE:
                      break;
                    default:
                      break;
                  }
                }
                coma = ", ";

                if (automaticFlagDeletion != null) {
                  autoDeletionScript.append(andInsert);
                  autoDeletionScript.append(automaticFlagDeletion);
                  andInsert = " AND ";
                }
              }
            }

            if (atLeastOneIsJoined) {
              // Once we hit one JOIN, the table list can only be
              // composed of jointable statements. For update in SQL Server...
              // WITH (UPDLOCK, HOLDLOCK) right up after table name

              if (mWithNoLock && !withNoLockAdded && (mDatabaseEngine == PhysicalConnection.DatabaseEngine.SQL_SERVER)) {
                buff.add(" WITH (NOLOCK) ");
                withNoLockAdded = true;
              }

              // On SQL_SERVER with NOLOCK, FROM A JOIN B ON x comes out as FROM A WITH (NOLOCK)
              // JOIN B ON x, so the hint attaches to the last plain table.
              joinPart = ref.getJoinKeyword();

              buff.add(" ", joinPart, " ", ref);

              if (mIsForUpdate) {
                switch (mDatabaseEngine) {
                  case SQL_SERVER:
                    buff.add(" WITH (UPDLOCK, HOLDLOCK) ");
                    break;
                  case ORACLE:
                    break;
                  default:
                    break;
                }
              }

              // A joined table marked '!' has its deletion filter ANDed into its ON condition, as
              // in ON ((B.IsDeleted = 0)) AND (join expression). Without the mark, ON is followed
              // by the join expression alone.
              if (automaticFlagDeletion == null) {
                buff.add(" ON ", ref.mJoinExpression);
              } else {
                buff.add(" ON (", automaticFlagDeletion, ") AND (", ref.mJoinExpression, ")");
              }
            }
          }

          // We add the NO LOCK after the last table when we have no joins
          if (mWithNoLock && !withNoLockAdded && (mDatabaseEngine == PhysicalConnection.DatabaseEngine.SQL_SERVER)) {
            buff.add(" WITH (NOLOCK) ");
            withNoLockAdded = true;
          }

          // ORACLE with a row limit, an ORDER BY and FOR UPDATE takes a separate form that puts
          // WHERE, ORDER BY and the limit into a sub-query. GROUP BY, HAVING and pagination are
          // not written on that path.
          if (mDatabaseEngine == PhysicalConnection.DatabaseEngine.ORACLE && mMaxRowNumber > 0 && !ZUtil.isVoid(mOrder) && mIsForUpdate) {
            rebuildQueryForMaxRowOrderbyForUpdateOracle(buff, autoDeletionScript);
            return; // It's instead of building the where clause    
          }

          // The deletion filters and the user's WHERE are combined as WHERE (filters) AND
          // (condition), for example WHERE ((A.IsDeleted = 0)) AND ((x > 1)).
          if (mWhere != null) {
            if (autoDeletionScript.length() == 0) {
              buff.add(" WHERE ", mWhere);
            } else {
              buff.add(" WHERE (", autoDeletionScript.toString(), ") AND (", mWhere, ")");
            }
          } else if (autoDeletionScript.length() != 0) {
            buff.add(" WHERE ", autoDeletionScript.toString());
          }

          // Oracle row limit when there is no ORDER BY
          if ((mMaxRowNumber > 0) && (mDatabaseEngine == PhysicalConnection.DatabaseEngine.ORACLE)) {

            // Without ORDER BY, the limit can be a plain condition. It opens a WHERE when nothing
            // was written yet and is ANDed otherwise, so TOP 10 with a WHERE gives ... AND (ROWNUM
            // <= 10).
            if (ZUtil.isVoid(mOrder)) {
              if (mWhere == null && autoDeletionScript.length() == 0) {
                buff.add(String.format(" WHERE ROWNUM <= %d", mMaxRowNumber));
              } else {
                buff.add(String.format(" AND (ROWNUM <= %d)", mMaxRowNumber));
              }
            }
          }

          // GROUP BY, HAVING and ORDER BY come after the row-limit condition, in that order.
          if (!ZUtil.isVoid(mGroup)) {
            buff.addKeywordAndNodes(" GROUP BY ", mGroup, false);
          }

          if (mHaving != null) {
            buff.add(" HAVING ", mHaving);
          }

          if (!ZUtil.isVoid(mOrder)) {
            buff.addKeywordAndNodes(" ORDER BY ", mOrder, false);
            // Pagination is written only inside the ORDER BY branch: OFFSET 20 ROWS FETCH NEXT 10
            // ROWS ONLY skips 20 rows and returns the next 10.
            if (mHasPagination) {
              buff.add(" OFFSET ", mPaginationStartRow, " ROWS FETCH NEXT ", mPaginationRowCount, " ROWS ONLY ");
            }
          }

          // Now for Oracle we replace the MAXROWS
          if ((mMaxRowNumber > 0) && (mDatabaseEngine == PhysicalConnection.DatabaseEngine.ORACLE)) {
            // This ordered case wraps the whole text of this SELECT. FOR UPDATE cannot reach here,
            // because that combination already returned through
            // rebuildQueryForMaxRowOrderbyForUpdateOracle.
            if (!ZUtil.isVoid(mOrder)) {

              // Wrap the ordered query to apply the row limit
              ZDek.CHECK(!mIsForUpdate);
              // ROWNUM is assigned before ORDER BY sorts, so the ordered query is wrapped and the
              // limit is applied outside, as in "SELECT * FROM (SELECT ... ORDER BY x ) WHERE
              // ROWNUM <= 5". The wrapper is inserted where this SELECT starts in the buffer,
              // after anything emitted before it.
              buff.insert(selectStart, "SELECT * FROM (");
              buff.add(String.format(" ) WHERE ROWNUM <= %d", mMaxRowNumber));
            }
          }

          // SQL_SERVER expresses the lock with the table hints written earlier, so only ORACLE
          // gets the trailing clause.
          if (mIsForUpdate) {
            if (mDatabaseEngine == PhysicalConnection.DatabaseEngine.ORACLE) {
              buff.add(" FOR UPDATE");
            }
          }

        } // end of getInDBDialect

        /**
         * Text appended after SELECT columns FROM table. For table T with key id, TOP 5, WHERE x =
         * 1 and ORDER BY d, the query continues WHERE id IN ( SELECT id FROM ( SELECT id FROM T
         * WHERE (x = 1) ORDER BY d ) WHERE ROWNUM <= 5 ) FOR UPDATE. The limit applies to the
         * ordered middle query, and the lock applies to the outer one.
         */
        private void rebuildQueryForMaxRowOrderbyForUpdateOracle(TextBuilder buff, StringBuilder autoDeletionScript)
            throws SyntaxException {
          // With ORDER BY, a row limit and FOR UPDATE, the limited ordered rows are selected
          // by primary key in a nested sub-query
          if (mTableList.size() != 1) { // to support beyond the simple case, it will need more adjustments
            // Joined or multi-table lists are rejected, because the key sub-query reads the
            // primary key of one table only.
            throw new AssertionError("Cannot create this kind of select for Oracle with join");
          }

          TableRef tRef = (TableRef) (mTableList.getFirst());

          // The key column comes from the model table behind the reference, and the sub-queries
          // use the table name, not its alias.
          String tableName = tRef.mTableName;
          String pkName = tRef.mTable.getPKColumn().getName();

          buff.add(String.format(" WHERE %s IN ( SELECT %s FROM ( SELECT %s FROM %s ", pkName, pkName, pkName, tableName));
          if (mWhere != null) {
            if (autoDeletionScript.length() == 0) {
              buff.add(" WHERE ", mWhere);
            } else {
              buff.add(" WHERE (", autoDeletionScript.toString(), ") AND (", mWhere, ")");
            }
          } else if (autoDeletionScript.length() != 0) {
            buff.add(" WHERE ", autoDeletionScript.toString());
          }

          if (!ZUtil.isVoid(mOrder)) {
            buff.addKeywordAndNodes(" ORDER BY ", mOrder, false);
          }

          // We close the inner query...                   
          buff.add(" ) ");

          buff.add(String.format(" WHERE ROWNUM <= %d ) ", mMaxRowNumber));
          if (mIsForUpdate) {
            if (mDatabaseEngine == PhysicalConnection.DatabaseEngine.ORACLE) {
              buff.add(" FOR UPDATE");
            }
          }
        }
      } // End of Select Node

      /**
       * INSERT with an optional column list and either a VALUES list or a SELECT. mResultVariable
       * holds the name given after AS $name and is not part of the rendered SQL.
       */
      public class Insert extends Node {

        TableRef mTable = null;
        NodeList mColumns;
        NodeList mValues;

        String mResultVariable;

        Node mSelect = null;

        Insert() {
          super(Node.Type.INSERT);
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {

          // The column list is written only when one was given; a SELECT source is appended
          // directly, and otherwise VALUES is followed by the parenthesised expressions.
          buff.add("INSERT INTO ", mTable, " ");

          if (!ZUtil.isVoid(mColumns)) {
            buff.addNodes(mColumns, true);
          }

          if (mSelect != null) {

            buff.add(mSelect);

          } else {

            ZDek.CHECK(!ZUtil.isVoid(mValues));

            buff.addKeywordAndNodes("VALUES ", mValues, true);
          }
        }

        /**
         * Columns, values and the source SELECT are all resolved against the target table alone.
         */
        @Override
        void resolveColumnReferences(NodeList tables) throws SyntaxException {
          AST.resolveColumnReferences(mColumns, tables);
          AST.resolveColumnReferences(mValues, tables);
          resolveColumnReferencesIfNotNull(mSelect, tables);
        }

      }

      /**
       * Sequence of instructions from a multi-statement text. Rendering writes each instruction
       * followed by a newline, so it succeeds only when every instruction has an SQL rendering.
       */
      public class Script extends Node {

        NodeList mInstructions;

        Script() {
          super(Node.Type.SCRIPT);
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {
          for (Node node : mInstructions) {
            buff.add(node, "\n");
          }
        }

        @Override
        void resolveColumnReferences(NodeList tables) throws SyntaxException {
          AST.resolveColumnReferences(mInstructions, tables);
        }

      }

      /**
       * Column reference that may carry prefixes: the first prefix is a table name or alias, and
       * the second is a model name. mColumn stays null until resolution binds it.
       */
      public class ColRef extends Node {

        Model.Column mColumn;

        String mModelName;
        String mTableName;
        String mColumnName;

        boolean mUseAutomaticAlias = false;
        /**
         * Alias number for ORACLE automatic aliases, read only when mUseAutomaticAlias is set.
         */
        char mAliasNumber;

        ColRef() {
          super(Node.Type.COL_REF);
          mColumn = null;
        }

        /**
         * Builds an already resolved reference from a model column, copying its column, table and
         * model names.
         */
        ColRef(Model.Column column) {
          super(Node.Type.COL_REF);
          mColumn = column;
          Model.Table table = column.getTable();
          mColumnName = mColumn.getName();
          mTableName = table.getName();
          mModelName = table.getModel().getName();
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {
          // A reference with a table part is written table.column, using the alias if that is what
          // was written. The model part is never written.
          if (ZUtil.isVoid(mTableName)) {
            buff.add(mColumnName);
          } else {
            buff.add(mTableName, ".", mColumnName);
          }
          if (mUseAutomaticAlias) {
            buff.add(" A", Integer.toString(mAliasNumber));
          }
        }

        @Override
        void resolveColumnReferences(NodeList tables) throws SyntaxException {

          // Columns that are already bound, such as those built from SELECT * or resolved in an
          // earlier pass, are kept, so resolution can run more than once.
          if (mColumn != null) {
            // This column was already resolved; ignore
            return;
          }

          // Every table in the list is tried, and exactly one must hold the column. With tables A
          // and B that both have id, an unprefixed id matches both and raises the ambiguity error,
          // while A.id matches only A.
          TableRef curRef = null;
          for (Node n : tables) {
            TableRef ref = (TableRef) n;
            Model.Column col = tryGetColumnFromName(mColumnName, mTableName, mModelName, ref);
            if (col != null) {
              if (mColumn == null) {
                mColumn = col;
                curRef = ref;
              } else {
                throw new SyntaxException(String.format("Ambiguous column name <%s>: could be <%s.%s> or <%s.%s>", mColumnName,
                    curRef.getName(), mColumnName, ref.getName(), mColumnName));
              }
            }
          }

          // A column found in no table raises ReferenceException, a SyntaxException subtype that
          // the two-list resolve catches in order to retry with another table list.
          if (mColumn == null) {
            // Sometimes we should retry the resolution with the parentTable
            throw new ZqlParser.AST.ReferenceException(String.format("There's no table in the query that has a column <%s>",
                mColumnName));
          }

        }

      } // end of ColRef

      /**
       * Inner part of CAST(x AS type): the Operator for the CAST function supplies "CAST(" and
       * ")", and this node writes, for example, x AS INTEGER for INT on ORACLE.
       */
      public class Cast extends Node {

        Node mExpressionToCast;
        SimpleType mCastType;

        Cast() {
          super(Node.Type.CAST);
          mCastType = new SimpleType();
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {
          buff.add(mExpressionToCast, " AS ", mCastType);
        }

      }

      /**
       * Built from value BETWEEN (low, high) and written in standard SQL form: a BETWEEN (1, 5)
       * becomes (a BETWEEN 1 AND 5).
       */
      public class Between extends Node {

        Node mLeftLimit;
        Node mRightLimit;
        Node mValue;

        Between() {
          super(Node.Type.BETWEEN);
          mLeftLimit = null;
          mRightLimit = null;
          mValue = null;
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {
          buff.add("(", mValue, " BETWEEN ", mLeftLimit, " AND ", mRightLimit, ")");
        }

      }

      /**
       * Procedural loop with an optional name and a body of instructions. It has no SQL rendering:
       * getInDBDialect throws AssertionError.
       */
      public class Loop extends Node {

        String mName;
        NodeList mInstructions;

        Loop() {
          super(Node.Type.LOOP);
        }

        void delete() {

        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {
          throw new AssertionError();
        }

      }

      /**
       * DELETE FROM table WHERE condition. The parser requires the WHERE clause, and the condition
       * is resolved against the single table.
       */
      public class Delete extends Node {

        TableRef mTable = null;
        Node mWhere;

        Delete() {
          super(Node.Type.DELETE);
          mWhere = null;
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {
          buff.add("DELETE FROM ", mTable, " WHERE ", mWhere);
        }

        @Override
        void resolveColumnReferences(NodeList tables) throws SyntaxException {
          resolveColumnReferencesIfNotNull(mWhere, tables);
        }
      }

      /**
       * UPDATE target SET c = v, ... with an optional FROM list and joins. mColumns and mValues
       * are parallel lists: the i-th value is assigned to the i-th column.
       */
      public class Update extends Node {

        TableRef mTable = null;
        NodeList mColumns;
        NodeList mValues;

        NodeList mTableList;
        Node mWhere = null;

        Update() {
          super(Node.Type.UPDATE);
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {

          // The text starts with a space, so it can be appended directly after other text.
          buff.add(" UPDATE ", mTable, " SET ");

          ZDek.CHECK(!ZUtil.isVoid(mColumns));
          ZDek.CHECK(mColumns.size() == mValues.size());

          // Both lists are copied into arrays so they can be walked by index in parallel; SET a =
          // 1, b = 2 comes out as a = 1, b = 2.
          Node[] arrayCols = new Node[mColumns.size()];
          Node[] arrayValues = new Node[mValues.size()];

          int count = 0;
          for (Node n : mColumns) {
            arrayCols[count++] = n;
          }

          count = 0;
          for (Node n : mValues) {
            arrayValues[count++] = n;
          }

          String sep = "";
          for (int i = 0; i < arrayCols.length; i++) {
            buff.add(sep, arrayCols[i], " = ", arrayValues[i]);
            sep = ", ";
          }

          // FROM entries are written much as in Select but without deletion filters, lock hints or
          // a switch to join mode: each entry follows its own mIsJoin flag.
          if (!ZUtil.isVoid(mTableList)) {
            buff.add(" FROM ");
            sep = "";
            for (Node n : mTableList) {
              TableRef ref = (TableRef) n;
              if (ref.mIsJoin) {
                buff.add(" ", ref.getJoinKeyword(), " ", ref, " ON ", ref.mJoinExpression);
              } else {
                buff.add(sep, ref);
                sep = ", ";
              }
            }
          }

          if (mWhere != null) {
            buff.add(" WHERE ", mWhere);
          }
        }

        /**
         * Columns, WHERE and values use whichever list the caller passes: the target table alone,
         * or the FROM list when there is one.
         */
        @Override
        void resolveColumnReferences(NodeList tables) throws SyntaxException {
          AST.resolveColumnReferences(mColumns, tables);
          resolveColumnReferencesIfNotNull(mWhere, tables);
          AST.resolveColumnReferences(mValues, tables);
        }

      }

      /**
       * value [NOT] IN (list) or value [NOT] IN (SELECT ...). mList stays null for an empty list,
       * which the parser accepts but rendering rejects.
       */
      public class In extends Node {

        Node mValue;
        NodeList mList;
        boolean mIsNotIn = false;
        Node mSelect;

        In() {
          super(Node.Type.IN);
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {

          // Example: a NOT IN (1, 2) renders as (a NOT IN (1, 2)), and the sub-query form renders
          // as ( a IN (SELECT ...)).
          String action = mIsNotIn ? "NOT IN" : "IN";

          if (mSelect != null) {
            buff.add("( ", mValue, " ", action, " (", mSelect, "))");
          } else {
            if (mList == null) {
              throw new SyntaxException(String.format("IN or NOT IN list cannot be empty"));
            }
            buff.add("(", mValue, " ", action);

            // When the tested value is a string column, every literal in the list takes that
            // column's string kind. The column must already be resolved.
            if (mValue.mNodeType == Node.Type.COL_REF) {
              ColRef col = (ColRef) mValue;

              if (col.mColumn.mType == ValueType.WSTRING || col.mColumn.mType == ValueType.STRING) {
                for (Node node : mList) {
                  ensureRightStringType(node, col.mColumn.mType);
                }
              }
            }

            buff.addNodes(mList, true);
            buff.add(")");
          }
        }

        /**
         * The sub-select was parsed without resolution. Its columns are tried first against the
         * outer statement's tables and, if any is missing there, again against its own FROM list.
         */
        @Override
        void resolveColumnReferences(NodeList tables) throws SyntaxException {
          mValue.resolveColumnReferences(tables);
          AST.resolveColumnReferences(mList, tables);
          if (mSelect != null) {
            mSelect.resolveColumnReferences(tables, ((ZqlParser.AST.Select) mSelect).mTableList);
          }
        }
      }

      /**
       * Constant value with its source text. mType picks the formatting and can be changed at
       * render time by the string-kind adjustment.
       */
      public class Literal extends Node {

        Object mValue;
        String mText;
        LiteralType mType;

        Literal() {
          super(Node.Type.LITERAL);
        }

        Literal(String text, LiteralType type, Object value) {
          super(Node.Type.LITERAL);
          mText = text;
          mType = type;
          mValue = value;
        }

        /**
         * mText is value.toString(), so Literal(LONG, 5L) gets text "5" and a null value throws
         * NullPointerException.
         */
        Literal(LiteralType type, Object value) {
          this(value.toString(), type, value);
        }

        void delete() {
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {
          String finalString = null;
          // mValue must match mType: Long for LONG, Double for FLOAT and String otherwise. A
          // mismatch throws ClassCastException.
          switch (mType) {
            case AS_IS:
              finalString = (String) mValue;
              break;
            case LONG:
              finalString = ValueParser.getSqlLong((Long) mValue);
              break;
            case FLOAT:
              finalString = ValueParser.getSqlFloat((Double) mValue);
              break;
            case STRING:
              finalString = ValueParser.getSqlString((String) mValue);
              break;
            case WSTRING:
              finalString = ValueParser.getSqlString((String) mValue, true);
              break;
            default:
              throw new AssertionError();
          }

          buff.add(finalString);
        }

      }

      /**
       * CHECK [NOT] [EXIST] (SELECT ...) RAISE 'message'. It holds the query, the two flags and
       * the message, and has no SQL rendering.
       */
      public class Check extends Node {

        boolean mCheckExist;
        boolean mReverseResult = false;
        String mMessage;
        Node mSelect;

        Check() {
          super(Node.Type.CHECK);
          mCheckExist = false;
          mSelect = null;
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {
          throw new AssertionError();
        }

        /**
         * The query was resolved at parse time, so running resolution again with another list
         * leaves its bound columns untouched.
         */
        @Override
        void resolveColumnReferences(NodeList tables) throws SyntaxException {
          mSelect.resolveColumnReferences(tables);
        }
      }

      /**
       * Procedural block that holds instructions and has no SQL rendering.
       */
      public class Try extends Node {

        NodeList mInstructions;

        Try() {
          super(Node.Type.TRY);
        }

        void delete() {
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {
          throw new AssertionError();
        }
      }

      /**
       * Either EXISTS (SELECT ...) or a catalog test for a named table, view, column, index or
       * constraint, rendered as an EXISTS query on the engine's catalog tables.
       */
      public class Exists extends Node {

        DatabaseObjectType mObjectType;
        String mObjectName;
        String mTableName;
        Node mSelect = null;

        Exists() {
          super(Node.Type.EXISTS);
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {

          if (mSelect != null) {
            buff.add("(EXISTS (", mSelect, "))");
          } else {
            // Each object type owns four consecutive entries: the catalog table, the name column,
            // the parent-table column (empty when there is none) and an extra condition.
            final String[] SqlServerNames = {
                "SYS.TABLES", "NAME", "", "", // 0 table
                "SYS.OBJECTS", "NAME", "", " AND (TYPE = 'V')", // 1 view
                "SYS.COLUMNS", "NAME", "OBJECT_NAME(OBJECT_ID)", "", // 2 column
                "SYS.INDEXES", "NAME", "OBJECT_NAME(OBJECT_ID)", "", // 3 index
                "SYS.OBJECTS", "NAME", "", " AND (TYPE IN ('PK','C', 'D','F'))" // 4 constraint
            };
            final String[] OracleNames = {
                "USER_TABLES", "TABLE_NAME", "", "", // 0 table
                "USER_VIEWS", "VIEW_NAME", "", "", // 1 view
                "USER_TAB_COLUMNS", "COLUMN_NAME", "TABLE_NAME", "", // 2 column
                "USER_INDEXES", "INDEX_NAME", "TABLE_NAME", "", // 3 index
                "USER_CONSTRAINTS", "CONSTRAINT_NAME", "TABLE_NAME", " AND (CONSTRAINT_TYPE IN ('C', 'P','R'))" // 4 constraint
            };

            int resIndex = -1;
            switch (mObjectType) {
              case TABLE:
                resIndex = 0;
                break;
              case VIEW:
                resIndex = 1;
                break;
              case COLUMN:
                resIndex = 2;
                break;
              case INDEX:
                resIndex = 3;
                break;
              case CONSTRAINT:
                resIndex = 4;
                break;
              default:
                throw new AssertionError();
            }

            String[] names = null;
            switch (mDatabaseEngine) {
              case SQL_SERVER:
                names = SqlServerNames;
                break;
              case ORACLE:
                names = OracleNames;
                break;
              default:
                throw new AssertionError();
            }

            // resIndex * 4 is where the object's row starts. COLUMN (index 2) on ORACLE starts at
            // 8, giving USER_TAB_COLUMNS, COLUMN_NAME, TABLE_NAME and no extra test, so EXISTS
            // COLUMN T.C renders (EXISTS (SELECT * FROM USER_TAB_COLUMNS WHERE (COLUMN_NAME = 'C')
            // AND (TABLE_NAME = 'T'))).
            int curName = resIndex * 4;

            String asksTable = names[curName++];
            String nameCol = names[curName++];
            String parentNameCol = names[curName++];
            String extraTest = names[curName++];
            String parentTest = "";

            // The parent test exists only where a parent column is listed and a table name was
            // given, and then mTableName is quoted into it.
            if (!parentNameCol.isEmpty() && !ZUtil.isVoid(mTableName)) {
              parentTest = String.format(" AND (%s = '%s')", parentNameCol, mTableName);
            }

            buff.add("(EXISTS (SELECT * FROM ", asksTable, " WHERE (", nameCol, " = '", mObjectName, "')", parentTest, extraTest, "))");
          }

        }

        /**
         * Uses the same two-step resolution as In: the outer tables first, then the sub-select's
         * own FROM list.
         */
        @Override
        void resolveColumnReferences(NodeList tables) throws SyntaxException {
          if (mSelect != null) {
            mSelect.resolveColumnReferences(tables, ((ZqlParser.AST.Select) mSelect).mTableList);
          }
        }
      }

      /**
       * IF (condition) THEN block [ELSE block] END IF. mIsElse tells whether an ELSE block was
       * present. There is no SQL rendering.
       */
      public class If extends Node {

        Node mExpression = null;
        NodeList mInstructions;
        boolean mIsElse;
        NodeList mElseInstructions;

        If() {
          super(Node.Type.IF);
          mIsElse = false;
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {
          throw new AssertionError();
        }
      }

      /**
       * BREAK with an optional name of the block to leave. There is no SQL rendering.
       */
      public class Break extends Node {

        String mBlockToBreak;

        Break() {
          super(Node.Type.BREAK);
        }

        void delete() {

        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {
          throw new AssertionError();
        }

      }

      /**
       * One table in a FROM list or the target of a statement: the model table, the name as
       * written, an optional alias and, for joins, the join kind and ON expression.
       */
      public class TableRef extends Node {

        public Model.Table mTable;
        public String mAlias;
        public String mTableName;
        public Node mJoinExpression;

        public boolean mIsJoin;
        public boolean mIsLeftJoin;
        public boolean mIsOuterJoin;

        /**
         * Set by a '!' marker after the table name; Select then adds an IsDeleted = 0 filter for
         * this table.
         */
        public boolean mExcludeDeleted = false;

        TableRef() {
          super(Node.Type.TABLE_REF);
        }

        /**
         * mIsLeftJoin is read only for outer joins: LEFT JOIN renders LEFT OUTER JOIN, RIGHT JOIN
         * renders RIGHT OUTER JOIN, and a plain JOIN renders JOIN.
         */
        String getJoinKeyword() {
          return mIsOuterJoin ? (mIsLeftJoin ? "LEFT OUTER JOIN" : "RIGHT OUTER JOIN") : "JOIN";
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {
          // ORACLE takes no AS before a table alias, so Orders AS o is written Orders o there and
          // Orders AS o elsewhere.
          if (ZUtil.isVoid(mAlias)) {
            buff.add(mTableName);
          } else {

            String aliasSeparator = " AS ";
            if (mDatabaseEngine == PhysicalConnection.DatabaseEngine.ORACLE) {
              aliasSeparator = " ";
            }

            buff.add(mTableName, aliasSeparator, mAlias);
          }
        }

        /**
         * Name used to qualify columns and in error messages: the alias when there is one,
         * otherwise the table name.
         */
        String getName() {
          return ZUtil.isVoid(mAlias) ? mTableName : mAlias;
        }
      }

      /**
       * SET $var AS SELECT ...: binds a variable name to a query that is already resolved. There
       * is no SQL rendering.
       */
      public class Set extends Node {

        String mVariable;
        Select mSelect = null;

        Set() {
          super(Node.Type.SET);
        }

        @Override
        void getInDBDialect(TextBuilder buff) throws SyntaxException {
          throw new AssertionError();
        }

      }

      /**
       * A null list, as for an absent GROUP BY or ORDER BY, is skipped.
       */
      static void resolveColumnReferences(NodeList nodes, NodeList tables) throws SyntaxException {
        if (nodes != null) {
          for (Node n : nodes) {
            n.resolveColumnReferences(tables);
          }
        }
      }

      /**
       * Same as above but with a one-table list, which is built only when there are nodes.
       */
      static void resolveColumnReferences(NodeList nodes, TableRef mainRef) throws SyntaxException {
        if (nodes != null) {
          NodeList list = new NodeList();
          list.add(mainRef);
          resolveColumnReferences(nodes, list);
        }
      }

      /**
       * For optional single nodes such as WHERE and HAVING.
       */
      static void resolveColumnReferencesIfNotNull(Node node, NodeList tables) throws SyntaxException {
        if (node != null) {
          node.resolveColumnReferences(tables);
        }
      }

      /**
       * This is used for internal purposes while matching column refs with tables. If we do not find a table
       * that can match the given column name, then we will try to match the column to a table that is a join of
       * the parent Select. i.e.:
       * 
       * SELECT (SELECT TOP 5 dateMachin FROM TUsager WHERE matricule_Usager = 5 ORDER BY dateMachin asc) as xxxx,
       * xxxx FROM TUsager order by dateMachin;
       * 
       * The second select should try to find a table that has dateMahcin column, normally it would fail, but here
       * we would allow the match to the outer table. If we do not find such a table then we raise the regular
       * SyntaxException Now, if we find more then one, the regular Exception we raised. In all cases, we will not
       * create surprises by using the outer with no consent ;)
       */
      private static class ReferenceException extends SyntaxException {

        private static final long serialVersionUID = -3468556238353646938L;

        public ReferenceException(String message) {
          super(message);
        }
      }

    }

    /**
     * Registry entry for a word or symbol the parser recognises: an instruction, a function or an
     * operator, with the arity and precedence that getExpression uses. Constructing one registers
     * it in a case-insensitive table keyed by name, and a later declaration with the same name
     * replaces the earlier one.
     */
    private static class Keyword {

        public enum Type {
          INSTRUCTION, FUNCTION, OPERATOR
        }

        public String mName;
        public Type mType;
        public boolean mIsAggregator; // for function only
        /**
         * A higher value binds tighter: OR 10, AND 20, NOT 30, comparisons 40, + - || 50, * / %
         * 60, unary signs 70, '.' and IS NULL 80.
         */
        public int mPrecedence;
        /**
         * Operand count: -1 lets a function take any number of arguments, and 0 marks instructions
         * and parentheses.
         */
        public int mArity;
        public boolean mIsOperatorComplement; // can be also "ASC" or "DESC"
        public boolean mIsPostOperator;
        
        /**
         * Case-insensitive map, so Keyword.get("select") finds SELECT.
         */
        private static Map<String, Keyword> smKeywordTbl;

        static {
          // NON-Case sensitive...
          smKeywordTbl = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }

        /**
         * Registers the new entry immediately; the flags start out as a prefix operator, a plain
         * function or an instruction without aggregation.
         */
        private Keyword(Type type, String name, int arity, int precedence) {
          mType = type;
          mName = name;
          mArity = arity;
          mPrecedence = precedence;
          mIsPostOperator = false;
          mIsOperatorComplement = false;
          mIsAggregator = false;

          smKeywordTbl.put(name, this);
        }

        public static void declare(String name, Type type, int arity, int precedence) {
          new Keyword(type, name, arity, precedence);
        }

        /**
         * ASC and DESC are unary post operators with precedence 10 that are written without
         * parentheses.
         */
        public static void declareComplementOperator(String name) {
          Keyword k = new Keyword(Type.OPERATOR, name, 1, 10);
          k.mIsPostOperator = true;
          k.mIsOperatorComplement = true;
        }

        public static void declareFunction(String name, int arity) {
          new Keyword(Type.FUNCTION, name, arity, 0);
        }

        /**
         * Aggregates take exactly one argument and are flagged, so the Operator built from them
         * carries mIsAggregator.
         */
        public static void declareGroupingFunction(String name) {
          Keyword k = new Keyword(Type.FUNCTION, name, 1, 0);
          k.mIsAggregator = true;
        }

        public static void declareInstruction(String name) {
          new Keyword(Type.INSTRUCTION, name, 0, 0);
        }

        public static void declareOperator(String name, int arity, int precedence) {
          new Keyword(Type.OPERATOR, name, arity, precedence);
        }

        public static void declarePostOperator(String name, int arity, int precedence) {
          Keyword k = new Keyword(Type.OPERATOR, name, arity, precedence);
          k.mIsPostOperator = true;
        }

        public static Keyword get(String name) {
          return smKeywordTbl.get(name);
        }

        /**
         * Operator tokens are looked up by their text and other tokens by their value. For a
         * qualified symbol that value is the last name part, and for merged words it is IS NOT or
         * NOT IN.
         */
        public static Keyword get(Token token) {
          return smKeywordTbl.get(token.mType == Token.Type.OPERATOR ? token.mText : token.mValue);
        }

        /**
         * Exact, case-sensitive match on the registered spelling.
         */
        public final boolean is(String keywordName) {
          return mName.equals(keywordName);
        }
      }

    /*
     * Update the static part of the lexer to handle all the constructions used by our ZWork statements.
     */
    static {

      /*
       * Sort order complements
       */
      Keyword.declareComplementOperator("ASC");
      Keyword.declareComplementOperator("DESC");

      /*
       * Boolean Operators
       */
      Keyword.declareOperator("OR", 2, 10);
      // Precedence decides grouping: a = 1 OR b = 2 AND c = 3 groups as a = 1 OR (b = 2 AND c =
      // 3), because AND (20) is reduced before OR (10) while = (40) is reduced before both.
      Keyword.declareOperator("AND", 2, 20);
      Keyword.declareOperator("NOT", 1, 30);
      Keyword.declareOperator("=", 2, 40);
      Keyword.declareOperator("<", 2, 40);
      Keyword.declareOperator(">", 2, 40);
      Keyword.declareOperator("<=", 2, 40);
      Keyword.declareOperator(">=", 2, 40);
      Keyword.declareOperator("<>", 2, 40);
      Keyword.declareOperator("!=", 2, 40);
      // IN, NOT IN and BETWEEN are registered as binary so they are accepted where an operator is
      // expected, but getExpression builds In and Between nodes for them instead of Operator
      // nodes.
      Keyword.declareOperator("IN", 2, 40);
      Keyword.declareOperator("NOT IN", 2, 40);
      Keyword.declareOperator("LIKE", 2, 40);
      Keyword.declareOperator("BETWEEN", 2, 40);
      // EXISTS is handled at operand position by getExists and is not reduced as an operator.
      Keyword.declareOperator("EXISTS", 1, 40);

      /*
       * Numerical Operators
       */
      Keyword.declareOperator("+", 2, 50);
      Keyword.declareOperator("-", 2, 50);
      Keyword.declareOperator("||", 2, 50);
      Keyword.declareOperator("*", 2, 60);
      Keyword.declareOperator("/", 2, 60);
      Keyword.declareOperator("%", 2, 60);

      // getExpression swaps + and - for these when an operand is expected, so -a * b parses as
      // (-a) * b, because -x at 70 is reduced before * at 60.
      Keyword.declareOperator("+x", 1, 70);
      Keyword.declareOperator("-x", 1, 70);

      // '.' is registered, but dotted names written without spaces are merged into one symbol by
      // getSymbol before the expression parser sees them.
      Keyword.declareOperator(".", 2, 80);

      // These are built only through IS NULL and IS NOT NULL in treatSymbolOperator.
      Keyword.declarePostOperator("IS NULL", 1, 80);
      Keyword.declarePostOperator("IS NOT NULL", 1, 80);

      // Parentheses are registered so Keyword.get finds them. ')' with arity 0 ends an expression
      // where an operator is expected, and '(' starts a nested expression.
      Keyword.declareOperator("(", 0, 0);
      Keyword.declareOperator(")", 0, 0);

      /*
       * Keywords used as instructions.
       */
      Keyword.declareInstruction("AS");

      // Instruction words have arity 0, so inside an expression they end it where an operator is
      // expected and are rejected as not unary where an operand is expected. getBlock dispatches
      // on some of them.
      Keyword.declareInstruction("SELECT");
      Keyword.declareInstruction("FROM");
      Keyword.declareInstruction("WHERE");
      Keyword.declareInstruction("ORDER");
      Keyword.declareInstruction("OFFSET");
      Keyword.declareInstruction("GROUP");
      Keyword.declareInstruction("BY");
      Keyword.declareInstruction("HAVING");

      Keyword.declareInstruction("INSERT");
      Keyword.declareInstruction("INTO");
      Keyword.declareInstruction("VALUES");

      Keyword.declareInstruction("UPDATE");

      Keyword.declareInstruction("DELETE");

      Keyword.declareInstruction("CHECK");
      
      Keyword.declareInstruction("TRY");

      Keyword.declareInstruction("JOIN");
      Keyword.declareInstruction("LEFT");
      Keyword.declareInstruction("RIGHT");
      Keyword.declareInstruction("OUTER");

      Keyword.declareInstruction("FOR");
      Keyword.declareInstruction("SET");

      Keyword.declareInstruction("RENAME");

      Keyword.declareInstruction("NULL");

      Keyword.declareInstruction("TABLE");
      Keyword.declareInstruction("VIEW");
      Keyword.declareInstruction("INDEX");
      Keyword.declareInstruction("CONSTRAINT");
      Keyword.declareInstruction("COLUMN");

      Keyword.declareInstruction("LOOP");
      Keyword.declareInstruction("BREAK");

      Keyword.declareInstruction("IF");
      Keyword.declareInstruction("THEN");
      Keyword.declareInstruction("ELSE");
      Keyword.declareInstruction("END");

      /*
       * Keywords used by predicates.
       */
      Keyword.declare("IS", Keyword.Type.INSTRUCTION, 2, 100);
      // IS and IS NOT have arity 2, so getExpression passes them to treatSymbolOperator. With
      // precedence 100, no pending operator is reduced before the NULL test is applied to the
      // operand on top of the stack.
      Keyword.declare("IS NOT", Keyword.Type.INSTRUCTION, 2, 100);

      /*
       * Grouping functions.
       */
      Keyword.declareGroupingFunction("COUNT");
      Keyword.declareGroupingFunction("MAX");
      Keyword.declareGroupingFunction("MIN");
      Keyword.declareGroupingFunction("SUM");
      Keyword.declareFunction("UPPER", 1);
      
      // CAST takes one argument, the whole x AS type, which the expression parser turns into a
      // single Cast node.
      Keyword.declareFunction("CAST", 1);

      /*
       * Standard functions not supported by all servers. Some are translated for the target
       * database when building the dialect (see AST.Operator).
       */
      Keyword.declareFunction("SUBSTRING", 3);
      Keyword.declareFunction("LEN", 1);
      Keyword.declareFunction("REPLACE", 3);
      // Arity -1 disables the argument count check, so GETCURRENTDATE is accepted with any number
      // of arguments.
      Keyword.declareFunction("GETCURRENTDATE", -1);
      Keyword.declareFunction("LOG", 1);
      Keyword.declareFunction("BITAND", 2);
      Keyword.declareFunction("BITOR", 2);

    }

  /**
   * Stack of pending operators for getExpression; the head of the list is the top.
   */
  private static class OperatorStack extends LinkedList<Keyword> {

    private static final long serialVersionUID = 7081511976966615284L;

    Keyword popOperator() {
      return removeFirst();
    }

    void pushOperator(Keyword k) {
      addFirst(k);
    }

  }

  /**
   * Stack of parsed operands whose head is the top. It is also an Operator's operand list, and
   * reduce adds operands at the head to restore source order.
   */
  private static class OperandStack extends AST.NodeList {

    private static final long serialVersionUID = 6199350916984255343L;

    AST.Node popOperand() throws SyntaxException {
      if (isEmpty()) {
        // Raised when an operator needs more operands than were parsed, as with a trailing a + or
        // an empty expression.
        throw new SyntaxException("Bad number of operands");
      } else {
        return removeFirst();
      }
    }

    void pushOperand(AST.Node node) {
      addFirst(node);
    }

  }

  /**
   * The current token, reused and overwritten by getToken. mText is the source text, mValue the
   * decoded value (string content, number or last name part), and the prefixes hold the earlier
   * parts of a dotted name.
   */
  private static class Token {

    public String mText;
    public Type mType;
    public Object mValue;
    public String mFirstPrefix;
    public String mSecondPrefix;

    /**
     * Shallow copy that saves a token into the look-ahead queue, because the caller keeps
     * overwriting its own Token.
     */
    public void copy(Token source) {
      mText = source.mText;
      mType = source.mType;
      mValue = source.mValue;
      mFirstPrefix = source.mFirstPrefix;
      mSecondPrefix = source.mSecondPrefix;
    }

    public static enum Type {
      LONG, FLOAT, STRING, WSTRING, SYMBOL, OPERATOR, KEYWORD, VARIABLE, EOF
    }

    /**
     * Compares mText, so it works for any token type; the EOF token has empty text.
     */
    public final boolean isOperator(String operator) {
      return mText.equals(operator);
    }

    /**
     * Compares mValue with equals, which is case-sensitive, so checks such as isSymbol("SELECT")
     * match only that exact spelling even though keyword lookup ignores case. Numeric tokens hold
     * numbers and never match.
     */
    public final boolean isSymbol(String symbol) {
      return mValue.equals(symbol);
    }

  }

  /**
   * Join kind read by getJoin before the joined table.
   */
  private static class JoinInfo {
    boolean mIsOuterJoin;
    boolean mIsLeftJoin;
  }

  /**
   * Default model for table names without a model prefix. It is null with the engine-only
   * constructors, and then an unprefixed table name is a syntax error.
   */
  private Model mModel;
  /**
   * The reader and lexer are created anew by each parseScript call.
   */
  private Lexer mLexer;
  private ReaderNotAutoCloseable mReader;
  /**
   * All nodes are created through this AST, so they share its engine and variables.
   */
  private AST mAST;

  /**
   * Tokens pushed back by backToken. getToken returns these, most recent first, before reading the
   * stream.
   */
  private LinkedList<Token> mAheadTokens = new LinkedList<>(); // to allows ahead token checking

  public ZqlParser(PhysicalConnection.DatabaseEngine engine) {
    this(null, engine, null);
  }

  public ZqlParser(HashMap<String, String> variables, PhysicalConnection.DatabaseEngine engine) {
    this(variables, engine, null);
  }

  /**
   * The engine and variables go into the AST rather than the parser, because nodes read them when
   * they are rendered.
   */
  public ZqlParser(HashMap<String, String> variables, PhysicalConnection.DatabaseEngine engine, Model model) {
    this.mAST = new AST(variables, engine);
    this.mModel = model;
  }

  /**
   * Case-insensitive: isKeyword("select") is true.
   */
  public static boolean isKeyword(String name) {
    return (Keyword.get(name) != null);
  }

  // Returns the column when the (optionally prefixed) name designates the given table reference
  private static Model.Column tryGetColumnFromName(String columnName, String tableName, String modelName,
      AST.TableRef ref) {
    // An unprefixed name can come from any table. With a prefix and no alias on the reference, the
    // prefix must equal the table name ignoring case, and any model part must equal the model's
    // name. With an alias, only the alias is accepted and a model part is refused: for Orders AS
    // o, o.id matches but Orders.id does not.
    boolean matches;
    if (tableName.isEmpty()) {
      matches = true;
    } else if (ZUtil.isVoid(ref.mAlias)) {
      matches = tableName.equalsIgnoreCase(ref.mTableName)
          && (modelName.isEmpty() || modelName.equals(ref.mTable.getModel().getName()));
    } else {
      matches = modelName.isEmpty() && tableName.equalsIgnoreCase(ref.mAlias);
    }
    return matches ? ref.mTable.tryGetColumn(columnName) : null;
  }

  private void backToken(Token source) {
    // A copy is queued because the caller's Token object will be overwritten by the next read.
    Token t = new Token();
    t.copy(source);
    mAheadTokens.addFirst(t);
  }

  /**
   * Consumes one more character only if it is in possibleChars. For '<' with ">=", a following '='
   * gives "<=", a '>' gives "<>", and anything else leaves "<". token.mText is set either way, and
   * the return value says whether a character was added.
   */
  private boolean completeOperatorWithPossibleChars(StringBuilder buff, String possibleChars, Token token)
      throws Exception {
    int p = mReader.getCurrentChar();
    if (possibleChars.indexOf(p) >= 0) {
      mReader.consumeCurrentChar();
      buff.append((char) p);
      token.mText = buff.toString();
      return true;
    } else {
      token.mText = buff.toString();
      return false;
    }
  }

  /**
   * Parses instructions until it meets a word that starts none, such as END or ELSE in nested
   * blocks, or the end of input. Each instruction must end with ';', after which the next token is
   * read.
   */
  private AST.NodeList getBlock(Token token) throws Exception {

    // We completly parse a block
    
    AST.NodeList instructions = new AST.NodeList();
    AST.Node instruction = null;

    while (token.mType == Token.Type.KEYWORD) {
      if (token.isSymbol("SELECT")) {
        instruction = getSelect(token);
      } else if (token.isSymbol("INSERT")) {
        instruction = getInsert(token);
      } else if (token.isSymbol("UPDATE")) {
        instruction = getUpdate(token);
      } else if (token.isSymbol("DELETE")) {
        instruction = getDelete(token);
      } else if (token.isSymbol("SET")) {
        instruction = getSet(token);
      } else if (token.isSymbol("CHECK")) {
        instruction = getCheck(token);
      } else if (token.isSymbol("IF")) {
        instruction = getIF(token);
      } else if (token.isSymbol("LOOP")) {
        instruction = getLoop(token);
      } else if (token.isSymbol("BREAK")) {
        instruction = getBreak(token);
      } else if (token.isSymbol("TRY")) {
        instruction = getTry(token);
      } else {
        // Returns without consuming the token, so IF, LOOP and TRY can read their ELSE or END.
        return instructions;
      }

      if (!token.isOperator(";")) {
        throw new SyntaxException("';' was expected to end the instruction");
      }
      instructions.addLast(instruction);
      getToken(token);

      // End of input right after a ';' ends the block.
      if (token.mType == Token.Type.EOF) {
        return instructions;
      }
    }

    // Reached when a non-keyword token, such as a column name, stands where an instruction should
    // start.
    throw new SyntaxException("An instruction was expected");
  }

  /**
   * Checks for END followed by the instruction word, as in END IF, then reads the next token,
   * which getBlock expects to be ';'.
   */
  private void getBlockEndFor(String instruction, Token token) throws Exception {
    if (!token.isSymbol("END")) {
      throw new SyntaxException(String.format("<END %s> was expected for <%s> instruction", instruction, instruction));
    }
    getTokenThisSymbol(token, instruction, "After <END>");
    getToken(token);
  }

  /**
   * BREAK [name]: a symbol right after BREAK is taken as the name of the block to leave.
   */
  private ZqlParser.AST.Node getBreak(Token token) throws Exception {

    AST.Break br = mAST.new Break();

    getToken(token);

    if (token.mType == Token.Type.SYMBOL) {
      br.mBlockToBreak = (String) token.mValue;
      getToken(token);
    }

    return br;
  }

  /**
   * Reads CHECK [NOT] [EXIST] ( SELECT ... ) RAISE 'text' and leaves the token after the message.
   */
  private AST.Node getCheck(Token token) throws Exception {

    AST.Check check = mAST.new Check();

    getToken(token);

    if (token.isSymbol("NOT")) {
      check.mReverseResult = true;
      getToken(token);
    }

    // EXIST is not a registered keyword, so it arrives as a plain symbol and is matched by its
    // value.
    if (token.isSymbol("EXIST")) {
      check.mCheckExist = true;
      getToken(token);
    }

    if (!token.isOperator("(")) {
      throw new SyntaxException("'(' was expected");
    }

    getToken(token);

    if (!token.isSymbol("SELECT")) {
      throw new SyntaxException("<SELECT> was expected");
    }

    check.mSelect = getSelect(token);

    // The select is not parsed in sub mode, so the closing parenthesis is checked here
    if (!token.isOperator(")")) {
      throw new SyntaxException("')' was expected");
    }

    getToken(token);

    if (!token.isSymbol("RAISE")) {
      throw new SyntaxException("<RAISE> was expected");
    }

    getToken(token);

    // Both plain and N'...' strings are accepted; the decoded text, without quotes, becomes the
    // message.
    if (token.mType != Token.Type.STRING && token.mType != Token.Type.WSTRING) {
      throw new SyntaxException("A string was expected after <RAISE>");
    }

    check.mMessage = (String) token.mValue;

    getToken(token);

    return check;
  }

  /**
   * Builds an unresolved reference from the current symbol without reading further. The prefixes
   * give table then model, so m.t.c yields model m, table t and column c.
   */
  private AST.ColRef getColumn(Token token) throws SyntaxException {

    // On entry, we must have a symbol, else it's a syntax error

    if (token.mType != Token.Type.SYMBOL) {
      throw new SyntaxException(String.format("A column name was expected instead of <%s>", token.mText));
    }

    AST.ColRef col = mAST.new ColRef();
    col.mTableName = token.mFirstPrefix;
    col.mModelName = token.mSecondPrefix;
    col.mColumnName = (String) token.mValue;

    return col;
  }

  /**
   * Reads a comma-separated column list and leaves the first token after it, usually ')'.
   */
  private void getColumnList(Token token, AST.NodeList cols) throws Exception {

    while (true) {
      cols.addLast(getColumn(token));
      getToken(token);
      if (!token.isOperator(",")) {
        return;
      }
      getToken(token);
    }

  }

  /**
   * DELETE FROM table WHERE condition. The table is read with makeTableRef directly, so no alias
   * or deletion marker is accepted, and columns are resolved against that table at once.
   */
  private ZqlParser.AST.Node getDelete(Token token) throws Exception {
    AST.Delete del = mAST.new Delete();

    getToken(token);

    if (!token.isSymbol("FROM")) {
      throw new SyntaxException("<FROM> was expected after <DELETE>");
    }

    getToken(token);
    
    del.mTable = makeTableRef(token);

    getToken(token);

    if (!token.isSymbol("WHERE")) {
      throw new SyntaxException("<WHERE> was expected in <DELETE> instruction");
    }

    getToken(token);
    del.mWhere = getExpression(token);

    del.resolveColumnReferences(del.mTable);

    return del;
  }

  /**
   * Reads what follows EXISTS: a parenthesised sub-select, or TABLE, VIEW, COLUMN, INDEX or
   * CONSTRAINT followed by a name. The token is left on the last token consumed.
   */
  private AST.Node getExists(Token token) throws Exception {

    AST.Exists exists = mAST.new Exists();

    getToken(token);

    if (token.isOperator("(")) { // Sub-select

      exists.mSelect = getSubSelect(token);

    } else if (token.isSymbol("TABLE")) {

      exists.mObjectType = AST.DatabaseObjectType.TABLE;
      getTokenSymbol(token, "Table name for <EXISTS>");
      exists.mObjectName = (String) token.mValue;

    } else if (token.isSymbol("VIEW")) {

      exists.mObjectType = AST.DatabaseObjectType.VIEW;
      getTokenSymbol(token, "View name");
      exists.mObjectName = (String) token.mValue;

    } else if (token.isSymbol("COLUMN")) {

      exists.mObjectType = AST.DatabaseObjectType.COLUMN;
      getTokenSymbol(token, "Column name for <EXISTS COLUMN>");
      // For COLUMN the table comes from the name's prefix: EXISTS COLUMN T.C tests column C of
      // table T, and without a prefix no table condition is added.
      exists.mTableName = token.mFirstPrefix;
      exists.mObjectName = (String) token.mValue;

    } else if (token.isSymbol("INDEX")) {

      exists.mObjectType = AST.DatabaseObjectType.INDEX;

      getToken(token);

      // INDEX requires a qualified table.index name, because the prefix becomes the table
      // condition.
      if (token.mFirstPrefix.isEmpty()) {
        throw new SyntaxException("A qualified name was expected after <INDEX>");
      }

      exists.mTableName = token.mFirstPrefix;
      exists.mObjectName = (String) token.mValue;

    } else if (token.isSymbol("CONSTRAINT")) {

      exists.mObjectType = AST.DatabaseObjectType.CONSTRAINT;
      getTokenSymbol(token, "Constraint name");
      exists.mTableName = token.mFirstPrefix;
      exists.mObjectName = (String) token.mValue;

    } else {
      throw new SyntaxException(String.format("A database object type was expected instead of <%s>", token.mText));
    }

    return exists;
  }

  /**
   * Operator-precedence parser: operands and pending operators sit on two stacks, and an incoming
   * binary operator first reduces every pending operator of equal or higher precedence.
   * expectOperator tracks whether an operand or an operator is due. The expression ends at the
   * first token that fits neither, such as ',', ';', ')' or FROM, which is left as the current
   * token.
   */
  private AST.Node getExpression(Token token) throws Exception {
    // This is a match-reduce algorithm
    AST.Node node;
    boolean expectOperator = false;

    OperandStack operands = new OperandStack();
    OperatorStack operators = new OperatorStack();

    loop: for (;;) {

      node = null;
      Keyword k;
      switch (token.mType) {

        case STRING:
        case WSTRING:
        case LONG:
        case FLOAT:
          // Literals become operands; the shared push at the bottom of the loop checks the
          // position.
          node = makeLiteral(token);
          break;

        // Any plain name is taken as a column reference; function names are registered keywords
        // and reach the KEYWORD case instead.
        case SYMBOL:
          // Possible name of a column reference or of a function first call
          AST.ColRef ref = mAST.new ColRef();
          ref.mTableName = token.mFirstPrefix;
          ref.mModelName = token.mSecondPrefix;
          ref.mColumnName = (String) token.mValue;
          node = ref;
          break;

        case VARIABLE:
          AST.Variable var = mAST.new Variable();
          var.mName = (String) token.mValue;
          node = var;
          break;

        case KEYWORD:
        case OPERATOR:
          // An unregistered operator such as ',' or ';' ends the expression.
          k = Keyword.get(token);
          if (k == null) {
            break loop;
          }

          if (expectOperator) {

            // After an operand, AS and BETWEEN extend that operand before any operator handling.
            if (treatOperandExtension(token, operands)) {

              expectOperator = true;
              getToken(token);

            } else if (token.isSymbol("ASC") || token.isSymbol("DESC")) {

              // ASC or DESC wraps the operand on top of the stack at once, without first reducing
              // pending operators.
              reduce(k, operands, operators);
              getToken(token);

            } else { // We either have an operator or a binary operator

              // Only binary operators can follow an operand; anything else, such as ')' or an
              // instruction word like FROM, ends the expression.
              if (k.mArity != 2) { // nothing else can be accepted
                break loop;
              }

              expectOperator = false;
              // In a - b - c, the second '-' reduces a - b first, because equal precedence
              // reduces, giving (a - b) - c.
              reduceUntil(operands, operators, k.mPrecedence);

              // IN, NOT IN and IS [NOT] NULL are consumed whole here and leave a single operand,
              // so an operator is expected next.
              if (treatSymbolOperator(token, operands, operators)) {
                expectOperator = true;
              } else {
                operators.pushOperator(k);
              }

              getToken(token);
            }

            break;
          } else {

            // Where an operand is expected, + and - are unary, so they are swapped for the +x and
            // -x keywords.
            if (token.isOperator("-")) {
              k = Keyword.get("-x");
            } else if (token.isOperator("+")) {
              k = Keyword.get("+x");
            }

            if (token.isOperator("(")) {

              getToken(token);

              operands.pushOperand(getExpression(token)); // ...handles prefix parenthesis for expressions...

              // A parenthesised sub-expression is parsed recursively and must end on ')'.
              tokenMustBeOperator(token, ")", "Expression");

              expectOperator = true;
              getToken(token);

            } else if (token.isSymbol("NULL")) {

              operands.pushOperand(mAST.new Null());
              getToken(token);
              expectOperator = true;

            } else if (k.mType == Keyword.Type.FUNCTION) {

              AST.Operator op = mAST.new Operator();
              op.mName = k.mName;
              op.mIsAggregator = k.mIsAggregator;
              op.mOperands = new OperandStack();

              // A function's argument count must equal its declared arity unless the arity is -1,
              // so SUBSTRING(s, 1) is rejected.
              int param = getExpressionListwithParenthesis(token, op.mOperands);

              if (k.mArity >= 0 && k.mArity != param) {
                throw new SyntaxException(String.format("Number of parameters is incorrect for function <%s>", k.mName));
              }

              operands.pushOperand(op);
              expectOperator = true;
              // The token is on the closing ')' of the arguments; this moves past it.
              getToken(token);

            } else if (token.isOperator("*")) {

              // Someone wrote COUNT(*) and we don't have function
              // argument detection in the lexer ... ever. So we have to
              // transform this * into a string literal
              AST.Literal starLiteral = mAST.new Literal();
              starLiteral.mText = "*";
              starLiteral.mType = AST.LiteralType.STRING;
              starLiteral.mValue = "*";

              operands.pushOperand(starLiteral);
              expectOperator = true;
              getToken(token);

            } else if (token.isSymbol("EXISTS")) {

              operands.pushOperand(getExists(token));
              expectOperator = true;
              getToken(token);

            } else if (token.isOperator(")")) { // This is at the end of a parameter text after writing "func(...)"
              // A Null operand is pushed without consuming the ')', so the next pass, now at
              // operator position, ends the expression there.
              operands.pushOperand(mAST.new Null());
              expectOperator = true;

            } else { // We either get a unary operator or a binary one (binary case already thrown in the other case)

              // Only unary operators can start an operand; a binary operator or an instruction
              // word here, as in = 5, is an error.
              if (k.mArity != 1) {
                throw new SyntaxException("A unary operator was expected");
              }

              // Prefix unary operators are pushed and applied once their operand and any tighter
              // operators are reduced: NOT a = b gives NOT (a = b), because = (40) binds tighter
              // than NOT (30).
              reduceUntil(operands, operators, k.mPrecedence);

              operators.pushOperator(k);
              getToken(token);
            }

            break;
          }

        default:
          break loop;
      }

      if (node != null) {
        // Two operands in a row, such as a b, are rejected.
        if (expectOperator) {
          throw new SyntaxException("An operator was expected");
        } else {
          operands.pushOperand(node);
          expectOperator = true;
          getToken(token);
        }
      }
    }

    // Here our expression is finished, reduce before sending back to the caller
    return reduceExpression(operands, operators);
  }

  /**
   * Parses comma-separated expressions into exps and returns how many were read. The token is left
   * on the first non-comma after them.
   */
  private int getExpressionList(Token token, AST.NodeList exps) throws Exception {

    int count = 0;
    while (true) {
      exps.addLast(getExpression(token));
      ++count;
      if (!token.isOperator(",")) {
        return count;
      }
      getToken(token);
    }
  }

  /**
   * Reads '(' as the next token, then the list. It returns 0 for () and leaves the token on ')' in
   * every case, for the caller to move past.
   */
  private int getExpressionListwithParenthesis(Token token, AST.NodeList operands) throws Exception {

    int count = 0;

    getTokenThisOperator(token, "(");

    getToken(token);

    if (token.isOperator(")")) {
      // Special case where we have an empty parenthesis
      return count;
    }

    count = getExpressionList(token, operands);

    tokenMustBeOperator(token, ")", "Expression list");

    return count;
  }

  /**
   * The condition is read from its '(' as an ordinary expression, so it ends at THEN. Both blocks
   * stop at ELSE or END, and END IF closes the instruction.
   */
  private AST.Node getIF(Token token) throws Exception {

    AST.If ifnode = mAST.new If();

    getTokenThisOperator(token, "(");

    ifnode.mExpression = getExpression(token);

    if (!token.isSymbol("THEN")) {
      throw new SyntaxException("<THEN> was expected for <IF> instruction");
    }

    getToken(token);
    ifnode.mInstructions = getBlock(token);

    if (token.isSymbol("ELSE")) {
      ifnode.mIsElse = true;
      getToken(token);
      ifnode.mElseInstructions = getBlock(token);
    }

    getBlockEndFor("IF", token);

    return ifnode;
  }

  /**
   * INSERT INTO table [(columns)] followed by either SELECT ... or VALUES (expressions) [AS $var].
   * A column list or a SELECT must follow the table, and columns are resolved against the target
   * table before returning.
   */
  private AST.Node getInsert(Token token) throws Exception {

    AST.Insert insert = mAST.new Insert();

    getTokenThisSymbol(token, "INTO", "<INSERT INTO> construction");

    getToken(token);
    insert.mTable = makeTableRef(token);

    getToken(token);

    boolean noColumnDeclaration = false;

    if (!token.isOperator("(")) {
      noColumnDeclaration = true;
    } else {

      insert.mColumns = new AST.NodeList();

      getToken(token);

      // Empty parentheses give an empty, non-null column list.
      if (!token.isOperator(")")) {
        getColumnList(token, insert.mColumns);
      }

      tokenMustBeOperator(token, ")", "Column list for <INSERT>");

      getToken(token);
    }

    if (token.isSymbol("SELECT")) {

      insert.mSelect = getSelect(token);

    } else {
      // If have no select and no parenthesis after table name, it's an error
      if (noColumnDeclaration) {
        throw new SyntaxException(String.format("The character '(' was expected after <INTO %s>", insert.mTable.getName()));
      }

      // At this point the token must be VALUES
      tokenMustBeSymbol(token, "VALUES", "<INSERT> construction");
      insert.mValues = new AST.NodeList();
      // Returns with the token on ')', so the next read is the token after the VALUES list.
      getExpressionListwithParenthesis(token, insert.mValues);

      getToken(token);
      if (token.isSymbol("AS")) {
        getToken(token);
        if (token.mType != Token.Type.VARIABLE) {
          throw new SyntaxException("A variable was expected after <AS> in <INSERT> instruction");
        }
        insert.mResultVariable = (String) token.mValue;
        getToken(token);
      }
    }

    insert.resolveColumnReferences(insert.mTable);

    return insert;
  }

  /**
   * Reads the next token as an integer. The long is narrowed to int, so a value outside the int
   * range keeps only its low 32 bits.
   */
  private int getIntValue(Token token) throws Exception {
    int value;

    getToken(token);

    if (token.mType != Token.Type.LONG) {
      throw new SyntaxException("A long type was expected");
    }

    value = (int) ((long) token.mValue);

    return value;
  }

  /**
   * Reads ( list ) or ( SELECT ... ) after IN through a local Token, so the caller's token still
   * holds IN and the caller must move past ')'. Empty () leaves mList null.
   */
  private AST.In getInValues(AST.Node node) throws Exception {

    AST.In inStm = mAST.new In();

    inStm.mValue = node;

    Token token = new Token();

    getTokenThisOperator(token, "(");

    inStm.mSelect = null;

    getToken(token);
    if (token.isSymbol("SELECT")) {
      // The sub-select is parsed without resolution; In resolves it later, against the outer
      // tables first and then its own.
      inStm.mSelect = getSelect(token, false);
    } else {
      if (!token.isOperator(")")) { // If empty, permitted
        inStm.mList = new AST.NodeList();
        getExpressionList(token, inStm.mList);
      }
    }

    // The tokens has not been read yet
    tokenMustBeOperator(token, ")", "<IN> construction");

    return inStm;
  }

  /**
   * Reads [LEFT|RIGHT] [OUTER] JOIN and returns its kind, leaving the token on JOIN. It returns
   * null without reading when the token is none of these words. LEFT or RIGHT already implies an
   * outer join.
   */
  private JoinInfo getJoin(Token token) throws Exception {

    boolean foundJoin = false;
    boolean isLeftJoin = false;
    boolean isJoinOuter = false;

    if (token.isSymbol("LEFT") || token.isSymbol("RIGHT")) {
      foundJoin = true;
      isLeftJoin = token.isSymbol("LEFT");
      isJoinOuter = true;
      getToken(token);
    }
    if (token.isSymbol("OUTER")) {
      foundJoin = true;
      isJoinOuter = true;
      getToken(token);
    }
    if (token.isSymbol("JOIN")) {
      foundJoin = true;
    } else {
      // If we have read LEFT | RIGHT | OUTER, then we should
      // be forced to read a JOIN
      if (foundJoin) {
        throw new SyntaxException("Keyword <JOIN> was expected");
      }
    }

    if (foundJoin) {
      JoinInfo info = new JoinInfo();
      info.mIsLeftJoin = isLeftJoin;
      info.mIsOuterJoin = isJoinOuter;
      return info;
    } else {
      return null;
    }
  }

  /**
   * LOOP [name] block END LOOP.
   */
  private AST.Node getLoop(Token token) throws Exception {
    AST.Loop loop = mAST.new Loop();
    getToken(token);
    if (token.mType == Token.Type.SYMBOL) {
      loop.mName = (String) token.mValue;
      getToken(token);
    }

    loop.mInstructions = getBlock(token);

    getBlockEndFor("LOOP", token);

    return loop;
  }

  /**
   * Top-level and nested instructions resolve their columns at once.
   */
  private AST.Node getSelect(Token token) throws Exception {
    return getSelect(token, true);
  }

  /**
   * Builds the AST representation of a Select sql sub-statement. We will delve deeper in the inner Select if found.
   * 
   * @param token
   * @param resolveColumnRef
   *          true to resolve the column references (for inner subselect, the trick is to delay the resolution of column
   *          references)
   */
  private AST.Node getSelect(Token token, boolean resolveColumnRef) throws Exception {

    AST.Select select = mAST.new Select();

    getToken(token); // We have <select>, go on to read next token

    // Clause order is fixed: DISTINCT before TOP, then columns, FROM, WITH (NOLOCK), joins, WHERE,
    // GROUP BY, HAVING, ORDER BY with optional OFFSET, and FOR UPDATE. A clause out of this order
    // is left as the current token for the caller to reject.
    select.mHasDistinctKeyword = false;

    // First, is there a TOP or DISTINCT keyword after the select keyword...?
    if (token.isSymbol("DISTINCT")) {
      select.mHasDistinctKeyword = true;
      getToken(token); // no reading error can happen here.
    }

    select.mMaxRowNumber = 0;

    if (token.isSymbol("TOP")) {

      getToken(token);

      if (token.mType != Token.Type.LONG) {
        throw new SyntaxException("A number was expected after <TOP>");
      }

      // TOP n is stored for rendering; 0 means no limit.
      select.mMaxRowNumber = (int) ((long) token.mValue);
      getToken(token);
    }

    boolean generateStarColumns = false;

    // For *, the column list is filled after the joins are read, so joined tables' columns are
    // included.
    if (token.isOperator("*")) {
      generateStarColumns = true;
      select.mColumns = new AST.NodeList(); // Will be filled at the end after tables... 
      getToken(token);
    } else {
      select.mColumns = new AST.NodeList();
      getExpressionList(token, select.mColumns);
    }

    tokenMustBeSymbol(token, "FROM", "<SELECT> construction");

    getToken(token);

    select.mTableList = new AST.NodeList();
    // Tables in the FROM list may carry the '!' or '*' deletion marker.
    getTableList(token, select.mTableList, true);

    /*
     * Optional WITH (NOLOCK)
     */
    if (token.isSymbol("WITH")) {
      // Only WITH ( NOLOCK ) is accepted, right after the FROM list and before any join.
      getTokenThisOperator(token, "(");
      getTokenThisSymbol(token, "NOLOCK");
      getTokenThisOperator(token, ")");
      select.mWithNoLock = true;
      getToken(token);
    }

    /*
     * Are there any JOINS?
     */
    // If we have some join tables...
    JoinInfo info;
    while ((info = getJoin(token)) != null) {

      getToken(token);
      // Joined tables also accept the deletion marker and an alias, and the ON expression follows.
      AST.TableRef table = getTable(token, true);
      select.mTableList.addLast(table);

      // Here is our special driver parameters for leftJoin & isJoinOuter
      table.mIsJoin = true;
      table.mIsLeftJoin = info.mIsLeftJoin;
      table.mIsOuterJoin = info.mIsOuterJoin;

      tokenMustBeSymbol(token, "ON", "<JOIN> construction");

      getToken(token);

      table.mJoinExpression = getExpression(token);
    }

    /*
     * When we had a * then we add all columns to the list of selected columns. If we find a second select, it will
     * happen exactly the same way and no interference can occur.
     */
    if (generateStarColumns) {
      // Late resolution of * columns
      for (AST.Node n : select.mTableList) {
        AST.TableRef ref = (AST.TableRef) n;
        // Expanded columns are bound to their model columns up front and qualified by alias or
        // table name: SELECT * FROM A AS x, B gives x.c1, ..., B.c1, .... Later resolution leaves
        // them as they are.
        for (Model.Column col : ref.mTable.getColumns()) {
          AST.ColRef colRef = mAST.new ColRef();
          colRef.mColumnName = col.getName();

          // We always put the alias or else the name
          if (ZUtil.isVoid(ref.mAlias)) {
            // No surprise, in case of duplicates then the query will fail
            // (same rule like select * from A,B,C in which duplicates would fail)
            colRef.mTableName = ref.mTableName;
          } else {
            colRef.mTableName = ref.mAlias;
          }

          colRef.mColumn = col;
          select.mColumns.addLast(colRef);
        }
      }
    }

    // So what's left with a SELECT statement: WHERE/GROUP BY/HAVING, ORDER
    // BY

    if (token.isSymbol("WHERE")) {
      getToken(token);
      select.mWhere = getExpression(token);
    }

    if (token.isSymbol("GROUP")) {
      getTokenThisSymbol(token, "BY", "<GROUP BY> construction");
      getToken(token);
      select.mGroup = new AST.NodeList();
      getExpressionList(token, select.mGroup);
    }

    if (token.isSymbol("HAVING")) {
      getToken(token);
      select.mHaving = getExpression(token);
    }

    if (token.isSymbol("ORDER")) {
      getTokenThisSymbol(token, "BY", "<ORDER BY> construction");
      getToken(token);
      select.mOrder = new AST.NodeList();
      getExpressionList(token, select.mOrder);

      if (token.isSymbol("OFFSET")) {
        select.mHasPagination = true;
        // OFFSET n ROWS FETCH NEXT m ROWS ONLY is read word by word, and each number goes through
        // getIntValue.
        select.mPaginationStartRow = getIntValue(token);

        getTokenThisSymbol(token, "ROWS", "<ORDER BY> construction");
        getTokenThisSymbol(token, "FETCH", "<ORDER BY> construction");
        getTokenThisSymbol(token, "NEXT", "<ORDER BY> construction");

        select.mPaginationRowCount = getIntValue(token);

        getTokenThisSymbol(token, "ROWS", "<ORDER BY> construction");
        getTokenThisSymbol(token, "ONLY", "<ORDER BY> construction");

        // Moves past ONLY.
        getToken(token);
      }

    }

    if (token.isSymbol("FOR")) {
      getTokenThisSymbol(token, "UPDATE", "<FOR UPDATE> construction");
      getToken(token);
      select.mIsForUpdate = true;
    }

    // Sub-selects pass false so they can be resolved later with access to the outer tables.
    if (resolveColumnRef) {
      select.resolveColumnReferences(select.mTableList);
    }

    return select;
  }

  /**
   * SET $var AS SELECT ...; the query is parsed and resolved at once.
   */
  private AST.Node getSet(Token token) throws Exception {
    AST.Set set = mAST.new Set();

    getToken(token);

    if (token.mType != Token.Type.VARIABLE) {
      throw new SyntaxException("A variable name was expected after <SET>");
    }

    set.mVariable = (String) token.mValue;

    getToken(token);

    if (!token.isSymbol("AS")) {
      throw new SyntaxException("<AS> was expected in <SET> instruction");
    }

    getToken(token);
    if (!token.isSymbol("SELECT")) {
      throw new SyntaxException("<SELECT> was expected in <SET> instruction");
    }

    AST.Node select = getSelect(token, true);
    ZDek.CHECK(select.getNodeType() == AST.Node.Type.SELECT);
    set.mSelect = (AST.Select) select;

    return set;
  }

  /**
   * Reads and analyze a Select statement surrounded by parenthesis. The current token must be the opening
   * parenthesis.
   */
  private AST.Node getSubSelect(Token token) throws Exception {

    AST.Node node = null;
    tokenMustBeOperator(token, "(", "Inner SELECT");
    getTokenThisSymbol(token, "SELECT");
    // Leaves the token on ')' for the caller to move past; column resolution is left to the
    // enclosing node.
    node = getSelect(token, false);
    tokenMustBeOperator(token, ")", "Inner SELECT");
    return (node);
  }

  // ---------------------------------------------------------------
  // Manage keywords (part of lexer)
  //
  private void getSymbol(Token token) throws Exception {

    token.mFirstPrefix = "";
    token.mSecondPrefix = "";

    // The lexer says it's a symbol, then we are sure that it comes from and
    // identifier.
    // It indicates that it is a name, but if the name has firstPrefix
    // or secondPrefix the symbolic name will reference the 'rightmost' part
    // For instance for u.m.cv, cv (a column name) is endered in the symbol.
    token.mValue = token.mText;

    // Up to two further dotted parts are read, shifting the earlier parts into the prefixes: for
    // m.t.c the value is c, mFirstPrefix is t and mSecondPrefix is m. A fourth part is not read
    // here.
    tryGetNextSymbolComponent(token);
    tryGetNextSymbolComponent(token);

    // The keyword test uses the last part of the name.
    if (Keyword.get((String) token.mValue) == null) {
      // If the symbol is not a keyword, we exit the code here on success
      token.mType = Token.Type.SYMBOL;
      return;
    }

    token.mType = Token.Type.KEYWORD;

    // Combine the two-word keywords IS NOT and NOT IN.
    if (token.isSymbol("IS")) {
      // One token of look-ahead is read and pushed back if it does not complete the pair. For IS
      // NOT NULL, reading NOT itself looks ahead to NULL and pushes it back, and then IS and NOT
      // merge into IS NOT.
      Token token2 = new Token();
      getToken(token2);
      if (token2.isSymbol("NOT")) {
        token.mText += (" " + token2.mText);
        token.mValue = "IS NOT";
      } else {
        backToken(token2);
      }
    } else if (token.isSymbol("NOT")) {
      Token token2 = new Token();
      getToken(token2);
      if (token2.isSymbol("IN")) {
        token.mText += (" " + token2.mText);
        token.mValue = "NOT IN";
      } else {
        backToken(token2);
      }
    }

  }

  /**
   * Variant without the deletion marker, used by the FROM list of UPDATE.
   */
  private AST.TableRef getTable(Token token) throws Exception {
    // Simple wrapper around the same method but add the aparameter
    // that will allow to switch off the detection of excludeFlaggedForDeletion (delete)
      return getTable(token, false);
  }

  /**
   * Reads a table and an optional AS alias, leaving the token after them. An alias written without
   * AS is not taken and stays as the current token.
   */
  private AST.TableRef getTable(Token token, boolean checkDeletionFlag) throws Exception {
    // On entry the TOKEN contains the table name
      
    AST.TableRef ref = makeTableRef(token, checkDeletionFlag);

    getToken(token);
    if (token.isSymbol("AS")) {
      getTokenSymbol(token, "Alias name");
      if (!token.mFirstPrefix.isEmpty()) {
        throw new SyntaxException("Prefix not allowed for an alias");
      }
      ref.mAlias = (String) token.mValue;
      getToken(token);
    }
    
    return ref;
  }

  /**
   * Comma-separated tables; the token is left on the first token after the last table.
   */
  private void getTableList(Token token, AST.NodeList list, boolean detectExcludeFlaggedForDeletion) throws Exception {

    while (true) {
      list.addLast(getTable(token, detectExcludeFlaggedForDeletion));
      if (!token.isOperator(",")) {
        return;
      }
      getToken(token);
    }

  }

  /**
   * We read the next token in the text.
   */
  private void getToken(Token token) throws Exception {
    
    int ch;
    String text;

    // We do put back the last accurately read token if we had put it back in a stack. When such a case occurs, no
    // reading on the stream
    // happens, we just return a Token how it was given.

    if (!mAheadTokens.isEmpty()) {
      token.copy(mAheadTokens.removeFirst());
      return;
    }

    token.mText = "";
    token.mValue = "";

    mLexer.skipSpaces();

    // Strip out the line comments : a line starting by a # is just skipped. These
    // comments can be used
    // at different place to document the generated query code

    ch = mReader.getCurrentChar();
    // Consecutive comment lines are all skipped, because skipLine also skips the spaces after each
    // line.
    while (ch == '#') {
      mReader.consumeCurrentChar();
      skipLine();
      ch = mReader.getCurrentChar();
    }

    // We do not have to manage strange character since these would be
    // reported as syntax error

    if (ch == -1) {
      token.mType = Token.Type.EOF;
      return;
    }

    // The order of tests matters: strings first, then N'...' before symbols so that N is not read
    // as a name, then names, numbers, variables and finally operator characters.
    if ((text = mLexer.tryGetSqlString()) != null) {
      token.mValue = mLexer.getTokenStringValue();
      token.mText = text;
      token.mType = Token.Type.STRING;
      return;
    }

    // Check if this is an Unicode string: N'<text>'
    if (ch == 'N') {
      // The mark lets a name that starts with N, such as Name, be rewound and read as a symbol.
      AbstractReader.Position pos2 = mReader.markPosition();
      ch = mReader.getNextChar();
      if (ch == '\'') {
        if ((text = mLexer.tryGetSqlString()) == null) {
          throw new SyntaxException(mReader, "Bad UNICODE string");
        }
        token.mValue = mLexer.getTokenStringValue();
        token.mText = "N" + text;
        token.mType = Token.Type.WSTRING;
        return;
      } else {
        mReader.backToMark(pos2);
      }
    }

    // Check if it's a symbol
    text = mLexer.tryGetCSymbol();
    if (text != null) {
      token.mText = text;
      token.mType = Token.Type.SYMBOL;
      getSymbol(token);
      return;
    }

    // A number becomes LONG when the lexer reports an integer and FLOAT otherwise.
    text = mLexer.tryGetCReal();
    if (text != null) {
      if (mLexer.isInteger()) {
        token.mValue = mLexer.getTokenIntegerValue();
        token.mText = text;
        token.mType = Token.Type.LONG;
      } else {
        token.mValue = mLexer.getTokenRealValue();
        token.mText = text;
        token.mType = Token.Type.FLOAT;
      }
      return;
    }

    // The character is consumed before the switch, so an operator is built from it plus at most
    // one more character.
    mReader.consumeCurrentChar();

    // A '$' starts a variable name
    if (ch == '$') {
      getVariable(token);
      return;
    }

    StringBuilder result = new StringBuilder();
    result.append((char) ch);

    token.mType = Token.Type.OPERATOR;
    // Now we fall into the case of operators...
    // WARNING: if we need to do some merging of operator like with
    // IS ... NULL come back here and do the job. Don't tend to change the
    // lexers to cope with parsing of keywords !!!
    switch (ch) {
      case '<':
        // Manage '<', '<=' and '<>'
        completeOperatorWithPossibleChars(result, ">=", token);
        break;

      case '|':
        // Manage the '||' operator
        if (completeOperatorWithPossibleChars(result, "|", token)) {
          break;
        }
        throw new SyntaxException(String.format("Invalid character: '%c')", ch));

      case '!':
      case '>':
        // A '!' on its own is also returned as an operator. makeTableRef reads it as the
        // exclude-deleted marker, and getExpression ends an expression on it because it is not
        // registered.
        completeOperatorWithPossibleChars(result, "=", token);
        break;

      // Single character operators
      case '%':
      case '*':
      case '/':
      case '+':
      case '-':
      case '(':
      case ')':
      case '=':
      case '.':
      case ',':
      case ';':
        token.mText = result.toString();
        break;

      default:
        throw new SyntaxException(String.format("Invalid character: '%c')", ch));
    }
  }

  /**
   * Reads the next token and requires it to be a plain name.
   */
  private void getTokenSymbol(Token token, String errorContext) throws Exception {
    getToken(token);

    if (token.mType != Token.Type.SYMBOL) {
      throw new SyntaxException(String.format("%s: a symbol was expected", errorContext));
    }
  }

  /**
   * Reads the next token and requires it to be the given operator, leaving the token on it.
   */
  private void getTokenThisOperator(Token token, String operator) throws Exception {
    getToken(token);
    tokenMustBeOperator(token, operator);
  }

  private void getTokenThisSymbol(Token token, String symbol) throws Exception {
    getToken(token);
    tokenMustBeSymbol(token, symbol);
  }

  private void getTokenThisSymbol(Token token, String symbol, String errorContext) throws Exception {
    getToken(token);
    tokenMustBeSymbol(token, symbol, errorContext);
  }

  /**
   * TRY block END TRY.
   */
  private AST.Node getTry(Token token) throws Exception {

    AST.Try zTry = mAST.new Try();

    getToken(token);
    zTry.mInstructions = getBlock(token);

    getBlockEndFor("TRY", token);

    return zTry;
  }

  /**
   * Reads a type from the current token. NUMERIC(p, s) and VARCHAR/NVARCHAR(n) also read their
   * parenthesised numbers, leaving the token on ')'.
   */
  private AST.SimpleType getType(Token token) throws Exception {

    AST.SimpleType type = mAST.new SimpleType();

    try {
      // valueOf matches the exact enum name, so int or Varchar is rejected with the syntax error
      // below.
      type.mType = AST.DBType.valueOf(token.mText);
    } catch (java.lang.IllegalArgumentException ex) {
      throw new SyntaxException(String.format("A type name was expected instead of <%s>", token.mText));
    }

    switch (type.mType) {
      case BIT:
      case SMALLINT:
      case INT:
      case DOUBLE:
        break;
      case NUMERIC:
        getTokenThisOperator(token, "(");
        type.mPrecision = getIntValue(token);
        getTokenThisOperator(token, ",");
        type.mSize = getIntValue(token);
        getTokenThisOperator(token, ")");
        break;
      case VARCHAR:
      case NVARCHAR:
        getTokenThisOperator(token, "(");
        type.mSize = getIntValue(token);
        getTokenThisOperator(token, ")");
        break;
      default:
        throw new AssertionError();
    }
    return type;
  }

  /**
   * UPDATE table SET c = v, ... [FROM tables [joins]] [WHERE condition]. The target table takes no
   * alias, and assignments continue while a ',' follows a value expression.
   */
  private AST.Node getUpdate(Token token) throws Exception {

    AST.Update update = mAST.new Update();

    getToken(token);
    update.mTable = makeTableRef(token);

    getToken(token);

    if (!token.isSymbol("SET")) {
      throw new SyntaxException("<SET> was expected after <UPDATE>");
    }
    update.mColumns = new AST.NodeList();
    update.mValues = new AST.NodeList();

    // Columns with values
    do {
      // Reads the column after SET or after a ','.
      getToken(token);

      AST.ColRef col = getColumn(token);
      getTokenThisOperator(token, "=");

      getToken(token);
      AST.Node value = getExpression(token);
      update.mColumns.addLast(col);
      update.mValues.addLast(value);

      // On exit from getExpression we have a token

    } while (token.isOperator(","));

    // The FROM list is read as one table followed only by joins, without commas.
    if (token.isSymbol("FROM")) {
      // Tables of the FROM clause

      getToken(token);
      AST.TableRef ref1 = getTable(token);
      AST.TableRef ref = ref1;

      update.mTableList = new AST.NodeList();
      update.mTableList.addLast(ref);

      // If we have some join tables...
      JoinInfo info;
      while ((info = getJoin(token)) != null) {

        getToken(token);
        AST.TableRef table = getTable(token);
        update.mTableList.addLast(table);

        // Here is our special driver parameters for leftJoin and isJoinOuter

        table.mIsJoin = true;
        table.mIsLeftJoin = info.mIsLeftJoin;
        table.mIsOuterJoin = info.mIsOuterJoin;

        tokenMustBeSymbol(token, "ON", "<JOIN> construction");
        getToken(token);
        table.mJoinExpression = getExpression(token);
      }
    }

    if (token.isSymbol("WHERE")) {
      getToken(token);
      update.mWhere = getExpression(token);
    }

    // Without FROM, columns bind to the target table. With FROM, they bind only to the FROM
    // tables, so the target must be listed there for its columns to resolve.
    if (ZUtil.isVoid(update.mTableList)) { // one table only
      update.resolveColumnReferences(update.mTable);
    } else {
      update.resolveColumnReferences(update.mTableList);
    }

    return update;
  }

  /**
   * Called after '$' has been consumed, and the name must follow directly. Whether the variable
   * exists is checked only when the Variable renders, and the assert runs only with assertions
   * enabled.
   */
  private void getVariable(Token token) throws Exception {
    assert mAST.mVariables != null;

    String vname = mLexer.tryGetCSymbol();
    if (vname == null) {
      throw new SyntaxException(mReader, "A variable name was expected after '$'");
    }

    token.mText = '$' + vname;
    token.mValue = vname;
    token.mFirstPrefix = "";
    token.mSecondPrefix = "";
    token.mType = Token.Type.VARIABLE;
  }

  /**
   * Copies the text and decoded value and maps the token type to the literal type; it is called
   * only for the four literal token types.
   */
  private AST.Literal makeLiteral(Token token) throws Exception {
    AST.Literal literal = mAST.new Literal();

    literal.mText = token.mText;
    literal.mValue = token.mValue;

    switch (token.mType) {
      case LONG:
        literal.mType = AST.LiteralType.LONG;
        break;
      case FLOAT:
        literal.mType = AST.LiteralType.FLOAT;
        break;
      case STRING:
        literal.mType = AST.LiteralType.STRING;
        break;
      case WSTRING:
        literal.mType = AST.LiteralType.WSTRING;
        break;
      default:
        // We cannot reach here, but we have this case declared
        // so that the switch doesn't warn us about missing enum values.
        throw new AssertionError();
    }
    return literal;
  }

  /**
   * Variant for statement targets (INSERT, UPDATE, DELETE), which take no deletion marker.
   */
  private AST.TableRef makeTableRef(Token token) throws Exception {
      return makeTableRef(token, false);
  }

  /**
   * Creates a TableRef object when we read a table name.
   * 
   * @param token
   * @param detectExcludeFlaggedForDeletion
   *          true to read an optional '!' or '*' marker after a table with logical deletion
   */
  private AST.TableRef makeTableRef(Token token, boolean detectExcludeFlaggedForDeletion) throws Exception {

    AST.TableRef ref;

    if (token.mType != Token.Type.SYMBOL) {
      throw new SyntaxException("A table name was expected");
    }

    ref = mAST.new TableRef();
    ref.mTableName = (String) token.mValue;
    ref.mIsJoin = false;
    ref.mJoinExpression = null;

    Model model;
    // A one-part name uses the parser's default model, and a prefixed name m.T looks up model m by
    // name. A second prefix is refused.
    if (token.mFirstPrefix.isEmpty()) {
      model = mModel;
    } else {
      model = Model.getModel(token.mFirstPrefix);
    }
    if (!token.mSecondPrefix.isEmpty()) {
      throw new SyntaxException("Only one prefix allowed for a table");
    }

    // A null model, as when no default was given and the name has no prefix, is a syntax error,
    // and so is a table the model does not have.
    if (model == null) {
      throw new SyntaxException(String.format("Unknown model for table <%s>", token.mText));
    }

    Model.Table table = model.getTable((String) token.mValue);
    if (table == null) {
      throw new SyntaxException(String.format("Unknown table <%s> in model <%s>", token.mText, model.getName()));
    }

    ref.mTable = table;
    
    // Only for a table with logical deletion, and only when asked, one more token is read. '!'
    // sets mExcludeDeleted, '*' keeps deleted rows, and anything else is pushed back so getTable
    // reads it again.
    if (detectExcludeFlaggedForDeletion && table.hasLogicalDeletion()) {
      getToken(token);
      if (token.mText.equals("!")) {
        ref.mExcludeDeleted = true; // Will NOT include deleted rows
      } else if (token.mText.equals("*")) {
        // By default do nothing
      } else {
        // No excludeFlaggedForDeletion deal here, continue parsing with this token as a table alias or whatever
        backToken(token);
      }
    }

    return ref;
  }

  /**
   * Parses the generated SQL code and transforms it into an AST. We first parse the script into a <Code>AST.Script</Code>
   * structure and return to the caller the first node in the list or return the whole script instance if there is more
   * than one statement.
   * 
   * @param sql ZQL text
   */
  public AST.Node parse(String sql) throws Exception {

    // A single instruction is removed from the script and returned on its own. Otherwise the
    // Script node is returned, including for empty text, where it has no instructions.
    AST.Node node = null;

    AST.Script script = parseScript(sql);
    if (script.mInstructions.size() == 1) {
      node = script.mInstructions.removeFirst();
    } else {
      node = script;
    }

    return node;
  }

  /**
   * Parse the generated SQL into a script and return that script.
   * 
   * @param script
   */
  public AST.Script parseScript(String script) throws Exception {

    // The whole parse runs inside a FunctionContext that try-with-resources closes on every exit;
    // the reader and lexer are replaced for this text.
    try (@SuppressWarnings("unused") FunctionContext z =
        new FunctionContext(ZLogger.DEBUG, FunctionContext.Layer.MEMORY, FunctionContext.TimeScale.MICROSECOND, "%s", script)) {

      StringInputCharStream sqlAsCharStream = new StringInputCharStream(script);

      mReader = new ReaderNotAutoCloseable(sqlAsCharStream);
      mLexer = new Lexer(mReader);
      mLexer.setComputeTokenValue(true);

      Token token = new Token();

      AST.Script ast = mAST.new Script();
      ast.mInstructions = new AST.NodeList();

      getToken(token);
      // getBlock returns early only at a word that starts no instruction, which is rejected here,
      // for example a stray END at top level.
      while (token.mType != Token.Type.EOF) {
        ast.mInstructions.addAll(getBlock(token));
        if (token.mType != Token.Type.EOF) {
          throw new SyntaxException("An instruction was expected");
        }
        getToken(token);
      }
      return ast;
    }
  }

  /**
   * Pops k.mArity operands and adds each at the head of the new node's list, which restores source
   * order: for a - b the stack top is b, so the list ends up [a, b]. The new Operator is then
   * pushed as a single operand.
   */
  private void reduce(Keyword k, OperandStack operands, OperatorStack operators) throws SyntaxException {
    AST.Operator op;

    op = mAST.new Operator();
    op.mName = k.mName;
    op.mIsAggregator = k.mIsAggregator;
    for (int i = 0; i < k.mArity; ++i) {
      op.mOperands.addFirst(operands.popOperand());
    }

    operands.pushOperand(op);
  }

  /**
   * Applies all remaining operators, top first, after which exactly one operand must remain. An
   * empty expression fails in popOperand with a SyntaxException, and leftover operands are treated
   * as an internal error.
   */
  private AST.Node reduceExpression(OperandStack operands, OperatorStack operators) throws SyntaxException {

    while (!operators.isEmpty()) {
      reduce(operators.popOperator(), operands, operators);
    }

    AST.Node node = operands.popOperand();
    if (operands.isEmpty()) {
      return node;
    } else {
      throw new AssertionError();
    }
  }

  /**
   * Pops and reduces while the top operator binds at least as tightly as precedence, then puts
   * back the first looser one. Equal precedence reduces, which makes binary operators
   * left-associative.
   */
  private void reduceUntil(OperandStack operands, OperatorStack operators, int precedence) throws SyntaxException {

    while (!operators.isEmpty()) {

      Keyword operator = operators.popOperator();

      if (operator.mPrecedence >= precedence) {
        reduce(operator, operands, operators);
      } else { // It's better to stop there
        operators.pushOperator(operator);
        break;
      }
    }

  }

  /**
   * Consumes up to and including the newline, or to end of input, then skips spaces so the next
   * '#' test sees the first character of the next token.
   */
  private void skipLine() throws Exception {
    int ch = mReader.getCurrentChar();
    while (ch != '\n' && ch != -1) {
      mReader.consumeCurrentChar();
      ch = mReader.getCurrentChar();
    }

    // Pass the '\n'
    if (ch != -1) {
      mReader.consumeCurrentChar();
    }
    mLexer.skipSpaces();
  }

  /**
   * Checks the current token without reading another.
   */
  private void tokenMustBeOperator(Token token, String operator) throws Exception {
    if (!(token.isOperator(operator))) {
      throw new SyntaxException(String.format("Operator '%s' was expected", operator));
    }
  }

  private void tokenMustBeOperator(Token token, String operator, String errorContext) throws Exception {
    if (!(token.isOperator(operator))) {
      throw new SyntaxException(String.format("%s: Operator '%s' was expected", errorContext, operator));
    }
  }

  private void tokenMustBeSymbol(Token token, String symbol) throws Exception {
    if (!(token.isSymbol(symbol))) {
      throw new SyntaxException(String.format("<%s> was expected", symbol));
    }
  }

  private void tokenMustBeSymbol(Token token, String symbol, String errorContext) throws Exception {
    if (!(token.isSymbol(symbol))) {
      throw new SyntaxException(String.format("%s: <%s> was expected", errorContext, symbol));
    }
  }

  /**
   * Handles the two constructs that take the operand on top of the stack: x AS type becomes a
   * Cast, and x BETWEEN (a, b) becomes a Between. Any AS after an operand is read as a cast, so
   * the next word must be a DBType name. Other tokens return false.
   */
  private boolean treatOperandExtension(Token token, OperandStack operands) throws Exception {

    if (token.isSymbol("AS")) { // CAST(<value> AS <type>)
      AST.Cast castExp = mAST.new Cast();
      castExp.mExpressionToCast = operands.popOperand();
      getToken(token);
      castExp.mCastType = getType(token);
      operands.pushOperand(castExp);
      return true;
    } else if (token.isSymbol("BETWEEN")) { // <value> between (<begin>, <end>)
      AST.Between between = mAST.new Between();
      between.mValue = operands.popOperand();
      getTokenThisOperator(token, "(");
      getToken(token);
      between.mLeftLimit = getExpression(token); // on exit from getExpression we already have a token
      tokenMustBeOperator(token, ",", "<BETWEEN> construction");
      getToken(token);

      between.mRightLimit = getExpression(token);
      tokenMustBeOperator(token, ")", "<BETWEEN> construction");
      operands.pushOperand(between);
      return true;
    }

    return false;
  }

  /**
   * Handles IN, NOT IN and IS [NOT] NULL after an operand. They take the top operand, and the
   * caller has already reduced pending operators whose precedence is at least the keyword's.
   */
  private boolean treatSymbolOperator(Token token, OperandStack operands, OperatorStack operators) throws Exception {

    if (token.isSymbol("IN") || token.isSymbol("NOT IN")) {

      AST.In in = getInValues(operands.popOperand());
      if (token.isSymbol("NOT IN")) {
        in.mIsNotIn = true;
      }

      operands.pushOperand(in);
      return true;

    } else if (token.isSymbol("IS") || token.isSymbol("IS NOT")) {

      boolean isNot = false;

      if (token.isSymbol("IS NOT")) {
        isNot = true;
      }

      // IS must be followed by NULL; IS NOT arrives as one merged token.
      getTokenThisSymbol(token, "NULL");

      Keyword k = Keyword.get(isNot ? "IS NOT NULL" : "IS NULL");
      reduce(k, operands, operators);

      return true;

    } else {

      return false;

    }

  }

  /**
   * Looks at the next character in the stream and, if it is <code>'.'</code>, consumes it with the following name:
   * the prefixes are shifted and the name becomes the symbol value.
   * 
   * @param token
   */
  private String tryGetNextSymbolComponent(Token token) throws Exception {

    // Only a '.' directly after the name counts; a space before the dot leaves it to the operator
    // path.
    String arrangedText = "";

    // Naive parsing
    if (mReader.getCurrentChar() == '.') {
      mReader.consumeCurrentChar();

      // The prefix will be shifted on the new result
      token.mSecondPrefix = token.mFirstPrefix;
      token.mFirstPrefix = (String) token.mValue;

      // For a.b, the prefix shift gives mFirstPrefix a and value b; a dot with no name after it is
      // an error.
      String text = mLexer.tryGetCSymbol();
      if (text == null) {
        throw new SyntaxException(String.format("<%s>: a name was expected after '.'", token.mText));
      }

      token.mText += '.' + text;
      token.mValue = text;
    }

    return (arrangedText);
  }

}
