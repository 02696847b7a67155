/*
 * Builds SQL text from Java values, model columns and nested expressions. Static helpers render
 * each operand through getAsString and wrap the result in parentheses inside a Node, and they also
 * assemble INSERT, UPDATE and DELETE statements. Selector names a whole table or a column subset,
 * with an optional alias. Join records how one more selector attaches to tables already in a
 * query. Query holds a root selector, a where clause and a list of joins, and resolves each join's
 * ON clause as it is added. It renders one SELECT per SEQ_JOIN segment, encodes itself into
 * colon-separated text that decode reads back through the parser's Lexer, and reports the column
 * positions of each select.
 */
package gallenex.zdek.zql;

import java.util.Collection;
import java.util.LinkedList;

import gallenex.zdek.Reference;
import gallenex.zdek.ZDate;
import gallenex.zdek.ZDek;
import gallenex.zdek.ZTechnicalMessage;
import gallenex.zdek.ZUtil;
import gallenex.zdek.parser.Lexer;
import gallenex.zdek.parser.Reader;
import gallenex.zdek.parser.StringInputCharStream;

/**
 * Holds no instance state: every helper is static, and every nested type is a static class or an
 * enum.
 */
public class Sql
{
    //--------------------------------------------------------------------------------------
    // Definitions
    //--------------------------------------------------------------------------------------

    // Maximum items (values) allowed on the right side of an IN operator
    private static final int MAX_ITEMS_FOR_IN_OPERATOR = 150;

    //--------------------------------------------------------------------------------------
    // sqlNull
    //--------------------------------------------------------------------------------------
    public static Node sqlNull()
    {
        // Gives the same text that getAsString produces for a Java null, so eq(x, null) and eq(x,
        // sqlNull()) render identically as "(x = NULL)" when x renders as x.
        return new Node("NULL");
    }

    //--------------------------------------------------------------------------------------
    // Node
    //--------------------------------------------------------------------------------------
    public static class Node
    {
        /**
         * The finished SQL fragment. makeInOperator reads it directly, and getAsString reads it
         * through toString, so a Node nested inside another helper is copied in verbatim and is
         * never quoted again.
         */
        String mAsString;

        public Node(String text)
        {
            mAsString = text;
        }
        //----------------------------------------------------------------------------------
        // toString
        //----------------------------------------------------------------------------------
        @Override
        public String toString()
        {
            // getAsString calls this for Node operands, so whatever is returned here is exactly
            // what appears inside enclosing expressions.
            return mAsString;
        }
    };

    //--------------------------------------------------------------------------------------
    // variable
    //--------------------------------------------------------------------------------------
    public static Node variable(String name)
    {
        // The name is wrapped unchanged, whereas a String passed straight to an operator goes
        // through ValueParser.getSqlString. For example, eq(variable("x"), variable("y")) renders
        // as "(x = y)".
        return new Node(name);
    }

    //--------------------------------------------------------------------------------------
    // alias
    //--------------------------------------------------------------------------------------
    public static Node alias(String aliasName, Model.Column column)
    {
        // Uses the bare column name, not the model-qualified one that getAsString gives a column.
        // With alias "a" and a column named "id" the result is "a.id".
        return new Node( aliasName + "." + column.getName());
    }

    //--------------------------------------------------------------------------------------
    // ws
    //--------------------------------------------------------------------------------------
    public static Node ws(String value)
    {
        // Renders the text with ValueParser.getSqlWString, whereas a plain String operand
        // elsewhere is rendered with getSqlString.
        return new Node(ValueParser.getSqlWString(value));
    }

    //--------------------------------------------------------------------------------------
    // constant
    //--------------------------------------------------------------------------------------
    public static Node constant(Object object)
    {
        // Puts "$" directly in front of the rendered value, with no space; the value itself goes
        // through the same getAsString dispatch as any operand.
        return new Node("$" + getAsString(object));
    }
    //--------------------------------------------------------------------------------------
    // isNull
    //--------------------------------------------------------------------------------------
    public static Node isNull(Object object)
    {
        // Produces "(<operand> IS NULL)". A column operand renders with its model-qualified name,
        // because getAsString uses getNameWithModel.
        return makeUnaryPostOperator(object, "IS NULL");
    }
    //--------------------------------------------------------------------------------------
    // isNotNull
    //--------------------------------------------------------------------------------------
    public static Node isNotNull(Object object)
    {
        // Same shape as isNull: "(<operand> IS NOT NULL)".
        return makeUnaryPostOperator(object, "IS NOT NULL");
    }
    //--------------------------------------------------------------------------------------
    // like
    //--------------------------------------------------------------------------------------
    public static Node like(Object left, Object right)
    {
        // The pattern is an ordinary operand: a String goes through getSqlString and a Node is
        // inserted as is. The result has the form "(left LIKE right)".
        return makeBinaryOperator(" LIKE ", left, right);
    }


    //--------------------------------------------------------------------------------------
    // sum
    //--------------------------------------------------------------------------------------
    public static Node sum(Object left, Object right)
    {
        // makeBinaryOperator wraps every result in parentheses, so nested sums keep their
        // grouping: sum(sum(variable("a"), variable("b")), variable("c")) gives "((a + b) + c)".
        return makeBinaryOperator(" + ", left, right);
    }
    //--------------------------------------------------------------------------------------
    // subtract
    //--------------------------------------------------------------------------------------
    public static Node subtract(Object left, Object right)
    {
        // The parentheses preserve grouping, which matters for subtraction:
        // subtract(variable("a"), subtract(variable("b"), variable("c"))) gives "(a - (b - c))".
        return makeBinaryOperator(" - ", left, right);
    }
    //--------------------------------------------------------------------------------------
    // gt
    //--------------------------------------------------------------------------------------
    public static Node gt(Object left, Object right)
    {
        // Spaces are part of the operator string, so the text reads "(a > b)".
        return makeBinaryOperator(" > ", left, right);
    }


    //--------------------------------------------------------------------------------------
    // lt
    //--------------------------------------------------------------------------------------
    public static Node lt(Object left, Object right)
    {
        // Renders "(a < b)"; the operands are ordered left then right, as given.
        return makeBinaryOperator(" < ", left, right);
    }

    //--------------------------------------------------------------------------------------
    // ge
    //--------------------------------------------------------------------------------------
    public static Node ge(Object left, Object right)
    {
        // Renders "(a >= b)".
        return makeBinaryOperator(" >= ", left, right);
    }

    //--------------------------------------------------------------------------------------
    // le
    //--------------------------------------------------------------------------------------
    public static Node le(Object left, Object right)
    {
        // Renders "(a <= b)".
        return makeBinaryOperator(" <= ", left, right);
    }

    //--------------------------------------------------------------------------------------
    // eq
    //--------------------------------------------------------------------------------------
    public static Node eq(Object left, Object right)
    {
        // A null right side renders as "(a = NULL)"; it is not turned into an IS NULL test, which
        // isNull builds instead.
        return makeBinaryOperator(" = ", left, right);
    }

    //--------------------------------------------------------------------------------------
    // ne
    //--------------------------------------------------------------------------------------
    public static Node ne(Object left, Object right)
    {
        // Uses the "<>" form of not-equal: "(a <> b)".
        return makeBinaryOperator(" <> ", left, right);
    }

    //--------------------------------------------------------------------------------------
    // and
    //--------------------------------------------------------------------------------------
    public static Node and(Object ... objects)
    {
        // All operands share one pair of parentheses: and(a, b, c) gives "(a AND b AND c)". One
        // operand gives "(a)", and no operands give "()".
        return joinWithOperator(" AND ", objects);
    }

    //--------------------------------------------------------------------------------------
    // applyAnd
    //--------------------------------------------------------------------------------------
    public static Node applyAnd(Collection<?> collection)
    {
        // Same rendering as and, for a Collection; an empty collection also yields "()".
        return joinWithOperator(" AND ", collection);
    }

    //--------------------------------------------------------------------------------------
    // or
    //--------------------------------------------------------------------------------------
    public static Node or(Object ... objects)
    {
        // Same shape as and: or(a, b) gives "(a OR b)", and no operands give "()".
        return joinWithOperator(" OR ", objects);
    }

    //--------------------------------------------------------------------------------------
    // applyOr
    //--------------------------------------------------------------------------------------
    public static Node applyOr(Collection<?> collection)
    {
        // Collection form of or; an empty collection gives "()".
        return joinWithOperator(" OR ", collection);
    }

    //--------------------------------------------------------------------------------------
    // in
    //--------------------------------------------------------------------------------------
    public static Node in(Object leftSide, Object ... objects)
    {
        // The values are joined by ", " inside their own parentheses and then wrapped again.
        // in(variable("x"), variable("a"), variable("b")) gives "(x IN(a, b))", with no space
        // before the list.
        return makeInOperator(" IN", leftSide, joinWithOperator(", ", objects));
    }

    //--------------------------------------------------------------------------------------
    // notIn
    //--------------------------------------------------------------------------------------
    public static Node notIn(Object leftSide, Object ... objects)
    {
        // Gives "(x NOT IN(a, b))". With no values, the list part is "()".
        return makeInOperator(" NOT IN", leftSide, joinWithOperator(", ", objects));
    }

    //--------------------------------------------------------------------------------------
    // applyIn
    //--------------------------------------------------------------------------------------
    public static Node applyIn(Object leftSide, Iterable<?> iterable)
    {
        // Iterable form of in; buildExtraConditionNode uses it to render the id filter.
        return makeInOperator(" IN", leftSide, joinWithOperator(", ", iterable));
    }

    //--------------------------------------------------------------------------------------
    // applyNotIn
    //--------------------------------------------------------------------------------------
    public static Node applyNotIn(Object leftSide, Iterable<?> iterable)
    {
        // Iterable form of notIn, with the same "(x NOT IN(...))" shape.
        return makeInOperator(" NOT IN", leftSide, joinWithOperator(", ", iterable));
    }

    //--------------------------------------------------------------------------------------
    // makeInOperator
    //--------------------------------------------------------------------------------------
    public static Node makeInOperator(String operator, Object leftSide, Node rightSide)
    {
        // rightSide must already carry its own parentheses, as joinWithOperator output does. Its
        // raw field is appended, so a null rightSide throws NullPointerException.
        return new Node("(" + getAsString(leftSide) + operator + rightSide.mAsString + ")");
    }

    //--------------------------------------------------------------------------------------
    // makeBinaryOperator
    //--------------------------------------------------------------------------------------
    public static Node makeBinaryOperator(String operator, Object left, Object right)
    {
        // Nothing is inserted between the parts, so the operator must carry its own surrounding
        // spaces, as " = " does; otherwise the operands run together.
        return new Node("(" + getAsString(left) + operator + getAsString(right) + ")");
    }

    //--------------------------------------------------------------------------------------
    // makeUnaryPostOperator
    //--------------------------------------------------------------------------------------
    public static Node makeUnaryPostOperator(Object object, String operator)
    {
        // One space is inserted before the operator, so it is passed without a leading space: for
        // example "IS NULL" gives "(x IS NULL)".
        return new Node("(" + getAsString(object) + " " + operator + ")");
    }

    //--------------------------------------------------------------------------------------
    // joinWithOperator
    //--------------------------------------------------------------------------------------
    static Node joinWithOperator(String operator, Object [] objects)
    {
        // The separator starts empty and becomes the operator after the first element, so n
        // elements get n-1 operators. Each element is rendered by getAsString, so nested groups
        // keep their parentheses: or(and(a, b), c) gives "((a AND b) OR c)".
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        String separator = "";
        for (Object object:objects)
        {
            sb.append(separator);
            sb.append(getAsString(object));
            separator = operator;
        }
        sb.append(')');
        return new Node(sb.toString());
    }
    //--------------------------------------------------------------------------------------
    // joinWithOperator
    //--------------------------------------------------------------------------------------
    static Node joinWithOperator(String operator, Iterable<?> iterable)
    {
        // Same algorithm as the array overload; for the same elements in the same order it
        // produces identical text.
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        String separator = "";
        for (Object object:iterable)
        {
            sb.append(separator);
            sb.append(getAsString(object));
            separator = operator;
        }
        sb.append(')');
        return new Node(sb.toString());
    }

