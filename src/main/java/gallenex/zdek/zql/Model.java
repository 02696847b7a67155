/*
 * Describes a data model in memory: its tables, columns, enums and sequences, kept in per-model
 * maps and also passed on to the owning DBSchema. Loading the class loads each compiled model
 * class named in ZqlProperties and fails with an AssertionError if one is missing. Tables are
 * registered first. Then initialize(), under a lock shared by all models, points each LINK column
 * at its target table and appends that column to the target's back-link array. The deprecated
 * static helpers forward to DBSchema.DEFAULT_SCHEMA.
 */
package gallenex.zdek.zql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import gallenex.zdek.ArrayIterator;
import gallenex.zdek.FunctionContext;
import gallenex.zdek.ZDek;
import gallenex.zdek.ZLock;
import gallenex.zdek.ZLocker;
import gallenex.zdek.system.MonitoredFrequency;

public class Model {
	/**
	 * A single lock for every Model instance, because back-link generation writes into tables that
	 * may belong to other models.
	 */
	private static ZLock smClassLock = new ZLock("ZqlModelClass", FunctionContext.TimeScale.MILLISECOND);

	@Deprecated
	public static Collection<Model> getAllModels() {
		return DBSchema.DEFAULT_SCHEMA.getAllModels();
	}
	@Deprecated
	public static Model getModel(String name) {
		return DBSchema.DEFAULT_SCHEMA.getModel(name);
	}

	/**
	 * Intentionally empty: calling any static method forces class initialization, which runs the
	 * static block below.
	 */
	public static void initializeClass() { }
	static {
		//load the generated model in-code declarations
		for (String modelName : ZqlProperties.smProperties.mCompiledModels.get()) {
			try {
				// The name is lowercased and used for both package and class, so "Shop" loads
				// gallenex.model.shop.shop.
				modelName = modelName.toLowerCase();
				Class.forName("gallenex.model." + modelName + "." + modelName);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				// A missing compiled model is fatal: the AssertionError aborts class
				// initialization of Model.
				throw new AssertionError(Messages.getString("Model.20") + modelName); //$NON-NLS-1$
			}
		}
	}

	@Deprecated
	public static void resetAll() {
		DBSchema.DEFAULT_SCHEMA.resetAll();
	}

	@Deprecated
	public static void setDynamicLoader(DynamicLoader loader) {
		DBSchema.DEFAULT_SCHEMA.setDynamicLoader(loader);
	}

	private String mName;
	private String mVersion;
	private DBSchema mSchema;
	/**
	 * Kept in the order addUsedModel was called.
	 */
	private LinkedList<Model> mUsedModels = new LinkedList<>();
	private String mDocumentation;
	/**
	 * Keys are upper-cased table names (see registerTable and getTable), so table lookups ignore
	 * case; enums and sequences are keyed by their exact name.
	 */
	private HashMap<String, Table> mTableTbl = new HashMap<String, Table>();
	private HashMap<String, Enum> mEnumTbl = new HashMap<String, Enum>();

	/**
	 * Becomes true once back-links are built; registerTable asserts it is still false.
	 */
	private boolean mInitialized = false;

	private HashMap<String, Sequence> mSequenceTbl = new HashMap<String, Sequence>();

