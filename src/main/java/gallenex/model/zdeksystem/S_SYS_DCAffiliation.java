/*
 * Builds a script-language class that lets scripts work with E_SYS_DCAffiliation objects. A single
 * instance is created when this class is initialized, and its constructor registers everything
 * scripts can call. There are three class-level functions that produce a wrapper: one from an
 * existing Entity, and two from a DBag plus a numeric id given as text. For each of twelve stored
 * fields there is an instance getter, a getter that takes a fallback value, and a setter. Each
 * callback unpacks its ScriptData arguments, calls the matching accessor on the wrapped object,
 * and packs the result back into ScriptData with the declared type.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.script.ScriptContext;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.script.ScriptDeclaration;
import gallenex.zdek.script.ScriptType;

/**
 * The generic argument sets the receiver type: each instance Method declared below receives its
 * target already typed as E_SYS_DCAffiliation, so the bodies call the field accessors without
 * casting.
 */
public class S_SYS_DCAffiliation extends ScriptType.JavaScriptClass<E_SYS_DCAffiliation> {

	/**
	 * This is the only instance, since the constructor is private. Building it runs every
	 * declaration in the constructor, so all registrations happen once, during static
	 * initialization of this class.
	 */
	static public final ScriptType.ScriptClass CLASS = new S_SYS_DCAffiliation();

	/**
	 * This is read from CLASS, so it must stay below CLASS. Java runs static initializers in
	 * source order, and moving this line above CLASS would call getScriptType on a null reference.
	 * The function bodies below tag their results with this type.
	 */
	static public final ScriptType TYPE = CLASS.getScriptType();

	/**
	 * Calling this static method makes the JVM initialize the class if it has not been initialized
	 * yet. That constructs CLASS and registers all functions; the method itself does nothing else.
	 */
	static public void initialize() {
	}

