/*
 * Registers a script-visible class that wraps E_SYS_Blob records, so scripts can build them, read
 * and write each of their fields, and look them up by session. All declarations run once, inside
 * the private constructor, which the static CLASS initializer invokes while the class loads. Class
 * methods (create, getEntity, allBySession_Id, firstBySession_Id) get only their arguments, while
 * instance methods also receive the wrapped E_SYS_Blob as self. Most fields get a get/getOr/set
 * triple that forwards straight to that field's accessor on the entity. Handlers read TYPE only
 * when they execute, after static initialization has finished.
 */
package gallenex.model.zdeksystem;

import java.util.Vector;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.script.ScriptContext;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.script.ScriptDeclaration;
import gallenex.zdek.script.ScriptType;

public class S_SYS_Blob extends ScriptType.JavaScriptClass<E_SYS_Blob> {

	/**
	 * Creating CLASS runs the constructor, so every declaration below happens during class
	 * loading. TYPE is read from this instance, so it has to stay declared after CLASS, because
	 * Java runs static initializers in source order.
	 */
	public static final ScriptType.ScriptClass CLASS = new S_SYS_Blob();
	public static final ScriptType TYPE = CLASS.getScriptType();

	/**
	 * The body is empty on purpose: calling any static method forces the JVM to initialize the
	 * class, which runs the two static fields above and so registers every declaration.
	 */
	public static void initialize() {
	}

