/*
 * Parses a model definition written as Java-like source into a Model. The definition has a fixed
 * package line, imports, a public class extending MODEL with a version string, and nested static
 * classes for tables, sequences and enums. Both public load methods wrap their input in a char
 * stream and call loadModel, a recursive-descent parse built on token helpers that share a
 * one-token pushback slot. Imported models come from the Model registry or are loaded from the
 * model path by a new loader, and they are attached as used models. Each load resets the reader,
 * lexer and overwrite flag, but mUsedModels keeps growing across loads on the same loader.
 */
package gallenex.zdek.zql;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import gallenex.zdek.ZDek;
import gallenex.zdek.ZLogger;
import gallenex.zdek.parser.FileInputCharStream;
import gallenex.zdek.parser.InputCharStream;
import gallenex.zdek.parser.Lexer;
import gallenex.zdek.parser.ReaderNotAutoCloseable;
import gallenex.zdek.parser.StringInputCharStream;
import gallenex.zdek.parser.SyntaxException;

public class ModelLoader {

   static ZLogger.DomainLogger smLogger = new MyLogger();

   /**
    * When false, parseTable builds a table only if mModel.getTable does not already return one
    * with that name.
    */
   private boolean            mMustOverwrite = false;
   /**
    * Passed to every SyntaxException raised by throwSyntaxError.
    */
   private ReaderNotAutoCloseable           mReader;
   private Lexer              mLexer;
   private Model              mModel;
   /**
    * Directories searched for "<name>.java" when an imported model is not registered yet; null
    * turns the search off, so such imports fail.
    */
   private LinkedList<String> mModelPath;

   /**
    * Models named by imports, collected before mModel exists and added to it once the header is
    * parsed; never cleared.
    */
   private LinkedList<Model> mUsedModels  = new LinkedList<>();
   /**
    * One-token pushback slot; putTokenBack checks that it is empty, so two pushes with no read in
    * between fail that check.
    */
   private Lexer.Token mBackedToken = null;
   /**
    * Last comment token the lexer returned; a later comment replaces it, and
    * getCurrentDocumentation or loadModel clears it.
    */
   private Lexer.Token mCurrentDocumentationComment = null;
   private boolean           mKeepDocumentation = false;


   public ModelLoader()
   {
      mModelPath = null;
   }

   /**
    * The same path list is handed on to the loaders created for imported models.
    */
   public ModelLoader(LinkedList<String> modelPath)
   {
      mModelPath = modelPath;
   }

   public void keepDocumentation(boolean keep)
   {
      mKeepDocumentation = keep;
   }

   /**
    * Reads the definition from the named file; mustOverwrite sets mMustOverwrite for this load.
    */
   public Model loadModelFromFile(String fileName, boolean mustOverwrite)
   throws IOException
   ,      SyntaxException
   {
      return loadModel(new FileInputCharStream(fileName), mustOverwrite);
   }

   public Model loadModelFromString(String definition, boolean mustOverwrite)
   throws SyntaxException
   ,      IOException
   {
      return loadModel(new StringInputCharStream(definition), mustOverwrite);
   }

