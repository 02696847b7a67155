/*
 * Exposes user records to the scripting layer as a script class built once, in a static
 * initializer, whose constructor registers every script-callable function. Class-level functions
 * such as create and getEntity build an E_SYS_User from script arguments. Instance methods read
 * and write the user's fields, each field getting a get, getOr and set trio. Each implementation
 * unwraps ScriptData arguments, calls the E_SYS_User wrapper or one of its field accessors, and
 * wraps the result in a new ScriptData tagged with the matching ScriptType.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.script.ScriptContext;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.script.ScriptDeclaration;
import gallenex.zdek.script.ScriptType;

/**
 * Script class whose instances hold an E_SYS_User as their value; the type argument is what lets
 * every instance-method callback receive an already-cast E_SYS_User instead of a raw ScriptData.
 */
public class S_SYS_User extends ScriptType.JavaScriptClass<E_SYS_User>
{
	// Class
	public static final ScriptType.ScriptClass CLASS;
	// Type
	public static final ScriptType TYPE;

	static {
		// CLASS must be assigned before TYPE because TYPE is read from it; any Java call to the
		// static initialize method forces this block to run, so all declarations below exist once
		// initialize returns.
		CLASS = new S_SYS_User();
		// The execute bodies below read S_SYS_User.TYPE only when a script calls them, which
		// happens after this static block has completed.
		TYPE = CLASS.getScriptType();
	}

	/**
	 * loading the associated class
	 */
	public static void initialize() {
	}

