/*
 * Exposes stored named-lock-type records to the scripting layer by registering script-callable
 * functions on a script class that wraps E_SYS_NamedLockType objects. Class-level functions build
 * a wrapper from a raw Entity, through E_SYS_NamedLockType.create, or by fetching the row from
 * M_SYS_NamedLockType.table. Instance functions read and write the ID, name and description
 * fields. All registration runs once, in the private constructor, when CLASS is initialized.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.script.ScriptContext.Manager;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.script.ScriptDeclaration.FunctionImplementation;
import gallenex.zdek.script.ScriptType;
import gallenex.zdek.script.ScriptType.EntityClass;
import gallenex.zdek.script.ScriptType.JavaScriptClass;
import gallenex.zdek.script.ScriptType.ObjectClass;
import gallenex.zdek.script.ScriptType.ScriptClass;

import static gallenex.zdek.script.ScriptType.DBAG;
import static gallenex.zdek.script.ScriptType.LONG;
import static gallenex.zdek.script.ScriptType.STRING;
import static gallenex.zdek.script.ScriptType.VOID;

/**
 * Single-instance script class for E_SYS_NamedLockType objects; S_SYS_NamedLock uses its TYPE to
 * tag dereferenced lock types.
 */
public class S_SYS_NamedLockType extends JavaScriptClass<E_SYS_NamedLockType> {
	
	/**
	 * Empty, but calling it triggers class initialization, which builds CLASS and so registers
	 * every function below.
	 */
	public static void initialize() {}
	
	public static final ScriptClass CLASS = new S_SYS_NamedLockType();
	/**
	 * Must stay after CLASS, because static fields initialize in textual order and CLASS is
	 * dereferenced here.
	 */
	public static final ScriptType TYPE = CLASS.getScriptType();
	
	private S_SYS_NamedLockType() {
		super("S_SYS_NamedLockType", ObjectClass.CLASS);
		
		declareClassMethod("create", TYPE, new FunctionImplementation() {
			@Override
			public ScriptData execute(Manager manager, ScriptData... params) throws Exception {
				Entity e_ = (Entity) params[0].getValue();
				
				E_SYS_NamedLockType object_ = new E_SYS_NamedLockType(e_);
				
				return new ScriptData(TYPE, object_);
			}
		}, "entity", EntityClass.TYPE);
		
		// Chosen over the one-argument create by its two parameters; the bag and parsed ID go to
		// E_SYS_NamedLockType.create.
		declareClassMethod("create", TYPE, new FunctionImplementation() {
			@Override
			public ScriptData execute(Manager manager, ScriptData... params) throws Exception {
				DBag dBag_ = (DBag) params[0].getValue();
				// Parses the string argument as a decimal long: "7" gives 7, and non-digits throw
				// NumberFormatException.
				long ID_ = Long.valueOf(params[1].getValueString());
				
				E_SYS_NamedLockType object_ = E_SYS_NamedLockType.create(dBag_, ID_);
				
				return new ScriptData(TYPE, object_);
			}
		}, "dBag", DBAG, "field", ScriptType.STRING);
		
		// Fetches the row for the parsed ID from M_SYS_NamedLockType.table through the given bag
		// rather than calling create.
		declareClassMethod("getEntity", TYPE, new FunctionImplementation() {
			@Override
			public ScriptData execute(Manager manager, ScriptData... params) throws Exception {
				DBag dBag_ = (DBag) params[0].getValue();
				long ID_ = Long.valueOf(params[1].getValueString());
				
				E_SYS_NamedLockType object_ = new E_SYS_NamedLockType(dBag_.getEntity(M_SYS_NamedLockType.table, ID_));
				
				return new ScriptData(TYPE, object_);
			}
		}, "dBag", DBAG, "field", ScriptType.STRING);
		
		declareMethod("getEntity", EntityClass.TYPE, new Method<E_SYS_NamedLockType>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLockType object_, ScriptData[] params) throws Exception {
				Entity e_ = object_.getEntity();
				
				return new ScriptData(EntityClass.TYPE, e_);
			}
		});
		
		// Passes the boxed Long from get() straight into ScriptData; the Or variant below unboxes
		// to a primitive long.
		declareMethod("getNamedLockType_ID", LONG, new Method<E_SYS_NamedLockType>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLockType object_, ScriptData[] params) throws Exception {
				Long NamedLockType_ID_ = object_.NamedLockType_ID().get();
				
				return new ScriptData(LONG, NamedLockType_ID_);
			}
		});
		
		declareMethod("getNamedLockType_IDOr", LONG, new Method<E_SYS_NamedLockType>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLockType object_, ScriptData[] params) throws Exception {
				long orValue_ = params[0].getValueLong();
				
				long NamedLockType_ID_ = object_.NamedLockType_ID().getOr(orValue_);
				
				return new ScriptData(LONG, NamedLockType_ID_);
			}
		}, "field", LONG);
		
		declareMethod("setNamedLockType_ID", VOID, new Method<E_SYS_NamedLockType>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLockType object_, ScriptData[] params) throws Exception {
				long value_ = params[0].getValueLong();
				
				object_.NamedLockType_ID().set(value_);
				
				return ScriptData.VOID;
			}
		}, "field", LONG);
		
		// The name and description fields follow the same get, getOr and set pattern with String
		// values, each setter returning ScriptData.VOID.
		declareMethod("getLockTypeName", STRING, new Method<E_SYS_NamedLockType>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLockType object_, ScriptData[] params) throws Exception {
				String LockTypeName_ = object_.LockTypeName().get();
				
				return new ScriptData(STRING, LockTypeName_);
			}
		});
		
		declareMethod("getLockTypeNameOr", STRING, new Method<E_SYS_NamedLockType>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLockType object_, ScriptData[] params) throws Exception {
				String orValue_ = params[0].getValueString();
				
				String LockTypeName_ = object_.LockTypeName().getOr(orValue_);
				
				return new ScriptData(STRING, LockTypeName_);
			}
		}, "field", STRING);
		
		declareMethod("setLockTypeName", VOID, new Method<E_SYS_NamedLockType>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLockType object_, ScriptData[] params) throws Exception {
				String value_ = params[0].getValueString();
				
				object_.LockTypeName().set(value_);
				
				return ScriptData.VOID;
			}
		}, "field", STRING);
		
		declareMethod("getDescription", STRING, new Method<E_SYS_NamedLockType>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLockType object_, ScriptData[] params) throws Exception {
				String Description_ = object_.Description().get();
				
				return new ScriptData(STRING, Description_);
			}
		});
		
		declareMethod("getDescriptionOr", STRING, new Method<E_SYS_NamedLockType>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLockType object_, ScriptData[] params) throws Exception {
				String orValue_ = params[0].getValueString();
				
				String Description_ = object_.Description().getOr(orValue_);
				
				return new ScriptData(STRING, Description_);
			}
		}, "field", STRING);
		
		declareMethod("setDescription", VOID, new Method<E_SYS_NamedLockType>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLockType object_, ScriptData[] params) throws Exception {
				String value_ = params[0].getValueString();
				
				object_.Description().set(value_);
				
				return ScriptData.VOID;
			}
		}, "field", STRING);
		
	}
	
}