    //--------------------------------------------------------------------------------------
    // getAsString
    //--------------------------------------------------------------------------------------
    public static String getAsString(Object object)
    {
        // Null is tested first, so it never reaches the instanceof chain. A Column renders
        // model-qualified, unlike alias or the INSERT column lists. An Integer is passed to
        // getSqlLong as a long, an Enum is rendered as the number from Model.getEnumValue, and a
        // Node is inserted unquoted. Any other type throws an AssertionError naming its class.
        if (object == null) return "NULL";
        else if (object instanceof  Model.Column) return ((Model.Column)object).getNameWithModel();
        else if (object instanceof Boolean) return ValueParser.getSqlBool((boolean)object);
        else if (object instanceof String) return ValueParser.getSqlString((String)object);
        else if (object instanceof Integer) return ValueParser.getSqlLong((int)object);
        else if (object instanceof Long) return ValueParser.getSqlLong((long)object);
        else if (object instanceof Float) return ValueParser.getSqlFloat((float)object);
        else if (object instanceof Double) return ValueParser.getSqlFloat((double)object);
        else if (object instanceof ZDate) return ValueParser.getSqlDate((ZDate) object);
        else if (object instanceof Sql.Node) return ((Sql.Node)object).toString() ;
        else if (object instanceof Enum) return ValueParser.getSqlLong(Model.getEnumValue((Enum<?>)object));
        else throw new AssertionError("Sql.getAsString: Unsupported type:" + object.getClass().getName());
    }

    //--------------------------------------------------------------------------------------
    // combineWithAnd
    //--------------------------------------------------------------------------------------
    public static Node combineWithAnd(Node left, Node right)
    {
        // A null side means "no condition", so a filter can be folded from null.
        // combineWithAnd(null, a) returns a itself, and folding in b and then c gives "((a AND b)
        // AND c)". Two nulls return null.
        if (left == null) return right;
        if (right == null) return left;
        return and(left, right);
    }
    //--------------------------------------------------------------------------------------
    // combineWithOr
    //--------------------------------------------------------------------------------------
    public static Node combineWithOr(Node left, Node right)
    {
        // Null handling matches combineWithAnd; two non-null sides give "(left OR right)".
        if (left == null) return right;
        if (right == null) return left;
        return or(left, right);
    }

    //--------------------------------------------------------------------------------------
    // getJoinClause
    // Without a column, the link column between both tables is looked up.
    // Without a left selector, it is derived from the column.
    //--------------------------------------------------------------------------------------
    private static String getJoinClause(Selector selectorLeft, Selector selectorRight, Model.Column column)
    {
        // Without a column, both selectors must be present, because their tables are passed to
        // findLinkColumn, which throws when there is no link. With a column but no left selector,
        // the left side is a fresh alias-less Selector on the column's other end: the link target
        // if the column belongs to the right table, otherwise the column's own table.
        if (column == null)
        {
            column = findLinkColumn(selectorLeft.getTable(), selectorRight.getTable());
        }
        else if (selectorLeft == null)
        {
            assert selectorRight != null;
            if (column.getTable() == selectorRight.getTable()) selectorLeft = new Selector(column.getLinkTargetTable());
            else selectorLeft = new Selector(column.getTable());
        }

        // The orientation depends on which side owns the link column. Example: column ownerId in
        // table Car targets Person. With right = Car and left = Person the clause is
        // "<Person>.<Person pk> = <Car>.ownerId"; with right = Person it is "<Car>.ownerId =
        // <Person>.<Person pk>".
        String columnLeftName;
        String columnRightName;
        if (selectorRight.getTable() == column.getTable())
        {
            assert selectorLeft.getTable() == column.getLinkTargetTable();
            columnLeftName = column.getLinkTargetTable().getPKColumn().getName();
            columnRightName = column.getName();
        }
        else
        {
            assert selectorLeft.getTable() == column.getTable();
            assert selectorRight.getTable() == column.getLinkTargetTable();
            columnLeftName = column.getName();
            columnRightName = column.getLinkTargetTable().getPKColumn().getName();
        }

        // Each prefix comes from the selector's getNameWithModel, which is the alias when one is
        // set, so aliased tables are referenced by their alias in the ON clause.
        return String.format("%s.%s = %s.%s",
                    selectorLeft.getNameWithModel(),
                    columnLeftName,
                    selectorRight.getNameWithModel(),
                    columnRightName);
    }

    //--------------------------------------------------------------------------------------
    // findLinkColumn
    //--------------------------------------------------------------------------------------
    private static Model.Column findLinkColumn(Model.Table table1, Model.Table table2)
    {
        // Walks table1's back-link columns from the highest index down and returns the first one
        // whose own table is table2. A later-indexed link therefore wins, and links owned by
        // table2 are preferred over links owned by table1. An AssertionError is thrown when
        // neither direction matches.
        for (int i = table1.getBackLinkColumnCount() - 1;  i >= 0; i--)
        {
            Model.Column column = table1.getBackLinkColumn(i);
            if (column.getTable() == table2) return column;
        }
        // Second pass, the mirror of the first: back links of table2 owned by table1, again
        // scanned from the last index down.
        for (int i = table2.getBackLinkColumnCount() - 1; i >= 0; i--)
        {
            Model.Column column = table2.getBackLinkColumn(i);
            if (column.getTable() == table1) return column;
        }

        throw new AssertionError();
    }

    //--------------------------------------------------------------------------------------
    // buildInsert
    // Arguments after the table are pairs of column (name or Column) and value.
    //--------------------------------------------------------------------------------------
    public static String buildInsert(Model.Table table, Object ... columnValuePairs)
    {
        // An odd count fails ZDek.CHECK. The pairs are read as column, value, column, value, and
        // so on.
        int count = columnValuePairs.length;
        ZDek.CHECK(count % 2 == 0);
        StringBuilder columnList = new StringBuilder();
        StringBuilder valueList = new StringBuilder();
        String divider = "";
        // The index moves twice per pair: once by i++ when the column is read and once in the loop
        // header. So i takes the values 0, 2, 4, and columnValuePairs[i] right after the read is
        // the value. Example: ("a", 1, colB, "x") lists columns "a, <colB name>" and values "<1>,
        // <x>".
        for (int i = 0; i < count; i++)
        {
            Object column = columnValuePairs[i++];
            columnList.append(divider);
            // A String column name is written verbatim. A Column contributes only its bare
            // getName, not its model-qualified name, because the target table is already named
            // after INSERT INTO. Any other object throws an AssertionError.
            if (column instanceof String) columnList.append((String)column);
            else
            {
                if (!(column instanceof Model.Column)) throw new AssertionError();
                columnList.append(((Model.Column)column).getName());
            }
            Object value = columnValuePairs[i];
            // The divider is empty before the first value and ", " after it; it is shared with the
            // column list, so both lists stay aligned.
            ZUtil.appendStrings(valueList, divider, getAsString(value));
            divider = ", ";
        }
        // With no pairs, both lists are empty and the text is "INSERT INTO <table>() VALUES ();".
        return "INSERT INTO " + table.getNameWithModel() + "(" + columnList.toString() + ") VALUES (" + valueList.toString()
                + ");";
    }

    //--------------------------------------------------------------------------------------
    // buildUpdate
    // Arguments after the id are pairs of column (name or Column) and value.
    //--------------------------------------------------------------------------------------
    public static String buildUpdate(Model.Table table, long id, Object ... columnValuePairs)
    {
        // Same pair walk as buildInsert. Example: table t with primary key id, id 7 and the pair
        // ("name", v) gives "UPDATE <t> SET name = <v> WHERE id = 7;".
        int count = columnValuePairs.length;
        ZDek.CHECK(count % 2 == 0);
        StringBuilder sb = new StringBuilder();
        ZUtil.appendStrings(sb, "UPDATE ", table.getNameWithModel(), " SET ");
        String divider = "";
        for (int i = 0; i < count; i++)
        {
            Object column = columnValuePairs[i++];
            String columnName;
            // A String column name is used as given; a Column contributes its bare name. Any other
            // type throws an AssertionError.
            if (column instanceof String) columnName = (String)column;
            else
            {
                if (!(column instanceof Model.Column)) throw new AssertionError();
                columnName = ((Model.Column)column).getName();
            }
            ZUtil.appendStrings(sb, divider, columnName, " = ", getAsString(columnValuePairs[i]));
            divider = ", ";
        }
        // appendClause writes " WHERE " and then concatenates the parts with nothing between them,
        // so the spaces around "=" must come from the " = " part. The PK column name is
        // unqualified.
        appendClause(sb, "WHERE", table.getPKColumn().getName(), " = ", Long.toString(id), ";");
        return sb.toString();
    }

    //--------------------------------------------------------------------------------------
    // buildUpdate
    // Arguments after the where clause are pairs of column (name or Column) and value.
    //--------------------------------------------------------------------------------------
    public static String buildUpdate(Model.Table table, Node whereClause, Object ... columnValuePairs)
    {
        // Same pair walk as the id overload. The where node's text follows " WHERE " unchanged, so
        // it must be a complete condition such as the output of eq or and.
        int count = columnValuePairs.length;
        ZDek.CHECK(count % 2 == 0);
        StringBuilder sb = new StringBuilder();
        ZUtil.appendStrings(sb, "UPDATE ", table.getNameWithModel(), " SET ");
        String divider = "";
        for (int i = 0; i < count; i++)
        {
            Object column = columnValuePairs[i++];
            String columnName;
            if (column instanceof String) columnName = (String)column;
            else
            {
                if (!(column instanceof Model.Column)) throw new AssertionError();
                columnName = ((Model.Column)column).getName();
            }
            ZUtil.appendStrings(sb, divider, columnName, " = ", getAsString(columnValuePairs[i]));
            divider = ", ";
        }
        // Calls whereClause.toString(), so a null where clause throws NullPointerException rather
        // than producing an unconditional update.
        ZUtil.appendStrings(sb, " WHERE ", whereClause.toString(), ";");
        return sb.toString();
    }

    //--------------------------------------------------------------------------------------
    // buildDelete
    //--------------------------------------------------------------------------------------
    public static String buildDelete(Model.Table table, long id)
    {
        // Deletes the single row whose primary key equals id. Example: table t with primary key id
        // and id 7 gives "DELETE FROM <t> WHERE id = 7;".
        StringBuilder sb = new StringBuilder();
        ZUtil.appendStrings(sb, "DELETE FROM ", table.getNameWithModel(), " WHERE ", table.getPKColumn().getName(),
                " = ", Long.toString(id), ";");
        return sb.toString();
    }

    //--------------------------------------------------------------------------------------
    // buildDelete
    //--------------------------------------------------------------------------------------
    public static String buildDelete(Model.Table table, Node whereClause)
    {
        StringBuilder sb = new StringBuilder();
        // The node's text is inserted as is after " WHERE "; a null node throws
        // NullPointerException on toString.
        ZUtil.appendStrings(sb, "DELETE FROM ", table.getNameWithModel(), " WHERE ", whereClause.toString(), ";");
        return sb.toString();
    }

    //--------------------------------------------------------------------------------------
    // appendClause
    //--------------------------------------------------------------------------------------
    private static void appendClause(StringBuilder sb, String keyword, String ... parts)
    {
        // The keyword is padded with one space on each side, and the parts follow with no
        // separators. getSqlSelectList uses this for the JOIN, AS, ON and AND fragments, and
        // buildUpdate uses it for WHERE.
        ZUtil.appendStrings(sb, " ", keyword, " ");
        ZUtil.appendStrings(sb, parts);
    }

    //======================================================================================
    // NullSelector
    //======================================================================================
    public static class NullSelector extends Selector
    {
        //----------------------------------------------------------------------------------
        // Constructor
        //----------------------------------------------------------------------------------
        NullSelector(Model.Table table, String alias)
        {
            // Adds no behaviour of its own. It passes the table and alias to Selector(Table,
            // String), which builds a whole-table subset that does not exclude deleted rows.
            super(table, alias);
        }
        //----------------------------------------------------------------------------------
        // Constructor
        //----------------------------------------------------------------------------------
        NullSelector(Model.Table table)
        {
            // Same as the two-argument constructor, with no alias.
            super(table, null);
        }
    }

    //======================================================================================
    // Selector
    //======================================================================================
    public static class Selector implements Model.TableSelector
    {
        //----------------------------------------------------------------------------------
        // Members
        //----------------------------------------------------------------------------------
        private TableSubset mTableSubset; // table with or without its column subset
        /**
         * Null when there is no alias; setAlias turns any value ZUtil.isVoid treats as void into
         * null, so isAlias, getName and withAlias can simply test for null.
         */
        private String mAlias;  // alias given for the table

        //----------------------------------------------------------------------------------
        // Copy constructor
        //----------------------------------------------------------------------------------
        public Selector(Selector select)
        {
            // Copies the TableSubset reference, not the subset itself. Calling add on either
            // selector therefore changes the columns seen by both.
            mTableSubset = select.mTableSubset;
            mAlias = select.mAlias;
        }

