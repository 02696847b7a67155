package gallenex.zdek.data;

import gallenex.zdek.ZException;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.parser.InputCharStream;
import gallenex.zdek.parser.Lexer;
import gallenex.zdek.parser.ReaderNotAutoCloseable;
import gallenex.zdek.parser.StringInputCharStream;
import gallenex.zdek.parser.SyntaxException;
import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.ValueType;

/**
 * An interpretor DOES NOT HAVE any kind of context in which it runs.
 * The context is provided by the data provider.
 */
public class DataInterpretor {
  /**
   * Both flags start false, are set only by a leading '?' or '!', and are never cleared. They stay
   * set for later interpret calls on the same instance.
   */
  private boolean mAcceptVoid;
  private boolean mLoadRequiredData;

  /**
   * Replaced on each interpret call and shared by all helper methods, so an instance handles one
   * interpretation at a time.
   */
  private Lexer mLexer;
  private ReaderNotAutoCloseable mReader;
  private DataProvider mDataProvider;

  /**
   * Creates a new interpretor to use with the given data provider.
   * This provider may provide context for variables, entities, column
   * ...
   * @param dataProvider The provider to pass to the interpreting code.
   */
  public DataInterpretor(DataProvider dataProvider) {
    mLoadRequiredData = false;
    mAcceptVoid = false;
    mDataProvider = dataProvider;
  }

  /**
   * Returns the data provider given when the interpretor was created.
   * @return The data provider
   */
  final public DataProvider getDataProvider() {
    return this.mDataProvider;
  }

  /**
   * Interpret the given string and return the data piece as result.
   * @param input The string to interpret.
   * @return The result of the interpretation.
   * @throws Exception Interpreting error.
   */
  public DataPiece interpret(String input) throws Exception {
    return interpret(new StringInputCharStream(input));
  }

  /**
   * Interpret an input and return the resulting data piece.
   * @param input The input stream with characters to interpret.
   * @return The resulting data piece.
   * @throws Exception Interpreting error (not found, syntax error, etc)
   */
  public DataPiece interpret(InputCharStream input) throws Exception {
    mReader = new ReaderNotAutoCloseable(input);
    mLexer = new Lexer(mReader);
    mLexer.setComputeTokenValue(true);

    return interpret();
  }

  /**
   * Implementation of the interpretor. The goal of the implementation is to
   * deal with identifying first the name of an entity and then following
   * this entity by its identifier.
   * Once this is done, the last data piece build is returned as result
   * of the interpretation.
   * @return The resulting data piece.
   * @throws Exception An error occurred.
   * @see #interpret(InputCharStream)
   */
  private DataPiece interpret() throws Exception {
    DataPiece dataPiece;
    int ch;
    // Any number of '?' and '!' may lead, in any order and with spaces between. For example "? !
    // $x" sets both flags, and repeats have no further effect.
    while (true) {
      // Skip spaces
      mLexer.skipSpaces();

      ch = mReader.getCurrentChar();
      if (ch == '?') {
        mAcceptVoid = true;
      } else if (ch == '!') {
        mLoadRequiredData = true;
      } else {
        break;
      }

      // Consume found '?' or '!'
      mReader.consumeCurrentChar();
    }

    // We get the data piece
    dataPiece = getDataPiece();

    // We build next data pieces following the leading one
    while ((ch = mReader.getCurrentChar()) != -1) {
      // The current char is valid
      mReader.consumeCurrentChar();

      // The consumed character is the terminator for the next step. A TABLE needs '[', an ENTITY
      // needs '.', and other types reject further input. Spaces are not skipped here, so the text
      // must end right after the last piece.
      switch (dataPiece.getType()) {
        case VOID:
          // Returns at once and leaves any remaining characters unread; the assertion is checked
          // only when assertions are enabled.
          assert(mAcceptVoid);
          return dataPiece;

        case TABLE:
          dataPiece = completeTable(dataPiece, ch);
          break;

        case ENTITY:
          dataPiece = completeEntity(dataPiece, ch);
          break;

        default:
          throw new SyntaxException(mReader, "Extra characters in line");
      }
    }
    return dataPiece;
  }