   /**
    * The header tokens must come in a fixed order, and every item is then parsed against mModel,
    * so mModel must be created before the item loop starts.
    */
   private Model loadModel(InputCharStream reader, boolean mustOverwrite)
   throws SyntaxException
   ,      IOException
   {
      mMustOverwrite = mustOverwrite;
      mReader = new ReaderNotAutoCloseable(reader);
      mLexer  = new Lexer(mReader);
      // Token values are needed here: the version is read from mStringValue and enum values from
      // mIntegerValue.
      mLexer.setComputeTokenValue(true);

      try
      {
      // Imports may load other models recursively, so they are only collected now and attached
      // after mModel is created.
      getPackage();
      parseImports();

      // Accepts, for example, "public class Shop extends MODEL {" followed by "static final String
      // version = "1";".
      getTheseTokens("public", "class");
      String name = getNameToken("model name");
      smLogger.info("loadModel", "Name %s", name);
      getTheseTokens("extends", "MODEL", "{");
      getTheseTokens("static", "final", "String", "version", "=");
      Lexer.Token token = getOneToken();
      if (token.mType != Lexer.TokenType.STRING)
      {
         throwSyntaxError("A string was expected for model version");
      }
      String version = token.mStringValue;
      getThisToken(";");

      mModel = new Model(name, version);
      // Takes the last comment read anywhere in the header, such as one placed above "public
      // class", because nothing earlier consumes it.
      mModel.setDocumentation(getCurrentDocumentation());
      for (Model model: mUsedModels)
      {
         mModel.addUsedModel(model);
      }

         // Each pass reads one "public static class Name extends TYPE" item until the closing
         // brace; the peeked token is pushed back so getTheseTokens sees "public".
         while (!tokenIs((token = getOneToken()), "}"))
         {
            putTokenBack(token);
            getTheseTokens("public", "static", "class");

            String itemName = getNameToken("model item");
            getThisToken("extends");

            String itemType = getSymbolToken("item type").mText;
            // TABLE is matched case-sensitively and the other types ignore case; parseTable reads
            // its own "{" because an implements clause may come first.
            if (itemType.equals("TABLE"))
            {
               parseTable(itemName, true/*mIsPersistent*/);
            }
            else if (itemType.equalsIgnoreCase("M_TABLE"))
            {
               parseTable(itemName, false/*mIsPersistent*/);
            }
            else if (itemType.equalsIgnoreCase("SEQUENCE"))
            {
               getThisToken("{");
               parseSequence(itemName);
            }
            else if (itemType.equalsIgnoreCase("ENUM"))
            {
               getThisToken("{");
               parseEnum(itemName);
            }
            else
            {
               throwSyntaxError(String.format(
                  "Unknown item type <%s> in file %s",
                  itemType,
                  reader.getName()
               ));
            }
            // Drops any comment left inside the item, for example one after its last column, so
            // that it does not document the next item.
            mCurrentDocumentationComment = null;
         }
         // Only end of input may follow the class brace; getNextToken skips trailing comments and
         // returns null at the end.
         if (getNextToken() != null)
         {
            throwSyntaxError("Unexpected text after end of model");
         }
         // Runs only after every table, sequence and enum has been registered.
         mModel.initialize();
      }
      finally
      {
         // Closes the stream on success and on syntax errors alike.
         reader.close();
      }

      return mModel;
   }

   /**
    * Each part, including each ".", is a separate token, so comments between the parts are skipped
    * by getNextToken.
    */
   private void getPackage()
   throws SyntaxException
   ,      IOException
   {
      // The package line must read exactly "package gallenex.model.definition;".
      getThisToken("package");
      getThisToken("gallenex");
      getThisToken(".");
      getThisToken("model");
      getThisToken(".");
      getThisToken("definition");
      getThisToken(";");
   }

   /**
    * Reads zero or more import statements, then pushes back the first token that is not "import"
    * so the class header is read next.
    */
   private void parseImports()
   throws SyntaxException
   ,      IOException
   {
      Lexer.Token import_ = getOneToken();

      while (tokenIs(import_, "import"))
      {
         final int   MAX_COMPONENTS = 10;
         String[]    components     = new String[MAX_COMPONENTS];
         int         componentNumber= 0;

         while (true)
         {
            Lexer.Token component = getOneToken();
            // The check runs before a component is stored, so the 11th component of a dotted name
            // fails.
            if (componentNumber >= MAX_COMPONENTS)
            {
               throwSyntaxError("Too many components in 'import'");
            }
            // "*" is accepted at any position; only the patterns below decide whether the whole
            // import is valid.
            if (!(tokenIs(component, "*") || component.mType == Lexer.TokenType.SYMBOL))
            {
               throwSyntaxError(String.format(
                  "Expected a symbol as import component, instead of '%s'",
                  component.mText
               ));
            }
            components[componentNumber++] = component.mText;

            Lexer.Token sep = getOneToken();
            if (tokenIs(sep, ";"))
            {
               // "import gallenex.model.definition.X;" loads model X. "*" in the pattern accepts any
               // last component.
               if (componentsAre(components, componentNumber, "gallenex", "model", "definition", "*"))
               {
                  // The last component is the model name: "import gallenex.model.definition.Shop;"
                  // loads or looks up Shop.
                  loadModel(components[componentNumber-1]);
               }
               else if (componentsAre(components, componentNumber, "gallenex", "zdek", "zql", "ModelDefinitionLanguage", "*"))
               {
                  // It's legitimate but useless, so don't do anything
               }
               else
               {
                  throwSyntaxError("Invalid import");
               }

               // Uses getNextToken, so end of input at this point is not reported by this method.
               import_ = getNextToken();
               break;
            }
            if (!tokenIs(sep, "."))
            {
               throwSyntaxError(String.format(
                  "Invalid token in import instruction: %s",
                  sep.mText
               ));
            }
         }
      }

      putTokenBack(import_);
   }