	/**
	 * Default constructor
	 */
	private S_SYS_User() {
		super("S_SYS_User", ScriptType.ObjectClass.CLASS);

		// First create overload, taking one EntityClass argument: it wraps an Entity the script
		// already holds, without touching a DBag; a value that is not an Entity fails the cast
		// with ClassCastException.
		declareClassMethod("create", TYPE, new ScriptDeclaration.FunctionImplementation() {			
			@Override
			public ScriptData execute(ScriptContext.Manager scriptManager, ScriptData... parms) throws Exception {
				Entity entity = (Entity) parms[0].getValue();
				E_SYS_User eSYS_User = new E_SYS_User(entity);
				return new ScriptData(S_SYS_User.TYPE, eSYS_User);
			}
		}, "entity", ScriptType.EntityClass.TYPE);		
		
		// Second create overload, distinguished from the first only by its two-parameter list: a
		// DBag and an id passed as a string. The string is parsed with Long.valueOf, so "42"
		// becomes 42L, while a non-numeric or empty string throws NumberFormatException before
		// E_SYS_User.create is reached.
		declareClassMethod("create", TYPE, new ScriptDeclaration.FunctionImplementation() {			
			@Override
			public ScriptData execute(ScriptContext.Manager scriptManager, ScriptData... parms) throws Exception {
				E_SYS_User eSYS_User = E_SYS_User.create((DBag) parms[0].getValue(), Long.valueOf(parms[1].getValueString()));
				return new ScriptData(S_SYS_User.TYPE, eSYS_User);
			}
		}, "dBag", ScriptType.DBAG, "field", ScriptType.STRING);		

		// Looks up an existing user by id in the given DBag, using the M_SYS_User table as the
		// lookup key, and wraps the returned entity; the id string follows the same Long.valueOf
		// parsing rule as create, so "7" loads id 7.
		declareClassMethod("getEntity", TYPE, new ScriptDeclaration.FunctionImplementation() {			
			@Override
			public ScriptData execute(ScriptContext.Manager scriptManager, ScriptData... parms) throws Exception {
				DBag dBag = (DBag) parms[0].getValue();
				String Id = parms[1].getValueString();
				E_SYS_User eSYS_User = new E_SYS_User(dBag.getEntity(M_SYS_User.table, Long.valueOf(Id)));
				return new ScriptData(S_SYS_User.TYPE, eSYS_User);
			}
		}, "dBag", ScriptType.DBAG, "field", ScriptType.STRING);

		// entity
		declareMethod("getEntity", ScriptType.EntityClass.TYPE, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			// Instance-level getEntity, separate from the class-level function of the same name
			// above: it takes no arguments and hands back the entity held by the wrapper, typed as
			// EntityClass.TYPE so scripts can pass it to generic entity code or back to create.
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				return new ScriptData(ScriptType.EntityClass.TYPE, eSYS_User.getEntity());
			}
		});

		// User_Id
		declareMethod("getUser_Id", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			// The accessor's value is boxed with Long.valueOf so ScriptData receives an object
			// matching ScriptType.LONG; the same boxing pattern is used for every LONG and BOOLEAN
			// field below.
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				return new ScriptData(ScriptType.LONG, Long.valueOf(eSYS_User.User_Id().get()));
			}
		});
		declareMethod("getUser_IdOr", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// The script's single LONG argument is read with getValueLong and handed to getOr,
				// and whatever getOr returns is boxed and tagged LONG.
				return new ScriptData(ScriptType.LONG, Long.valueOf(eSYS_User.User_Id().getOr(parms[0].getValueLong())));
			}
		}, "field", ScriptType.LONG);
		declareMethod("setUser_Id", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// Setters box the primitive script argument before storing it and always return
				// the shared ScriptData.VOID, matching the VOID return type they are declared
				// with.
				eSYS_User.User_Id().set(Long.valueOf(parms[0].getValueLong()));
				return ScriptData.VOID;
			}
		}, "field", ScriptType.LONG);

		// UserName
		declareMethod("getUserName", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// STRING fields need no boxing: the accessor's value goes straight into the
				// ScriptData.
				return new ScriptData(ScriptType.STRING, eSYS_User.UserName().get());
			}
		});
		declareMethod("getUserNameOr", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// The argument is read with getValueString and passed to getOr unchanged.
				return new ScriptData(ScriptType.STRING, eSYS_User.UserName().getOr(parms[0].getValueString()));
			}
		}, "field", ScriptType.STRING);
		declareMethod("setUserName", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// The script string is stored as given, with no conversion or check in this
				// method.
				eSYS_User.UserName().set(parms[0].getValueString());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.STRING);

		// UserPassword
		declareMethod("getUserPassword", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// The password field is returned exactly as the accessor yields it; no
				// transformation of the value happens in this class.
				return new ScriptData(ScriptType.STRING, eSYS_User.UserPassword().get());
			}
		});
		declareMethod("getUserPasswordOr", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// Same getOr pattern as the other STRING fields, with the caller's string as the
				// argument.
				return new ScriptData(ScriptType.STRING, eSYS_User.UserPassword().getOr(parms[0].getValueString()));
			}
		}, "field", ScriptType.STRING);
		declareMethod("setUserPassword", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// Whatever string the script supplies is written into the password field directly.
				eSYS_User.UserPassword().set(parms[0].getValueString());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.STRING);

		// LastLoginDate
		declareMethod("getLastLoginDate", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// DATE fields are handed over without conversion; their arguments are read with
				// getValueDate in the getOr and set variants.
				return new ScriptData(ScriptType.DATE, eSYS_User.LastLoginDate().get());
			}
		});
		declareMethod("getLastLoginDateOr", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// The caller's DATE argument is read with getValueDate and passed to getOr.
				return new ScriptData(ScriptType.DATE, eSYS_User.LastLoginDate().getOr(parms[0].getValueDate()));
			}
		}, "field", ScriptType.DATE);
		declareMethod("setLastLoginDate", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// Stores the date read from the script argument directly.
				eSYS_User.LastLoginDate().set(parms[0].getValueDate());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.DATE);

		// LastFailedLoginDate
		declareMethod("getLastFailedLoginDate", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// Same DATE pattern as LastLoginDate, applied to the failed-login field.
				return new ScriptData(ScriptType.DATE, eSYS_User.LastFailedLoginDate().get());
			}
		});
		declareMethod("getLastFailedLoginDateOr", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				return new ScriptData(ScriptType.DATE, eSYS_User.LastFailedLoginDate().getOr(parms[0].getValueDate()));
			}
		}, "field", ScriptType.DATE);
		declareMethod("setLastFailedLoginDate", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// Writes the script's date into the failed-login field.
				eSYS_User.LastFailedLoginDate().set(parms[0].getValueDate());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.DATE);

		// PasswordDate
		declareMethod("getPasswordDate", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// Reads the password date; like the other DATE getters it wraps the accessor value
				// as is.
				return new ScriptData(ScriptType.DATE, eSYS_User.PasswordDate().get());
			}
		});
		declareMethod("getPasswordDateOr", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				return new ScriptData(ScriptType.DATE, eSYS_User.PasswordDate().getOr(parms[0].getValueDate()));
			}
		}, "field", ScriptType.DATE);
		declareMethod("setPasswordDate", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// Stores the supplied date as the password date.
				eSYS_User.PasswordDate().set(parms[0].getValueDate());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.DATE);

		// PasswordExpired
		declareMethod("getPasswordExpired", ScriptType.BOOLEAN, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// BOOLEAN values are boxed with Boolean.valueOf before wrapping, mirroring the
				// LONG fields.
				return new ScriptData(ScriptType.BOOLEAN, Boolean.valueOf(eSYS_User.PasswordExpired().get()));
			}
		});
		declareMethod("getPasswordExpiredOr", ScriptType.BOOLEAN, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// The script's BOOLEAN argument is read with getValueBoolean and passed to getOr;
				// the result is boxed and tagged BOOLEAN.
				return new ScriptData(ScriptType.BOOLEAN, Boolean.valueOf(eSYS_User.PasswordExpired().getOr(parms[0].getValueBoolean())));
			}
		}, "field", ScriptType.BOOLEAN);
		declareMethod("setPasswordExpired", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// Boxes the script's boolean before storing it in the password-expired field.
				eSYS_User.PasswordExpired().set(Boolean.valueOf(parms[0].getValueBoolean()));
				return ScriptData.VOID;
			}
		}, "field", ScriptType.BOOLEAN);

		// UserIsEnabled
		declareMethod("getUserIsEnabled", ScriptType.BOOLEAN, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// Reads the enabled flag with the same boxing pattern as PasswordExpired.
				return new ScriptData(ScriptType.BOOLEAN, Boolean.valueOf(eSYS_User.UserIsEnabled().get()));
			}
		});
		declareMethod("getUserIsEnabledOr", ScriptType.BOOLEAN, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				return new ScriptData(ScriptType.BOOLEAN, Boolean.valueOf(eSYS_User.UserIsEnabled().getOr(parms[0].getValueBoolean())));
			}
		}, "field", ScriptType.BOOLEAN);
		declareMethod("setUserIsEnabled", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// Writes the enabled flag; nothing here links it to the failed-login fields, so
				// scripts must keep such fields consistent themselves.
				eSYS_User.UserIsEnabled().set(Boolean.valueOf(parms[0].getValueBoolean()));
				return ScriptData.VOID;
			}
		}, "field", ScriptType.BOOLEAN);

		// NumberOfFailedLogins
		declareMethod("getNumberOfFailedLogins", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// Failed-login count is a LONG field, so it follows the User_Id pattern of reading
				// get and boxing the value.
				return new ScriptData(ScriptType.LONG, Long.valueOf(eSYS_User.NumberOfFailedLogins().get()));
			}
		});
		declareMethod("getNumberOfFailedLoginsOr", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// Passes the caller's LONG to getOr for the failed-login count.
				return new ScriptData(ScriptType.LONG, Long.valueOf(eSYS_User.NumberOfFailedLogins().getOr(parms[0].getValueLong())));
			}
		}, "field", ScriptType.LONG);
		declareMethod("setNumberOfFailedLogins", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// Stores the count as given; this method performs no increment or range check, so
				// scripts compute the new value themselves.
				eSYS_User.NumberOfFailedLogins().set(Long.valueOf(parms[0].getValueLong()));
				return ScriptData.VOID;
			}
		}, "field", ScriptType.LONG);

		// AutoDeclared
		declareMethod("getAutoDeclared", ScriptType.BOOLEAN, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// Last field trio, again the BOOLEAN pattern with Boolean.valueOf boxing.
				return new ScriptData(ScriptType.BOOLEAN, Boolean.valueOf(eSYS_User.AutoDeclared().get()));
			}
		});
		declareMethod("getAutoDeclaredOr", ScriptType.BOOLEAN, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// Reads the caller's BOOLEAN and passes it to getOr.
				return new ScriptData(ScriptType.BOOLEAN, Boolean.valueOf(eSYS_User.AutoDeclared().getOr(parms[0].getValueBoolean())));
			}
		}, "field", ScriptType.BOOLEAN);
		declareMethod("setAutoDeclared", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_User>() {
			@Override
			protected ScriptData execute(ScriptContext.Manager scriptManager, E_SYS_User eSYS_User, ScriptData[] parms) throws Exception {
				// Stores the boxed boolean and returns VOID like every other setter in this class.
				eSYS_User.AutoDeclared().set(Boolean.valueOf(parms[0].getValueBoolean()));
				return ScriptData.VOID;
			}
		}, "field", ScriptType.BOOLEAN);
	}


}
