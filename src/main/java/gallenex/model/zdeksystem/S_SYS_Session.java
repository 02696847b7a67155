/*
 * Exposes session records to the script engine as a single script class whose constructor
 * registers every function scripts can call on it. Class-level functions build a session wrapper
 * from an entity, a DBag and an id string, or find sessions by the user, notification or permanent
 * session they reference. Instance functions read, read-with-fallback and write each column of an
 * E_SYS_Session. Each implementation unwraps its ScriptData arguments, calls into E_SYS_Session or
 * DBag, and wraps the answer in a new ScriptData tagged with a script type. Reference columns are
 * read back as entity wrappers but are written as raw long ids.
 */
package gallenex.model.zdeksystem;

import static gallenex.zdek.script.ScriptType.DATE;
import static gallenex.zdek.script.ScriptType.DBAG;
import static gallenex.zdek.script.ScriptType.LONG;
import static gallenex.zdek.script.ScriptType.STRING;
import static gallenex.zdek.script.ScriptType.VOID;

import java.util.Vector;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.script.ScriptContext;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.script.ScriptDeclaration.FunctionImplementation;
import gallenex.zdek.script.ScriptType;
import gallenex.zdek.script.ScriptType.EntityClass;
import gallenex.zdek.script.ScriptType.ExpendableObjectTableClass;
import gallenex.zdek.script.ScriptType.JavaScriptClass;
import gallenex.zdek.script.ScriptType.ObjectClass;
import gallenex.zdek.script.ScriptType.ScriptClass;

/**
 * Script-side class bound to E_SYS_Session. Instance methods declared here receive the session
 * wrapper as the object argument of execute, so each parameters array holds only the script's own
 * arguments, starting at index 0.
 */
public class S_SYS_Session extends JavaScriptClass<E_SYS_Session> {

  /**
   * The one instance of this class, created while the class initializes. Because the constructor
   * is private, this is the only place the method declarations below are ever run.
   */
  public static final ScriptClass CLASS = new S_SYS_Session();

  /**
   * Read from CLASS, so it must stay declared after CLASS, since static fields initialize in
   * textual order. The execute bodies read S_SYS_Session.TYPE only when a script calls them, after
   * class initialization has finished.
   */
  public static final ScriptType TYPE = CLASS.getScriptType();

  /**
   * Empty on purpose: calling any static method forces the JVM to initialize the class, which
   * builds CLASS and runs every declaration in the constructor.
   */
  public static void initialize() {
  }