   /**
    * The body is a series of "int NAME = integer;" lines up to "}"; loadModel has already read the
    * "{".
    */
   private void parseEnum(String enumName)
   throws IOException
   ,      SyntaxException
   {
      // Must be captured before the body is read, because comments on the values would replace it.
      String enumDocumentation = getCurrentDocumentation();
      LinkedList<Model.EnumItem> items = new LinkedList<>();

      while (true)
      {
         Lexer.Token token = getOneToken();
         if (tokenIs(token, "}"))
         {
            break;
         }
         if (!tokenIs(token, "int"))
         {
            throwSyntaxError("Enum values must be of type int");
         }
         String itemName = getNameToken("Enum value name");
         getThisToken("=");
         token = getOneToken();
         if (token.mType != Lexer.TokenType.INTEGER)
         {
            throwSyntaxError("Enum items must be of type int");
         }
         int value = (int)token.mIntegerValue;
         getThisToken(";");

         // Values keep their declaration order; duplicate names or values are not checked here.
         items.add(new Model.EnumItem(itemName, value));
      }
      Model.Enum newEnum = new Model.Enum(enumName, items);
      newEnum.setDocumentation(enumDocumentation);
      mModel.registerEnum(newEnum);
   }

   private void parseSequence(String sequenceName)
   throws IOException
   ,      SyntaxException
   {
      // Nothing in the body is used: it is skipped up to its closing brace.
      while (!tokenIs(getOneToken(), "}"))
      {
      }
      mModel.registerSequence(new Model.Sequence(sequenceName));
   }