  /**
   * Completes a table with an identifier between brackets: table[id].
   * @param table The table data piece.
   * @param terminator The character read after the table.
   * @return The resulting data piece.
   * @throws Exception In case of error (syntax error et al).
   * @see #interpret(InputCharStream)
   */
  private DataPiece completeTable(DataPiece table, int terminator) throws Exception {
    // Checking terminator, should be '['
    if (terminator != '[') {
      throw new SyntaxException(mReader, "A '[' was expected after table");
    }

    // We must then get an identifier : a data piece long, or a string convertible to long
    long identifier;

    // The identifier is either a variable or a numeric literal; a bare symbol is rejected.
    Token token = getToken();
    DataPiece intermDataPiece;

    switch (token.mType) {
      case VARIABLE:
        intermDataPiece = mDataProvider.getVariableValue(token.mText);
        break;

      case DATA_PIECE:
        intermDataPiece = token.mDataPiece;
        break;

      default:
      {
        String err = String.format("Unexpected token <%s>", token.mText);
        throw new SyntaxException(mReader, err);
      }
    }

    // A STRING variable must parse as a long, so "42" gives 42 and "4.2" fails. A literal such as
    // 1.5 becomes a DOUBLE piece and is rejected below.
    if (intermDataPiece.getType() == DataPiece.Type.STRING) {
      try {
        identifier = Long.parseLong(intermDataPiece.getValueString());
      } catch (Exception e) {
        throw new SyntaxException(mReader, String.format(
            "A long was expected instead of <%s> as identifier for entity", intermDataPiece.getValueString()));
      }
    } else if (intermDataPiece.getType() == DataPiece.Type.LONG) {
      identifier = intermDataPiece.getValueLong();
    } else {
      throw new SyntaxException(mReader, "A long was expected as identifier for entity");
    }

    // The token must be followed by ']'
    if (mReader.getCurrentChar() != ']') {
      throw new SyntaxException(mReader, "']' not found to close '['");
    }
    // Consumes the ']' so the next loop step sees the character after it.
    mReader.consumeCurrentChar();

    return mDataProvider.getEntity(table.getValueTable(), identifier, mLoadRequiredData);
  }