  /**
   * Private so that CLASS stays the sole instance; every function scripts can call on sessions is
   * registered here, in this order.
   */
  private S_SYS_Session() {
    // Passes the script-visible name and ObjectClass.CLASS to the base JavaScriptClass constructor
    // before any method is declared.
    super("S_SYS_Session", ObjectClass.CLASS);

    // First of two class functions named create, told apart by their parameter lists; this one
    // takes a single value declared as an entity and wraps it in a new E_SYS_Session without
    // touching any DBag.
    declareClassMethod("create", TYPE,
        new FunctionImplementation() {
      @Override
      public ScriptData execute(ScriptContext.Manager manager, ScriptData... parameters) throws Exception {
        // The cast assumes the argument's value is an Entity; any other object makes it throw
        // ClassCastException, which execute passes on to its caller.
        Entity entity = (Entity)parameters[0].getValue();
        E_SYS_Session result = new E_SYS_Session(entity);
        return new ScriptData(S_SYS_Session.TYPE, result);
      }
    },
        "entity", EntityClass.TYPE);
    
    // Second create overload, taking a DBag and an id written as a string, which goes to
    // E_SYS_Session.create rather than to the constructor used above.
    declareClassMethod("create", TYPE,
        new FunctionImplementation() {
      @Override
      public ScriptData execute(ScriptContext.Manager manager, ScriptData... parameters) throws Exception {
        DBag dbag = (DBag)parameters[0].getValue();
        // The id arrives as text and is parsed here; for example "42" becomes 42L, while a
        // non-numeric or empty string makes Long.valueOf throw NumberFormatException before create
        // is reached.
        long id = Long.valueOf((String)parameters[1].getValueString());
        E_SYS_Session result = E_SYS_Session.create(dbag,id);
        return new ScriptData(S_SYS_Session.TYPE, result);
      }
    },
        "dBag", DBAG, "field", STRING);

    // Class function with the same parameter list as the second create, but it looks the row up
    // through the DBag itself and wraps whatever Entity comes back.
    declareClassMethod("getEntity", TYPE,
        new FunctionImplementation() {
      @Override
      public ScriptData execute(ScriptContext.Manager manager, ScriptData... parameters) throws Exception {
        DBag dbag = (DBag)parameters[0].getValue();
        String entityIdString = parameters[1].getValueString();
        // Reads from the table held in M_SYS_Session.table, parsing the id string the same way as
        // create, so "7" looks up row 7 and non-numeric text throws NumberFormatException.
        E_SYS_Session result = new E_SYS_Session(dbag.getEntity(M_SYS_Session.table, Long.valueOf(entityIdString)));
        return new ScriptData(S_SYS_Session.TYPE, result);
      }
    },
        "dBag", DBAG, "field", STRING);

    // Instance function returning the Entity that backs this wrapper, tagged with the generic
    // entity type rather than the session type.
    declareMethod("getEntity", EntityClass.TYPE,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(EntityClass.TYPE, object.getEntity());
      }
    });

    // Plain getter pattern repeated for every column below: call the column accessor on the
    // wrapper, read it with get(), and tag the value with the script type declared for the
    // function.
    declareMethod("getSession_Id", LONG,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(LONG, object.Session_Id().get());
      }
    });

    // Fallback-getter pattern repeated for every column: the script passes one argument of the
    // column's type, which is unwrapped with the matching getValue call and handed to getOr
    // together with the column.
    declareMethod("getSession_IdOr", LONG,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(LONG, object.Session_Id().getOr(parameters[0].getValueLong()));
      }
    },
        "field", LONG);

    // Setter pattern repeated for every column: unwrap the first argument with the getter matching
    // the column's type, store it through set(), and return ScriptData.VOID since the function is
    // declared VOID.
    declareMethod("setSession_Id", VOID,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        object.Session_Id().set(parameters[0].getValueLong());
        return ScriptData.VOID;
      }
    },
        "field", LONG);

    // Reference column: derefE() turns the stored id into a user wrapper. The function is declared
    // as returning the generic entity type, but the value is tagged with S_SYS_User.TYPE.
    declareMethod("getUser_Id", EntityClass.TYPE,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(S_SYS_User.TYPE, object.User_Id().derefE());
      }
    });

    // Fallback form of the user reference; its argument is declared only as an object, so scripts
    // can pass any value here.
    declareMethod("getUser_IdOr", EntityClass.TYPE,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        // The cast narrows that argument to E_SYS_User; an object of another class throws
        // ClassCastException before derefEOr is called.
        E_SYS_User defaultValue = (E_SYS_User)parameters[0].getValue();
        return new ScriptData(S_SYS_User.TYPE, object.User_Id().derefEOr(defaultValue));
      }
    },
        "field", ObjectClass.TYPE);


    // Class query returning every session that references the given user, packaged as an
    // expendable object table.
    declareClassMethod("allByUser_Id", ExpendableObjectTableClass.TYPE,
        new FunctionImplementation() {
      @Override
      public ScriptData execute(ScriptContext.Manager manager, ScriptData... parameters) throws Exception {
        // The argument is cast to E_SYS_User before the query, so passing a different object type
        // throws ClassCastException here.
        Iterable<E_SYS_Session> entities = E_SYS_Session.allByUser_Id((E_SYS_User)parameters[0].getValue());
        // Each session is wrapped in its own ScriptData tagged with the session type, in the order
        // the Iterable yields them; an empty result gives an empty Vector and so an empty table,
        // not an error.
        Vector<ScriptData> result = new Vector<>();
        for (E_SYS_Session entity : entities) {
          result.add(new ScriptData(S_SYS_Session.TYPE, entity));
        }
        return new ScriptData(ExpendableObjectTableClass.TYPE, result);
      }
    },
        "entity",ObjectClass.TYPE);

    // Single-result counterpart of allByUser_Id; whatever firstByUser_Id returns is wrapped as is,
    // and the variable holds one session despite its name.
    declareClassMethod("firstByUser_Id", EntityClass.TYPE,
            new FunctionImplementation() {
              @Override
              public ScriptData execute(ScriptContext.Manager manager, ScriptData... parameters) throws Exception {
                E_SYS_Session entities = E_SYS_Session.firstByUser_Id((E_SYS_User)parameters[0].getValue());
                return new ScriptData(S_SYS_Session.TYPE, entities);
              }
            },
            "entity",ObjectClass.TYPE);

    // Writes the user reference as a raw long id, not as a user wrapper, so a script reads it back
    // through getUser_Id as an entity but sets it by number, for example setUser_Id(15).
    declareMethod("setUser_Id", VOID,
                    new JavaScriptClass.Method<E_SYS_Session>() {
                      @Override
                      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
                        object.User_Id().set(parameters[0].getValueLong());
                        return ScriptData.VOID;
                      }
                    },
            "field", LONG);


    // String column read without a fallback; the value from get() is tagged STRING unchanged.
    declareMethod("getUserName", STRING,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(STRING, object.UserName().get());
      }
    });

    // Fallback for the user name, unwrapping the script's argument with getValueString before
    // handing it to getOr.
    declareMethod("getUserNameOr", STRING,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(STRING, object.UserName().getOr(parameters[0].getValueString()));
      }
    },
        "field", STRING);

    // Stores the string argument straight through set() with no checks on length or content.
    declareMethod("setUserName", VOID,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        object.UserName().set(parameters[0].getValueString());
        return ScriptData.VOID;
      }
    },
        "field", STRING);

    // Token column, handled exactly like the other string columns: get() with no fallback.
    declareMethod("getToken", STRING,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(STRING, object.Token().get());
      }
    });

    // Fallback read of the token, using the string argument as the value given to getOr.
    declareMethod("getTokenOr", STRING,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(STRING, object.Token().getOr(parameters[0].getValueString()));
      }
    },
        "field", STRING);

    // Overwrites the token with the string the script passes.
    declareMethod("setToken", VOID,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        object.Token().set(parameters[0].getValueString());
        return ScriptData.VOID;
      }
    },
        "field", STRING);

    // Date column; the value from get() is tagged DATE so scripts receive it as a date rather than
    // text.
    declareMethod("getLastCallTime", DATE,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(DATE, object.LastCallTime().get());
      }
    });

    declareMethod("getLastCallTimeOr", DATE,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        // The fallback argument is unwrapped with getValueDate, matching the DATE parameter type
        // declared for this function.
        return new ScriptData(DATE, object.LastCallTime().getOr(parameters[0].getValueDate()));
      }
    },
        "field", DATE);

    // Stores the date argument unwrapped with getValueDate.
    declareMethod("setLastCallTime", VOID,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        object.LastCallTime().set(parameters[0].getValueDate());
        return ScriptData.VOID;
      }
    },
        "field", DATE);

    // Server name column, a string read with get().
    declareMethod("getManagingServerName", STRING,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(STRING, object.ManagingServerName().get());
      }
    });

    // Fallback read of the server name via getOr.
    declareMethod("getManagingServerNameOr", STRING,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(STRING, object.ManagingServerName().getOr(parameters[0].getValueString()));
      }
    },
        "field", STRING);

    // Overwrites the server name with the string argument.
    declareMethod("setManagingServerName", VOID,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        object.ManagingServerName().set(parameters[0].getValueString());
        return ScriptData.VOID;
      }
    },
        "field", STRING);

    // Port is kept as a long column, so it is read and tagged LONG, not as a string.
    declareMethod("getManagingServerPort", LONG,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(LONG, object.ManagingServerPort().get());
      }
    });

    // Fallback read of the port; the script's argument is unwrapped with getValueLong.
    declareMethod("getManagingServerPortOr", LONG,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(LONG, object.ManagingServerPort().getOr(parameters[0].getValueLong()));
      }
    },
        "field", LONG);

    // Writes the port from a long argument; no range check is made, so any long value is passed to
    // set().
    declareMethod("setManagingServerPort", VOID,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        object.ManagingServerPort().set(parameters[0].getValueLong());
        return ScriptData.VOID;
      }
    },
        "field", LONG);

    // Second reference column: derefE() resolves the stored notification id to a wrapper tagged
    // with S_SYS_Notification.TYPE.
    declareMethod("getLastProcessedNotification_Id", EntityClass.TYPE,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(S_SYS_Notification.TYPE, object.LastProcessedNotification_Id().derefE());
      }
    });

    // Fallback form for the notification reference, whose argument is declared only as an object.
    declareMethod("getLastProcessedNotification_IdOr", EntityClass.TYPE,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        // Narrowed to E_SYS_Notification; another object type throws ClassCastException before
        // derefEOr runs.
        E_SYS_Notification defaultValue = (E_SYS_Notification)parameters[0].getValue();
        return new ScriptData(S_SYS_Notification.TYPE, object.LastProcessedNotification_Id().derefEOr(defaultValue));
      }
    },
        "field", ObjectClass.TYPE);


    // Class query listing sessions that reference a given notification, built the same way as
    // allByUser_Id.
    declareClassMethod("allByLastProcessedNotification_Id", ExpendableObjectTableClass.TYPE,
            new FunctionImplementation() {
              @Override
              public ScriptData execute(ScriptContext.Manager manager, ScriptData... parameters) throws Exception {
                // The argument must be an E_SYS_Notification, or the cast throws before the query
                // runs.
                Iterable<E_SYS_Session> entities = E_SYS_Session.allByLastProcessedNotification_Id((E_SYS_Notification)parameters[0].getValue());
                // Every returned session gets its own session-tagged ScriptData in iteration
                // order; no matches yield an empty table.
                Vector<ScriptData> result = new Vector<>();
                for (E_SYS_Session entity : entities) {
                  result.add(new ScriptData(S_SYS_Session.TYPE, entity));
                }
                return new ScriptData(ExpendableObjectTableClass.TYPE, result);
              }
            },
            "entity",ObjectClass.TYPE);

    // Single-result query by notification, wrapping whatever firstByLastProcessedNotification_Id
    // returns.
    declareClassMethod("firstByLastProcessedNotification_Id", EntityClass.TYPE,
            new FunctionImplementation() {
              @Override
              public ScriptData execute(ScriptContext.Manager manager, ScriptData... parameters) throws Exception {
                E_SYS_Session entities = E_SYS_Session.firstByLastProcessedNotification_Id((E_SYS_Notification)parameters[0].getValue());
                return new ScriptData(S_SYS_Session.TYPE, entities);
              }
            },
            "entity",ObjectClass.TYPE);

    // Sets the notification reference from a long id rather than from a notification wrapper,
    // unlike the matching getter, which returns an entity.
    declareMethod("setLastProcessedNotification_Id", VOID,
                    new JavaScriptClass.Method<E_SYS_Session>() {
                      @Override
                      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
                        object.LastProcessedNotification_Id().set(parameters[0].getValueLong());
                        return ScriptData.VOID;
                      }
                    },
            "field", LONG);

    // Date column read with get() and tagged DATE.
    declareMethod("getLastProcessedNotificationTime", DATE,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(DATE, object.LastProcessedNotificationTime().get());
      }
    });

    // Fallback read using a date unwrapped with getValueDate.
    declareMethod("getLastProcessedNotificationTimeOr", DATE,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(DATE, object.LastProcessedNotificationTime().getOr(parameters[0].getValueDate()));
      }
    },
        "field", DATE);

    // Writes the date argument unchanged.
    declareMethod("setLastProcessedNotificationTime", VOID,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        object.LastProcessedNotificationTime().set(parameters[0].getValueDate());
        return ScriptData.VOID;
      }
    },
        "field", DATE);

    // Address column stored as a plain string; nothing here parses or checks its format.
    declareMethod("getDataServerClientIP", STRING,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(STRING, object.DataServerClientIP().get());
      }
    });

    // Fallback read of the address string via getOr.
    declareMethod("getDataServerClientIPOr", STRING,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(STRING, object.DataServerClientIP().getOr(parameters[0].getValueString()));
      }
    },
        "field", STRING);

    // Stores whatever string the script gives, without validation.
    declareMethod("setDataServerClientIP", VOID,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        object.DataServerClientIP().set(parameters[0].getValueString());
        return ScriptData.VOID;
      }
    },
        "field", STRING);

    // Free-text string column read with get().
    declareMethod("getDataServerClientDetails", STRING,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(STRING, object.DataServerClientDetails().get());
      }
    });

    // Fallback read of the details string via getOr.
    declareMethod("getDataServerClientDetailsOr", STRING,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(STRING, object.DataServerClientDetails().getOr(parameters[0].getValueString()));
      }
    },
        "field", STRING);

    // Overwrites the details with the string argument.
    declareMethod("setDataServerClientDetails", VOID,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        object.DataServerClientDetails().set(parameters[0].getValueString());
        return ScriptData.VOID;
      }
    },
        "field", STRING);

    // Second address column, also a plain string, separate from the one above.
    declareMethod("getOriginatorClientIP", STRING,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(STRING, object.OriginatorClientIP().get());
      }
    });

    // Fallback read of the originator address via getOr.
    declareMethod("getOriginatorClientIPOr", STRING,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(STRING, object.OriginatorClientIP().getOr(parameters[0].getValueString()));
      }
    },
        "field", STRING);

    // Stores the originator address string as given.
    declareMethod("setOriginatorClientIP", VOID,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        object.OriginatorClientIP().set(parameters[0].getValueString());
        return ScriptData.VOID;
      }
    },
        "field", STRING);

    // String column read with get().
    declareMethod("getOriginatorClientDetails", STRING,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(STRING, object.OriginatorClientDetails().get());
      }
    });

    // Fallback read of the originator details via getOr.
    declareMethod("getOriginatorClientDetailsOr", STRING,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(STRING, object.OriginatorClientDetails().getOr(parameters[0].getValueString()));
      }
    },
        "field", STRING);

    // Overwrites the originator details with the string argument.
    declareMethod("setOriginatorClientDetails", VOID,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        object.OriginatorClientDetails().set(parameters[0].getValueString());
        return ScriptData.VOID;
      }
    },
        "field", STRING);

    // Third reference column: derefE() resolves the stored id to a permanent-session wrapper
    // tagged with S_SYS_PermanentSession.TYPE.
    declareMethod("getPermanentSession_Id", EntityClass.TYPE,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(S_SYS_PermanentSession.TYPE, object.PermanentSession_Id().derefE());
      }
    });

    // Fallback form for the permanent-session reference; the argument is declared only as an
    // object.
    declareMethod("getPermanentSession_IdOr", EntityClass.TYPE,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        // Narrowed to E_SYS_PermanentSession; a mismatched object throws ClassCastException.
        E_SYS_PermanentSession defaultValue = (E_SYS_PermanentSession)parameters[0].getValue();
        return new ScriptData(S_SYS_PermanentSession.TYPE, object.PermanentSession_Id().derefEOr(defaultValue));
      }
    },
        "field", ObjectClass.TYPE);


    // Class query listing every session that references a given permanent session, using the same
    // wrapping loop as the other allBy functions.
    declareClassMethod("allByPermanentSession_Id", ExpendableObjectTableClass.TYPE,
        new FunctionImplementation() {
      @Override
      public ScriptData execute(ScriptContext.Manager manager, ScriptData... parameters) throws Exception {
        // The argument must be an E_SYS_PermanentSession for the cast to succeed.
        Iterable<E_SYS_Session> entities = E_SYS_Session.allByPermanentSession_Id((E_SYS_PermanentSession)parameters[0].getValue());
        // Builds one session-tagged ScriptData per result; an empty result gives an empty table.
        Vector<ScriptData> result = new Vector<>();
        for (E_SYS_Session entity : entities) {
          result.add(new ScriptData(S_SYS_Session.TYPE, entity));
        }
        return new ScriptData(ExpendableObjectTableClass.TYPE, result);
      }
    },
        "entity",ObjectClass.TYPE);

    // Single-result query by permanent session; its result is wrapped without a further check.
    declareClassMethod("firstByPermanentSession_Id", EntityClass.TYPE,
            new FunctionImplementation() {
              @Override
              public ScriptData execute(ScriptContext.Manager manager, ScriptData... parameters) throws Exception {
                E_SYS_Session entities = E_SYS_Session.firstByPermanentSession_Id((E_SYS_PermanentSession)parameters[0].getValue());
                return new ScriptData(S_SYS_Session.TYPE, entities);
              }
            },
            "entity",ObjectClass.TYPE);

    // Writes the permanent-session reference as a raw long id, mirroring the other reference
    // setters.
    declareMethod("setPermanentSession_Id", VOID,
                    new JavaScriptClass.Method<E_SYS_Session>() {
                      @Override
                      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
                        object.PermanentSession_Id().set(parameters[0].getValueLong());
                        return ScriptData.VOID;
                      }
                    },
            "field", LONG);

    // Locale is kept as a plain string and is not converted to a java.util.Locale here.
    declareMethod("getLocale", STRING,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(STRING, object.Locale().get());
      }
    });

    // Fallback read of the locale string via getOr.
    declareMethod("getLocaleOr", STRING,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(STRING, object.Locale().getOr(parameters[0].getValueString()));
      }
    },
        "field", STRING);

    // Stores the locale string unchanged, without checking its format.
    declareMethod("setLocale", VOID,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        object.Locale().set(parameters[0].getValueString());
        return ScriptData.VOID;
      }
    },
        "field", STRING);

    // Second token column, separate from Token, read with get().
    declareMethod("getValidationToken", STRING,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(STRING, object.ValidationToken().get());
      }
    });

    // Fallback read of the validation token via getOr.
    declareMethod("getValidationTokenOr", STRING,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        return new ScriptData(STRING, object.ValidationToken().getOr(parameters[0].getValueString()));
      }
    },
        "field", STRING);

    // Last declaration in the constructor; it overwrites the validation token with the string
    // argument.
    declareMethod("setValidationToken", VOID,
        new JavaScriptClass.Method<E_SYS_Session>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_Session object, ScriptData[] parameters) throws Exception {
        object.ValidationToken().set(parameters[0].getValueString());
        return ScriptData.VOID;
      }
    },
        "field", STRING);


  }

}