   /**
    * Parses an optional "implements MONITOR_DELETE" clause and the column list into ColumnData
    * first, because Model.Table needs the column count at construction. It then derives the table
    * properties from column flags and names.
    */
   private void parseTable(String tableName, boolean isPersistentTable)
   throws IOException
   ,      SyntaxException
   {
      String tableDocumentation = getCurrentDocumentation();
      boolean saveDeletedRows   = false;

      Lexer.Token token = getOneToken();
      if (tokenIs(token, "implements"))
      {
         token = getOneToken();
         if (!tokenIs(token, "MONITOR_DELETE"))
         {
            throwSyntaxError(String.format("Unknown table option: <%s>", token));
         }
         saveDeletedRows = true;
      }
      else
      {
         // Not an implements clause, so the token goes back for getThisToken("{").
         putTokenBack(token);
      }

      getThisToken("{");
      int                columnCount = 0;
      LinkedList<ColumnData>           columnData  = new LinkedList<>();
      while (!tokenIs((token = getOneToken()), "}"))
      {
         putTokenBack(token);
         columnData.addLast(parseColumn());
         ++ columnCount;
      }

      // When the name is already known and overwrite is off, the columns have still been read,
      // which moves past the body, but they are discarded.
      if (mModel.getTable(tableName) == null || mMustOverwrite)
      {
         // Each Model.Column below gets the table through its constructor; the loader keeps only
         // the special columns it records on the table.
         Model.Table table = new Model.Table(tableName, columnCount);
         table.setDocumentation(tableDocumentation);
         table.mHasAccessKey     = false;
         table.mIsVersionned     = false;
         table.mSaveDeletedRows  = saveDeletedRows;
         table.mHasChecksum      = false;
         table.mHasTimestamp     = false;
         table.mIsPersistentTable= isPersistentTable;
         table.mAccessKeyIdColumn= null;
         table.mAccessKeyColum   = null;
         table.mBackLinkColumns  = null;

         for (ColumnData columnDataItem : columnData)
         {
            final Model.Column newColumn = new Model.Column(
                  table,
                  columnDataItem.mName,
                  columnDataItem.mFlags,
                  columnDataItem.mValueType,
                  columnDataItem.mEnum,
                  columnDataItem.mLinkTargetModelName,
                  columnDataItem.mLinkTargetTableName
            );
            newColumn.setDocumentation(columnDataItem.mDocumentation);
            // The else-if chain lets a column set at most one of these properties. For example, a
            // column named AccessKey that also has the PK flag becomes mAccessKeyColum but not
            // mPkColumn, and a CheckSum column (0x12 from parseColumn) only sets mHasChecksum.
            if ((columnDataItem.mFlags & 0x10) != 0)
            {
               table.mHasChecksum = true;
            }
            else if ((columnDataItem.mFlags & 0x40) != 0)
            {
               table.mHasTimestamp = true;
            }
            else if (columnDataItem.mName.equalsIgnoreCase("IsDeleted"))
            {
               table.mHasLogicalDeletion = true;
            }
            else if (columnDataItem.mName.equalsIgnoreCase("AccessKey"))
            {
               table.mHasAccessKey  = true;
               table.mAccessKeyColum= newColumn;
            }
            else if (columnDataItem.mName.equalsIgnoreCase("VStartDate"))
            {
               table.mIsVersionned = true;
            }
            else if ((columnDataItem.mFlags & 1) != 0)
            {
               table.mPkColumn = newColumn;
            }
            // Bit 4 comes from the AUTO_PK type or the AUTO flag; it gives the table a sequence
            // named "$TBL_" plus the upper-cased name, so Order gets $TBL_ORDER.
            if ((columnDataItem.mFlags & 4) != 0)
            {
               table.mSequence = new Model.Sequence("$TBL_"+table.getName().toUpperCase());
            }
            // If several columns have ACCESS_KEY_ID, the last one wins.
            if (columnDataItem.mIsAccessKeyId)
            {
               table.mAccessKeyIdColumn = newColumn;
            }
         }
         // With no ACCESS_KEY_ID column this falls back to mPkColumn, which stays null if no
         // column had bit 1 outside the special names.
         if (table.mAccessKeyIdColumn == null)
         {
            table.mAccessKeyIdColumn = table.mPkColumn;
         }
         mModel.registerTable(table);
         // A table with a VStartDate column gets a versions table; otherwise MONITOR_DELETE gets a
         // deletions table. When both apply, the versions table is built.
         if (table.mIsVersionned || table.mSaveDeletedRows)
         {
            buildVersionTable(table, columnData, !table.mIsVersionned);
         }
      }
   }

   /**
    * Builds the companion table: its own LONG key column, then a copy of every source column, then
    * VEndDate, which is why the size is the column count plus 2.
    */
   private void buildVersionTable(
      Model.Table table,
      LinkedList<ColumnData> columnData,
      boolean deletionsTable
   )
   {
      String tableName, pkName;
      // Example: Sale_Item gives the deletions table XXX_Sale_Item with key Item, or the versions
      // table Sale_Item_V with key Item_V_Id. The name Order has no '_', so its deletions key
      // stays Order.
      if (deletionsTable)
      {
         pkName      = table.getName();
         tableName   = "XXX_"+pkName;
      }
      else
      {
         tableName   = table.getName()+"_V";
         pkName      = tableName+"_Id";
      }

      // Strip the leading prefix up to the first '_' from the primary key name
      pkName = pkName.replaceFirst("[A-Za-z0-9]+_", "");
      Model.Table versionTable = new Model.Table(tableName, table.getColumnCount()+2);
      table.mVersionTable = versionTable;
      versionTable.setDocumentation(table.getDocumentation());

      versionTable.mHasAccessKey     = false;
      versionTable.mIsVersionned     = false;
      versionTable.mSaveDeletedRows  = false;
      versionTable.mHasChecksum      = false;
      versionTable.mHasTimestamp     = false;
      versionTable.mIsPersistentTable= false;
      versionTable.mAccessKeyIdColumn= null;
      versionTable.mAccessKeyColum   = null;
      versionTable.mBackLinkColumns  = null;

      // The sequence is named from the companion table, for example $TBL_ORDER_V.
      versionTable.mSequence = new Model.Sequence("$TBL_"+tableName.toUpperCase());
      // Flags 5 combine bit 1, which PK sets, and bit 4, which AUTO sets. These are the same bits
      // that are removed from the copied columns.
      Model.Column column = new Model.Column(
         versionTable,
         pkName,
         5,
         ValueType.LONG,
         null,
         null,
         null);
      column.setDocumentation("The primary key of the version table");

      for (ColumnData cd : columnData)
      {
         ValueType valueType = cd.mValueType;
         // Link columns become plain LONG columns with no link target in the copy.
         if (valueType == ValueType.LINK)
         {
            valueType = ValueType.LONG;
         }
         // Clearing bits 1 and 4 makes the copies neither PK nor AUTO; other bits stay, so a
         // TimeStamp copy keeps 0x42.
         int flags = cd.mFlags & ~5;
         column = new Model.Column(
               versionTable,
               cd.mName,
               flags,
               valueType,
               cd.mEnum,
               null,
               null
         );
         column.setDocumentation(cd.mDocumentation);
         if (cd.mName.equalsIgnoreCase("AccessKey"))
         {
            versionTable.mHasAccessKey  = true;
         }
         if (cd.mIsAccessKeyId)
         {
            versionTable.mAccessKeyIdColumn = column;
         }
      }

      // Flags 2 is the same bit that parseColumn sets for a VStartDate column.
      new Model.Column(
            versionTable,
            "VEndDate",
            2,
            ValueType.DATE_TIME,
            null, null, null)
         .setDocumentation("The date at which this row has been deleted/modified, causing the version to be moved");

      mModel.registerTable(versionTable);
   }

