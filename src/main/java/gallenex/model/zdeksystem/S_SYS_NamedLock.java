/*
 * Exposes stored named-lock records to the scripting layer by registering script-callable
 * functions on a script class that wraps E_SYS_NamedLock objects. Class-level functions build a
 * wrapper from a raw Entity, from a DBag plus a numeric ID given as a string, or by looking the
 * row up in M_SYS_NamedLock.table; they also run lookups by lock type or session. Instance
 * functions read and write single fields and wrap each result in a ScriptData tagged with a script
 * type. Each registration happens once, inside the private constructor, when the static CLASS
 * field is initialized.
 */
package gallenex.model.zdeksystem;

import java.util.Vector;

import gallenex.zdek.ZDate;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.script.ScriptContext.Manager;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.script.ScriptDeclaration.FunctionImplementation;
import gallenex.zdek.script.ScriptType;
import gallenex.zdek.script.ScriptType.EntityClass;
import gallenex.zdek.script.ScriptType.ExpendableObjectTableClass;
import gallenex.zdek.script.ScriptType.JavaScriptClass;
import gallenex.zdek.script.ScriptType.ObjectClass;
import gallenex.zdek.script.ScriptType.ScriptClass;

import static gallenex.zdek.script.ScriptType.DATE;
import static gallenex.zdek.script.ScriptType.DBAG;
import static gallenex.zdek.script.ScriptType.LONG;
import static gallenex.zdek.script.ScriptType.STRING;
import static gallenex.zdek.script.ScriptType.VOID;

/**
 * Script class whose instances are E_SYS_NamedLock objects; it inherits from the generic object
 * class and is built as a single instance.
 */
public class S_SYS_NamedLock extends JavaScriptClass<E_SYS_NamedLock> {
	
	/**
	 * Has no body, but calling it forces class initialization, as with any static method, which
	 * constructs CLASS and so runs every declaration below before any script can look them up.
	 */
	public static void initialize() {}
	
	/**
	 * The only instance; the constructor is private, so the declarations in it run once per class
	 * loader.
	 */
	public static final ScriptClass CLASS = new S_SYS_NamedLock();
	/**
	 * Static fields initialize in textual order, so CLASS already exists here; swapping the two
	 * lines would make this call throw a NullPointerException.
	 */
	public static final ScriptType TYPE = CLASS.getScriptType();
	
