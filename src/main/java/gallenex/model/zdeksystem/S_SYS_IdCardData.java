/*
 * Exposes E_SYS_IdCardData records to the scripting layer as a script class. The private
 * constructor runs once, when the static CLASS field is built, and declares class-level functions
 * (create, lookup, queries) and per-instance get, getOr and set accessors for each stored field.
 * Each implementation unwraps its ScriptData arguments, calls the entity wrapper, and wraps the
 * result back in ScriptData tagged with TYPE or with the matching scalar type. Calling initialize
 * loads the class and so runs this registration.
 */
package gallenex.model.zdeksystem;

import java.util.Vector;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.script.ScriptContext;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.script.ScriptDeclaration;
import gallenex.zdek.script.ScriptType;

public class S_SYS_IdCardData extends ScriptType.JavaScriptClass<E_SYS_IdCardData> {

	///////////////////////////////////////////////////////////////////////////////

	public final static ScriptType.ScriptClass CLASS = new S_SYS_IdCardData();
	/**
	 * Static fields initialize in textual order, so TYPE has to come after CLASS because it reads
	 * from the finished instance.
	 */
	public final static ScriptType TYPE = CLASS.getScriptType();

	/**
	 * The body is empty on purpose: calling any static method forces class initialization, which
	 * constructs CLASS and declares every method below.
	 */
	public static void initialize() {}

	///////////////////////////////////////////////////////////////////////////////