	private S_SYS_Blob() {
		super("S_SYS_Blob", ScriptType.ObjectClass.CLASS);

		// Wraps an Entity the script already holds. params[0] is cast directly, so a value that is
		// not an Entity fails with ClassCastException. The trailing name/type pairs describe the
		// parameters in the order they arrive in params.
		declareClassMethod("create", TYPE, new ScriptDeclaration.FunctionImplementation() {
			@Override
			public ScriptData execute(ScriptContext.Manager manager, ScriptData... params) throws Exception {
				Entity entity = (Entity)params[0].getValue();
				E_SYS_Blob blob = new E_SYS_Blob(entity);
				return new ScriptData(TYPE, blob);
			}
		}, "entity", ScriptType.EntityClass.TYPE);

		// Overload of create taking a DBag and an id given as a string; unlike the overload above,
		// it builds the blob through E_SYS_Blob.create rather than the constructor.
		declareClassMethod("create", TYPE, new ScriptDeclaration.FunctionImplementation() {
			@Override
			public ScriptData execute(ScriptContext.Manager manager, ScriptData... params) throws Exception {
				DBag dbag = (DBag)params[0].getValue();
				// The id arrives as text and is parsed: "42" becomes 42L. Non-numeric text such as
				// "abc" throws NumberFormatException, which propagates out through execute's
				// throws clause.
				long id = Long.valueOf(params[1].getValueString());
				E_SYS_Blob blob = E_SYS_Blob.create(dbag, id);
				return new ScriptData(TYPE, blob);
			}
		}, "dBag", ScriptType.DBAG, "field", ScriptType.STRING);
		// Class-level getEntity, distinct from the instance method of the same name below: it
		// fetches the row with this id from M_SYS_Blob.table through the given DBag and wraps it.
		// The id is parsed from a string exactly as in create.
		declareClassMethod("getEntity", TYPE, new ScriptDeclaration.FunctionImplementation() {
			@Override
			public ScriptData execute(ScriptContext.Manager manager, ScriptData... params) throws Exception {
				DBag dbag = (DBag)params[0].getValue();
				long id = Long.valueOf(params[1].getValueString());
				E_SYS_Blob blob = new E_SYS_Blob(dbag.getEntity(M_SYS_Blob.table, id));
				return new ScriptData(TYPE, blob);
			}
		}, "dBag", ScriptType.DBAG, "field", ScriptType.STRING);
		// Instance-level getEntity hands back the underlying entity tagged with the generic
		// EntityClass type rather than TYPE, so scripts receive the plain record instead of this
		// wrapper.
		declareMethod("getEntity", ScriptType.EntityClass.TYPE, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.EntityClass.TYPE, self.getEntity());
			}
		});

		// The first field triple: the getter returns whatever the Blob_Id accessor's get() yields,
		// wrapped as a LONG.
		declareMethod("getBlob_Id", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.LONG, self.Blob_Id().get());
			}
		});
		declareMethod("getBlob_IdOr", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				// The script's single argument is handed to getOr as the alternative value. Which
				// value comes back is decided by the field accessor, and this handler passes it on
				// unchanged.
				return new ScriptData(ScriptType.LONG, self.Blob_Id().getOr(params[0].getValueLong()));
			}
		}, "field", ScriptType.LONG);
		declareMethod("setBlob_Id", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				// getValueLong converts the script argument before it is stored. The setter
				// returns the shared ScriptData.VOID rather than building a new value.
				self.Blob_Id().set(params[0].getValueLong());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.LONG);
		// Same get/getOr/set pattern for Version, also typed LONG on both the read and the write
		// side.
		declareMethod("getVersion", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.LONG, self.Version().get());
			}
		});
		declareMethod("getVersionOr", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.LONG, self.Version().getOr(params[0].getValueLong()));
			}
		}, "field", ScriptType.LONG);
		declareMethod("setVersion", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				self.Version().set(params[0].getValueLong());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.LONG);
		// Boolean field: getValueBoolean supplies both the fallback for getIsReadyOr and the new
		// value for setIsReady.
		declareMethod("getIsReady", ScriptType.BOOLEAN, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.BOOLEAN, self.IsReady().get());
			}
		});
		declareMethod("getIsReadyOr", ScriptType.BOOLEAN, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.BOOLEAN, self.IsReady().getOr(params[0].getValueBoolean()));
			}
		}, "field", ScriptType.BOOLEAN);
		declareMethod("setIsReady", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				self.IsReady().set(params[0].getValueBoolean());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.BOOLEAN);
		// String fields from here through EncryptKey follow one shape: values pass through
		// getValueString in both directions, with no parsing or checks in this layer.
		declareMethod("getBlobLocation", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.STRING, self.BlobLocation().get());
			}
		});
		declareMethod("getBlobLocationOr", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.STRING, self.BlobLocation().getOr(params[0].getValueString()));
			}
		}, "field", ScriptType.STRING);
		declareMethod("setBlobLocation", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				self.BlobLocation().set(params[0].getValueString());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.STRING);
		// BlobName triple, declared with STRING for the return type and for the single parameter.
		declareMethod("getBlobName", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.STRING, self.BlobName().get());
			}
		});
		declareMethod("getBlobNameOr", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.STRING, self.BlobName().getOr(params[0].getValueString()));
			}
		}, "field", ScriptType.STRING);
		declareMethod("setBlobName", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				self.BlobName().set(params[0].getValueString());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.STRING);
		// FileName triple, identical in shape to BlobName.
		declareMethod("getFileName", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.STRING, self.FileName().get());
			}
		});
		declareMethod("getFileNameOr", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.STRING, self.FileName().getOr(params[0].getValueString()));
			}
		}, "field", ScriptType.STRING);
		declareMethod("setFileName", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				self.FileName().set(params[0].getValueString());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.STRING);
		// AccessKey triple. The value is stored and returned as a plain string, exactly as the
		// script supplies it.
		declareMethod("getAccessKey", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.STRING, self.AccessKey().get());
			}
		});
		declareMethod("getAccessKeyOr", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.STRING, self.AccessKey().getOr(params[0].getValueString()));
			}
		}, "field", ScriptType.STRING);
		declareMethod("setAccessKey", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				self.AccessKey().set(params[0].getValueString());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.STRING);
		// EncryptKey triple, again a plain string pass-through to the entity field.
		declareMethod("getEncryptKey", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.STRING, self.EncryptKey().get());
			}
		});
		declareMethod("getEncryptKeyOr", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.STRING, self.EncryptKey().getOr(params[0].getValueString()));
			}
		}, "field", ScriptType.STRING);
		declareMethod("setEncryptKey", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				self.EncryptKey().set(params[0].getValueString());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.STRING);
		// IsCrypted triple, using the same boolean conversions as IsReady.
		declareMethod("getIsCrypted", ScriptType.BOOLEAN, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.BOOLEAN, self.IsCrypted().get());
			}
		});
		declareMethod("getIsCryptedOr", ScriptType.BOOLEAN, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.BOOLEAN, self.IsCrypted().getOr(params[0].getValueBoolean()));
			}
		}, "field", ScriptType.BOOLEAN);
		declareMethod("setIsCrypted", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				self.IsCrypted().set(params[0].getValueBoolean());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.BOOLEAN);

		// Session_Id is a reference field: the getter does not return the stored number but the
		// result of derefE, tagged with S_SYS_Session.TYPE. The setter further down takes a raw
		// long, so reads and writes use different representations.
		declareMethod("getSession_Id", ScriptType.EntityClass.TYPE, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(S_SYS_Session.TYPE, self.Session_Id().derefE());
			}
		});
		declareMethod("getSession_IdOr", ScriptType.EntityClass.TYPE, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				// The parameter is declared as ObjectClass.TYPE, so the declaration accepts any
				// object. Anything that is not an E_SYS_Session fails at this cast with
				// ClassCastException.
				E_SYS_Session session = (E_SYS_Session)params[0].getValue();
				return new ScriptData(S_SYS_Session.TYPE, self.Session_Id().derefEOr(session));
			}
		}, "field", ScriptType.ObjectClass.TYPE);
		// Collects every blob whose Session_Id refers to the given session. Each result is wrapped
		// separately, and the whole Vector is returned as one table value; an empty iterable
		// yields an empty Vector rather than null.
		declareClassMethod("allBySession_Id", ScriptType.ExpendableObjectTableClass.TYPE, new ScriptDeclaration.FunctionImplementation() {
			@Override
			public ScriptData execute(ScriptContext.Manager manager, ScriptData... params) throws Exception {
				E_SYS_Session session = (E_SYS_Session)params[0].getValue();
				Iterable<E_SYS_Blob> iter = E_SYS_Blob.allBySession_Id(session);
				Vector<ScriptData> data = new Vector<ScriptData>();
				// Each element is tagged with TYPE, so scripts can call the instance methods above
				// on the items of the returned table.
				for (E_SYS_Blob blob : iter) data.add(new ScriptData(TYPE, blob));
				return new ScriptData(ScriptType.ExpendableObjectTableClass.TYPE, data);
			}
		}, "entity", ScriptType.ObjectClass.TYPE);
		declareClassMethod("firstBySession_Id", ScriptType.EntityClass.TYPE, new ScriptDeclaration.FunctionImplementation() {
			@Override
			public ScriptData execute(ScriptContext.Manager manager, ScriptData... params) throws Exception {
				E_SYS_Session session = (E_SYS_Session)params[0].getValue();
				// Whatever firstBySession_Id returns, including the case where nothing matches, is
				// wrapped as is and never checked here.
				E_SYS_Blob blob = E_SYS_Blob.firstBySession_Id(session);
				return new ScriptData(TYPE, blob);
			}
		}, "entity", ScriptType.ObjectClass.TYPE);
		declareMethod("setSession_Id", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				// Writes the session reference as a numeric id. To link a blob to a session
				// object, a script passes that session's id here rather than the object itself.
				self.Session_Id().set(params[0].getValueLong());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.LONG);

		// UserStamp triple, a LONG field handled like Blob_Id and Version.
		declareMethod("getUserStamp", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.LONG, self.UserStamp().get());
			}
		});
		declareMethod("getUserStampOr", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.LONG, self.UserStamp().getOr(params[0].getValueLong()));
			}
		}, "field", ScriptType.LONG);
		declareMethod("setUserStamp", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				self.UserStamp().set(params[0].getValueLong());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.LONG);
		// TimeStamp is the one DATE field: getValueDate converts the argument for both the
		// fallback in getTimeStampOr and the value stored by setTimeStamp.
		declareMethod("getTimeStamp", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.DATE, self.TimeStamp().get());
			}
		});
		declareMethod("getTimeStampOr", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				return new ScriptData(ScriptType.DATE, self.TimeStamp().getOr(params[0].getValueDate()));
			}
		}, "field", ScriptType.DATE);
		declareMethod("setTimeStamp", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Blob>() {
			@Override protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Blob self, ScriptData[] params) throws Exception {
				self.TimeStamp().set(params[0].getValueDate());
				return ScriptData.VOID;
			}
		}, "field", ScriptType.DATE);
	}

}