        //----------------------------------------------------------------------------------
        // Constructor for a selector
        //----------------------------------------------------------------------------------
        public Selector(TableSubset subset, String aliasName)
        {
            // The alias goes through setAlias, so a void alias is stored as null and the selector
            // counts as unaliased.
            mTableSubset = subset;
            setAlias(aliasName);
        }
        //----------------------------------------------------------------------------------
        // Constructor for a selector
        //----------------------------------------------------------------------------------
        public Selector(Selector selector, String aliasName)
        {
            // Also shares the other selector's TableSubset object; only the alias differs.
            this(selector.mTableSubset, aliasName);
        }
        //----------------------------------------------------------------------------------
        // Constructor for a selector on a whole table
        //----------------------------------------------------------------------------------
        public Selector(Model.Table table, String aliasName)
        {
            // A whole-table subset that does not exclude deleted rows.
            this(new TableSubset(table, false), aliasName);
        }
        //----------------------------------------------------------------------------------
        // Constructor for a selector on a whole table
        //----------------------------------------------------------------------------------
        public Selector(Model.Table table, boolean excludeDeleted, String aliasName)
        {
            // A whole-table subset; excludeDeleted decides whether the rendered table name carries
            // "!" or "*" when the table has logical deletion.
            this(new TableSubset(table, excludeDeleted), aliasName);
        }
        //----------------------------------------------------------------------------------
        // Constructor for a selector on a whole table
        //----------------------------------------------------------------------------------
        public Selector(Model.Table table)
        {
            // No alias and no deleted-row exclusion; this is the form decodeSelector uses when the
            // encoded selector has no flag, no alias and no columns.
            this(new TableSubset(table, false), null);
        }
        //----------------------------------------------------------------------------------
        // Constructor for a selector on a whole table
        //----------------------------------------------------------------------------------
        public Selector(Model.Table table, boolean excludeDeleted)
        {
            // Whole table with the given exclusion flag and no alias.
            this(new TableSubset(table, excludeDeleted), null);
        }
        //----------------------------------------------------------------------------------
        // Constructor for a selector on some columns in a single table
        //----------------------------------------------------------------------------------
        public Selector(Model.Column ... columns)
        {
            // The subset starts with no table. setColumns then takes the table from the first
            // column and asserts that every later column belongs to it. With zero columns the
            // table stays null and the column list is empty, so getTable returns null.
            this(new TableSubset(null, false), null);
            mTableSubset.setColumns(columns);
        }
        //----------------------------------------------------------------------------------
        // Constructor for a selector on some columns in a single table
        //----------------------------------------------------------------------------------
        public Selector(boolean excludeDeleted, Model.Column ... columns)
        {
            // Same as the columns-only constructor, but the exclusion flag is passed to the
            // subset.
            this(new TableSubset(null, excludeDeleted), null);
            mTableSubset.setColumns(columns);
        }
        //----------------------------------------------------------------------------------
        // Constructor for a selector on some columns in a single table
        //----------------------------------------------------------------------------------
        public Selector(String aliasName, Model.Column ... columns)
        {
            // The alias is set after delegation because this(...) must be the first statement and
            // the delegated constructor passes no alias.
            this(columns);
            setAlias(aliasName);
        }
        //----------------------------------------------------------------------------------
        // Constructor for a selector on some columns in a single table
        //----------------------------------------------------------------------------------
        public Selector(String aliasName, boolean excludeDeleted, Model.Column ... columns)
        {
            // Delegates with the exclusion flag, then applies the alias through setAlias.
            this(excludeDeleted, columns);
            setAlias(aliasName);
        }
        //----------------------------------------------------------------------------------
        // setAlias
        //----------------------------------------------------------------------------------
        public void setAlias(String aliasName)
        {
            // Normalizes void aliases to null, so later code only needs null checks.
            mAlias = ZUtil.isVoid(aliasName)? null: aliasName;
        }
        //----------------------------------------------------------------------------------
        // add  Return Selector to enable chaining of add
        //----------------------------------------------------------------------------------
        public Selector add(Model.Column column)
        {
            // The first add on a whole-table selector switches the subset from all columns to a
            // list holding only the added column. For example, new Selector(t).add(c1) selects c1
            // alone. The column must belong to the subset's table, which an assert checks.
            mTableSubset.addColumn(column);
            return this;
        }
        //----------------------------------------------------------------------------------
        // getTable
        //----------------------------------------------------------------------------------
        @Override
        public Model.Table getTable()
        {
            return mTableSubset.getTable();
        }
        //----------------------------------------------------------------------------------
        // isAlias
        //----------------------------------------------------------------------------------
        @Override
        public boolean isAlias()
        {
            return mAlias != null;
        }
        //----------------------------------------------------------------------------------
        // isSubset
        //----------------------------------------------------------------------------------
        @Override
        public boolean isSubset()
        {
            // True as soon as a column list exists, even an empty one.
            return !mTableSubset.isAllColumns();
        }
        //----------------------------------------------------------------------------------
        // getColumnCount
        //----------------------------------------------------------------------------------
        @Override
        public int getColumnCount()
        {
            return mTableSubset.getColumnCount();
        }
        //----------------------------------------------------------------------------------
        // excludeDeleted
        //----------------------------------------------------------------------------------
        @Override
        public boolean excludeDeleted()
        {
            // Reads the subset's flag directly; it is fixed when the subset is constructed.
            return mTableSubset.mExcludeDeleted;
        }
        //----------------------------------------------------------------------------------
        // getTableSubset
        //----------------------------------------------------------------------------------
        public TableSubset getTableSubset()
        {
            // Returns the shared subset object, so changes made through it affect this selector
            // and any copies made from it.
            return mTableSubset;
        }
        //----------------------------------------------------------------------------------
        // getName
        //----------------------------------------------------------------------------------
        @Override
        public String getName()
        {
            // The alias, if set, otherwise the table's bare name.
            return mAlias == null? getTable().getName(): mAlias;
        }

        //----------------------------------------------------------------------------------
        // getNameWithModel
        //----------------------------------------------------------------------------------
        @Override
        public String getNameWithModel()
        {
            // With an alias, returns the alias itself instead of a model-qualified name. Column
            // lists, ON clauses, FROM aliases and id filters built from this value therefore refer
            // to the table by its alias.
            return mAlias == null? getTable().getNameWithModel(): mAlias;
        }

        //----------------------------------------------------------------------------------
        // getColumns
        //----------------------------------------------------------------------------------
        @Override
        public Iterable<Model.Column> getColumns()
        {
            // The subset's own list when columns were given, otherwise every column of the table
            // in the table's order.
            return mTableSubset.getColumns();
        }

        //----------------------------------------------------------------------------------
        // getColumnPrefix
        //----------------------------------------------------------------------------------
        public String getColumnPrefix(String columnPrefix)
        {
            // A void prefix falls back to this selector's getNameWithModel, so aliased selectors
            // are prefixed by their alias.
            return ZUtil.isVoid(columnPrefix)? getNameWithModel() : columnPrefix;
        }
        //----------------------------------------------------------------------------------
        // withAlias
        //----------------------------------------------------------------------------------
        public Node withAlias(Model.Column column)
        {
            // Without an alias, the column renders through getAsString as its model-qualified
            // name; with alias "a" it becomes "a.<bare column name>".
            return mAlias == null? new Node(getAsString(column)) : alias(mAlias, column);
        }


    };

    //======================================================================================
    // Join
    //======================================================================================
    public static class Join extends QueryData
    {
        //----------------------------------------------------------------------------------
        // Members
        //----------------------------------------------------------------------------------
        private String mJoinClause;
        /**
         * The link column joining the two tables. initialize rejects any column whose value type
         * is not LINK, and addJoin may fill this in when it is missing.
         */
        private Model.Column mJoinColumn;
        /**
         * Chooses the JOIN keyword and, for SEQ_JOIN, splits the query into separate SELECT
         * statements.
         */
        private JoinType mJoinType;
        /**
         * The selector already in the query that this join attaches to. addJoin resolves it when a
         * constructor leaves it null.
         */
        private Selector mLeftTable;
        /**
         * Used only when the join is built from a column without a selector; addJoin then creates
         * the joined table's selector under this alias.
         */
        private String mAlias;

        //----------------------------------------------------------------------------------
        // initialize
        // A Join is given either by a link column, by a selector, or by both.
        //----------------------------------------------------------------------------------
        static Node nullNode = new Node("");

        /**
         * Exactly one of two shapes is set up. With a selector, it becomes the joined (right) side
         * and no alias is allowed (assert). Without one, only the alias is kept, and addJoin later
         * builds the selector from the column.
         */
        void initialize(JoinType joinType, Selector leftTable, Selector selector,
                        Model.Column joinColumn, String aliasName, Node joinClause, Node whereClause)
        {
            if (selector != null)
            {
                mSelector = selector; // join
                assert aliasName == null;
            }
            else
            {
                mAlias = aliasName; // join from the previous table to new
            }
            // Null and nullNode both become "", so later code tests for emptiness rather than
            // null.
            mWhereClause = whereClause == null ? "" : whereClause.toString();

            if (leftTable != null) mLeftTable = leftTable ;
            mJoinType = joinType;
            // An empty join clause tells Query.addJoin to generate one; a non-empty clause is kept
            // verbatim.
            mJoinClause = joinClause == null ? "" : joinClause.toString();
            mJoinColumn = joinColumn;
            // Fails the check when a non-LINK column is given; a null column passes and is
            // resolved later.
            ZDek.CHECK(joinColumn == null || joinColumn.getValueType() == ValueType.LINK);
        }
        //----------------------------------------------------------------------------------
        // Constructor
        //----------------------------------------------------------------------------------
        public Join( JoinType joinType, Model.Column column, Node whereClause)
        {
            // Column only: addJoin looks for a selector in the query that holds either end of the
            // column and joins the other end.
            initialize(joinType, null, null, column, null, nullNode, whereClause);
        }

        public Join(JoinType joinType, Model.Column column)
        {
            // Same as the three-argument column constructor, with an empty where clause.
            initialize(joinType, null, null, column, null, nullNode, nullNode);
        }
        //----------------------------------------------------------------------------------
        // Constructor for join from current table's column
        //----------------------------------------------------------------------------------
        public Join(JoinType joinType, Model.Column column, String aliasName)
        {
            // The alias is stored, and addJoin applies it to the selector it creates for the table
            // reached through the column.
            initialize(joinType, null, null, column, aliasName, nullNode, nullNode);
        }

        //----------------------------------------------------------------------------------
        // Constructor for join from current table
        //----------------------------------------------------------------------------------
        public Join(JoinType joinType, Selector selector, Node whereClause)
        {
            // Selector only: addJoin searches for a link between this table and a table already in
            // the query, trying back links first.
            initialize(joinType, null, selector, null, null, nullNode, whereClause);
        }

        public Join(JoinType joinType, Selector selector)
        {
            // Selector-only join without a where clause.
            initialize(joinType, null, selector, null, null, nullNode, nullNode);
        }

        //----------------------------------------------------------------------------------
        // Constructor for join from left column to right selector
        //----------------------------------------------------------------------------------
        public Join(JoinType joinType,
                    Model.Column column,
                    Selector selector,
                    Node whereClause)
        {
            // Column and selector: addJoin takes the column's other end as the left table, found
            // among the tables already in the query.
            initialize(joinType, null, selector, column, null, nullNode, whereClause);
        }
        public Join(JoinType joinType,
                    Model.Column column,
                    Selector selector)
        {
            // Column and selector join without a where clause.
            initialize(joinType, null, selector, column, null, nullNode, nullNode);
        }

        //----------------------------------------------------------------------------------
        // Constructor for join across selectors
        //----------------------------------------------------------------------------------
        public Join(JoinType joinType, Selector left, Node joinClause, Selector right, Node whereClause)
        {
            // An explicit, non-empty join clause is used verbatim as the ON text. Only a void
            // clause triggers generation from the two selectors.
            initialize( joinType, left, right, null, null, joinClause, whereClause);
        }

        public Join(JoinType joinType, Selector left, Node joinClause, Selector right)
        {
            // Explicit clause between two selectors, with no where clause.
            initialize( joinType, left, right, null, null, joinClause, nullNode);
        }

        //----------------------------------------------------------------------------------
        // Constructor for join across selectors
        //----------------------------------------------------------------------------------
        public Join(JoinType joinType, Selector left, Selector right, Node whereClause)
        {
            // Left and right selectors without a clause: addJoin finds the link column with
            // findLinkColumn if none is given, and then builds the ON text.
            initialize( joinType, left, right, null, null, nullNode, whereClause);
        }

        public Join(JoinType joinType, Selector left, Selector right)
        {
            // Two selectors, no clause and no where clause.
            initialize( joinType, left, right, null, null, nullNode, nullNode);
        }