  /**
   * @param entity The entity to start following from.
   * @param terminator The terminator to add after the entity.
   * @return The resulting data piece.
   * @throws Exception In case of error (syntax error et al).
   * @see #interpret(InputCharStream)
   */
  private DataPiece completeEntity(DataPiece entity, int terminator) throws Exception {
    Entity e;
    String symbol;
    Model.Column column;

    // A second '.' right away selects the back-link form entity..table@column; a single '.' reads
    // a field.
    if (terminator != '.') {
      throw new SyntaxException(mReader, "A '.' was expected after entity");
    } else if (mReader.getCurrentChar() == '.') {
      mReader.consumeCurrentChar();
      return completeEntityWithBackLink(entity);
    } else {
      symbol = mLexer.tryGetCSymbol();
      if (symbol == null) {
        throw new SyntaxException(mReader, "A symbol was expected as field");
      }

      e = entity.getValueEntity();
      if ((column = e.getTable().tryGetColumn(symbol)) == null) {
        String err = String.format("<%s> is not a valid column name", symbol);
        throw new SyntaxException(mReader, err);
      }

      int idx = column.getIndex();
      // An unset attribute gets one more lookup through the provider, which loads it when '!' was
      // given. A null answer keeps the current entity, and an attribute still unset is an error.
      if (!e.attributeIsSet(idx)) {
        // Make sure that this is really unset.
        DataPiece newCandidate = mDataProvider.getEntity(e.getTable(), e.getId(), mLoadRequiredData);
        if (newCandidate != null) {
          e = newCandidate.getValueEntity();
        }

        // After the second try, if the entity is still not set
        // we should throw an exception since we lost it forever.
        if (!e.attributeIsSet(idx)) {
          throw new ZException(String.format("Value for %s is not defined", column.getNameWithModel()));
        }
      }

      // Field values become plain pieces: FLOAT maps to DOUBLE, DATE_TIME to DATE and WSTRING to
      // STRING. Only LINK yields an ENTITY, so "a.b.c" chains through links, while anything after
      // a plain field fails as extra characters.
      switch (column.getValueType()) {
        case BOOL:
          return new DataPiece(e.getBoolAttribute(idx));

        case DATE:
        case DATE_TIME:
          return new DataPiece(e.getDateAttribute(idx));

        case FLOAT:
          return new DataPiece(e.getDoubleAttribute(idx));

        case LONG:
          return new DataPiece(e.getLongAttribute(idx));

        case MONEY:
          return new DataPiece(e.getMoneyAttribute(idx));

        case STRING:
        case WSTRING:
          return new DataPiece(e.getStringAttribute(idx));

        case LINK:
        {
          Entity dePointed = e.derefLink(idx);
          // A null link gives a VOID piece only when '?' was given; otherwise it is an error.
          if (dePointed == null) {
            if (mAcceptVoid) {
              return new DataPiece(DataPiece.Type.VOID, null);
            } else {
              throw new ZException("Referenced entity is null");
            }
          }

          if (dePointed.isGhost()) {
            // Called only to load a ghost target when '!' was given. The return value is not used,
            // and the piece below wraps dePointed itself.
            mDataProvider.getEntity(dePointed.getTable(), dePointed.getId(), mLoadRequiredData);
          }
          return new DataPiece(dePointed);
        }
      }
    }
    // We should never reach here
    throw new AssertionError();
  }

  /**
   * Complete an entity with the backlink construction.
   *    entity..table@column
   * or  entity..model.table@column
   * This turns an entity into the rows of a table whose link column
   * refers to this entity.
   * @param entity The entity to start the link of.
   * @return A data piece of type BACK_LINK.
   * @throws Exception In case of error (syntax error et al).
   */
  private DataPiece completeEntityWithBackLink(DataPiece entity) throws Exception {
    Entity e;
    Model.Table t;
    Model.Column c;
    String name;

    e = entity.getValueEntity();

    name = mLexer.tryGetCSymbol();
    if (name == null) {
      throw new SyntaxException(mReader, "A symbol was expected after <entity...>");
    }

    // By default the table is looked up in the entity's own model. The form model.table replaces
    // it.
    Model m = e.getTable().getModel();

    int terminator = mReader.getCurrentChar();
    if (terminator == '.') {
      mReader.consumeCurrentChar();
      String newModel = name;
      m = Model.getModel(newModel);
      if (m == null) {
        String err = String.format("<%s> is not a known model", newModel);
        throw new SyntaxException(mReader, err);
      }

      name = mLexer.tryGetCSymbol();
      if (name == null) {
        throw new SyntaxException(mReader, "A symbol was expected after <entity...>");
      }
      terminator = mReader.getCurrentChar();
    }

    if ((t = m.getTable(name)) == null) {
      throw new SyntaxException(mReader, String.format("<%s> is not a known table", name));
    } else if (terminator != '@') {
      String err = String.format("'@' was expected after <%s> in construction ENTITY...TABLE@COLUMN", name);
      throw new SyntaxException(mReader, err);
    }

    mReader.consumeCurrentChar();

    name = mLexer.tryGetCSymbol();
    if (name == null) {
      throw new SyntaxException(mReader, "A symbol was expected in construction ENTITY...TABLE@COLUMN");
    }

    // The column must be a LINK that targets the entity's table. For an entity of table A,
    // "..B@col" requires B.col to link to A.
    c = t.tryGetColumn(name);
    if (c == null) {
      throw new SyntaxException(mReader, String.format("<%s> is not a known column", name));
    } else if (c.getValueType() != ValueType.LINK) {
      throw new SyntaxException(mReader, String.format("<%s> was expected to be a LINK column", name));
    } else if (c.getLinkTargetTable() != e.getTable()) {
      throw new SyntaxException(mReader, String.format("Column <%s> does not refer to the right table", name));
    }

    mDataProvider.prepareBackLink(e, c, mLoadRequiredData);
    // The back-link piece is always created with loadIfNeeded false, whatever '!' set; loading was
    // done by prepareBackLink.
    return new DataPiece(e, c, false);
  }