	@Deprecated
	public Model(String name, String version) {
		this(name, version, DBSchema.DEFAULT_SCHEMA);
		mSchema.declareModel(name, this);
	}
	Model(String name, String version, DBSchema schema) {
		super();
		mName = name;
		mVersion = version;
		mSchema = schema;
	}
	public DBSchema getSchema() {
		return mSchema;
	}
	public void addUsedModel(Model model) {
		mUsedModels.addLast(model);
	}
	/**
	 * Example: column "buyer_id" in table "SHOP_ORDER" gives "buyer" + "_Of_" + "ORDER" =
	 * "buyer_Of_ORDER".
	 */
	private static String buildBacklinkName(Column column) {
		String tableName = simplifyTableName(column.getTable().getName());
		String columnName = simplifyColumnName(column.getName());
		return columnName  + "_Of_" + tableName; //$NON-NLS-1$
	}
	private static String buildLinkName(Column column) {
		return simplifyColumnName(column.getName());
	}
	/**
	 * Drops everything up to and including the first underscore, but only when that underscore is
	 * not the first character: "A_B_C" becomes "B_C" and "_X" stays "_X".
	 */
	private static String simplifyTableName(final String name) {
		int lastUnderscorePos = name.indexOf('_');
		if (lastUnderscorePos > 0) {
			return name.substring(lastUnderscorePos + 1);
		}
		return name;
	}
	/**
	 * Finds the first "_ID" in any case at a position above 0 and cuts there: "buyer_id" gives
	 * "buyer", while "id" and "_id" are returned unchanged.
	 */
	private static String simplifyColumnName(final String name) {
		String upper = name.toUpperCase();
		int index = upper.indexOf("_ID"); //$NON-NLS-1$
		if (index > 0)
			return name.substring(0, index);
		else
			return name;
	}
	/**
	 * Single pass over this model's LINK columns. Each one gets its resolved target table, its
	 * link and back-link names, and a slot in the target table's back-link array.
	 */
	private void generateBackLinks() {
		try(
			FunctionContext fnContext = new FunctionContext(FunctionContext.Layer.MEMORY, FunctionContext.TimeScale.MILLISECOND, "Model %s", getName()); //$NON-NLS-1$
			ZLocker l = new ZLocker(fnContext, smClassLock);
		) {
			assert mInitialized == false;
			for (Table sourceTable : mTableTbl.values()) {
				// Only this model's own tables are reset, so back-links from other models already
				// stored in tables of other models keep their positions.
				sourceTable.mNBackLinkColumn  = 0;
			}
			for (Table sourceTable : mTableTbl.values()) {
				for (Column column : sourceTable.getColumns()) {
					if (column.getValueType() == ValueType.LINK) {
						fnContext.log("link %s.%s -> %s.%s", //$NON-NLS-1$
							sourceTable.getName(), column.getName(), column.mLinkTargetModelName, column.mLinkTargetTableName
						);
						Model modelDesc;
						// A null or matching model name means the target is local. Any other name
						// is looked up in the default schema and must already be initialized, so
						// linked models must be initialized before the models that link to them.
						if (column.mLinkTargetModelName == null || column.mLinkTargetModelName.equals(mName)) {
							modelDesc = this;
						} else {
							modelDesc = getModel(column.mLinkTargetModelName);
							ZDek.CHECK(modelDesc != null);
							ZDek.CHECK(modelDesc.mInitialized);
						}
						// getTable upper-cases the name, so the target table name may be in any
						// case.
						Table destinationTable = modelDesc.getTable(column.mLinkTargetTableName);
						ZDek.CHECK(destinationTable != null);
						column.mLinkTargetTable = destinationTable;
						
						column.mLinkName = buildLinkName(column);
						column.mBackLinkName = buildBacklinkName(column);
						
						// The array grows by exactly one slot per link, so its length always
						// equals the count. Example: a target with 2 back-links gets a new array
						// of 3, copies 2 entries, stores the column at index 2, sets
						// mBackLinkIndex to 2 and raises the count to 3.
						int newNBackLinkColumnCount = destinationTable.mNBackLinkColumn + 1;
						if (destinationTable.mBackLinkColumns == null) {
							destinationTable.mBackLinkColumns = new Column[newNBackLinkColumnCount];
						} else {
							Column[] tmp = new Column[newNBackLinkColumnCount];
							System.arraycopy(destinationTable.mBackLinkColumns, 0, tmp, 0, destinationTable.mNBackLinkColumn);
							destinationTable.mBackLinkColumns = tmp;
						}
						destinationTable.mBackLinkColumns[destinationTable.mNBackLinkColumn] = column;
						column.mBackLinkIndex = destinationTable.mNBackLinkColumn;
						destinationTable.mNBackLinkColumn++;
					}
				}
			}
		}
	}
	public Collection<Enum> getAllEnums() {
		return mEnumTbl.values();
	}

	public Collection<Table> getAllTables() {
		return mTableTbl.values();
	}

	/** Get the documentation string of the model. */
	public String getDocumentation() {
		return mDocumentation;
	}

	public Enum getEnum(String enumName) {
		return mEnumTbl.get(enumName);
	}

	public String getName() {
		return mName;
	}

	/**
	 * With force set to true, a missing sequence is created and registered, so the result is never
	 * null; otherwise a missing name returns null.
	 */
	public Sequence getSequence(String s, boolean force) {
		Sequence table = mSequenceTbl.get(s);
		if (table == null)
			if (force == false)
				return null;
			else {
				table = new Sequence(s);
				registerSequence(table);
			}
		return table;
	}

	public Table getTable(String tableName) {
		return mTableTbl.get(tableName.toUpperCase());
	}

