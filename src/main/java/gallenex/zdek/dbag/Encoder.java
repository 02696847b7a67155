/*
 * Writes the entities of a DBag as line-oriented text and reads that text back into a DBag. Each
 * entity becomes an "E" line holding a table reference, its id and a state character. It is
 * followed by "A" lines for its non-PK attributes, each holding an index, a state character and a
 * value. The fields mPreviousModel, mPreviousTable and mPreviousIndex let repeated models,
 * repeated tables and consecutive indexes be abbreviated; each top-level encode or decode resets
 * them, so one Encoder must not interleave two streams. Decoding needs initializeDecode to build
 * the reader and lexer before decode consumes them under the bag's write lock.
 */
package gallenex.zdek.dbag;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.ZDate;
import gallenex.zdek.ZDek;
import gallenex.zdek.ZLocker;
import gallenex.zdek.ZMoney;
import gallenex.zdek.parser.AbstractReader;
import gallenex.zdek.parser.InputCharStream;
import gallenex.zdek.parser.Lexer;
import gallenex.zdek.parser.Reader;
import gallenex.zdek.parser.ReaderNotAutoCloseable;
import gallenex.zdek.parser.StringInputCharStream;
import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.ValueParser;
import gallenex.zdek.zql.ValueType;

public class Encoder
{
    /**
     * Decoding input state, built by initializeDecode and read by decode and its helpers.
     */
    InputCharStream   mStream;
    ReaderNotAutoCloseable mReader;
    Lexer             mLexer;
    DBag              mDbag;

    /**
     * Last model and table written or read; they let later lines refer to them by '>' or '='.
     */
    Model             mPreviousModel;
    Model.Table       mPreviousTable;
    /**
     * Last attribute index written or read within the current entity, reset at each "E" line.
     */
    int               mPreviousIndex;

    public String encodeDBag(DBag dbag, boolean changesOnly)
    {
        StringBuilder sb = new StringBuilder();
        encodeDBag(sb, dbag, changesOnly);
        return sb.toString();
    }

    /**
     * A null selection falls back to encoding the whole bag.
     */
    public String encodeDBag(DBag dbag, boolean changesOnly, DBagSelection sel)
    {
        StringBuilder sb = new StringBuilder();
        if (sel == null)
        {
            encodeDBag(sb, dbag, changesOnly);
        }
        else
        {
            encodeDBagSelection(sb, dbag, sel);
        }
        return sb.toString();
    }

    /**
     * The read lock covers both the live entities and the deleted-entity table, so the output is
     * one consistent snapshot; deletions are appended after all live entities.
     */
    public void encodeDBag(StringBuilder ret, DBag dbag, boolean changesOnly)
    {
        mPreviousModel = null;
        mPreviousTable = null;

        try (ZLocker lock = new ZLocker(dbag.getLockForRead()))
        {
            for (Entity e: dbag)
            {
                // With changesOnly, LOADED and GHOST entities are skipped; GHOST entities are
                // skipped in any case by encodeEntityOutline.
                if (changesOnly == false
                        || e.getState() == Entity.State.MODIFIED
                        || e.getState() == Entity.State.CREATED
                        || e.getState() == Entity.State.DELETED)
                {
                    encodeEntity(ret, e);
                }
            }
            // The table field is checked before getDeletedEntities is iterated.
            if (dbag.mDeletedEntitiesTbl != null)
            {
                for (Entity e: dbag.getDeletedEntities())
                {
                    encodeEntityDeletion(ret, e);
                }
            }
        }
    }

    /**
     * Depth-first walk of the selection tree. Back-link nodes recurse into every entity that links
     * back, plain link nodes follow the single link target, and a null target ends that branch.
     */
    private void encodeSelectedEntities(StringBuilder ret, MetaEntityDefinition.Node node, Entity startEntity) throws Exception
    {
        if (startEntity == null)
            return;

        ZDek.CHECK(node != null);

        encodeEntity(ret, startEntity);

        for (MetaEntityDefinition.Node tmp: node.getSubNodes())
        {
            if (tmp.mIsBackLink)
            {
                for (Entity e: startEntity.getBackLink(tmp.mColumn.getBackLinkIndex()))
                {
                    encodeSelectedEntities(ret, tmp, e);
                }
            }
            else
            {
                Entity e = startEntity.derefLink(tmp.mColumn.getIndex());
                encodeSelectedEntities(ret, tmp, e);
            }
        }
    }