   /**
    * Reads "TYPE Name [= new flags(Flag.X, ...)];" and returns ColumnData instead of a Column,
    * because the table object does not exist yet.
    */
   private ColumnData parseColumn()
   throws IOException
   ,      SyntaxException
   {
      ValueType valueType;
      int flags   = 0;
      Model.Enum enum_  = null;

      // Captured first, since the type and name tokens may be preceded by further comments.
      String columnDocumentation = getCurrentDocumentation();
      Lexer.Token token = getSymbolToken("column type");
      String linkTableName  = null;
      // Defaults to the current model; "REF<Model.Table>" replaces it.
      String linkModelName  = mModel.getName();
      if (tokenIs(token, "REF") || tokenIs(token, "REF_PK"))
      {
         if (tokenIs(token, "REF_PK"))
         {
            flags |= 1;
         }
         valueType = ValueType.LINK;
         getThisToken("<");
         linkTableName = getSymbolToken("referenced table").mText;
         token = getOneToken();
         // In REF<Shop.Customer>, the first symbol becomes the model name and the second the table
         // name.
         if (tokenIs(token, "."))
         {
            linkModelName = linkTableName;
            linkTableName = getSymbolToken("referenced table").mText;
            token = getOneToken();
         }
         ensureTokenIs(token, ">");
      }
      else if (tokenIs(token, "BOOLEAN"))
      {
         valueType = ValueType.BOOL;
      }
      else if (tokenIs(token, "INT"))
      {
         valueType = ValueType.LONG;
      }
      else if (tokenIs(token, "AUTO_PK"))
      {
         valueType = ValueType.LONG;
         // 7 is bit 1, as REF_PK and the PK flag set, plus the 6 that the AUTO flag sets.
         flags |= 7;
      }
      else if (tokenIs(token, "DOUBLE"))
      {
         valueType = ValueType.FLOAT;
      }
      else if (tokenIs(token, "MONEY"))
      {
         valueType = ValueType.MONEY;
      }
      else if (tokenIs(token, "STRING"))
      {
         valueType = ValueType.STRING;
      }
      else if (tokenIs(token, "WSTRING"))
      {
         valueType = ValueType.WSTRING;
      }
      else if (tokenIs(token, "DATE"))
      {
         valueType = ValueType.DATE;
      }
      else if (tokenIs(token, "DATETIME"))
      {
         valueType = ValueType.DATE_TIME;
      }
      else // Assume it's an enum
      {
         // Any other symbol names an enum, optionally written as Model.Enum. An unqualified enum
         // must be declared earlier in this definition, and a qualified one must come from an
         // already registered model. The column is stored as LONG.
         String enumName = token.mText;
         Model model     = mModel;
         token = getOneToken();
         if (tokenIs(token, "."))
         {
            model = Model.getModel(enumName);
            if (model == null)
            {
               throwSyntaxError(String.format("Unknown model: <%s>", enumName));
            }
            enumName = getSymbolToken("enum name").mText;
         }
         else
         {
            putTokenBack(token);
         }

         enum_ = model.getEnum(enumName);
         if (enum_ == null)
         {
            throwSyntaxError(String.format(
               "Enum <%s> is not declared in model <%s>",
               enumName,
               model.getName())
            );
         }
         valueType = ValueType.LONG;
      }

      String name = getNameToken("column name");
      // Matched ignoring case, so a column named "timestamp" gets 0x42, which parseTable turns
      // into mHasTimestamp.
      if (name.equalsIgnoreCase("TimeStamp"))
      {
         flags |= 0x42;
      }
      else if (name.equalsIgnoreCase("CheckSum"))
      {
         flags |= 0x12;
      }
      else if (name.equalsIgnoreCase("VStartDate"))
      {
         flags |= 2;
      }

      boolean  isAccessKeyId = false;
      token = getOneToken();
      // The initializer is optional; without it, the token just read must be the ";".
      if (tokenIs(token, "="))
      {
         final String[] tokens = {"new", "flags", "("};
         getTheseTokens(tokens);
         while (true)
         {
            final String[] tokens2 = {"Flag", "."};
            getTheseTokens(tokens2);

            token = getSymbolToken("column flag");
            String flagName = token.mText;
            if (flagName.equals("AUTO"))
            {
               // AUTO forces the type to LONG whatever type was declared.
               flags |= 6;
               valueType = ValueType.LONG;
            }
            else if (flagName.equals("PK"))
            {
               flags |= 1;
            }
            else if (flagName.equals("CHECKSUM"))
            {
               // The CHECKSUM flag sets 0x20, which is separate from the 0x10 that a CheckSum name
               // sets; the assert runs only when assertions are enabled.
               flags |= 0x20;
               assert((flags & 0x10) == 0);
            }
            else if (flagName.equals("CRYPT"))
            {
               flags |= 8;
            }
            else if (flagName.equals("TO_CONTAINER"))
            {
               flags |= 0x80;
            }
            else if (flagName.equals("TO_CONTAINED"))
            {
               flags |= 0x100;
            }
            else if (flagName.equals("ACCESS_KEY_ID"))
            {
               isAccessKeyId = true;
            }
            else
            {
               throwSyntaxError(String.format("This is not a column flag: <%s>", token));
            }
            token = getOneToken();
            if (tokenIs(token, ")"))
            {
               // Reads the token after ")", which must be the ";" checked below.
               token = getOneToken();
               break;
            }
            ensureTokenIs(token, ",");
         }
      }
      ensureTokenIs(token, ";");

      ColumnData data       = new ColumnData();
      data.mDocumentation   = columnDocumentation;
      data.mName            = name;
      data.mFlags           = flags;
      data.mValueType       = valueType;
      data.mLinkTargetModelName  = linkModelName;
      data.mLinkTargetTableName  = linkTableName;
      data.mIsAccessKeyId   = isAccessKeyId;
      data.mEnum            = enum_;

      return data;
   }