	private S_SYS_NamedLock() {
		// Registers under the script name S_SYS_NamedLock with ObjectClass.CLASS as parent.
		super("S_SYS_NamedLock", ObjectClass.CLASS);
		
		// Wraps an existing Entity without reading or writing storage; an argument that is not an
		// Entity fails the cast with a ClassCastException.
		declareClassMethod("create", TYPE, new FunctionImplementation() {
			@Override
			public ScriptData execute(Manager manager, ScriptData... params) throws Exception {
				Entity e_ = (Entity) params[0].getValue();
				
				E_SYS_NamedLock object_ = new E_SYS_NamedLock(e_);
				
				return new ScriptData(TYPE, object_);
			}
		}, "entity", EntityClass.TYPE);
		
		// Overloads create by parameter count (two instead of one) and delegates the construction
		// to E_SYS_NamedLock.create with the bag and parsed ID.
		declareClassMethod("create", TYPE, new FunctionImplementation() {
			@Override
			public ScriptData execute(Manager manager, ScriptData... params) throws Exception {
				DBag dBag_ = (DBag) params[0].getValue();
				// The ID arrives as a string and is parsed as a decimal long: "42" gives 42, while
				// "abc" or " 42" with a space throws NumberFormatException before any storage
				// call.
				long ID_ = Long.valueOf(params[1].getValueString());
				
				E_SYS_NamedLock object_ = E_SYS_NamedLock.create(dBag_, ID_);
				
				return new ScriptData(TYPE, object_);
			}
		}, "dBag", DBAG, "field", ScriptType.STRING);
		
		// Unlike the two-argument create, this fetches the row for the parsed ID from
		// M_SYS_NamedLock.table through dBag.getEntity and wraps whatever that call returns.
		declareClassMethod("getEntity", TYPE, new FunctionImplementation() {
			@Override
			public ScriptData execute(Manager manager, ScriptData... params) throws Exception {
				DBag dBag_ = (DBag) params[0].getValue();
				long ID_ = Long.valueOf(params[1].getValueString());
				
				E_SYS_NamedLock object_ = new E_SYS_NamedLock(dBag_.getEntity(M_SYS_NamedLock.table, ID_));
				
				return new ScriptData(TYPE, object_);
			}
		}, "dBag", DBAG, "field", ScriptType.STRING);
		
		// Instance counterpart of create(entity): hands back the Entity the wrapper was built
		// around.
		declareMethod("getEntity", EntityClass.TYPE, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				Entity e_ = object_.getEntity();
				
				return new ScriptData(EntityClass.TYPE, e_);
			}
		});
		
		// get() yields a boxed Long, which is passed to ScriptData unchanged.
		declareMethod("getNamedLock_ID", LONG, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				Long NamedLock_ID_ = object_.NamedLock_ID().get();
				
				return new ScriptData(LONG, NamedLock_ID_);
			}
		});
		
		// The first script argument is passed to getOr, and the result is held as a primitive long
		// before wrapping.
		declareMethod("getNamedLock_IDOr", LONG, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				long orValue_ = params[0].getValueLong();
				
				long NamedLock_ID_ = object_.NamedLock_ID().getOr(orValue_);
				
				return new ScriptData(LONG, NamedLock_ID_);
			}
		}, "field", LONG);
		
		// Writes the first argument into the field and returns the shared ScriptData.VOID marker
		// instead of a value.
		declareMethod("setNamedLock_ID", VOID, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				long value_ = params[0].getValueLong();
				
				object_.NamedLock_ID().set(value_);
				
				return ScriptData.VOID;
			}
		}, "field", LONG);
		
		// LockName, Message and ExpireAt repeat the get, getOr and set pattern of NamedLock_ID,
		// with String values here.
		declareMethod("getLockName", STRING, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				String LockName_ = object_.LockName().get();
				
				return new ScriptData(STRING, LockName_);
			}
		});
		
		declareMethod("getLockNameOr", STRING, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				String orValue_ = params[0].getValueString();
				
				String LockName_ = object_.LockName().getOr(orValue_);
				
				return new ScriptData(STRING, LockName_);
			}
		}, "field", STRING);
		
		declareMethod("setLockName", VOID, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				String value_ = params[0].getValueString();
				
				object_.LockName().set(value_);
				
				return ScriptData.VOID;
			}
		}, "field", STRING);
		
		declareMethod("getMessage", STRING, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				String Message_ = object_.Message().get();
				
				return new ScriptData(STRING, Message_);
			}
		});
		
		declareMethod("getMessageOr", STRING, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				String orValue_ = params[0].getValueString();
				
				String Message_ = object_.Message().getOr(orValue_);
				
				return new ScriptData(STRING, Message_);
			}
		}, "field", STRING);
		
		declareMethod("setMessage", VOID, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				String value_ = params[0].getValueString();
				
				object_.Message().set(value_);
				
				return ScriptData.VOID;
			}
		}, "field", STRING);
		
		// Dates move as ZDate, read from arguments through getValueDate.
		declareMethod("getExpireAt", DATE, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				ZDate ExpireAt_ = object_.ExpireAt().get();
				
				return new ScriptData(DATE, ExpireAt_);
			}
		});
		
		declareMethod("getExpireAtOr", DATE, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				ZDate orValue_ = params[0].getValueDate();
				
				ZDate ExpireAt_ = object_.ExpireAt().getOr(orValue_);
				
				return new ScriptData(DATE, ExpireAt_);
			}
		}, "field", DATE);
		
		declareMethod("setExpireAt", VOID, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				ZDate value_ = params[0].getValueDate();
				
				object_.ExpireAt().set(value_);
				
				return ScriptData.VOID;
			}
		}, "field", DATE);
		
		// derefE follows the stored reference to an E_SYS_NamedLockType; the declared return type
		// is the generic entity type, but the value is tagged with S_SYS_NamedLockType.TYPE so
		// scripts can call that class's methods on it.
		declareMethod("getNamedLockType_ID", EntityClass.TYPE, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				E_SYS_NamedLockType NamedLockType_ID_ = object_.NamedLockType_ID().derefE();
				
				return new ScriptData(S_SYS_NamedLockType.TYPE, NamedLockType_ID_);
			}
		});
		
		declareMethod("getNamedLockType_IDOr", EntityClass.TYPE, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				// The fallback is declared as any object but cast to E_SYS_NamedLockType, so
				// passing another kind of object throws ClassCastException.
				E_SYS_NamedLockType orValue_ = (E_SYS_NamedLockType) params[0].getValue();
				
				E_SYS_NamedLockType NamedLockType_ID_ = object_.NamedLockType_ID().derefEOr(orValue_);
				
				return new ScriptData(S_SYS_NamedLockType.TYPE, NamedLockType_ID_);
			}
		}, "field", ObjectClass.TYPE);
		
		// Runs the static lock-type query and copies every hit into a Vector of ScriptData, which
		// is returned as one table value.
		declareClassMethod("allByNamedLockType_ID", ExpendableObjectTableClass.TYPE, new FunctionImplementation() {
			@Override
			public ScriptData execute(Manager manager, ScriptData... params) throws Exception {
				
				E_SYS_NamedLockType NamedLockType_ID_ = (E_SYS_NamedLockType) params[0].getValue();
				
				Iterable<E_SYS_NamedLock> dataSet_ = E_SYS_NamedLock.allByNamedLockType_ID(NamedLockType_ID_);
				
				Vector<ScriptData> dataData_ = new Vector<ScriptData>();
				// Each element is wrapped separately with this class's TYPE; an empty result gives
				// an empty table.
				for (E_SYS_NamedLock object : dataSet_) {
					dataData_.add(new ScriptData(TYPE, object));
				}
				
				return new ScriptData(ExpendableObjectTableClass.TYPE, dataData_);
			}
		}, "entity", ObjectClass.TYPE);
		
		// Returns the object the static firstByNamedLockType_ID query yields, wrapped with this
		// class's TYPE.
		declareClassMethod("firstByNamedLockType_ID", EntityClass.TYPE, new FunctionImplementation() {
			@Override
			public ScriptData execute(Manager manager, ScriptData... params) throws Exception {
				
				E_SYS_NamedLockType NamedLockType_ID_ = (E_SYS_NamedLockType) params[0].getValue();
				
				E_SYS_NamedLock object_ = E_SYS_NamedLock.firstByNamedLockType_ID(NamedLockType_ID_);
				
				return new ScriptData(TYPE, object_);
			}
		}, "entity", ObjectClass.TYPE);
		
		// The getter returns a dereferenced object, but the setter takes the raw long ID of the
		// referenced row.
		declareMethod("setNamedLockType_ID", VOID, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				long value_ = params[0].getValueLong();
				
				object_.NamedLockType_ID().set(value_);
				
				return ScriptData.VOID;
			}
		}, "field", LONG);
		
		// Session_Id is handled like NamedLockType_ID: it is dereferenced to an E_SYS_Session and
		// tagged with S_SYS_Session.TYPE.
		declareMethod("getSession_Id", EntityClass.TYPE, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				E_SYS_Session Session_Id_ = object_.Session_Id().derefE();
				
				return new ScriptData(S_SYS_Session.TYPE, Session_Id_);
			}
		});
		
		declareMethod("getSession_IdOr", EntityClass.TYPE, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				E_SYS_Session orValue_ = (E_SYS_Session) params[0].getValue();
				
				E_SYS_Session Session_Id_ = object_.Session_Id().derefEOr(orValue_);
				
				return new ScriptData(S_SYS_Session.TYPE, Session_Id_);
			}
		}, "field", ObjectClass.TYPE);
		
		// Builds its table the same way as allByNamedLockType_ID, querying by session instead.
		declareClassMethod("allBySession_Id", ExpendableObjectTableClass.TYPE, new FunctionImplementation() {
			@Override
			public ScriptData execute(Manager manager, ScriptData... params) throws Exception {
				
				E_SYS_Session Session_Id_ = (E_SYS_Session) params[0].getValue();
				
				Iterable<E_SYS_NamedLock> dataSet_ = E_SYS_NamedLock.allBySession_Id(Session_Id_);
				
				Vector<ScriptData> dataData_ = new Vector<ScriptData>();
				for (E_SYS_NamedLock object : dataSet_) {
					dataData_.add(new ScriptData(TYPE, object));
				}
				
				return new ScriptData(ExpendableObjectTableClass.TYPE, dataData_);
			}
		}, "entity", ObjectClass.TYPE);
		
		declareClassMethod("firstBySession_Id", EntityClass.TYPE, new FunctionImplementation() {
			@Override
			public ScriptData execute(Manager manager, ScriptData... params) throws Exception {
				
				E_SYS_Session Session_Id_ = (E_SYS_Session) params[0].getValue();
				
				E_SYS_NamedLock object_ = E_SYS_NamedLock.firstBySession_Id(Session_Id_);
				
				return new ScriptData(TYPE, object_);
			}
		}, "entity", ObjectClass.TYPE);
		
		// Like setNamedLockType_ID, this stores a long ID rather than a session object.
		declareMethod("setSession_Id", VOID, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				long value_ = params[0].getValueLong();
				
				object_.Session_Id().set(value_);
				
				return ScriptData.VOID;
			}
		}, "field", LONG);
		
		// UserStamp and TimeStamp are plain long and ZDate fields with the same get, getOr and set
		// trio.
		declareMethod("getUserStamp", LONG, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				Long UserStamp_ = object_.UserStamp().get();
				
				return new ScriptData(LONG, UserStamp_);
			}
		});
		
		declareMethod("getUserStampOr", LONG, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				long orValue_ = params[0].getValueLong();
				
				long UserStamp_ = object_.UserStamp().getOr(orValue_);
				
				return new ScriptData(LONG, UserStamp_);
			}
		}, "field", LONG);
		
		declareMethod("setUserStamp", VOID, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				long value_ = params[0].getValueLong();
				
				object_.UserStamp().set(value_);
				
				return ScriptData.VOID;
			}
		}, "field", LONG);
		
		declareMethod("getTimeStamp", DATE, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				ZDate TimeStamp_ = object_.TimeStamp().get();
				
				return new ScriptData(DATE, TimeStamp_);
			}
		});
		
		declareMethod("getTimeStampOr", DATE, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				ZDate orValue_ = params[0].getValueDate();
				
				ZDate TimeStamp_ = object_.TimeStamp().getOr(orValue_);
				
				return new ScriptData(DATE, TimeStamp_);
			}
		}, "field", DATE);
		
		declareMethod("setTimeStamp", VOID, new Method<E_SYS_NamedLock>() {
			@Override
			protected ScriptData execute(Manager manager_, E_SYS_NamedLock object_, ScriptData[] params) throws Exception {
				ZDate value_ = params[0].getValueDate();
				
				object_.TimeStamp().set(value_);
				
				return ScriptData.VOID;
			}
		}, "field", DATE);
		
	}
	
}