    /**
     * The abbreviation state is reset once per call, so '>' and '=' shortcuts carry across
     * selection items; the read lock is taken separately for each item.
     */
    public void encodeDBagSelection(StringBuilder ret, DBag dbag, DBagSelection sel)
    {
        mPreviousModel = null;
        mPreviousTable = null;

        for (DBagSelection.DBagSelectionItem i: sel.getSelectionItems())
        {
            // Explicit root entities take precedence; otherwise every entity of the definition's
            // root table is used.
            Iterable<Entity> rootEntities = null;
            if (i.getRootEntities() != null)
                rootEntities = i.getRootEntities();
            else
                rootEntities = dbag.getEntities(i.getEntityDefintion().getRootTable());

            MetaEntityDefinition.Node rootNode = i.getEntityDefintion().getRootNode();

            try (ZLocker lock = new ZLocker(dbag.getLockForRead()))
            {
                for (Entity e: rootEntities)
                {
                    // Every root entity must belong to the root node's table, or the subtree walk
                    // would use the wrong columns.
                    ZDek.CHECK(e.getTable() == rootNode.getTable());
                    try
                    {
                        encodeSelectedEntities(ret, rootNode, e);
                    }
                    catch (Throwable t)
                    {
                        // encodeSelectedEntities declares Exception but this method declares none,
                        // so any failure is rethrown unchecked.
                        throw new AssertionError(t);
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------------------
    // Entity

    public void encodeEntity(StringBuilder ret, Entity e)
    {
        // Starting at 0 means a first attribute at index 1 is written as a bare ':'.
        mPreviousIndex = 0;
        // A ghost entity writes no outline, so none of its attributes are written either.
        if (encodeEntityOutline(ret, e))
            encodeEntityAttributes(ret, e);
    }

    public void encodeEntityAttributes(StringBuilder ret, Entity e)
    {
        Model.Table table = e.getTable();
        final int attributeCount = table.getColumnCount();
        // The PK is skipped because the id already appears on the "E" line.
        final int pkIndex = table.getPKColumn().getIndex();

        for (int i = 0 ; i < attributeCount ; i++)
        {
            if (i == pkIndex)
                continue;
            encodeAttribute(ret, e, i);
        }
    }

    // Consecutive indexes are written as a bare separator
    void encodeAttributeIndex(StringBuilder ret, int attributeIndex)
    {
        // After a reset, indexes 1, 2 and 5 are written as ":", ":" and "5:"; the decoder rebuilds
        // them by adding one for each bare ':'.
        if (attributeIndex != mPreviousIndex + 1)
        {
            ret.append(Integer.toString(attributeIndex));
        }

        ret.append(':');
        mPreviousIndex = attributeIndex;
    }

    void encodeAttribute(StringBuilder ret, Entity e, int attributeIndex)
    {
        Entity.State state = e.getAttributeState(attributeIndex);
        int stateC = stateToInt(state);

        // Ghost attributes return before encodeAttributeIndex, so mPreviousIndex still holds the
        // last index actually written, matching what the decoder counts.
        if (state == Entity.State.GHOST)
            return;

        // Line layout is "A", index, ':', state character, value. For example, attribute 3 after
        // attribute 1, in MODIFIED state, begins "A3:M".
        ret.append("A");
        encodeAttributeIndex(ret, attributeIndex);
        ret.append((char)stateC);
        ret.append(encodeAttributeValue(e, attributeIndex));
        ret.append('\n');
    }

    public boolean encodeEntityOutline(StringBuilder ret, Entity e)
    {
        if (e.getState() == Entity.State.GHOST)
            return false;

        encodeEntityOutline(ret, e, (char) stateToInt(e.getState()));
        return true;
    }

    private void encodeEntityTable(StringBuilder ret, Model.Table t)
    {
        // Same table as before gives "="; same model gives ">" then the table name; otherwise
        // model and table are both written. Two entities of table T in model M encode as "EM:T:…"
        // then "E=…".
        if (t == mPreviousTable)
        {
            ret.append('=');
        }
        else
        {
            mPreviousTable = t;

            Model model = t.getModel();
            if (model == mPreviousModel)
                ret.append('>');
            else
            {
                mPreviousModel = model;
                ret.append(model.getName());
                ret.append(':');
            }
            ret.append(t.getName());
            ret.append(':');
        }
    }

    /**
     * Produces lines such as "E=17:C" for id 17 in CREATED state.
     */
    private void encodeEntityOutline(StringBuilder ret, Entity e, char stateC)
    {
        Model.Table table = e.getTable();
        ret.append("E");
        encodeEntityTable(ret, table);
        ret.append(e.getId());
        ret.append(':');
        ret.append(stateC);
        ret.append('\n');
    }

    public void encodeEntityDeletion(StringBuilder ret, Entity e)
    {
        // 'D' is not read by stateFromInt; decodeEntity checks for it first.
        encodeEntityOutline(ret, e, 'D');
    }

    // ----------------------------------------------------------------------------
    // Decoding

    public void decodeDBag(DBag dbag, String str) throws Exception
    {
        // The decode runs inside a FunctionContext that is closed when decoding ends or fails.
        try (FunctionContext context = new FunctionContext(
                FunctionContext.Layer.MEMORY,
                FunctionContext.TimeScale.MILLISECOND
                ))
        {
            initializeDecode(dbag, str);
            decode();
        }
    }

    void initializeDecode(DBag dbag, String str)
    {
        mStream = new StringInputCharStream(str);
        mReader = new ReaderNotAutoCloseable(mStream);
        mLexer = new Lexer(mReader);
        // Token values are needed so getLong can read the integer after tryGetCInteger.
        mLexer.setComputeTokenValue(true);
        mDbag = dbag;
    }

    void decode() throws Exception
    {
        mPreviousModel = null;
        mPreviousTable = null;
        int c;

        Entity activeEntity = null;
        // The whole decode holds the bag's write lock. Each "A" line applies to the entity from
        // the latest "E" line, and any leading character other than a line break, 'A' or 'E' ends
        // with an AssertionError.
        try (ZLocker lock = new ZLocker(mDbag.mLock.writeLock()))
        {
            while ((c = mReader.getCurrentChar()) != -1)
            {
                switch (c)
                {
                case '\n':
                case '\r':
                    mReader.consumeCurrentChar();
                    break;

                case 'A':
                    decodeAttribute(activeEntity);
                    break;

                case 'E':
                    activeEntity = decodeEntity();
                    break;

                default:
                    throw new AssertionError();
                }
            }
        }
    }

    Model.Table decodeTable() throws Exception
    {
        // Mirrors encodeEntityTable; '>' depends on mPreviousModel having been set by an earlier
        // full model reference.
        if (inputIs('='))
        {
            return mPreviousTable;
        }

        String table = null;

        if (inputIs('>'))
        {
            table = getSymbol();
            getSeparator();
            mPreviousTable = mPreviousModel.getTable(table);
        }
        else
        {
            String model = getSymbol();
            getSeparator();
            mPreviousModel = Model.getModel(model);
            table = getSymbol();
            getSeparator();

            mPreviousTable = mPreviousModel.getTable(table);
        }
        return mPreviousTable;
    }

    Entity decodeEntity() throws Exception
    {
        mPreviousIndex = 0;

        assert mReader.getCurrentChar() == 'E';
        mReader.consumeCurrentChar();

        Model.Table table = decodeTable();
        long id = getLong();
        getSeparator();
        int c = mReader.getCurrentChar();
        mReader.consumeCurrentChar();
        // The lookup happens before the state is checked, so the 'D' branch can replace it with a
        // lookup that also finds ghosts.
        Entity e = mDbag.tryGetEntity(table, id, true);
        // 'D' comes from encodeEntityDeletion or from an entity in DELETED state; either way the
        // entity is looked up and deleted.
        if (c == 'D')
        {
            e = mDbag.getEntityEvenIfGhost(table, id);
            e.delete(false);
        }
        else
        {
            Entity.State state = stateFromInt(c);
            // An unknown id creates the entity with the decoded state; a known one has its state
            // overwritten.
            if (e == null)
            {
                e = Entity.createEntity(mDbag, table, id, state);
            }
            else
                e.mState = stateFromInt(c);
        }
        return e;
    }

    int decodeAttributeIndex() throws Exception
    {
        // Inverse of encodeAttributeIndex: a bare ':' means previous plus one; otherwise an
        // explicit number and its separator follow.
        if (inputIs(':'))
        {
            mPreviousIndex++;
        }
        else
        {
            mPreviousIndex = (int) getLong();
            getSeparator();
        }
        return mPreviousIndex;
    }

    void decodeAttribute(Entity e) throws Exception
    {
        assert mReader.getCurrentChar() == 'A';
        mReader.consumeCurrentChar();
        int attributeIndex = decodeAttributeIndex();

        // The state character sits between the index and the value.
        int c = mReader.getCurrentChar();
        mReader.consumeCurrentChar();

        // The value is parsed from the shared reader and lexer using the column's value type.
        e.setAttributeValue(attributeIndex, decodeAttributeValue(e, attributeIndex), Encoder.stateFromInt(c));
    }

    final void getSeparator() throws Exception
    {
        ZDek.CHECK(mReader.getCurrentChar() == ':');
        mReader.consumeCurrentChar(); // Separator
    }

    final boolean inputIs(char what) throws Exception
    {
        // Consumes the character only on a match, so callers can test for optional markers.
        if (mLexer.getCurrentChar() == what)
        {
            mLexer.consumeCurrentChar();
            return true;
        }
        return false;
    }

    final String getSymbol() throws Exception
    {
        // A missing symbol fails the CHECK instead of returning null.
        String result = mLexer.tryGetCSymbol();
        ZDek.CHECK(result != null);
        return (result);
    }

    final long getLong() throws Exception
    {
        // tryGetCInteger reads the token; its value is then taken from the lexer.
        ZDek.CHECK(mLexer.tryGetCInteger() != null);
        return (mLexer.getTokenIntegerValue());
    }

    // ----------------------------------------------------------------------------
    // Static

    public static String encodeAttributeValue(Entity e, int index)
    {
        return encodeAttributeValue(e.getAttributeType(index), e.tryGetAttributeValue(index));
    }

    public static String encodeAttributeValue(ValueType at, Object val)
    {
        // "*" marks a null value; the decoder checks for it before dispatching on type.
        if (val == null)
            return "*";

        switch (at)
        {
        case BOOL:
            return ValueParser.getSqlBool(((Boolean)val).booleanValue());
        case LONG:
            return ValueParser.getSqlLong(((Long) val).longValue());
        case FLOAT:
            return ValueParser.getSqlFloat(((Double)val).doubleValue());
        case MONEY:
            // Money is written as its long form and rebuilt by new ZMoney(long) on decode.
            return ValueParser.getSqlLong(((ZMoney) val).toLong());
        case STRING:
            return ValueParser.getSqlString(((String) val));
        case WSTRING:
            return ValueParser.getSqlWString(((String) val));
        case DATE:
            return ValueParser.getSqlDate(((ZDate) val));
        case DATE_TIME:
            return ValueParser.getSqlDate(((ZDate) val));
        case LINK:
            // A link is written as the target entity's id, and the decoder returns it as a Long
            // id.
            return ValueParser.getSqlLong(((Entity.LinkElement) val).mTargetEntity.getId());
        default:
            throw new AssertionError();
        }
    }

    Object decodeAttributeValue(Entity e, int index) throws Exception
    {
        return decodeAttributeValue(e.getTable().getColumn(index).getValueType(), mReader, mLexer);
    }

    public static Object decodeAttributeValue(ValueType at, String val) throws Exception
    {

        // Wraps a standalone string in its own reader and lexer, which are closed once the value
        // is parsed.
        StringInputCharStream strStream = new StringInputCharStream(val);
        try (Reader reader = new Reader(strStream))
        {
            return decodeAttributeValue(at, reader, new Lexer(reader));
        }
    }

    static Object decodeAttributeValue(ValueType at, AbstractReader reader, Lexer lexer) throws Exception
    {
        // The null marker is checked before the type, so it works for every ValueType.
        if (reader.getCurrentChar() == '*')
        {
            reader.consumeCurrentChar();
            return null;
        }

        switch (at)
        {
        case BOOL:
            return ValueParser.getBool(lexer);
        case LONG:
            return ValueParser.getLong(lexer);
        case FLOAT:
            return ValueParser.getFloat(lexer);
        case MONEY:
            return new ZMoney(ValueParser.getLong(lexer));
        case STRING:
            return ValueParser.getString(lexer);
        case WSTRING:
            return ValueParser.getWString(lexer);
        case DATE:
        case DATE_TIME:
            return ValueParser.getDate(lexer);
        case LINK:
            return ValueParser.getLong(lexer);
        default:
            throw new AssertionError();
        }
    }

    static int stateToInt(Entity.State state)
    {
        // DELETED maps to 'D', the same character that decodeEntity treats as a deletion.
        switch (state)
        {
        case LOADED:
            return 'L';
        case CREATED:
            return 'C';
        case MODIFIED:
            return 'M';
        case GHOST:
            return 'G';
        case DELETED:
            return 'D';
        default:
            throw new AssertionError();
        }
    }

    static Entity.State stateFromInt(int state)
    {
        // Inverse of stateToInt except for 'D', which decodeEntity handles before calling this;
        // any other character throws AssertionError.
        switch (state)
        {
        case 'C':
            return Entity.State.CREATED;
        case 'G':
            return Entity.State.GHOST;
        case 'L':
            return Entity.State.LOADED;
        case 'M':
            return Entity.State.MODIFIED;
        default:
            throw new AssertionError();
        }
    }

}