	public Iterable<Model> getUsedModels() {
		return mUsedModels;
	}
	public String getVersion() {
		return mVersion;
	}
	/**
	 * Idempotent under the class lock. mInitialized is set only after generateBackLinks returns,
	 * so if a CHECK throws, the model stays uninitialized.
	 */
	public void initialize() {
		try(ZLocker l = new ZLocker(smClassLock)) {
			if (mInitialized)
				return;
			generateBackLinks();
			mInitialized = true;
		}
	}
	public void registerEnum(Enum theEnum) {
		// Sets the enum's back-reference before registering it. An existing enum with the same
		// name in this model is replaced in the map.
		theEnum.mModel = this;
		mEnumTbl.put(theEnum.mName, theEnum);
		mSchema.registerEnum(theEnum);
	}
	public void registerEnum(String enumName, Iterable<EnumItem> it) {
		// Copies the items because the Enum constructor takes a LinkedList; their order becomes
		// the index order used by getItem.
		LinkedList<EnumItem> items = new LinkedList<>();
		for (EnumItem item : it) {
			items.add(item);
		}

		registerEnum(new Enum(enumName, items));
	}
	public void registerSequence(Sequence t) {
		t.mModel = this;
		mSequenceTbl.put(t.mName, t);
		mSchema.registerSequence(t);
	}
	public void registerTable(Table t) {
		// Must run before initialize(), since back-links are built only from the tables present at
		// that point.
		assert mInitialized == false;
		t.mModel = this;
		mTableTbl.put(t.mName.toUpperCase(), t);
		// A table's primary-key sequence is linked back to the table and registered as well, so
		// getSequence can find it.
		if (t.mSequence != null) {
			t.mSequence.mTable = t;
			registerSequence(t.mSequence);
		}
		mSchema.registerTable(t);
	}
	public void setDocumentation(String doc) {
		mDocumentation = doc;
	}