        //----------------------------------------------------------------------------------
        // Set inner join for join as per column
        //----------------------------------------------------------------------------------
        public static Join inner(Selector selector,
                                 Node joinClause,
                                 Selector selectorJoin,
                                 Node whereClause)
        {
            // Renders as "JOIN" in the FROM text.
            return new Join(JoinType.INNER_JOIN, selector, joinClause, selectorJoin, whereClause);
        }
        public static Join inner(Selector selector,
                                 Node joinClause,
                                 Selector selectorJoin)
        {
            // Passes null where the other variants pass nullNode; initialize turns both into "".
            return new Join(JoinType.INNER_JOIN, selector, joinClause, selectorJoin, null);
        }
        //----------------------------------------------------------------------------------
        // Set inner join for join as per column
        //----------------------------------------------------------------------------------
        public static Join inner(Model.Column column,
                                 Selector selectorJoin,
                                 Node whereClause)
        {
            // Joins the selector's table through the given link column; the other end of the
            // column must already be in the query.
            return new Join( JoinType.INNER_JOIN, column, selectorJoin, whereClause);
        }
        public static Join inner(Model.Column column,
                                 Selector selectorJoin)
        {
            // Same as above, without a where clause.
            return new Join( JoinType.INNER_JOIN, column, selectorJoin, null);
        }
        //----------------------------------------------------------------------------------
        // Set inner join for join per column
        //----------------------------------------------------------------------------------
        public static Join inner(Selector selector,
                                 Selector selectorJoin,
                                 Node whereClause)
        {
            // Left and joined selectors are both given; the link column between their tables is
            // looked up when the join is added.
            return new Join( JoinType.INNER_JOIN, selector, selectorJoin, whereClause);
        }
        public static Join inner(Selector selector,
                                 Selector selectorJoin)
        {
            // Two-selector inner join without a where clause.
            return new Join( JoinType.INNER_JOIN, selector, selectorJoin, null);
        }

        //----------------------------------------------------------------------------------
        // Set inner join for join from current selector
        //----------------------------------------------------------------------------------
        public static Join inner( Selector selector, Node whereClause)
        {
            // The joined table's link to the query is found by findJoinToTable when the join is
            // added.
            return new Join(JoinType.INNER_JOIN, selector, whereClause);
        }
        public static Join inner( Selector selector)
        {
            // Selector-only inner join; the where clause is empty.
            return new Join( JoinType.INNER_JOIN, selector, nullNode);
        }
        //----------------------------------------------------------------------------------
        // Set inner join for join from current table
        //----------------------------------------------------------------------------------
        public static Join inner( Model.Column column, Node whereClause)
        {
            // The table on the far side of the column is joined; with logical deletion on that
            // table, addJoin throws.
            return new Join( JoinType.INNER_JOIN, column, whereClause);
        }
        public static Join inner( Model.Column column)
        {
            // Column-only inner join with no where clause.
            return new Join( JoinType.INNER_JOIN, column, nullNode);
        }
        //----------------------------------------------------------------------------------
        // Set inner join for join from current table's column
        //----------------------------------------------------------------------------------
        public static Join inner( Model.Column column, String asName)
        {
            // The alias names the table reached through the column in the generated FROM and ON
            // text.
            return new Join( JoinType.INNER_JOIN, column, asName);
        }

        //----------------------------------------------------------------------------------
        // Set right-outer join for join as per column
        //----------------------------------------------------------------------------------
        public static Join rightOuter(Selector selector,
                                      Node joinClause,
                                      Selector selectorJoin,
                                      Node whereClause)
        {
            // Renders as "RIGHT OUTER JOIN", unless an id filter list is set on the join, in which
            // case "JOIN" is used.
            return new Join(JoinType.RIGHT_OUTER_JOIN, selector, joinClause, selectorJoin, whereClause);
        }
        public static Join rightOuter(Selector selector,
                                      Node joinClause,
                                      Selector selectorJoin)
        {
            // Explicit-clause right outer join without a where clause.
            return new Join(JoinType.RIGHT_OUTER_JOIN, selector, joinClause, selectorJoin, nullNode);
        }
        //----------------------------------------------------------------------------------
        // Set right-outer join for join as per column
        //----------------------------------------------------------------------------------
        public static Join rightOuter(Model.Column column,
                                      Selector selectorJoin,
                                      Node whereClause)
        {
            // Right outer join through a link column to the given selector.
            return new Join( JoinType.RIGHT_OUTER_JOIN, column, selectorJoin, whereClause);
        }
        public static Join rightOuter(Model.Column column,
                                      Selector selectorJoin)
        {
            // Column and selector, no where clause.
            return new Join( JoinType.RIGHT_OUTER_JOIN, column, selectorJoin, nullNode);
        }
        //----------------------------------------------------------------------------------
        // Set right-outer join for join as per column
        //----------------------------------------------------------------------------------
        public static Join rightOuter(Selector selector,
                                      Selector selectorJoin,
                                      Node whereClause)
        {
            // Two selectors; the link column is found when the join is added.
            return new Join( JoinType.RIGHT_OUTER_JOIN, selector, selectorJoin, whereClause);
        }
        public static Join rightOuter(Selector selector,
                                      Selector selectorJoin)
        {
            // Two selectors, no where clause.
            return new Join( JoinType.RIGHT_OUTER_JOIN, selector, selectorJoin, nullNode);
        }

        //----------------------------------------------------------------------------------
        // Set right-outer join for join from current selector
        //----------------------------------------------------------------------------------
        public static Join rightOuter( Selector selector, Node whereClause)
        {
            // Selector only; the link to an existing table is found when the join is added.
            return new Join(JoinType.RIGHT_OUTER_JOIN, selector, whereClause);
        }
        public static Join rightOuter( Selector selector)
        {
            // Selector only, no where clause.
            return new Join( JoinType.RIGHT_OUTER_JOIN, selector, nullNode);
        }
        //----------------------------------------------------------------------------------
        // Set right-outer join for join from current table
        //----------------------------------------------------------------------------------
        public static Join rightOuter( Model.Column column, Node whereClause)
        {
            // Column only; the joined table must not use logical deletion.
            return new Join( JoinType.RIGHT_OUTER_JOIN, column, whereClause);
        }
        public static Join rightOuter( Model.Column column)
        {
            // Column only, no where clause.
            return new Join( JoinType.RIGHT_OUTER_JOIN, column, nullNode);
        }
        //----------------------------------------------------------------------------------
        // Set right-outer join for join from current table's column
        //----------------------------------------------------------------------------------
        public static Join rightOuter( Model.Column column, String asName)
        {
            // Column with an alias for the table reached through it.
            return new Join( JoinType.RIGHT_OUTER_JOIN, column, asName);
        }

        //----------------------------------------------------------------------------------
        // Set left-outer join for join as per column
        //----------------------------------------------------------------------------------
        public static Join leftOuter(Selector selector,
                                     Node joinClause,
                                     Selector selectorJoin,
                                     Node whereClause)
        {
            // Renders as "LEFT OUTER JOIN" unless an id filter list forces "JOIN".
            return new Join(JoinType.LEFT_OUTER_JOIN, selector, joinClause, selectorJoin, whereClause);
        }
        public static Join leftOuter(Selector selector,
                                     Node joinClause,
                                     Selector selectorJoin)
        {
            // Explicit-clause left outer join without a where clause.
            return new Join(JoinType.LEFT_OUTER_JOIN, selector, joinClause, selectorJoin, nullNode);
        }
        //----------------------------------------------------------------------------------
        // Set left-outer join for join as per column
        //----------------------------------------------------------------------------------
        public static Join leftOuter( Model.Column column,
                                      Selector selectorJoin,
                                      Node whereClause)
        {
            // Left outer join through a link column to the given selector.
            return new Join( JoinType.LEFT_OUTER_JOIN, column, selectorJoin, whereClause);
        }
        public static Join leftOuter( Model.Column column,
                                      Selector selectorJoin)
        {
            // Column and selector, no where clause.
            return new Join( JoinType.LEFT_OUTER_JOIN, column, selectorJoin, nullNode);
        }
        //----------------------------------------------------------------------------------
        // Set left-outer join for join as per column
        //----------------------------------------------------------------------------------
        public static Join leftOuter( Selector selector,
                                      Selector selectorJoin,
                                      Node whereClause)
        {
            // Two selectors; the link column is looked up when the join is added.
            return new Join( JoinType.LEFT_OUTER_JOIN, selector, selectorJoin, whereClause);
        }
        public static Join leftOuter( Selector selector,
                                      Selector selectorJoin)
        {
            // Two selectors, no where clause.
            return new Join( JoinType.LEFT_OUTER_JOIN, selector, selectorJoin, nullNode);
        }
        //----------------------------------------------------------------------------------
        // Set left-outer join for join from current selector
        //----------------------------------------------------------------------------------
        public static Join leftOuter( Selector selector, Node whereClause)
        {
            // Selector only; the link to an existing table is found when the join is added.
            return new Join(JoinType.LEFT_OUTER_JOIN, selector, whereClause);
        }
        public static Join leftOuter( Selector selector)
        {
            // Selector only, no where clause.
            return new Join( JoinType.LEFT_OUTER_JOIN, selector, nullNode);
        }
        //----------------------------------------------------------------------------------
        // Set left-outer join for join from current table
        //----------------------------------------------------------------------------------
        public static Join leftOuter( Model.Column column, Node whereClause)
        {
            // Column only; the joined table must not use logical deletion.
            return new Join( JoinType.LEFT_OUTER_JOIN, column, whereClause);
        }
        public static Join leftOuter( Model.Column column)
        {
            // Column only, no where clause.
            return new Join( JoinType.LEFT_OUTER_JOIN, column, nullNode);
        }
        //----------------------------------------------------------------------------------
        // Set left-outer join for join from current table's column
        //----------------------------------------------------------------------------------
        public static Join leftOuter( Model.Column column, String asName)
        {
            // Column with an alias for the table reached through it.
            return new Join( JoinType.LEFT_OUTER_JOIN, column, asName);
        }

        //----------------------------------------------------------------------------------
        // Set seq join for join as per column
        //----------------------------------------------------------------------------------
        public static Join split(Selector selector,
                                 Node joinClause,
                                 Selector selectorJoin,
                                 Node whereClause)
        {
            // SEQ_JOIN: getSqlSelectList ends the current SELECT before this join and starts a new
            // one with this table's columns, while the FROM text writes the join as "LEFT OUTER
            // JOIN".
            return new Join(JoinType.SEQ_JOIN, selector, joinClause, selectorJoin, whereClause);
        }
        public static Join split(Selector selector,
                                 Node joinClause,
                                 Selector selectorJoin)
        {
            // Explicit-clause split without a where clause.
            return new Join(JoinType.SEQ_JOIN, selector, joinClause, selectorJoin, nullNode);
        }
        //----------------------------------------------------------------------------------
        // Set seq join for join as per column
        //----------------------------------------------------------------------------------
        public static Join split( Model.Column column,
                                  Selector selectorJoin,
                                  Node whereClause)
        {
            // Split through a link column to the given selector.
            return new Join( JoinType.SEQ_JOIN, column, selectorJoin, whereClause);
        }
        public static Join split( Model.Column column,
                                  Selector selectorJoin)
        {
            // Column and selector split, no where clause.
            return new Join( JoinType.SEQ_JOIN, column, selectorJoin, nullNode);
        }
        //----------------------------------------------------------------------------------
        // Set seq join for join as per column
        //----------------------------------------------------------------------------------
        public static Join split(Selector selector,
                                 Selector selectorJoin,
                                 Node whereClause)
        {
            // Two-selector split; the link column is looked up when the join is added.
            return new Join( JoinType.SEQ_JOIN, selector, selectorJoin, whereClause);
        }
        public static Join split(Selector selector,
                                 Selector selectorJoin)
        {
            // Two-selector split, no where clause.
            return new Join( JoinType.SEQ_JOIN, selector, selectorJoin, nullNode);
        }
        //----------------------------------------------------------------------------------
        // Set seq join for join from current selector
        //----------------------------------------------------------------------------------
        public static Join split( Selector selector, Node whereClause)
        {
            // Selector-only split; the link to an existing table is found by findJoinToTable.
            return new Join(JoinType.SEQ_JOIN, selector, whereClause);
        }
        public static Join split( Selector selector)
        {
            // Selector-only split, no where clause.
            return new Join( JoinType.SEQ_JOIN, selector, nullNode);
        }
        //----------------------------------------------------------------------------------
        // Set seq join for join from current table
        //----------------------------------------------------------------------------------
        public static Join split( Model.Column column, Node whereClause)
        {
            // Column-only split; the joined table must not use logical deletion.
            return new Join( JoinType.SEQ_JOIN, column, whereClause);
        }
        public static Join split( Model.Column column)
        {
            // Column-only split, no where clause.
            return new Join( JoinType.SEQ_JOIN, column, nullNode);
        }
        //----------------------------------------------------------------------------------
        // Set seq join for join from current table's column
        //----------------------------------------------------------------------------------
        public static Join split( Model.Column column, String asName)
        {
            // Column split with an alias for the table reached through the column.
            return new Join( JoinType.SEQ_JOIN, column, asName);
        }
    };