	/**
	 * Runs once, from the CLASS initializer. All script-visible functions are declared here, in
	 * this one constructor body.
	 */
	private S_SYS_DCAffiliation() {
		super("S_SYS_DCAffiliation", ScriptType.ObjectClass.CLASS);

		// First of two class functions named create. This one takes a single Entity and wraps it
		// without any lookup. The name and type pairs after the implementation describe the
		// parameters, here one parameter called entity.
		declareClassMethod("create", TYPE,
			new ScriptDeclaration.FunctionImplementation() {
				@Override
				public ScriptData execute(ScriptContext.Manager manager, ScriptData... arguments) throws Exception {
					// The cast assumes the caller passed an entity value. Any other payload fails
					// here with ClassCastException, before a wrapper is built.
					Entity _e = (Entity) arguments[0].getValue();
					E_SYS_DCAffiliation _dcaffiliation = new E_SYS_DCAffiliation(_e);
					// Tagging the result with TYPE lets scripts call the instance methods declared
					// below on the returned value.
					return new ScriptData(TYPE, _dcaffiliation);
				}
			},
			"entity", ScriptType.EntityClass.TYPE);

		// Second create overload, with two parameters: a DBag and an id passed as a string, under
		// the parameter name field. Unlike the Entity overload, it hands construction to
		// E_SYS_DCAffiliation.create instead of calling the constructor directly.
		declareClassMethod("create", TYPE,
			new ScriptDeclaration.FunctionImplementation() {
				@Override
				public ScriptData execute(ScriptContext.Manager manager, ScriptData... arguments) throws Exception {
					DBag _dbag = (DBag) arguments[0].getValue();
					// The id arrives as text and is parsed here. For example, "42" becomes 42L,
					// while a non-numeric or out-of-range string such as "abc" throws
					// NumberFormatException and no wrapper is returned.
					long _id = Long.valueOf(arguments[1].getValueString());
					E_SYS_DCAffiliation _dcaffiliation = E_SYS_DCAffiliation.create(_dbag, _id);
					return new ScriptData(TYPE, _dcaffiliation);
				}
			},
			"dBag",
			ScriptType.DBAG,
			"field",
			ScriptType.STRING);

		// This class-level getEntity takes the same dBag and id parameters as the second create.
		// The difference is that it fetches the record itself from M_SYS_DCAffiliation.table and
		// wraps the returned Entity with the constructor.
		declareClassMethod("getEntity", TYPE,
			new ScriptDeclaration.FunctionImplementation() {
				@Override
				public ScriptData execute(ScriptContext.Manager manager, ScriptData... arguments) throws Exception {
					DBag _dbag = (DBag) arguments[0].getValue();
					// The id is kept as a string until the lookup. Long.valueOf followed by
					// longValue parses and unboxes it, and bad text throws the same
					// NumberFormatException as in create.
					String _id = arguments[1].getValueString();
					// What DBag.getEntity returns for an id with no matching record is decided
					// inside DBag. Whatever it returns is wrapped as is on the next line.
					Entity _entity = _dbag.getEntity(M_SYS_DCAffiliation.table ,Long.valueOf(_id).longValue());
					E_SYS_DCAffiliation _dcaffiliation = new E_SYS_DCAffiliation(_entity);
					return new ScriptData(TYPE, _dcaffiliation);
				}
			},
			"dBag",
			ScriptType.DBAG,
			"field",
			ScriptType.STRING);

		// Instance counterpart that goes the other way, from a wrapper back to its underlying
		// Entity. The result is typed as an entity, so scripts can feed it to the Entity overload
		// of create.
		declareMethod("getEntity", ScriptType.EntityClass.TYPE,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.EntityClass.TYPE, obj.getEntity());
				}
			});

		// DCAffiliation_ID and HighestCommittedUSN are the only fields declared as LONG, so their
		// fallbacks and new values are read with getValueLong. The other ten fields use
		// getValueString.
		declareMethod("getDCAffiliation_ID", ScriptType.LONG,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					// Plain getter: it returns whatever the accessor's get yields, without
					// supplying any default of its own.
					return new ScriptData(ScriptType.LONG, obj.DCAffiliation_ID().get());
				}
			});

		// The Or variant takes one LONG argument and passes it to the accessor's getOr, which
		// decides when that fallback replaces the stored value.
		declareMethod("getDCAffiliation_IDOr", ScriptType.LONG,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.LONG, obj.DCAffiliation_ID().getOr(arguments[0].getValueLong()));
				}
			},
			"field",
			ScriptType.LONG);

		// Setters declare VOID and return the shared ScriptData.VOID constant. Every
		// single-argument method here names its parameter field, even when that parameter carries
		// a value or a fallback.
		declareMethod("setDCAffiliation_ID", ScriptType.VOID,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					// Writes through the field accessor on the wrapped object. An exception thrown
					// there propagates out of execute, which the signature allows.
					obj.DCAffiliation_ID().set(arguments[0].getValueLong());
					return ScriptData.VOID;
				}
			},
			"field",
			ScriptType.LONG);

		// InvocationId is the first STRING field. From here to the end, each field repeats the
		// same get, getOr and set triple, using getValueString in place of getValueLong.
		declareMethod("getInvocationId", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.InvocationId().get());
				}
			});

		declareMethod("getInvocationIdOr", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.InvocationId().getOr(arguments[0].getValueString()));
				}
			},
			"field",
			ScriptType.STRING);

		declareMethod("setInvocationId", ScriptType.VOID,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					obj.InvocationId().set(arguments[0].getValueString());
					return ScriptData.VOID;
				}
			},
			"field",
			ScriptType.STRING);

		// HighestCommittedUSN is handled like DCAffiliation_ID. It is a LONG field, so both its
		// getOr fallback and its new value are read with getValueLong.
		declareMethod("getHighestCommittedUSN", ScriptType.LONG,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.LONG, obj.HighestCommittedUSN().get());
				}
			});

		declareMethod("getHighestCommittedUSNOr", ScriptType.LONG,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.LONG, obj.HighestCommittedUSN().getOr(arguments[0].getValueLong()));
				}
			},
			"field",
			ScriptType.LONG);

		declareMethod("setHighestCommittedUSN", ScriptType.VOID,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					obj.HighestCommittedUSN().set(arguments[0].getValueLong());
					return ScriptData.VOID;
				}
			},
			"field",
			ScriptType.LONG);

		// Url follows the STRING pattern: the getter returns the stored text, the Or getter
		// forwards a text fallback, and the setter writes the argument.
		declareMethod("getUrl", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.Url().get());
				}
			});

		declareMethod("getUrlOr", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.Url().getOr(arguments[0].getValueString()));
				}
			},
			"field",
			ScriptType.STRING);

		declareMethod("setUrl", ScriptType.VOID,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					obj.Url().set(arguments[0].getValueString());
					return ScriptData.VOID;
				}
			},
			"field",
			ScriptType.STRING);

		// BindUser and the BindPassword triple that follows are registered exactly like the other
		// string fields, with no extra handling.
		declareMethod("getBindUser", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.BindUser().get());
				}
			});

		declareMethod("getBindUserOr", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.BindUser().getOr(arguments[0].getValueString()));
				}
			},
			"field",
			ScriptType.STRING);

		declareMethod("setBindUser", ScriptType.VOID,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					obj.BindUser().set(arguments[0].getValueString());
					return ScriptData.VOID;
				}
			},
			"field",
			ScriptType.STRING);

		declareMethod("getBindPassword", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.BindPassword().get());
				}
			});

		declareMethod("getBindPasswordOr", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.BindPassword().getOr(arguments[0].getValueString()));
				}
			},
			"field",
			ScriptType.STRING);

		declareMethod("setBindPassword", ScriptType.VOID,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					obj.BindPassword().set(arguments[0].getValueString());
					return ScriptData.VOID;
				}
			},
			"field",
			ScriptType.STRING);

		// SyncBaseDN, SearchFilter, SearchDeletedObjectsFilter, AttributesToSync and RootDN below
		// each store a single string. Nothing at this layer parses or splits their contents.
		declareMethod("getSyncBaseDN", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.SyncBaseDN().get());
				}
			});

		declareMethod("getSyncBaseDNOr", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.SyncBaseDN().getOr(arguments[0].getValueString()));
				}
			},
			"field",
			ScriptType.STRING);

		declareMethod("setSyncBaseDN", ScriptType.VOID,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					obj.SyncBaseDN().set(arguments[0].getValueString());
					return ScriptData.VOID;
				}
			},
			"field",
			ScriptType.STRING);

		declareMethod("getSearchFilter", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.SearchFilter().get());
				}
			});

		declareMethod("getSearchFilterOr", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.SearchFilter().getOr(arguments[0].getValueString()));
				}
			},
			"field",
			ScriptType.STRING);

		declareMethod("setSearchFilter", ScriptType.VOID,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					obj.SearchFilter().set(arguments[0].getValueString());
					return ScriptData.VOID;
				}
			},
			"field",
			ScriptType.STRING);

		// The Or getter's argument type follows the field's type. Here it is STRING, so a script
		// passes text as the fallback.
		declareMethod("getSearchDeletedObjectsFilter", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.SearchDeletedObjectsFilter().get());
				}
			});

		declareMethod("getSearchDeletedObjectsFilterOr", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.SearchDeletedObjectsFilter().getOr(arguments[0].getValueString()));
				}
			},
			"field",
			ScriptType.STRING);

		declareMethod("setSearchDeletedObjectsFilter", ScriptType.VOID,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					obj.SearchDeletedObjectsFilter().set(arguments[0].getValueString());
					return ScriptData.VOID;
				}
			},
			"field",
			ScriptType.STRING);

		// AttributesToSync is exposed as one STRING. Any list structure inside it is not
		// interpreted here.
		declareMethod("getAttributesToSync", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.AttributesToSync().get());
				}
			});

		declareMethod("getAttributesToSyncOr", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.AttributesToSync().getOr(arguments[0].getValueString()));
				}
			},
			"field",
			ScriptType.STRING);

		declareMethod("setAttributesToSync", ScriptType.VOID,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					obj.AttributesToSync().set(arguments[0].getValueString());
					return ScriptData.VOID;
				}
			},
			"field",
			ScriptType.STRING);

		declareMethod("getRootDN", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.RootDN().get());
				}
			});

		declareMethod("getRootDNOr", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.RootDN().getOr(arguments[0].getValueString()));
				}
			},
			"field",
			ScriptType.STRING);

		declareMethod("setRootDN", ScriptType.VOID,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					obj.RootDN().set(arguments[0].getValueString());
					return ScriptData.VOID;
				}
			},
			"field",
			ScriptType.STRING);

		// DCGuid is the last field registered. Adding a field means adding another get, getOr and
		// set triple inside this same constructor, so it is declared along with the rest.
		declareMethod("getDCGuid", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.DCGuid().get());
				}
			});

		declareMethod("getDCGuidOr", ScriptType.STRING,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					return new ScriptData(ScriptType.STRING, obj.DCGuid().getOr(arguments[0].getValueString()));
				}
			},
			"field",
			ScriptType.STRING);

		declareMethod("setDCGuid", ScriptType.VOID,
			new Method<E_SYS_DCAffiliation>() {
				@Override
				protected ScriptData execute(ScriptContext.Manager manager, E_SYS_DCAffiliation obj, ScriptData[] arguments) throws Exception {
					// As with every setter here, the string goes to the accessor exactly as read
					// from the argument, without parsing or validation at this layer.
					obj.DCGuid().set(arguments[0].getValueString());
					return ScriptData.VOID;
				}
			},
			"field",
			ScriptType.STRING);

	}
}