   /**
    * Uses a registered model when there is one; otherwise the first path entry that contains
    * "<name>.java" wins. That file is loaded by a new loader with the same path and overwrite off,
    * so nested imports recurse. If no entry has the file, an error is raised against this loader's
    * stream.
    */
   private void loadModel(String name)
   throws SyntaxException
   ,      IOException
   {
      Model model = Model.getModel(name);
      if (model != null)
      {
         mUsedModels.add(model);
      }
      else
      {
         if (mModelPath != null)
         {
            for (String path: mModelPath)
            {
               String file = path + File.separator + name + ".java";
               if ((new File(file)).isFile())
               {
                  Model usedModel = (new ModelLoader(mModelPath)).loadModelFromFile(file, /*overwrite*/false);
                  mUsedModels.add(usedModel);
                  return;
               }
            }
         }
         throwSyntaxError(String.format("Could not find model '%s' in model path", name));
      }
   }

   /**
    * Matches only when size equals the pattern length; "*" matches any component at its position.
    * For example, {gallenex, model, definition, Shop} with size 4 matches the 4-entry pattern.
    */
   private boolean componentsAre(String[] components, int size, String... test)
   {
      if (size != test.length)
      {
         return false;
      }
      for (int i = 0; i < size; ++ i)
      {
         if (!test[i].equals("*") && !components[i].equals(test[i]))
         {
            return false;
         }
      }
      return true;
   }