    //======================================================================================
    // JoinType
    //======================================================================================
    public enum JoinType
    {
        /**
         * Rendering and describing a query both throw an AssertionError on a join of this type.
         */
        NO_JOIN,
        INNER_JOIN,
        LEFT_OUTER_JOIN,
        RIGHT_OUTER_JOIN,
        /**
         * Marks a join that starts a new SELECT statement; see getSqlSelectList and
         * getSelectDescriptionList.
         */
        SEQ_JOIN
    }

    //======================================================================================
    // Query
    //======================================================================================
    public static class Query extends QueryData
    {
        // Data for Join clause
        private LinkedList<Join> mJoinList = new LinkedList<>();

        // Data for Query (special to Query which is not valid for Join)
        // Order By Clause
        private boolean mIsForUpdate = false;
        /**
         * Zero or less means no TOP clause; a positive value n renders "TOP n " right after SELECT
         * (and after DISTINCT).
         */
        private int mMaxRows = 0;
        /**
         * When set, " DISTINCT " is written right after SELECT; no shown member clears it.
         */
        private boolean mRequiresDistinctResult = false;
        /**
         * When set, every statement selects "COUNT(*)" in place of its columns and drops its ORDER
         * BY text.
         */
        private boolean mRequiresRowCount = false;
        /**
         * Null means no ordering. setOrderBy appends to it, and setting NONE or giving no columns
         * resets it to null.
         */
        private LinkedList<OrderColumn> mOrderList = null;

        // Pagination clause
        private boolean mHasPagination = false;
        /**
         * Row offset written after OFFSET; meaningful only while mHasPagination is true.
         */
        private long mPaginationFirstRow;
        /**
         * Row count written after FETCH NEXT.
         */
        private long mPaginationRowCount;

        /**
         * When true, the ORDER BY uses the root PK followed by each join's PK, instead of
         * mOrderList; setOrderBy resets it to false.
         */
        private boolean mOrderByPK = false;

        //----------------------------------------------------------------------------------
        // Constructor
        //----------------------------------------------------------------------------------
        public Query(Sql.Selector selector, Sql.Node whereClause, Join ... joinArray)
        {
            // Joins are resolved in array order against the root and the joins before them, so a
            // join must come after the join that brings in the table it links to.
            mSelector = selector;
            mWhereClause = whereClause == null ? "" : whereClause.toString(); // Select

            // Joins
            addJoins(joinArray);
        }

        //----------------------------------------------------------------------------------
        // addJoin
        //----------------------------------------------------------------------------------
        public void addJoin(Join join)
        {
            // Three cases. No selector: the join came from a column alone. Selector without a
            // clause: the clause is generated. Selector with a clause: the clause is kept as
            // given.
            if (join.mSelector == null)
            {
                // Join on join/column.
                assert join.mJoinColumn != null;
                // findJoinTables checks the root first and then each join, and stops at the first
                // selector holding either end of the column. That selector becomes the left side,
                // and the other end becomes the joined table.
                Reference<Selector> selectorRef = new Reference<>();
                Reference<Model.Table> tableRef = new Reference<>();
                if (!findJoinTables(join.mJoinColumn, selectorRef, tableRef)) throw new AssertionError();
                // An alias-less or aliased Selector built here would never exclude deleted rows,
                // so tables with logical deletion are refused on this path.
                if (tableRef.mValue.hasLogicalDeletion())
                {
                    // With logical deletion the table must be given by an explicit selector,
                    // since it cannot be told whether deleted rows are to be excluded.
                    throw new AssertionError(ZTechnicalMessage.
                            message( "Cannot tell if should exclude logically deleted rows for table " +
                                            "\"%s\"", tableRef.mValue.getNameWithModel()));
                }
                // The new selector covers the whole table, does not exclude deleted rows, and uses
                // the join's alias if one was given.
                Selector selector =  join.mAlias == null? new Selector(tableRef.mValue):
                                                         new Selector(tableRef.mValue, join.mAlias);
                join.mSelector = selector;

                // The left table is the selector found in the query, so the ON clause generated
                // below refers to its name or alias.
                join.mLeftTable = selectorRef.mValue;
            }
            else if (join.mJoinClause.isEmpty())
            {
                // Reached only with a selector and an empty join clause. What was given decides
                // how the missing left table, column and clause are filled in.
                boolean hasLeftTable = join.mLeftTable != null;
                boolean hasJoinColumn = join.mJoinColumn != null;

                if (!hasLeftTable)
                {
                    if (!hasJoinColumn)
                    {
                        // Find a link column between the joined table and a table already in the query
                        Model.Table table = join.mSelector.getTable();

                        // findJoinToTable tries the table's back links first and then its own link
                        // columns. A CHECK failure here means no table in the query is linked to
                        // the joined table.
                        Reference<Model.Column> columnRef = new Reference<>();
                        Reference<Selector> selectorRef = new Reference<>();
                        ZDek.CHECK(findJoinToTable(table, columnRef, selectorRef));
                        join.mLeftTable = selectorRef.mValue;

                        // Build join clause on Join's column and left table
                        join.mJoinColumn = columnRef.mValue;
                        join.mJoinClause = getJoinClause(selectorRef.mValue, join.mSelector, columnRef.mValue);
                    }
                    else // join column given, resolve left table
                    {
                        // The left table is the end of the column that is not the joined table.
                        // findTable picks the first selector in the query, root first, on that
                        // table.
                        Reference<Selector> newSelectorRef = new Reference<>();
                        assert join.mJoinColumn.getValueType() == ValueType.LINK;

                        // The left table is the other end of the join column
                        if (join.mJoinColumn.getTable() ==  join.mSelector.getTable())
                             ZDek.CHECK(findTable(join.mJoinColumn.getLinkTargetTable(), newSelectorRef));
                        else ZDek.CHECK(findTable(join.mJoinColumn.getTable(), newSelectorRef));
                        join.mLeftTable = newSelectorRef.mValue;

                        // Auto-generate join clause to the other table
                        join.mJoinClause = getJoinClause(newSelectorRef.mValue, join.mSelector, join.mJoinColumn);
                    }
                }
                else // has left table
                {
                    // With a left table but no column, findLinkColumn supplies one and throws when
                    // the two tables are not linked.
                    if (!hasJoinColumn)
                    {
                        join.mJoinColumn = findLinkColumn(join.mLeftTable.getTable(), join.mSelector.getTable());
                    }
                    join.mJoinClause = getJoinClause(join.mLeftTable, join.mSelector, join.mJoinColumn);
                }
            }
            // From here on, every join has both sides resolved, whichever path it took.
            assert join.mSelector != null;
            assert join.mLeftTable != null;
            assert join.mJoinColumn != null || join.mJoinClause != null;

            // Build join clause if not yet built
            if (ZUtil.isVoid(join.mJoinClause))
            {
                // Covers the column-only path, which fills both selectors but never builds the ON
                // text.
                join.mJoinClause = getJoinClause(join.mLeftTable, join.mSelector, join.mJoinColumn);
                assert join.mJoinClause != null;
            }

            // Add join to end of join list
            mJoinList.addLast(join);
        }

        //----------------------------------------------------------------------------------
        // addJoins
        //----------------------------------------------------------------------------------
        public void addJoins(Join ... joins)
        {
            // Order matters: each join is resolved against the joins already added.
            for ( Join join: joins) addJoin(join);
        }

        //----------------------------------------------------------------------------------
        // removeOrderClause
        //----------------------------------------------------------------------------------
        public void removeOrderClause()
        {
            // Also turns off pagination, because setOrderBy with NONE clears it.
            setOrderBy(OrderType.NONE);
        }

        //----------------------------------------------------------------------------------
        // setForUpdate
        //----------------------------------------------------------------------------------
        public void setForUpdate()
        {
            // Appends " FOR UPDATE" at the end of every generated statement.
            mIsForUpdate = true;
        }

        //----------------------------------------------------------------------------------
        // setOrderBy
        //----------------------------------------------------------------------------------
        public void setOrderBy(OrderType type, Model.Column ... columns)
        {
            // Ordering by the columns' model-qualified names, with no alias prefix.
            setOrderBy(null, type, columns);
        }

        //----------------------------------------------------------------------------------
        // setOrderBy
        // Without columns or with type NONE, the ordering and pagination are removed.
        //----------------------------------------------------------------------------------
        public void setOrderBy( String tableSubsetAlias, OrderType type, Model.Column ... columns)
        {
            // Calls accumulate. setOrderBy(ASC, a) followed by setOrderBy(DESC, b) yields "<a>
            // ASC, <b> DESC". Passing NONE together with columns fails the assert.
            mOrderByPK = false;
            assert type != OrderType.NONE || columns.length == 0;
            if (columns.length == 0 || type == OrderType.NONE)
            {
                mOrderList = null;
                // Pagination is rendered inside the ORDER BY text, so it is dropped together with
                // the ordering.
                mHasPagination = false; // must be contained in the order by clause
            }
            else
            {
                // The list is created only when the first ordering is added, so null keeps meaning
                // "no ordering".
                if (mOrderList == null) mOrderList = new LinkedList<>();

                if (tableSubsetAlias == null)
                {
                    for (Model.Column column:columns)
                    {
                        OrderColumn orderColumn = new OrderColumn(column, type);
                        mOrderList.addLast(orderColumn);
                    }
                }
                else
                {
                    // Columns are prefixed with the table alias name
                    for (Model.Column column:columns)
                    {
                        // With an alias, the column is written as "<alias>.<bare name>" instead of
                        // its model-qualified name.
                        OrderColumn orderColumn = new OrderColumn(tableSubsetAlias, column, type);
                        mOrderList.addLast(orderColumn);
                    }
                }
            }
        }

        //----------------------------------------------------------------------------------
        // setPagination
        //----------------------------------------------------------------------------------
        public void setPagination(long firstRow, long numberOfRows)
        {
            // Pagination requires ORDER BY clause
            if (mOrderList == null || mOrderList.isEmpty()) throw new AssertionError("In a query, pagination cannot be used without ORDER BY");
            // Requires an ordering to exist at call time. Example: setPagination(20, 10) appends "
            // OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY" after the ORDER BY columns.
            mHasPagination = true;
            mPaginationFirstRow = firstRow;
            mPaginationRowCount = numberOfRows;
        }

        //----------------------------------------------------------------------------------
        // setMaxRows
        //----------------------------------------------------------------------------------
        public void setMaxRows(int maxRows)
        {
            // Applies to every statement in the select list, including the statements started by
            // SEQ joins.
            mMaxRows = maxRows;
        }

        //----------------------------------------------------------------------------------
        // getMaxRows
        //----------------------------------------------------------------------------------
        public int getMaxRows()
        {
            return mMaxRows;
        }
        //----------------------------------------------------------------------------------
        // setDistinct
        //----------------------------------------------------------------------------------
        public void setDistinct()
    {
        // Applies to every statement generated for this query.
        mRequiresDistinctResult = true;
    }

        public boolean requiresDistinct()
        {
            // Reports the flag set by setDistinct.
            return mRequiresDistinctResult;
        }

        //----------------------------------------------------------------------------------
        // setRowCount
        //----------------------------------------------------------------------------------
        public void setRowCount()
        {
            // Replaces the selected columns with COUNT(*) and removes the ordering in
            // addSelecttoSelectList.
            mRequiresRowCount = true;
        }

        //----------------------------------------------------------------------------------
        // getSqlSelect
        // Only valid when the query results in a single Select statement.
        //----------------------------------------------------------------------------------
        public String getSqlSelect()
        {
            // getSqlSelectList always adds a final statement, so removeFirst has something to
            // remove. The second CHECK fails when any SEQ join produced extra statements.
            LinkedList<String> list = getSqlSelectList();
            String query = list.removeFirst();
            ZDek.CHECK(query != null);
            String sqlSelect = query;
            ZDek.CHECK(list.isEmpty());
            return sqlSelect;
        }

