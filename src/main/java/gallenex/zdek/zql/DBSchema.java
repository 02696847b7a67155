package gallenex.zdek.zql;

import java.util.Collection;
import java.util.HashMap;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.QuickLock;
import gallenex.zdek.ZLock;
import gallenex.zdek.ZLocker;

/**
 * A logical database of tables, compare to a database on SQL.
 */
public class DBSchema
{
	/**
	 * Guards only the static name registry, not the per-schema tables.
	 */
	private static QuickLock smLock = new QuickLock();

	private static HashMap<String, DBSchema> smDBSchemaTbl = new HashMap<String, DBSchema>();

	public static final String DEFAULT_SCHEMA_NAME = "Default";

	/**
	 * Created when the class loads, so the name "Default" is always registered. A later new
	 * DBSchema("Default") throws.
	 */
	public static final DBSchema DEFAULT_SCHEMA
		= new DBSchema(DEFAULT_SCHEMA_NAME);

	private String mName;

	private ZLock mLock = new ZLock("ZqlDBSchema", FunctionContext.TimeScale.MILLISECOND);

	private HashMap<String, Model> mSchemaModels = new HashMap<String, Model>();

	/**
	 * Dynamically load a model into this schema
	 */
	private Model.DynamicLoader mDynamicLoader;

	private HashMap<String, Model.Table> mTableTbl = new HashMap<String, Model.Table>();

	private HashMap<String, Model.Enum> mEnumTbl = new HashMap<String, Model.Enum>();

	private HashMap<String, Model.Sequence> mSequenceTbl = new HashMap<String, Model.Sequence>();


	public String getName()
			{return mName;	}


	public static DBSchema getDBSchema(String schemaName)
			{
		DBSchema schema = tryGetDBSchema(schemaName);
		if (schema == null){
			throw new AssertionError("DBSchema does not exist: " + schemaName);
		}
		return schema;
			}


	public static DBSchema tryGetDBSchema(String schemaName)
			{
		try (QuickLock lock = smLock.lock()){
			return smDBSchemaTbl.get(schemaName);

		}
			}

	public static DBSchema getDefaultSchema()
			{
		return DEFAULT_SCHEMA;
			}


	/**
	 * Every construction registers itself globally by name. A second schema with the same name
	 * throws AssertionError, and the first one stays registered.
	 */
	public DBSchema(String name)
	{
		mName = name;

		try (QuickLock lock = smLock.lock()){

			DBSchema schema = smDBSchemaTbl.get(name);
			if (schema != null) {
				throw new AssertionError("DBSchema cannot be declared twice: " + name);
			}

			smDBSchemaTbl.put(name, this);

		}
	}


	public Collection<Model> getAllModels()
			{
		return mSchemaModels.values();
			}


	public Model tryGetModel(String modelName)
			{
		// The map is read under mLock, which is held on while a missing model is loaded.
		try (ZLocker locker = new ZLocker(mLock)){

			Model model = mSchemaModels.get(modelName);
			if (model != null || mDynamicLoader == null) return model;

			// Model does not already exist. Get model definition dynamically
			return mDynamicLoader.loadModel(modelName);
		}
			}


	public Model getModel(String modelName)
	{
		// Same as tryGetModel: returns null for an unknown model rather than throwing.
		return tryGetModel(modelName);
	}


	public Model defineModel(String modelName, String idPrefix)
			{
		Model newModel = new Model(modelName, idPrefix, this);
		declareModel(modelName, newModel);
		return newModel;
			}


	/**
	 * Declare a model. This is done automatically when model is created
	 * (called from Model constructor)
	 */
	void declareModel(String modelName, Model model)
			{
		try (ZLocker locker = new ZLocker(mLock)){

			Model existingModel = mSchemaModels.get(modelName);
			if (existingModel != null) {
				// Duplicate model names in one schema are rejected, and the existing entry is
				// kept.
				throw new AssertionError("Model already exist in " + getName() + " schema: " + modelName);
			}

			mSchemaModels.put(modelName, model);
		}
			}


	public void setDynamicLoader(Model.DynamicLoader loader)
	{
		mDynamicLoader = loader;
	}


	public void resetAll()
	{
		// Clears models only. Tables, enums and sequences stay registered.
		try (ZLocker locker = new ZLocker(mLock)){
			mSchemaModels.clear();
		}
	}


	public Collection<Model.Enum> getAllEnums()
	{
		return mEnumTbl.values();
	}


	public Model.Enum tryGetEnum(String enumName)
	{
		return mEnumTbl.get(enumName);
	}


	/**
	 * Register enum to a DBSchema.
	 * @param e
	 */
	void registerEnum(Model.Enum e)
	{
		mEnumTbl.put(e.mName, e);
	}


	/**
	 * @return collection of all tables in this DBSchema.
	 */
	public Collection<Model.Table> getAllTables()
	{
		return mTableTbl.values();
	}


	public Model.Table tryGetTable(String name)
	{
		// Tables are keyed in upper case, so table lookup ignores case. Enum and sequence lookups
		// match names exactly.
		return mTableTbl.get(name.toUpperCase());
	}


	/**
	 * Register table to a DB Schema.
	 * @param table
	 */
	void registerTable(Model.Table table)
	{
		mTableTbl.put(table.mName.toUpperCase(), table);

		// A table's sequence is registered with it. A sequence of the same name replaces any
		// earlier one.
		if (table.mSequence != null) {
			registerSequence(table.mSequence);
		}
	}


	public Model.Sequence tryGetSequence(String sequenceName)
	{
		return mSequenceTbl.get(sequenceName);
	}


	void registerSequence(Model.Sequence sequence)
	{
		mSequenceTbl.put(sequence.mName, sequence);
	}
}