  /**
   * @return The resulting data piece.
   * @throws Exception In case of error (syntax error et al).
   * @see #interpret(InputCharStream)
   */
  private DataPiece getDataPiece() throws Exception {
    // We build the next type of data piece
    Token token = getToken();

    // A VARIABLE throws when it is unbound. A SYMBOL must be followed by ".table", so "m.t" gives
    // the TABLE piece for table t of model m.
    switch (token.mType) {
      case VARIABLE:
        return mDataProvider.getVariableValue(token.mText);

      case DATA_PIECE:
        return token.mDataPiece;

      case SYMBOL:
        // SYMBOL should be followed by a '.'
        if (mReader.getCurrentChar() != '.') {
          throw new SyntaxException(mReader, "A '.' was expected after " + token.mText);
        }

        // We consume the '.'
        mReader.consumeCurrentChar();

        // We expect a table name.
        String table = mLexer.tryGetCSymbol();
        if (table == null) {
          throw new SyntaxException(mReader, "The name of a table was expected after " + token.mText + ".");
        }

        // We look for the model indicated by its name in 'token'
        Model m = Model.getModel(token.mText);
        if (m == null) {
          throw new SyntaxException(mReader, String.format("<%s> is not a know model", token.mText));
        }

        // We now look for the table with its name in 'table'
        Model.Table t = m.getTable(table);
        if (t == null) {
          String err = String.format("<%s.%s> is not a known table", token.mText, table);
          throw new SyntaxException(mReader, err);
        }
        // We have a data piece of type TABLE
        return new DataPiece(t);
    }

    // Reached only if getToken returned a type not handled above.
    throw new AssertionError();
  }

  /**
   * @return The token.
   * @throws Exception In case of failure.
   * @see #interpret(InputCharStream)
   */
  private Token getToken() throws Exception {
    // We should retrieve a symbol
    String symbol;

    // The order matters: '$' starts a variable, then a symbol is tried, and then a number.
    // Anything else is a syntax error.
    mLexer.skipSpaces();

    if (mReader.getCurrentChar() == '$') {
      // Consume the '$'
      mReader.consumeCurrentChar();

      // We get a variable name
      symbol = mLexer.tryGetCSymbol();
      if (symbol == null) {
        throw new SyntaxException(mReader, "A symbol was expected after '$' for variable name");
      }

      Token v = new Token();
      v.mType = Token.Type.VARIABLE;
      v.mText = symbol;
      return v;
    }

    if ((symbol = mLexer.tryGetCSymbol()) != null) {
      Token s = new Token();
      s.mType = Token.Type.SYMBOL;
      s.mText = symbol;
      return s;
    }

    // Then it can be only a data value
    if (mLexer.tryGetCReal() != null) {
      Token dp = new Token();
      dp.mType = Token.Type.DATA_PIECE;
      // An integer literal becomes a LONG piece and any other number a DOUBLE.
      if (mLexer.isInteger()) {
        dp.mDataPiece = new DataPiece(mLexer.getTokenIntegerValue());
      } else {
        dp.mDataPiece = new DataPiece(mLexer.getTokenRealValue());
      }
      return dp;
    }

    throw new SyntaxException(mReader, "Unknown token type");
  }

  /**
   * mText is set for SYMBOL and VARIABLE, and mDataPiece only for DATA_PIECE.
   */
  private static class Token {
    Type mType;
    String mText;
    DataPiece mDataPiece;

    enum Type {
      DATA_PIECE,  // Includes rows
      SYMBOL,
      VARIABLE,
    }
  };
}