        //----------------------------------------------------------------------------------
        // getSqlSelectList
        //----------------------------------------------------------------------------------
        public LinkedList<String> getSqlSelectList()
        {
            // root table
            String tableNameOnTable = mSelector.getNameWithModel();
            // Root columns are prefixed with the root's alias if set, otherwise with its
            // model-qualified name.
            String tableColumns = getColumnsString(mSelector, tableNameOnTable);
            // Used only when ordering by primary keys.
            String pkOnTable = tableNameOnTable + "." + mSelector.getTable().getPKColumn().getName();

            // From clause without joins
            StringBuilder from = new StringBuilder(getNameWithModelAndLogicalDeletionFlag(mSelector));
            // FROM starts with the table name plus its deletion flag. With an alias "a" this
            // becomes "<table><flag> AS a", and every later reference uses "a".
            if (mSelector.isAlias()) appendClause(from, "AS", mSelector.getNameWithModel());

            // Where clause on the root prefix
            String whereClauseOnTable = getWhereClauseWithExtraFilters();

            // Order Clause with pk on root prefix
            StringBuilder orderClause = new StringBuilder();

            // Column list
            StringBuilder columnList = new StringBuilder(tableColumns);

            // Build order clause
            if (mOrderByPK) orderClause.append(pkOnTable);

            // One entry per generated SELECT statement: one for each SEQ join, plus the final
            // statement.
            LinkedList<String> list = new LinkedList<>();

            // Join
            boolean startSeqmentedPath = false;
            // Saved once, at the first SEQ join, and reused to cut FROM back at every later split.
            int fromLengthAtSplit = 0;
            // The root where clause is the same for every statement; it is saved here and restored
            // at each split.
            String whereClauseAtSplit = null;
            // Names of the tables joined into the FROM text since it was last cut back
            LinkedList<String> joinedSinceSplit = new LinkedList<>();

            // Example: root R, inner A, split B linked to R, inner C. Statement 1 selects R and A
            // columns from "R JOIN A ON ...". Statement 2 selects B and C columns, and its FROM
            // still contains R and A, followed by "LEFT OUTER JOIN B ... JOIN C ...".
            for (Join join: mJoinList)
            {
                // The alias when set, so the column list, the PK order and the split bookkeeping
                // all use the same name.
                String tableNameOnSelector = join.mSelector.getNameWithModel();
                String tableColumnsOnSelector = getColumnsString(join.mSelector, tableNameOnSelector);
                String pkOnSelector = tableNameOnSelector
                        + "." + join.mSelector.getTable().getPKColumn().getName();

                // Collect columns for selects
                switch (join.mJoinType)
                {
                    // NO_JOIN is not rendered; reaching it throws.
                    case NO_JOIN:
                    {
                        throw new AssertionError();
                    }

                    case SEQ_JOIN:
                    {
                        // A SEQ join terminates the current select statement and starts a new one
                        if (!startSeqmentedPath)
                        {
                            // The FROM length is saved only at the first SEQ join. Joins added
                            // before it therefore stay in every later select, despite the comment
                            // below. Joins added between two SEQ joins are cut off at the next
                            // split, unless that split links to one of them.
                            startSeqmentedPath = true;
                            // Tables joined before the first split are not tracked from here on;
                            // they stay in FROM because the saved length already includes them.
                            joinedSinceSplit.clear();

                            // Save offset of the root From clause
                            fromLengthAtSplit = from.length();

                            // Save the root where clause, to restore it for each new select
                            whereClauseAtSplit = whereClauseOnTable;
                        }

                        // Adding an entry to select list
                        addSelecttoSelectList(list,
                                columnList.toString(),
                                from.toString(),
                                whereClauseOnTable,
                                orderClause.toString());

                        // Reset column list to only columns for the table on joins target selector
                        columnList.setLength(0);
                        // The new statement starts with only the split table's columns; the root
                        // and earlier columns are not repeated.
                        columnList.append(tableColumnsOnSelector);

                        // The from clause shall not extend beyond the root table
                        if (join.mLeftTable == null || !joinedSinceSplit.contains(join.mLeftTable.getNameWithModel()))
                        {
                            // When the split links to a table joined since the last split, FROM is
                            // kept whole, so its ON clause can still refer to that table;
                            // otherwise FROM is cut back to the saved length.
                            from.setLength(fromLengthAtSplit);
                            // After a cut, the names are forgotten together with the FROM text
                            // they were tracked for.
                            joinedSinceSplit.clear();
                        }

                        // Reset where clause
                        whereClauseOnTable = whereClauseAtSplit;

                        // Reset order clause without any order
                        orderClause.setLength(0);
                        // The PK ordering restarts from this point; the final ORDER BY block
                        // asserts that no split occurred.
                        break;
                    }

                    default:
                    {
                        // The joined table's columns are added to the ongoing select statement.
                        if (columnList.length() > 0) columnList.append(',');
                        // Joined columns are added with a bare "," between tables, while
                        // getColumnsString separates columns within one table with ", ".
                        columnList.append(tableColumnsOnSelector);
                        break;
                    }
                }

                // With PK ordering on, each join's PK is appended in join order; after a split the
                // list restarts with the split table's PK.
                if (mOrderByPK && !pkOnSelector.isEmpty())
                {
                    if (orderClause.length() > 0) orderClause.append(',');
                    orderClause.append(pkOnSelector);
                }

                // Join clause on from clause
                String joinName;
                // A non-null id filter list forces a plain JOIN whatever the join type, so an
                // outer or SEQ join with ids renders as an inner join. An empty list counts as
                // well.
                if (join.mIdsToFilterOn != null) joinName = "JOIN";
                else
                {
                    switch (join.mJoinType)
                    {
                        // A SEQ join is written as a left outer join, so the rows of the earlier
                        // tables remain when the split table has no matching row.
                        case SEQ_JOIN:
                        case LEFT_OUTER_JOIN:
                            joinName = "LEFT OUTER JOIN";
                            break;
                        case INNER_JOIN:
                            joinName = "JOIN";
                            break;
                        case RIGHT_OUTER_JOIN:
                            joinName = "RIGHT OUTER JOIN";
                            break;
                        default:
                            throw new AssertionError();
                    }
                }
                // The joined table carries the same "!" or "*" flag as the root when it has
                // logical deletion.
                appendClause(from, joinName, getNameWithModelAndLogicalDeletionFlag(join.mSelector));
                if (join.mSelector.isAlias()) appendClause(from, "AS", join.mSelector.getNameWithModel());
                // The ON text is the join clause generated or supplied in addJoin.
                appendClause(from, "ON", join.mJoinClause);

                // Where clause on join clause
                String whereClause = join.getWhereClauseWithExtraFilters();
                // A join's where clause, including its id filters, is ANDed into the ON condition
                // rather than into WHERE, so for outer joins it restricts which rows match, not
                // which root rows are kept.
                if (!ZUtil.isVoid(whereClause)) appendClause(from, "AND","(", whereClause, ")");
                // Records the name (or alias) for the split check that decides whether FROM is cut
                // back.
                joinedSinceSplit.add(tableNameOnSelector);
            }

            // Add order by
            if (!mOrderByPK && mOrderList != null)
            {
                // Ordering is not supported together with SEQ joins
                assert !startSeqmentedPath;

                // Divider after pk order or nothing
                String divider = "";

                // Generate order clause
                for (OrderColumn orderColumn:mOrderList)
                {
                    // The divider is empty before the first column and ", " afterwards.
                    orderClause.append(divider);

                    if (orderColumn.mTableAlias == null)
                    {
                        // Without an alias, the column is written model-qualified, as getAsString
                        // does.
                        orderClause.append(orderColumn.mColumn.getNameWithModel());
                    }
                    else orderClause.append(orderColumn.mTableAlias + "." + orderColumn.mColumn.getName());

                    // Any type other than ASC is written as DESC; NONE never reaches the list,
                    // because setOrderBy clears the list instead.
                    orderClause.append(orderColumn.mOrderType == OrderType.ASC ? " ASC" : " DESC");
                    divider = ", ";
                }
                // Pagination text is appended to the ORDER BY text, so it appears only when an
                // ordering exists.
                if (mHasPagination)
                {
                    orderClause.append(String.format(" OFFSET %d ROWS FETCH NEXT %d ROWS ONLY",
                            mPaginationFirstRow, mPaginationRowCount));
                }
            }

            // Into returned list
            addSelecttoSelectList(list,
                    columnList.toString(),
                    from.toString(),
                    whereClauseOnTable,
                    orderClause.toString());

            // Contains at least the final statement, and one more for each SEQ join.
            return list;
        }

        //----------------------------------------------------------------------------------
        // getSqlSelectListWithoutOrder
        //----------------------------------------------------------------------------------
        public LinkedList<String> getSqlSelectListWithoutOrder()
        {
            // Clears the ordering and pagination on the query itself, so later calls to
            // getSqlSelectList are unordered too.
            setOrderBy(OrderType.NONE);
            return getSqlSelectList();
        }

        //----------------------------------------------------------------------------------
        // encode
        // The extra id filters are not encoded.
        //----------------------------------------------------------------------------------
        public String encode()
        {
            // The format is selector, ':', where clause, ':', join count, and then ':' plus each
            // encoded join. Max rows, ordering, pagination, distinct, count, for-update and id
            // filters are not written.
            StringBuilder sb = new StringBuilder();
            encode(sb);
            return sb.toString();
        }

        //----------------------------------------------------------------------------------
        // encode
        //----------------------------------------------------------------------------------
        public void encode(StringBuilder sb)
        {
            // decode reads the parts in this same order, so the two methods must change together.
            encodeSelector(sb, mSelector);
            sb.append(':');
            // Written with getSqlString and read back by ValueParser.getString; an empty where
            // clause decodes to a query with no where clause.
            sb.append(ValueParser.getSqlString(mWhereClause));
            sb.append(':');
            // The count lets decode know how many ':'-separated joins follow.
            sb.append(ValueParser.getSqlLong(mJoinList.size()));
            for (Join join:mJoinList)
            {
                sb.append(':');
                encodeJoin(sb, join);
            }
        }

        //----------------------------------------------------------------------------------
        // getNameWithModelAndLogicalDeletionFlag
        //----------------------------------------------------------------------------------
        private static String getNameWithModelAndLogicalDeletionFlag(Selector select)
        {
            // A table with logical deletion gets "!" appended when deleted rows are excluded and
            // "*" otherwise; other tables keep their plain model-qualified name.
            String name = select.getTable().getNameWithModel();
            if (select.getTable().hasLogicalDeletion())
            {
                name += select.excludeDeleted()? "!": "*";
            }
            return name;
        }

        //----------------------------------------------------------------------------------
        // getSeparator
        //----------------------------------------------------------------------------------
        private static void getSeparator(Lexer lexer, char separator) throws Exception
        {
            // Check that lexer is on the separator
            int chr = lexer.getCurrentChar();
            // The check is only an assert, so with assertions disabled the current character is
            // consumed whatever it is.
            assert chr == separator;

            // Eat the separator
            lexer.consumeCurrentChar();
        }

        //----------------------------------------------------------------------------------
        // decode
        //----------------------------------------------------------------------------------
        public static Query decode(String encodedString) throws Exception
        {
            // try-with-resources closes the Reader once decoding has finished or thrown.
            try ( Reader reader = new Reader(new StringInputCharStream(encodedString)))
            {
                Lexer lexer = new Lexer(reader);
                lexer.setComputeTokenValue(true);
                return decode(lexer);
            }
        }

        //----------------------------------------------------------------------------------
        // decode
        //----------------------------------------------------------------------------------
        public static Query decode(Lexer lexer) throws Exception
        {
            // Reads the exact layout written by encode: selector, where clause, join count, and
            // then the joins.
            Query query = null;

            // Decode Selector
            Selector select = decodeSelector(lexer);

            // Decode whereclause
            getSeparator(lexer, ':');
            // Decoded with ValueParser.getString, the counterpart of the getSqlString used when
            // encoding.
            String whereClause = ValueParser.getString(lexer);

            // Decode joins
            getSeparator(lexer, ':');
            // The query is created before the joins are read, because each decoded join is
            // resolved through addJoin against the query built so far.
            query = new Query(select, whereClause.isEmpty()? null: new Node(whereClause));
            // Read as a long and narrowed to int.
            int numJoins = (int)ValueParser.getLong(lexer);
            for (int joinIndex = 0; joinIndex < numJoins; joinIndex++)
            {
                // Separate Select fields
                getSeparator(lexer, ':');

                Join join = decodeJoin(lexer);
                // Each decoded join carries its stored ON text; addJoin keeps a non-empty clause
                // as it is.
                query.addJoin(join);
            }
            return query;
        }