	// equivalent to '"1|2|3|4||6".split("\\|")
	// but avoid regex use
	private static String[] splitNonRegex(String s, String delimiter) 
	{
	    // Unlike String.split, trailing empty pieces are kept: "a.b." split on "." gives ["a",
	    // "b", ""].
	    List<String> strings = new ArrayList<String>();
	    int index = 0;
	    int previous = 0;
	    while ((index = s.indexOf(delimiter, previous))!=-1) {
	        strings.add(s.substring(previous, index));
	        previous = index + delimiter.length();
	    }
	    // Add last string left over
	    strings.add(s.substring(previous));
	    // Return array
	    return strings.toArray(new String[strings.size()]);
	}
	public static int getEnumValue(java.lang.Enum<?> enumItem) {
		// The last two dot-separated parts of the class name give the model and enum names, for
		// example ["gallenex","model","shop","Status"] gives "shop" and "Status".
		String []classFullNameTokens = splitNonRegex(enumItem.getClass().getName(), "."); //$NON-NLS-1$
		ZDek.CHECK(classFullNameTokens.length >= 2, "Model.getEnumValue: invalid enum class used"); //$NON-NLS-1$
		// For class gallenex.model.shop.Status the model is "shop" and the enum is "Status", so the
		// class name must end in the model and enum names.
		String modelName = classFullNameTokens[classFullNameTokens.length - 2];
		String enumName = classFullNameTokens[classFullNameTokens.length - 1];
		// The model is looked up in the default schema only.
		Model m = getModel(modelName);
		ZDek.CHECK(m != null, "Model.getEnumValue: unknown model:" + modelName); //$NON-NLS-1$
		Enum enumModel = m.getEnum(enumName);
		ZDek.CHECK(enumModel != null, "Model.getEnumValue: trying to get value from unknown enum type:" + enumItem.getClass().getName()); //$NON-NLS-1$
		// Maps a Java constant to its declared value by position: ordinal 2 returns
		// mItems[2].mValue, so Java constants must be declared in the same order as the registered
		// items.
		return enumModel.getItem(enumItem.ordinal()).mValue;
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * A view of a table used in queries; Table implements it as itself, never an alias or subset
	 * and not excluding deleted rows.
	 */
	public static interface TableSelector {
		  public Table getTable();
		  public String getName();
		  public String getNameWithModel();
		  public boolean isAlias();
		  public boolean isSubset();
		  public boolean excludeDeleted();
		  public int getColumnCount();
		  public Iterable<Column> getColumns();
	}
	public static class Enum implements Iterable<EnumItem> {
		Model mModel;
		private String mDocumentation;
		final String mName;
		final EnumItem mItems[];

		/**
		 * Copies the items into a fixed array in iteration order; that position is the index
		 * getItem and getEnumValue use.
		 */
		public Enum(String name, LinkedList<EnumItem> items) {
			mName = name;
			mItems = new EnumItem[items.size()];
			int i = 0;
			for (EnumItem item : items) {
				mItems[i++] = item;
			}
		}
		/** Get the documentation string of the enum */
		public String getDocumentation() {
			return mDocumentation;
		}
		public Iterable<EnumItem> getItems() {
			// Arrays.asList returns a fixed-size list backed by mItems.
			return Arrays.asList(mItems);
		}

		public EnumItem getItem(int i) {
			return mItems[i];
		}
		public Model getModel() {
			return mModel;
		}
		public String getName() {
			return mName;
		}
		public String getNameWithModel() {
			return getModel().getName() + "." + mName; //$NON-NLS-1$
		}
		@Override
		public Iterator<EnumItem> iterator() {
			return new ArrayIterator<EnumItem>(mItems);
		}
		public void setDocumentation(String doc) {
			mDocumentation = doc;
		}
		@Override
		public String toString() {
			return getNameWithModel();
		}
	}
	public static class EnumItem {
		public final String mName;
		public final int mValue;
		public EnumItem(String name, int value) {
			mName = name;
			mValue = value;
		}
	}
	/**
	 * A named sequence. mTable is set only when the sequence is registered as a table's
	 * primary-key sequence, and stays null otherwise.
	 */
	public static class Sequence {
		Model mModel;
		String mName;
		Table mTable;
		Sequence(String s) {
			mName = s;
		}

		public Model getModel() {
			return mModel;
		}

		public String getName() {
			return mName;
		}
		public Table getTable() {
			return mTable;
		}
		public String getNameWithModel() {
			return getModel().getName() + "." + mName; //$NON-NLS-1$
		}
		@Override
		public String toString() {
			return getNameWithModel();
		}
	}
	public static class Table implements TableSelector {
		boolean mIsPersistentTable;

		public boolean isDatabaseTable() {
			return mIsPersistentTable;
		}

		private String mDocumentation;
		boolean mHasAccessKey;
		boolean mHasEncryption = false;
		boolean mHasTimestamp;
		boolean mHasChecksum;
		boolean mHasLogicalDeletion = false;
		boolean mIsVersionned;
		boolean mSaveDeletedRows;
		String mName;
		Table mVersionTable = null;
		HashMap<String, Column> mColumnHash = new HashMap<String, Column>();
		MonitoredFrequency mInsertMonitor;
		MonitoredFrequency mUpdateMonitor;
		MonitoredFrequency mDeleteMonitor;

		Column mPkColumn;
		Sequence mSequence = null;

		Column[] mColumns;

		int mNColumn;
		Column mAccessKeyIdColumn;

		Column mAccessKeyColum;
		Column[] mBackLinkColumns;

		int mNBackLinkColumn;
		Model mModel;

		/**
		 * Leaves mColumns null; only the public constructor allocates it. Insert and update
		 * monitors get 10 * 60 = 600, delete gets 60 * 60 = 3600.
		 */
		Table(String name) {
			mName = name;
			mIsPersistentTable = true;
			mInsertMonitor = new MonitoredFrequency("TBL_" + mName + "Insert", 10 * 60); //$NON-NLS-1$ //$NON-NLS-2$
			mUpdateMonitor = new MonitoredFrequency("TBL_" + mName + "Update", 10 * 60); //$NON-NLS-1$ //$NON-NLS-2$
			mDeleteMonitor = new MonitoredFrequency("TBL_" + mName + "Delete", 60 * 60); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public Table(String name, int nColumn) {
			this(name);
			mNColumn = 0;
			// Fixed capacity: each Column constructor fills the next slot, so creating more than
			// nColumn columns throws ArrayIndexOutOfBoundsException.
			mColumns = new Column[nColumn];
			mPkColumn = null;
		}

		public Column getAKIdColumn() {
			return mAccessKeyIdColumn;
		}

		public Column getAKColumn() {
			return mAccessKeyColum;
		}

		/**
		 * Back-links exist only after initialize() has run on the models that link to this table.
		 */
		public Column getBackLinkColumn(int i) {
			assert i >= 0 && i < mNBackLinkColumn;
			return mBackLinkColumns[i];
		}

		public int getBackLinkColumnCount() {
			return mNBackLinkColumn;
		}

		public Iterable<Column> getBackLinkColumns() {
			// With no back-links the array is still null, so an empty list is returned instead.
			if (mBackLinkColumns == null) {
				return new LinkedList<>();
			} else {
				return Arrays.asList(mBackLinkColumns);
			}
		}

		public Column getColumn(int index) {
			assert index >= 0 && index < mNColumn;
			return mColumns[index];
		}

		@Override
		public int getColumnCount() {
			return mNColumn;
		}

		/** returns columnName**/
		public String getColumnNameWithPrefix(String columnName) {
			return getColumnNameWithPrefix(columnName, null);
		}
		/** returns prefix.columnName**/
		public String getColumnNameWithPrefix(String columnName, String prefix) {
			if (prefix == null)
				prefix = getName();
			return String.format("%s.%s", prefix, columnName); //$NON-NLS-1$
		}

		@Override
		public Iterable<Column> getColumns() {
			// Covers the whole allocated array, so slots at or beyond getColumnCount() are null if
			// fewer columns were created than the capacity.
			return Arrays.asList(mColumns);
		}
		/** Get the documentation string of the table. */
		public String getDocumentation() {
			return mDocumentation;
		}

		public Model getModel() {
			return mModel;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getNameWithModel() {
			return getModel().getName() + "." + mName; //$NON-NLS-1$
		}

		public Column getPKColumn() {
			return mPkColumn;
		}

		public Sequence getPKSequence() {
			return mSequence;
		}
		
		public String getTableColumnList(boolean forceAccessKey) {
			return getTableColumnList(forceAccessKey, null, false, false);
		}

		public String getTableColumnList(boolean forceAccessKey, String prefix, boolean usePrefix, boolean addModelToPrefix) {
			StringBuilder list = new StringBuilder();
			String firstSeparator = ""; //$NON-NLS-1$
			String separator = ", "; //$NON-NLS-1$
			if (usePrefix) {
				// An explicit prefix always turns off the model part; only the table-name default
				// can be qualified with the model.
				if (prefix == null) 
					prefix = getName();
				else 
					addModelToPrefix = false;
				if (addModelToPrefix) {
					String modelName = getModel().getName();
					firstSeparator = String.format("%s.%s.", modelName, prefix); //$NON-NLS-1$
					separator = String.format(", %s.%s.", modelName, prefix); //$NON-NLS-1$
				} else {
					firstSeparator = String.format("%s.", prefix); //$NON-NLS-1$
					separator = String.format(", %s.", prefix); //$NON-NLS-1$
				}
			}
			for (int i = 0; i < mNColumn; i++) {
				if (forceAccessKey || !(mColumns[i].isPK() && mColumns[i].isAuto()) && !mColumns[i].isReadOnly()) {
					list.append(firstSeparator).append(mColumns[i].getName());
					firstSeparator = separator;
				}
			}
			return list.toString();
		}

		/**
		 * Because a non-null prefix clears addModelToPrefix, only a null prefix here yields
		 * "model.table." qualifiers.
		 */
		public String getTableColumnListWithModelPrefix(String prefix, boolean forceAccessKey) {
			return getTableColumnList(forceAccessKey, prefix, true, true);
		}
		
		public String getTableColumnListWithTablePrefix(String prefix, boolean forceAccessKey) {
			return getTableColumnList(forceAccessKey, prefix, true, false);
		}

		public boolean hasAccessKey() {
			return mHasAccessKey;
		}

		public boolean hasChecksum() {
			return mHasChecksum;
		}

		public boolean hasLogicalDeletion() {
			return mHasLogicalDeletion;
		}

		public boolean hasTimeStamp() {
			return mHasTimestamp;
		}

		public boolean isVersionned() {
			return mIsVersionned;
		}

		public boolean saveDeletedRows() {
			return mSaveDeletedRows;
		}

		/** Set the documentation string of the table. */
		public void setDocumentation(String doc) {
			mDocumentation = doc;
		}

		/**
		 * Case-insensitive lookup; returns null for an unknown column.
		 */
		public Column tryGetColumn(String columnName) {
			return mColumnHash.get(columnName.toUpperCase());
		}

		@Override
		public String toString() {
			return getNameWithModel();
		}

		@Override
		public Table getTable() {
			return this;
		}

		@Override
		public boolean isAlias() {
			return false;
		}

		@Override
		public boolean isSubset() {
			return false;
		}

		@Override
		public boolean excludeDeleted() {
			return false;
		}
	}

	/**
	 * The IS_* constants are distinct bits that are OR-ed together into mFlags.
	 */
	public static class Column {
		public static final int IS_PK = 1;
		public static final int IS_READ_ONLY = 2;
		public static final int IS_AUTO = 4;
		public static final int IS_ENCRYPTED = 8;
		public static final int IS_CHECKSUM = 16;
		public static final int IS_IN_CHECKSUM = 32;
		public static final int IS_TIMESTAMP = 64;
		public static final int IS_TO_CONTAINER = 128;
		public static final int IS_TO_CONTAINED = 256;
		String mName;
		int mFlags;
		ValueType mType;
		Enum mEnum;
		Table mTable;
		int mBackLinkIndex; // index within backlink columns of the link target table
		int mColumnIndex;
		// Link column part
		String mLinkTargetModelName;
		String mLinkTargetTableName;
		Table mLinkTargetTable;

		String mLinkName;
		String mBackLinkName;
		private String mDocumentation;

		/**
		 * The column registers itself in its table. Its upper-cased name goes into the hash, and a
		 * duplicate name replaces the hash entry while both stay in the array. It takes the next
		 * array slot, and a PK flag makes it the table's PK column, with the last such column
		 * winning. The table must have been built with the constructor that allocates mColumns.
		 */
		public Column(Table table, String name, int flags, ValueType type, Enum enumName, String linkModel, String linkTable) {
			super();
			mName = name;
			mTable = table;
			mLinkTargetModelName = linkModel;
			mLinkTargetTableName = linkTable;
			mFlags = flags;
			mType = type;
			mEnum = enumName;
			mTable.mColumnHash.put(mName.toUpperCase(), this);
			// Read before the increment, so the index equals the column's slot in mColumns.
			mColumnIndex = mTable.mNColumn;
			mTable.mColumns[mTable.mNColumn++] = this;
			if ((mFlags & Column.IS_PK) != 0) {
				mTable.mPkColumn = this;
			}
			if ((mFlags & Column.IS_ENCRYPTED) != 0) {
				mTable.mHasEncryption = true;
			}
		}

		public int getBackLinkIndex() {
			return mBackLinkIndex;
		}

		/** Get the documentation string of the column in the table. */
		public String getDocumentation() {
			return mDocumentation;
		}
		public Enum getEnum() {
			return mEnum;
		}

		public int getIndex() {
			return mColumnIndex;
		}
		public String getLinkTargetModelName() {
			return mLinkTargetModelName;
		}
		public String getLinkTargetTableName() {
			return mLinkTargetTableName;
		}
		public String getName() {
			return mName;
		}

		// Link specific
		public String getLinkName() {
			// mLinkName and mBackLinkName are filled only by generateBackLinks, so they are null
			// until initialize() has run.
			assert(mType == ValueType.LINK);
			return mLinkName;
		}

		// column buyer_id of table order links to customer: link name is buyer,
		// back link name from customer is buyer_Of_order
		public String getBackLinkName() {
			assert(mType == ValueType.LINK);
			return mBackLinkName;
		}

		public String getNameWithTable() {
			return getTable().getName() + "." + mName; //$NON-NLS-1$
		}
		public String getNameWithModel() {
			return getTable().getNameWithModel() + "." + mName; //$NON-NLS-1$
		}
		public Table getLinkTargetTable() {
			return mLinkTargetTable;
		}
		public Table getTable() {
			return mTable;
		}
		public ValueType getValueType() {
			return mType;
		}
		public boolean isPK() {
			return (mFlags & IS_PK) != 0;
		}
		public boolean isReadOnly() {
			return (mFlags & IS_READ_ONLY) != 0;
		}
		public boolean isAuto() {
			return (mFlags & IS_AUTO) != 0;
		}

		public boolean isCrypted() {
			return (mFlags & IS_ENCRYPTED) != 0;
		}

		public boolean isChecksum() {
			return (mFlags & IS_CHECKSUM) != 0;
		}

		public boolean isInChecksum() {
			return (mFlags & IS_IN_CHECKSUM) != 0;
		}

		public boolean isToContained() {
			return (mFlags & IS_TO_CONTAINED) != 0;
		}

		public boolean isToContainer() {
			return (mFlags & IS_TO_CONTAINER) != 0;
		}

		/** Set the documentation of the column of the table. */
		public void setDocumentation(String doc) {
			mDocumentation = doc;
		}

		@Override
		public String toString() {
			return getNameWithModel();
		}

	}
	/**
	 * Produces a Model for a name; passed to the default schema through setDynamicLoader.
	 */
	public static interface DynamicLoader {
		public Model loadModel(String modelName);
	}
}