	private S_SYS_IdCardData() {
		// Registers the class under this name with ObjectClass as its script parent, so the
		// inherited object behaviour applies.
		super("S_SYS_IdCardData", ScriptType.ObjectClass.CLASS);
		// Overload that wraps an Entity the script already holds; args[0] is the "entity"
		// parameter declared after the implementation.
		declareClassMethod("create", TYPE, new ScriptDeclaration.FunctionImplementation() {
			@Override
			public ScriptData execute(ScriptContext.Manager sem, ScriptData... args) throws Exception {
				Entity e = (Entity)args[0].getValue();
				E_SYS_IdCardData pE = new E_SYS_IdCardData(e);
				return new ScriptData(TYPE, pE);
			}
		}, "entity", ScriptType.EntityClass.TYPE);

		declareClassMethod("create", TYPE, new ScriptDeclaration.FunctionImplementation() {
			@Override
			public ScriptData execute(ScriptContext.Manager sem, ScriptData... args) throws Exception {
				// The id comes in as a string and is parsed with Long.valueOf, so "42" becomes
				// 42L, while a non-numeric string throws NumberFormatException out of execute.
				E_SYS_IdCardData pE = E_SYS_IdCardData.create((DBag)args[0].getValue(), Long.valueOf(args[1].getValueString()).longValue());
				return new ScriptData(TYPE, pE);
			}
		}, "dBag", ScriptType.DBAG, "field", ScriptType.STRING);

		declareClassMethod("getEntity", TYPE, new ScriptDeclaration.FunctionImplementation() {
			@Override
			public ScriptData execute(ScriptContext.Manager sem, ScriptData... args) throws Exception {
				DBag dBag = (DBag)args[0].getValue();
				String entityField = args[1].getValueString();
				// Looks up the row in M_SYS_IdCardData.table by the parsed id and wraps whatever
				// getEntity returns; it parses the same way as the second create overload.
				E_SYS_IdCardData pE = new E_SYS_IdCardData(dBag.getEntity(M_SYS_IdCardData.table, Long.valueOf(entityField).longValue()));
				return new ScriptData(TYPE, pE);
			}
		}, "dBag", ScriptType.DBAG, "field", ScriptType.STRING);

		// Instance methods get the receiver already unwrapped as pE, and args holds only the
		// parameters declared after the implementation.
		declareMethod("getEntity", ScriptType.EntityClass.TYPE, new Method<E_SYS_IdCardData>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager sem, E_SYS_IdCardData pE, ScriptData[] args) throws Exception {
				return new ScriptData(ScriptType.EntityClass.TYPE, pE.getEntity());
			}
		});

		declareMethod("getIdCardData_ID", ScriptType.LONG, new Method<E_SYS_IdCardData>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager sem, E_SYS_IdCardData pE, ScriptData[] args) throws Exception {
				return new ScriptData(ScriptType.LONG, Long.valueOf(pE.IdCardData_ID().get()));
			}
		});

		declareMethod("getIdCardData_IDOr", ScriptType.LONG, new Method<E_SYS_IdCardData>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager sem, E_SYS_IdCardData pE, ScriptData[] args) throws Exception {
				// The fallback argument is passed to the field's getOr, so scripts can supply a
				// default instead of reading the raw stored value.
				return new ScriptData(ScriptType.LONG, Long.valueOf(pE.IdCardData_ID().getOr(args[0].getValueLong())));
			}
		}, "field", ScriptType.LONG);

		declareMethod("setIdCardData_ID", ScriptType.VOID, new Method<E_SYS_IdCardData>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager sem, E_SYS_IdCardData pE, ScriptData[] args) throws Exception {
				pE.IdCardData_ID().set(Long.valueOf(args[0].getValueLong()));
				return ScriptData.VOID;
			}
		}, "field", ScriptType.LONG);

		declareMethod("getCardData", ScriptType.STRING, new Method<E_SYS_IdCardData>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager sem, E_SYS_IdCardData pE, ScriptData[] args) throws Exception {
				return new ScriptData(ScriptType.STRING, pE.CardData().get());
			}
		});

		declareMethod("getCardDataOr", ScriptType.STRING, new Method<E_SYS_IdCardData>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager sem, E_SYS_IdCardData pE, ScriptData[] args) throws Exception {
				return new ScriptData(ScriptType.STRING, pE.CardData().getOr(args[0].getValueString()));
			}
		}, "field", ScriptType.STRING);

		declareMethod("setCardData", ScriptType.VOID, new Method<E_SYS_IdCardData>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager sem, E_SYS_IdCardData pE, ScriptData[] args) throws Exception {
				pE.CardData().set(args[0].getValueString());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.STRING);

		declareMethod("getRegisteredDevice_ID", ScriptType.EntityClass.TYPE, new Method<E_SYS_IdCardData>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager sem, E_SYS_IdCardData pE, ScriptData[] args) throws Exception {
				// derefE follows the stored reference to the device record, and the result is
				// tagged with S_SYS_RegisteredDevice.TYPE, not the declared EntityClass.TYPE, so
				// scripts can call device methods on it.
				return new ScriptData(S_SYS_RegisteredDevice.TYPE, pE.RegisteredDevice_ID().derefE());
			}
		});

		declareMethod("getRegisteredDevice_IDOr", ScriptType.EntityClass.TYPE, new Method<E_SYS_IdCardData>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager sem, E_SYS_IdCardData pE, ScriptData[] args) throws Exception {
				// The fallback must be an E_SYS_RegisteredDevice instance; any other object type
				// fails this cast with ClassCastException.
				E_SYS_RegisteredDevice fvVal = (E_SYS_RegisteredDevice)args[0].getValue();
				return new ScriptData(S_SYS_RegisteredDevice.TYPE, pE.RegisteredDevice_ID().derefEOr(fvVal));
			}
		}, "field", ScriptType.ObjectClass.TYPE);

		declareClassMethod("allByRegisteredDevice_ID", ScriptType.ExpendableObjectTableClass.TYPE, new ScriptDeclaration.FunctionImplementation() {
			@Override
			public ScriptData execute(ScriptContext.Manager sem, ScriptData... args) throws Exception {
				// Every match is wrapped as a ScriptData tagged TYPE and collected into a Vector
				// so the script receives a table; an empty result gives an empty table.
				Iterable<E_SYS_IdCardData> func = E_SYS_IdCardData.allByRegisteredDevice_ID((E_SYS_RegisteredDevice)args[0].getValue());
				Vector<ScriptData> list = new Vector<ScriptData>();
				for(E_SYS_IdCardData v : func)
					list.add(new ScriptData(TYPE, v));
				return new ScriptData(ScriptType.ExpendableObjectTableClass.TYPE, list);
			}
		}, "entity", ScriptType.ObjectClass.TYPE);

		declareClassMethod("firstByRegisteredDevice_ID", ScriptType.EntityClass.TYPE, new ScriptDeclaration.FunctionImplementation() {
			@Override
			public ScriptData execute(ScriptContext.Manager sem, ScriptData... args) throws Exception {
				// The lookup result is wrapped directly with no check, so scripts receive whatever
				// firstByRegisteredDevice_ID returns.
				E_SYS_IdCardData func = E_SYS_IdCardData.firstByRegisteredDevice_ID((E_SYS_RegisteredDevice)args[0].getValue());
				return new ScriptData(TYPE, func);
			}
		}, "entity", ScriptType.ObjectClass.TYPE);

		declareMethod("setRegisteredDevice_ID", ScriptType.VOID, new Method<E_SYS_IdCardData>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager sem, E_SYS_IdCardData pE, ScriptData[] args) throws Exception {
				// Unlike the getters, which return the referenced device record, the setter takes
				// the raw device id as a long.
				pE.RegisteredDevice_ID().set(args[0].getValueLong());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.LONG);

		declareMethod("getUserStamp", ScriptType.LONG, new Method<E_SYS_IdCardData>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager sem, E_SYS_IdCardData pE, ScriptData[] args) throws Exception {
				return new ScriptData(ScriptType.LONG, Long.valueOf(pE.UserStamp().get()));
			}
		});

		declareMethod("getUserStampOr", ScriptType.LONG, new Method<E_SYS_IdCardData>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager sem, E_SYS_IdCardData pE, ScriptData[] args) throws Exception {
				return new ScriptData(ScriptType.LONG, Long.valueOf(pE.UserStamp().getOr(args[0].getValueLong())));
			}
		}, "field", ScriptType.LONG);

		declareMethod("setUserStamp", ScriptType.VOID, new Method<E_SYS_IdCardData>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager sem, E_SYS_IdCardData pE, ScriptData[] args) throws Exception {
				// The script long is boxed before it reaches the field's set, matching how
				// IdCardData_ID is written.
				pE.UserStamp().set(Long.valueOf(args[0].getValueLong()));
				return ScriptData.VOID;
			}
		}, "field", ScriptType.LONG);

		declareMethod("getTimeStamp", ScriptType.DATE, new Method<E_SYS_IdCardData>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager sem, E_SYS_IdCardData pE, ScriptData[] args) throws Exception {
				return new ScriptData(ScriptType.DATE, pE.TimeStamp().get());
			}
		});

		declareMethod("getTimeStampOr", ScriptType.DATE, new Method<E_SYS_IdCardData>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager sem, E_SYS_IdCardData pE, ScriptData[] args) throws Exception {
				return new ScriptData(ScriptType.DATE, pE.TimeStamp().getOr(args[0].getValueDate()));
			}
		}, "field", ScriptType.DATE);

		declareMethod("setTimeStamp", ScriptType.VOID, new Method<E_SYS_IdCardData>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager sem, E_SYS_IdCardData pE, ScriptData[] args) throws Exception {
				// Takes the date from the argument's getValueDate, the same accessor that
				// getTimeStampOr uses for its fallback.
				pE.TimeStamp().set(args[0].getValueDate());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.DATE);
	}

}