        //----------------------------------------------------------------------------------
        // getColumnsString
        //----------------------------------------------------------------------------------
        public String getColumnsString(Selector selector)
        {
            // A null prefix makes the overload below use the selector's own name or alias.
            return getColumnsString(selector, null);
        }

        //----------------------------------------------------------------------------------
        // getColumnsString
        //----------------------------------------------------------------------------------
        public String getColumnsString(Selector selector, String columnPrefix)
        {
            // Example: a selector aliased "a" on columns id and name gives "a.id, a.name"; with
            // prefix "x" it gives "x.id, x.name".
            if (ZUtil.isVoid(columnPrefix)) columnPrefix = selector.getNameWithModel();

            StringBuilder sb = new StringBuilder();

            // Columns
            String divider = "";
            for (Model.Column column:selector.getColumns())
            {
                // Bare column names are used, because the prefix already identifies the table.
                ZUtil.appendStrings(sb, divider, columnPrefix, ".", column.getName());
                divider = ", ";
            }

            return sb.toString();
        }

        //----------------------------------------------------------------------------------
        // encodeSelector
        //----------------------------------------------------------------------------------
        private void encodeSelector(StringBuilder sb, Selector selector)
        {
             // Table ref
            sb.append(selector.getTable().getNameWithModel());

            // Exclude deleted flag
            sb.append(':');
            // Written as "1" or "0"; decodeSelector treats any non-zero number as true.
            sb.append(selector.excludeDeleted()? "1": "0");

            // Alias
            sb.append(':');
            // With no alias, '' is written; decodeSelector turns an empty decoded alias into null.
            if (!selector.isAlias()) sb.append("''");
            else sb.append(ValueParser.getSqlString(selector.getNameWithModel()));

            // Columns
            sb.append(':');
            // A subset writes its column count followed by each bare column name; a whole-table
            // selector writes "0".
            if (selector.isSubset())
            {
                sb.append(ValueParser.getSqlLong(selector.getColumnCount()));
                for (Model.Column column:selector.getColumns())
                {
                    sb.append(':');
                    sb.append(column.getName());
                }
            }
            else sb.append("0");
        }

        //----------------------------------------------------------------------------------
        // decodeSelector
        //----------------------------------------------------------------------------------
        private static Selector decodeSelector(Lexer lexer) throws Exception
        {
            // Model name
            Model model = Model.getModel(lexer.tryGetCSymbol());

            // '.'
            getSeparator(lexer, '.');

            // Table name
            Model.Table table = model.getTable(lexer.tryGetCSymbol());

            // Exclude deleted flag
            getSeparator(lexer, ':');
            // Any non-zero number means deleted rows are excluded.
            boolean excludeDeletedRows = ValueParser.getLong(lexer) != 0;

            // Alias
            getSeparator(lexer, ':');
            String alias = ValueParser.getString(lexer);
            // An empty alias becomes null, matching how Selector.setAlias normalizes void aliases.
            if (alias.isEmpty()) alias = null;

            // Number of columns
            getSeparator(lexer, ':');
            // The number of column names that follow, each preceded by ':'.
            int numColumns = (int)ValueParser.getLong(lexer);

            // create table/column subset descriptor
            Selector selector = alias == null && numColumns == 0 && !excludeDeletedRows?
                                new Selector(table):
                                new Selector(table, excludeDeletedRows, alias);

            // Columns
            for (int columnIndex = 0; columnIndex < numColumns; columnIndex++)
            {
                getSeparator(lexer, ':');
                // Each name is looked up in the decoded table, and add turns the selector into a
                // subset, in the encoded order.
                Model.Column column = table.tryGetColumn(lexer.tryGetCSymbol());
                selector.add(column);
            }
            // The selector is a whole-table selector unless columns were read.
            return selector;
        }

        //----------------------------------------------------------------------------------
        // encodeJoin
        //----------------------------------------------------------------------------------
        private void encodeJoin(StringBuilder sb, Join join)
        {
            // JoinType
            sb.append(join.mJoinType.name());

            // Selector
            sb.append(':');
            // The joined selector uses the same layout as the root selector.
            encodeSelector(sb, join.mSelector);

            // JoinClause
            sb.append(':');
            // The resolved ON text is stored, so decoding does not need to find the link column
            // again.
            sb.append(ValueParser.getSqlString(join.mJoinClause));

            // WhereClause
            sb.append(':');
            // The join's own where clause; its extra id filters are not written.
            sb.append(ValueParser.getSqlString(join.mWhereClause));
        }

        //----------------------------------------------------------------------------------
        // decodeJoin
        //----------------------------------------------------------------------------------
        private static Join decodeJoin(Lexer lexer) throws Exception
        {
            // JoinType name
            JoinType joinType = JoinType.valueOf(lexer.tryGetCSymbol());

            // Selector
            getSeparator(lexer, ':');
            Selector selector = decodeSelector(lexer);

            // JoinClause
            getSeparator(lexer, ':');
            Node joinClause = new Node(ValueParser.getString(lexer));

            // Where clause
            getSeparator(lexer, ':');
            Node whereClause =  new Node(ValueParser.getString(lexer));

            // The stored clause and where clause go back in as nodes; empty texts become "" in
            // initialize.
            return new Join(joinType, selector, joinClause, selector, whereClause);
        }
        //----------------------------------------------------------------------------------
        // addSelecttoSelectList
        //----------------------------------------------------------------------------------
        void addSelecttoSelectList(LinkedList<String> selectList,
                                   String columnsString,
                                   String selectClauseString,
                                   String whereClauseString,
                                   String orderClauseString)
        {
            // MaxRows clause
            String maxRowsString;
            // Example: mMaxRows 5 gives "TOP 5 ", placed after any DISTINCT and before the
            // columns.
            if (mMaxRows > 0) maxRowsString = String.format("TOP %d ", mMaxRows);
            else maxRowsString = "";

            // Count clause
            if (mRequiresRowCount)
            {
                // Count mode overrides both the columns and the ordering given by the caller.
                columnsString = "COUNT(*)";
                orderClauseString = "";
            }

            // Select clause
            String whereClauseWord = whereClauseString.isEmpty() ? "" : " WHERE ";
            // Keywords are added only for non-empty parts. Example: columns "t.a", FROM "t", where
            // "x" and order "t.a ASC" give "SELECT t.a FROM t WHERE x ORDER BY t.a ASC;".
            String orderByWords = orderClauseString.isEmpty() ? "" : " ORDER BY ";
            String forUpdateWord = mIsForUpdate ? " FOR UPDATE" : "";
            // The padding on both sides leaves a double space after SELECT when DISTINCT is on.
            String distinct = mRequiresDistinctResult ? " DISTINCT " : "";

            // Build Query
            String query = String.format("SELECT %s%s%s FROM %s%s%s%s%s%s;",
                            distinct,
                            maxRowsString,
                            columnsString,
                            selectClauseString.toString(),
                            whereClauseWord,
                            whereClauseString.toString(),
                            orderByWords,
                            orderClauseString.toString(),
                            forUpdateWord);
            // Each statement ends with ';', and " FOR UPDATE" comes just before it when requested.
            selectList.add(query);
        }

        //----------------------------------------------------------------------------------
        // findTable
        //----------------------------------------------------------------------------------
        boolean findTable(Model.Table table, Reference<Selector> selectorRef )
        {
            // As in findJoinTables, the root selector is tried before the joins. The first join on
            // the table wins, so a table joined twice is always found at its first join.
            if (mSelector.getTable() == table)
            {
                selectorRef.mValue = mSelector;
                return true;
            }
            // Tables are compared by identity, so only the same Model.Table object matches.
            for (Join join:mJoinList)
            {
                if (join.mSelector.getTable() == table)
                {
                    selectorRef.mValue = join.mSelector;
                    return true;
                }
            }
            return false;
        }

        //----------------------------------------------------------------------------------
        // SelectDescription
        //----------------------------------------------------------------------------------
        public static class SelectDescription
        {
            // Members
            public LinkedList<TableDescription> mTablesDescription = new LinkedList<>();
            /**
             * The number of tables in this select, counting the root only in the first select.
             */
            public int mTableCount;
        }

        //----------------------------------------------------------------------------------
        // TableDescription
        //----------------------------------------------------------------------------------
        public static class TableDescription
        {
            // Members
            public LinkedList<ColumnDescription> mColumnsDescription = new LinkedList<>();
            public int mPkColumnIndex; // index of the PK column in the selected columns, -1 if none
            /**
             * The table the descriptions refer to; for a subset it is the subset's table.
             */
            public Model.Table mTable;
        }

        //----------------------------------------------------------------------------------
        // ColumnDescription
        //----------------------------------------------------------------------------------
        public static class ColumnDescription
        {
            // Members
            public Model.Column mColumn;
            /**
             * The zero-based position in that SELECT's column list, counted across all of its
             * tables.
             */
            public int mIndex;
        }

        //----------------------------------------------------------------------------------
        // getSelectDescriptionList
        //----------------------------------------------------------------------------------
        public LinkedList<SelectDescription> getSelectDescriptionList()
        {
            // Mirrors the statement splitting in getSqlSelectList: one description per SELECT,
            // with column indexes matching the generated column order.
            LinkedList<SelectDescription> selectDescriptionList = new LinkedList<>();

            // Running column index within each select
            Reference<Integer> columnIndexRef = new Reference<>();
            // One counter is shared by all tables of a select, so a join's columns continue from
            // where the previous table's columns stopped.
            columnIndexRef.mValue = 0;

            // Root table description
            int tableIndex = 0;
            SelectDescription selectDescription = new SelectDescription();
            TableDescription tableDescription = new TableDescription();
            selectDescriptionList.addLast(selectDescription); // start a new select
            buildTableDescription(mSelector,
                    columnIndexRef,
                    tableDescription);
            selectDescription.mTablesDescription.addLast(tableDescription);
            // The root is table 1 of the first select.
            selectDescription.mTableCount = ++tableIndex;

            // Join loop
            for (Join join: mJoinList)
            {
                // New select if a split
                switch (join.mJoinType)
                {
                    case NO_JOIN:
                    {
                        throw new AssertionError();
                    }
                    case SEQ_JOIN:
                    {
                        // A split restarts both counters, just as the new statement's column list
                        // restarts with the split table's columns.
                        columnIndexRef.mValue = 0;
                        tableIndex = 0;
                        selectDescription = new SelectDescription();
                        selectDescriptionList.addLast(selectDescription); // start a new select
                        break;
                    }
                }

                // New table
                tableDescription = new TableDescription();
                buildTableDescription(join.mSelector,
                        columnIndexRef,
                        tableDescription);
                selectDescription.mTablesDescription.addLast(tableDescription);
                // Example: root with pk, name and age, then an inner join with pk and code. The
                // root's PK is at 0, name at 1 and age at 2; the join's PK is at 3 and code at 4;
                // mTableCount ends at 2.
                selectDescription.mTableCount = ++tableIndex;
            }

            return selectDescriptionList;
        }
        //----------------------------------------------------------------------------------
        // getQueryOfIndex  Index 0 is the query itself, then the joins in order
        //----------------------------------------------------------------------------------
        public QueryData getQueryOfIndex(int queryIndex)
        {
            // Example: with two joins, 1 returns the first join, 2 the second, and 3 throws an
            // AssertionError.
            if (queryIndex == 0) return this;
            int joinIndex = 1;
            for (Join join: mJoinList)
            {
                if (joinIndex == queryIndex) return join;
                joinIndex++;
            }
            throw new AssertionError();
        }

        //----------------------------------------------------------------------------------
        // findJoinToTable
        //
        // Looks first for a back link column of the table whose table is joined,
        // then for a link column of the table whose target table is joined.
        //----------------------------------------------------------------------------------
        boolean findJoinToTable(Model.Table table,
                                Reference<Model.Column> columnRef,
                                Reference<Selector> selectorRef )
        {
            // The first match wins, in column order.
            for (Model.Column column:table.getBackLinkColumns())
            {
                // A back link of the joined table owned by a table already in the query; the owner
                // becomes the left side.
                if (findTable(column.getTable(), selectorRef))
                {
                    columnRef.mValue = column;
                    return true;
                }
            }

            for (Model.Column column:table.getColumns())
            {
                // Only LINK columns can point to another table.
                if (column.getValueType() != ValueType.LINK) continue;
                // The joined table's own link column, whose target is already in the query.
                if (findTable(column.getLinkTargetTable(), selectorRef))
                {
                    columnRef.mValue = column;
                    return true;
                }
            }

            return false;
        }