   private String getCurrentDocumentation()
   {
      if (mCurrentDocumentationComment != null)
      {
         String doc = mCurrentDocumentationComment.mText;
         mCurrentDocumentationComment = null;
         if (doc.startsWith("/**") && doc.length() >= 5)
         {
            int p;
            for (p = 3; Lexer.isWhitespace(doc.charAt(p)); ++ p)
            {
            }
            return doc.substring(p, doc.length() - 2);
         }
      }
      return null;
   }

   private void putTokenBack(Lexer.Token token)
   {
      ZDek.CHECK(mBackedToken == null);
      mBackedToken = token;
   }

   /**
    * Serves a pushed-back token first. Otherwise comment tokens are stored and skipped by
    * recursion, so after consecutive comments only the last is kept; null means end of input.
    */
   private Lexer.Token getNextToken()
   throws IOException
   ,      SyntaxException
   {
      if (mBackedToken != null)
      {
         Lexer.Token result = mBackedToken;
         mBackedToken = null;
         return result;
      }

      Lexer.Token token = mLexer.getJavaToken();
      if (token != null && token.mType == Lexer.TokenType.COMMENT)
      {
         mCurrentDocumentationComment = token;
         token = getNextToken();
      }
      return token;
   }

   private boolean tokenIs(Lexer.Token token, String text)
   {
      return token != null && token.mText.equals(text);
   }

   private final void ensureTokenIs(Lexer.Token token, String text)
   throws SyntaxException
   {
      if (!tokenIs(token, text))
      {
         // Callers pass tokens from getOneToken, which are never null.
         throwSyntaxError(String.format("Expected <%s>, got <%s>", text, token.mText));
      }
   }

   private void getThisToken(String token)
   throws IOException
   ,      SyntaxException
   {
      ensureTokenIs(getOneToken(), token);
   }

   private void getTheseTokens(String...tokens)
   throws SyntaxException
   ,      IOException
   {
      for (String token: tokens)
      {
         getThisToken(token);
      }
   }

   /**
    * Returns the text of a symbol token that ZqlParser does not treat as a keyword.
    */
   private String getNameToken(String desc)
   throws IOException
   ,      SyntaxException
   {
      Lexer.Token token = getSymbolToken(desc);

      checkValidName(token.mText, desc);

      return token.mText;
   }

   private void checkValidName(String name, String desc)
   throws SyntaxException
   {
      if (ZqlParser.isKeyword(name))
      {
         throwSyntaxError(String.format(
            "<%s> is a reserved keyword and cannot be used as %s",
            name,
            desc
         ));
      }
   }

   /**
    * Same as getNextToken, except that end of input becomes a syntax error, so callers can read
    * mText directly.
    */
   private Lexer.Token getOneToken()
   throws IOException
   ,      SyntaxException
   {
      Lexer.Token result;
      if ((result = getNextToken()) == null)
      {
         throwSyntaxError("Unexpected EOF");
      }
      return result;
   }

   private Lexer.Token getSymbolToken(String desc)
   throws SyntaxException
   ,      IOException
   {
      Lexer.Token result = getOneToken();
      if (result.mType != Lexer.TokenType.SYMBOL)
      {
         throwSyntaxError(String.format(
            "A symbol was expected as %s before <%s>",
            desc,
            result.mText
         ));
      }
      return result;
   }

   /**
    * Always throws, so code after a call runs only when its check has passed.
    */
   private void throwSyntaxError(String message)
   throws SyntaxException
   {
      throw new SyntaxException(mReader, message);
   }

   static class MyLogger extends ZLogger.DomainLogger
   {
      private MyLogger() { super("ModelLoader"); }
   }

   /**
    * Holds one parsed column until its table is built. mLinkTargetModelName is set to the current
    * model even for non-link columns, while mLinkTargetTableName and mEnum are null unless the
    * column is a link or an enum column.
    */
   private static class ColumnData
   {
      public boolean mIsAccessKeyId;
      public String mLinkTargetModelName;
      public String mLinkTargetTableName;
      public String mName;
      public ValueType mValueType;
      public Model.Enum mEnum;
      public int    mFlags;
      public String mDocumentation;
   }
}