        //----------------------------------------------------------------------------------
        // buildTableDescription
        //----------------------------------------------------------------------------------
        void buildTableDescription( Selector selectCore,
                                    Reference<Integer> columnIndexRef,
                                    TableDescription tableDescription)
        {
            // Starts at -1, so a column set without the PK reports -1.
            tableDescription.mPkColumnIndex = -1;
            tableDescription.mTable = selectCore.getTable();
            // Both branches walk columns in the same order that getColumnsString uses, so the
            // indexes match the SELECT text.
            if (selectCore.isSubset())
            {
                // Get columns
                for (Model.Column column: selectCore.getColumns())
                {
                    // The PK gets no ColumnDescription but still uses up an index. For pk, name,
                    // age, the PK is 0, name 1, age 2, and the counter ends at 3.
                    if (column.isPK()) tableDescription.mPkColumnIndex = columnIndexRef.mValue;
                    else
                    {
                        ColumnDescription columnDescription = new ColumnDescription();
                        columnDescription.mIndex = columnIndexRef.mValue;
                        columnDescription.mColumn = column;
                        tableDescription.mColumnsDescription.addLast(columnDescription);
                    }
                    // The counter moves on for every column, PK included.
                    columnIndexRef.mValue = columnIndexRef.mValue + 1;
                }
            }
            else
            {
                // For a whole table the table's full column list is used, as Selector.getColumns
                // returns it when no subset is set.
                for (Model.Column column:tableDescription.mTable.getColumns())
                {
                    if (column.isPK()) tableDescription.mPkColumnIndex = columnIndexRef.mValue;
                    else
                    {
                        ColumnDescription columnDescription = new ColumnDescription();
                        columnDescription.mIndex = columnIndexRef.mValue;
                        columnDescription.mColumn = column;
                        tableDescription.mColumnsDescription.addLast(columnDescription);
                    }
                    columnIndexRef.mValue = columnIndexRef.mValue + 1;
                }
            }
        }

        //----------------------------------------------------------------------------------
        // findJoinTables
        //----------------------------------------------------------------------------------
        boolean findJoinTables(Model.Column column,
                               Reference<Selector> selectorRef,
                               Reference<Model.Table> tableRef )
        {
            // Only a LINK column has a target table.
            assert column.getValueType() == ValueType.LINK;
            Model.Table leftTable = column.getTable();
            Model.Table rightTable = column.getLinkTargetTable();

            // Root selection or join selection
            if (isOneOf(mSelector, leftTable, rightTable, selectorRef, tableRef)) return true;
            for (Join join:mJoinList)
            {
                // Joins are checked in the order they were added; the first match wins.
                if (isOneOf(join.mSelector, leftTable, rightTable, selectorRef, tableRef)) return true;
            }

            return false;
        }
        //----------------------------------------------------------------------------------
        // isOneOf
        //----------------------------------------------------------------------------------
        private boolean isOneOf(Selector selectCore,
                                Model.Table leftTable,
                                Model.Table rightTable,
                                Reference<Selector> selectorRef,
                                Reference<Model.Table> tableRef)
        {
            // The left end is checked first, so for a column linking a table to itself the same
            // table is returned as the other end.
            Model.Table table = selectCore.getTable();
            if (table == leftTable)
            {
                selectorRef.mValue = selectCore;
                tableRef.mValue = rightTable;
                return true;
            }
            else if (table == rightTable)
            {
                selectorRef.mValue = selectCore;
                tableRef.mValue = leftTable;
                return true;
            }
            return false;
        }
        //----------------------------------------------------------------------------------
        // setExtraFilterOnIds
        //----------------------------------------------------------------------------------
        public void setExtraFilterOnIds(Sql.Node where)
        {
            // Stored as text and preferred over the id list in getWhereClauseWithExtraFilters.
            // Unlike the list, it does not change the JOIN keyword.
            if (where == null)  mIdsToFilterOnWhereClause = null;
            else mIdsToFilterOnWhereClause = where.toString();
        }
    }; // Query

    //======================================================================================
    // OrderColumn
    //======================================================================================
    private static class OrderColumn
    {
        // Members
        public Model.Column mColumn;
        /**
         * Overwritten by both constructors.
         */
        public OrderType mOrderType = OrderType.ASC;
        /**
         * Null means the column is written model-qualified; otherwise it is written as
         * "alias.<bare name>".
         */
        public String mTableAlias;

        // Constructor
        public OrderColumn(Model.Column column, OrderType orderType)
        {
            // The unaliased form, which renders the column's model-qualified name.
            mColumn = column;
            mOrderType = orderType;
            mTableAlias = null;
        };
        // Constructor
        public OrderColumn(String tableAlias, Model.Column column, OrderType orderType)
        {
            // The aliased form, which renders "alias.<bare name>".
            mColumn = column;
            mOrderType = orderType;
            mTableAlias = tableAlias;
        };
    }

    //======================================================================================
    // OrderType
    //======================================================================================
    public enum OrderType
    {
        /**
         * Only used to clear ordering; setOrderBy does not accept it together with columns.
         */
        NONE,
        ASC,
        DESC
    }

    //======================================================================================
    // QueryData
    //======================================================================================
    public static class QueryData
    {
        //----------------------------------------------------------------------------------
        // Members
        //----------------------------------------------------------------------------------
        protected String mWhereClause;
        /**
         * The root selector for a Query, and the joined table's selector for a Join.
         */
        protected Sql.Selector mSelector;

        // Extra filter on ids, added to the where clause
        protected LinkedList<Long> mIdsToFilterOn;
        /**
         * A ready-made filter condition that takes precedence over the id list.
         */
        protected String mIdsToFilterOnWhereClause;

        //----------------------------------------------------------------------------------
        // setExtraFilterOnIds
        // Not encoded
        //----------------------------------------------------------------------------------
        public void setExtraFilterOnIds(LinkedList<Long> idsToFilterOn)
        {
            // Requires fewer than MAX_ITEMS_FOR_IN_OPERATOR ids, checked only when assertions are
            // enabled.
            assert idsToFilterOn == null || idsToFilterOn.size() < MAX_ITEMS_FOR_IN_OPERATOR;
            // Keeps the caller's list object, so later changes to that list show up in the
            // generated SQL.
            mIdsToFilterOn = idsToFilterOn;

        }

        //----------------------------------------------------------------------------------
        // buildExtraCondition
        //----------------------------------------------------------------------------------
        String buildExtraCondition()
        {
            StringBuilder sb;
            // The prefix is the selector's alias or model-qualified name. Example: ids [3, 5] on a
            // table with PK id give "<t>.id IN (3, 5)".
            sb = new StringBuilder(mSelector.getNameWithModel());
            sb.append('.');
            sb.append(mSelector.getTable().getPKColumn().getName());
            sb.append(" IN (");
            String divider = "";
            // Ids are appended through StringBuilder.append on the Long, with no quoting.
            for (Long objId:mIdsToFilterOn)
            {
                sb.append(divider);
                sb.append(objId);
                divider = ", ";
            }
            sb.append(")");

            return sb.toString();
        }

        //----------------------------------------------------------------------------------
        // buildExtraConditionNode
        //----------------------------------------------------------------------------------
        public Node buildExtraConditionNode()
        {
            // The same filter as a Node: the PK renders through withAlias and the ids through
            // getAsString, as "(<pk> IN(<3>, <5>))".
            return applyIn(mSelector.withAlias(mSelector.getTable().getPKColumn()), mIdsToFilterOn);
        }
        //----------------------------------------------------------------------------------
        // getWhereClauseWithExtraFilters
        //
        // A where clause given for the id filter takes precedence over the id list.
        //----------------------------------------------------------------------------------
        String getWhereClauseWithExtraFilters()
        {
            // Outcomes for where w, clause c and ids: nothing gives "". Only c gives c. Only ids
            // give "<pk> IN (...)". w with c gives "w AND c", with no parentheses. w with ids
            // gives "(<pk> IN (...) AND w)".
            boolean hasClause = !ZUtil.isVoid(mWhereClause);
            if (!hasClause)
            {
                // No where-clause, only the extra filters if any
                if (!ZUtil.isVoid(mIdsToFilterOnWhereClause)) return mIdsToFilterOnWhereClause;
                // Void ids, as judged by ZUtil.isVoid, leave the where clause empty.
                if (ZUtil.isVoid(mIdsToFilterOn)) return "";
                else return buildExtraCondition();
            }

            // There is a where clause already
            if (!ZUtil.isVoid(mIdsToFilterOn) || !ZUtil.isVoid(mIdsToFilterOnWhereClause))
            {
                if (!ZUtil.isVoid(mIdsToFilterOnWhereClause))
                {
                    // Joined without added parentheses, so the operator precedence of an OR inside
                    // either part is left to their own text.
                    return mWhereClause + " AND " + mIdsToFilterOnWhereClause;
                }
                else if (!ZUtil.isVoid(mIdsToFilterOn))
                {
                    return "(" + buildExtraCondition() + " AND " + mWhereClause + ")";
                }
            }
            // No filters at all: the where clause is returned unchanged.
            return mWhereClause;
        }

    }

    //======================================================================================
    // TableSubset
    // A subset of columns in a table.
    //======================================================================================
    public static class TableSubset
    {
        //----------------------------------------------------------------------------------
        // Members
        //----------------------------------------------------------------------------------
        private Model.Table mTable;
        /**
         * Null means all columns of the table; a list, even an empty one, means a subset.
         */
        private LinkedList<Model.Column> mColumns;
        /**
         * Fixed at construction; read by Selector.excludeDeleted.
         */
        private boolean mExcludeDeleted;

        //----------------------------------------------------------------------------------
        // Constructor
        //----------------------------------------------------------------------------------
        public TableSubset(Model.Table table, boolean excludeDeleted)
        {
            mTable = table;
            // Starts as a whole-table subset until columns are set or added.
            mColumns = null;
            mExcludeDeleted = excludeDeleted;
        }

        //----------------------------------------------------------------------------------
        // getTable
        //----------------------------------------------------------------------------------
        public Model.Table getTable()
        {
            return mTable;
        }

        //----------------------------------------------------------------------------------
        // addColumnInternal
        //----------------------------------------------------------------------------------
        private void addColumnInternal(Model.Column column)
        {
            // A subset created without a table takes its table from the first column; later
            // columns must belong to that table, which an assert checks.
            if (mTable == null) mTable = column.getTable();
            else assert column.getTable() == mTable;
            // Duplicate columns are not filtered, so a column added twice is selected twice.
            mColumns.add(column);
        }

        //----------------------------------------------------------------------------------
        // setColumns
        //----------------------------------------------------------------------------------
        public void setColumns(Iterable<Model.Column> columns)
        {
            // Replaces any earlier column list instead of adding to it.
            mColumns = new LinkedList<>();
            for (Model.Column column:columns)
            {
                addColumnInternal(column);
            }
        }

        //----------------------------------------------------------------------------------
        // setColumns
        //----------------------------------------------------------------------------------
        public void setColumns( Model.Column ... columns)
        {
            // Varargs form; it also starts a fresh list, so calling it with no columns leaves an
            // empty subset.
            mColumns = new LinkedList<>();
            for (Model.Column column:columns)
            {
                addColumnInternal(column);
            }
        }

        //----------------------------------------------------------------------------------
        // addColumn
        //----------------------------------------------------------------------------------
        public void addColumn(Model.Column column)
        {
            // Creates the list on first use, which turns a whole-table subset into a one-column
            // subset.
            if (mColumns == null) mColumns = new LinkedList<>();
            addColumnInternal(column);
        }

        //----------------------------------------------------------------------------------
        // getColumns
        //
        // Return all columns on table, if subset is not specified - else the subset
        //----------------------------------------------------------------------------------
        public Iterable<Model.Column> getColumns()
        {
            // Reading all columns needs a table; a subset built with no table and no columns would
            // fail here.
            return mColumns == null? mTable.getColumns() : mColumns;
        }

        //----------------------------------------------------------------------------------
        // getColumnCount
        // Return all columns count for this table, if subset is not specified - else the
        // number of columns in the subset.
        //----------------------------------------------------------------------------------
        public int getColumnCount()
        {
            // For a whole table this is the table's own column count, so it can differ from what
            // an encoded subset would write.
            return mColumns == null? mTable.getColumnCount() : mColumns.size();
        }

        //----------------------------------------------------------------------------------
        // isAllColumns
        //----------------------------------------------------------------------------------
        public boolean isAllColumns()
        {
            // A null list is the only marker of "all columns".
            return mColumns == null;
        }
        //----------------------------------------------------------------------------------
        // excludeDeleted
        //----------------------------------------------------------------------------------
        public boolean excludeDeleted()
        {
            // Fixed at construction.
            return mExcludeDeleted;
        }
    };
}
