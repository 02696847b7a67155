/*
 * Exposes the registered-device wrapper E_SYS_RegisteredDevice to the script layer as a script
 * class, and registers every script-callable function once, in the private constructor. Class
 * methods build or look up wrappers from an Entity, from a DBag plus a numeric key passed as a
 * string, or from a session. Instance methods read and write each column through the wrapper's
 * field accessors. Every function unpacks its positional ScriptData arguments, casts them to the
 * Java type it expects, calls the wrapper and tags the result with a script type. The registration
 * runs during static initialization, which initialize() triggers.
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
import gallenex.zdek.script.ScriptContext.Manager;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.script.ScriptDeclaration.FunctionImplementation;
import gallenex.zdek.script.ScriptType;
import gallenex.zdek.script.ScriptType.EntityClass;
import gallenex.zdek.script.ScriptType.ExpendableObjectTableClass;
import gallenex.zdek.script.ScriptType.JavaScriptClass;
import gallenex.zdek.script.ScriptType.ObjectClass;

/**
 * Singleton script class: the constructor is private, and its only instance is held in CLASS.
 */
public class S_SYS_RegisteredDevice extends JavaScriptClass<E_SYS_RegisteredDevice>
{
  private S_SYS_RegisteredDevice()
  {
    super("S_SYS_RegisteredDevice", ObjectClass.CLASS);

    //Initializers
    declareClassMethod("create", TYPE,
      new FunctionImplementation()
      {
        @Override
        public ScriptData execute(Manager p_scriptManager, ScriptData... p_args) throws Exception
        {
          // The argument value is cast directly, so any value that is not an Entity throws
          // ClassCastException. The wrapper is built around the given entity without consulting a
          // DBag.
          Entity entity = (Entity)p_args[0].getValue();
          E_SYS_RegisteredDevice o = new E_SYS_RegisteredDevice(entity);
          return new ScriptData(S_SYS_RegisteredDevice.TYPE, o);
        }
      },
      "entity", EntityClass.TYPE);

    declareClassMethod("create", TYPE,
      new FunctionImplementation()
      {
        @Override
        public ScriptData execute(Manager p_scriptManager, ScriptData... p_args) throws Exception
        {
          DBag dbag       = (DBag)p_args[0].getValue();
          // The key arrives as a script string and is parsed with Long.valueOf. For example, "42"
          // becomes 42L, while a non-numeric or empty string throws NumberFormatException before
          // create is reached.
          long rci = Long.valueOf(p_args[1].getValueString());
          // Unlike the entity overload, this one goes through the wrapper's static factory with
          // the bag and the parsed key instead of using the constructor.
          E_SYS_RegisteredDevice o = E_SYS_RegisteredDevice.create(dbag, rci);
          return new ScriptData(S_SYS_RegisteredDevice.TYPE, o);
        }
      },
      "dBag",  DBAG,
      "field", STRING);
    
    declareClassMethod("getEntity", TYPE,
      new FunctionImplementation()
      {
        @Override
        public ScriptData execute(Manager p_scriptManager, ScriptData... p_args) throws Exception
        {
          DBag      localDBag = (DBag)p_args[0].getValue();
          String    localName = p_args[1].getValueString();
          // Fetches the row from M_SYS_RegisteredDevice.table by the parsed key (for example "7"
          // becomes 7L) and wraps whatever getEntity returns. The same parse rules as create
          // apply.
          E_SYS_RegisteredDevice localEntity = new E_SYS_RegisteredDevice(localDBag.getEntity(M_SYS_RegisteredDevice.table, Long.valueOf(localName)));
          return new ScriptData(S_SYS_RegisteredDevice.TYPE, localEntity);
        }
      },
      "dBag",  DBAG,
      "field", STRING);
    
    declareMethod("getEntity", EntityClass.TYPE, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        // Hands back the underlying Entity, so a script can pass it to create(entity) or to other
        // functions that take an entity.
        return new ScriptData(EntityClass.TYPE, p_objectRef.getEntity());
      }
    } );
    
    //RegisteredDevice_Id
    declareMethod("getRegisteredDevice_Id", LONG, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        return new ScriptData(LONG, p_objectRef.RegisteredDevice_Id().get());
      }
    } );

    declareMethod("getRegisteredDevice_IdOr", LONG, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        // The Or variants pass the script argument to the field's getOr as the alternative value,
        // so every Or function takes exactly one argument of the field's own script type.
        return new ScriptData(LONG, p_objectRef.RegisteredDevice_Id().getOr(p_args[0].getValueLong()));
      }
    } ,
    "field", LONG);

    declareMethod("setRegisteredDevice_Id", VOID, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        // Setters write through the field accessor and return ScriptData.VOID, so the script call
        // yields no value.
        p_objectRef.RegisteredDevice_Id().set(p_args[0].getValueLong());
        return ScriptData.VOID;
      }
    } ,
    "field", LONG);
    
    //Generated_Id
    declareMethod("getGenerated_Id", STRING, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        return new ScriptData(STRING, p_objectRef.Generated_Id().get());
      }
    } );

    declareMethod("getGenerated_IdOr", STRING, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        return new ScriptData(STRING, p_objectRef.Generated_Id().getOr(p_args[0].getValueString()));
      }
    } ,
    "field", STRING);

    declareMethod("setGenerated_Id", VOID, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        p_objectRef.Generated_Id().set(p_args[0].getValueString());
        return ScriptData.VOID;
      }
    } ,
    "field", STRING);

    //DeviceName
    declareMethod("getDeviceName", STRING, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        return new ScriptData(STRING, p_objectRef.DeviceName().get());
      }
    } );

    declareMethod("getDeviceNameOr", STRING, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        return new ScriptData(STRING, p_objectRef.DeviceName().getOr(p_args[0].getValueString()));
      }
    } ,
    "field", STRING);

    declareMethod("setDeviceName", VOID, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        p_objectRef.DeviceName().set(p_args[0].getValueString());
        return ScriptData.VOID;
      }
    } ,
    "field", STRING);

    //DeviceType
    declareMethod("getDeviceType", LONG, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        // The column holds a DeviceType, but scripts see a number: toInt gives an int, which is
        // widened to long to match the LONG script type.
        return new ScriptData(LONG, (long)p_objectRef.DeviceType().get().toInt());
      }
    } );

    declareMethod("getDeviceTypeOr", LONG, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        // The script long is narrowed with an (int) cast before fromInt, so values outside int
        // range wrap. For example, 4294967297L becomes 1.
        DeviceType or = DeviceType.fromInt((int)p_args[0].getValueLong());
        return new ScriptData(LONG, (long)p_objectRef.DeviceType().getOr(or).toInt());
      }
    } ,
    "field", LONG);

    declareMethod("setDeviceType", VOID, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        // Same narrowing as getDeviceTypeOr: the long is cast to int before it is converted to a
        // DeviceType and stored.
        DeviceType Vfield = DeviceType.fromInt((int)p_args[0].getValueLong());
        p_objectRef.DeviceType().set(Vfield);
        return ScriptData.VOID;
      }
    } ,
    "field", LONG);

    //Session_Id
    declareMethod("getSession_Id", EntityClass.TYPE, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        // The session reference is dereferenced to the linked session wrapper and tagged with
        // S_SYS_Session.TYPE, so scripts receive a session object rather than the raw id.
        return new ScriptData(S_SYS_Session.TYPE, p_objectRef.Session_Id().derefE());
      }
    } );

    declareMethod("getSession_IdOr", EntityClass.TYPE, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        // The fallback must already be a session wrapper, because the argument is cast to
        // E_SYS_Session; passing any other object throws ClassCastException.
        E_SYS_Session or = (E_SYS_Session) p_args[0].getValue();
        return new ScriptData(S_SYS_Session.TYPE, p_objectRef.Session_Id().derefEOr(or));
      }
    } ,
    "field", ObjectClass.TYPE);

    declareClassMethod("allBySession_Id", ExpendableObjectTableClass.TYPE,
      new FunctionImplementation()
      {
        @Override
        public ScriptData execute(Manager p_scriptManager, ScriptData... p_args) throws Exception
        {
          // The single argument is cast to E_SYS_Session and serves as the filter for the lookup
          // of matching devices.
          E_SYS_Session          Thetable        = (E_SYS_Session)p_args[0].getValue();
          Iterable<E_SYS_RegisteredDevice> localEntities = E_SYS_RegisteredDevice.allBySession_Id(Thetable);
          // Each result is wrapped on its own so that the returned table holds script objects of
          // this class. An empty iterable yields an empty Vector, not null.
          Vector<ScriptData>      localValues     = new Vector<ScriptData>();

          for (E_SYS_RegisteredDevice localEntity : localEntities)
          {
            localValues.add(new ScriptData(S_SYS_RegisteredDevice.TYPE, localEntity));
          }

          return new ScriptData(ExpendableObjectTableClass.TYPE, localValues);
        }
      },
      "entity", ObjectClass.TYPE);

    declareClassMethod("firstBySession_Id", EntityClass.TYPE,
      new FunctionImplementation()
      {
        @Override
        public ScriptData execute(Manager p_scriptManager, ScriptData... p_args) throws Exception
        {
          E_SYS_Session              Thetable     = (E_SYS_Session)p_args[0].getValue();
          // Same argument handling as allBySession_Id, but only the single wrapper returned by
          // firstBySession_Id is tagged and passed back.
          E_SYS_RegisteredDevice localEntity = E_SYS_RegisteredDevice.firstBySession_Id(Thetable);
          return new ScriptData(S_SYS_RegisteredDevice.TYPE, localEntity);
        }
      },
      "entity", ObjectClass.TYPE);

    declareMethod("setSession_Id", VOID, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        // The setter takes the session's numeric id as a LONG, whereas getSession_Id returns a
        // dereferenced session object, so scripts write this field in a different form from the
        // one they read.
        p_objectRef.Session_Id().set(p_args[0].getValueLong());
        return ScriptData.VOID;
      }
    } ,
    "field", LONG);

    declareMethod("getCreationTime", DATE, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        // Date columns use the DATE script type in both directions: getters wrap the stored value,
        // and setters read it with getValueDate.
        return new ScriptData(DATE, p_objectRef.CreationTime().get());
      }
    } );

    declareMethod("getCreationTimeOr", DATE, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        return new ScriptData(DATE, p_objectRef.CreationTime().getOr(p_args[0].getValueDate()));
      }
    } ,
    "field", DATE);

    declareMethod("setCreationTime", VOID, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        p_objectRef.CreationTime().set(p_args[0].getValueDate());
        return ScriptData.VOID;
      }
    } ,
    "field", DATE);

    //Common
    declareMethod("getUserStamp", LONG, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        // Bookkeeping columns shared with other entities follow the same get, getOr and set
        // pattern as the model columns above.
        return new ScriptData(LONG, p_objectRef.UserStamp().get());
      }
    } );

    declareMethod("getUserStampOr", LONG, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        return new ScriptData(LONG, p_objectRef.UserStamp().getOr(p_args[0].getValueLong()));
      }
    } ,
    "field", LONG);

    declareMethod("setUserStamp", VOID, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        p_objectRef.UserStamp().set(p_args[0].getValueLong());
        return ScriptData.VOID;
      }
    } ,
    "field", LONG);

    declareMethod("getTimeStamp", DATE, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        return new ScriptData(DATE, p_objectRef.TimeStamp().get());
      }
    } );

    declareMethod("getTimeStampOr", DATE, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        return new ScriptData(DATE, p_objectRef.TimeStamp().getOr(p_args[0].getValueDate()));
      }
    } ,
    "field", DATE);

    declareMethod("setTimeStamp", VOID, new Method<E_SYS_RegisteredDevice> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_RegisteredDevice p_objectRef, ScriptData p_args[]) throws Exception
      {
        p_objectRef.TimeStamp().set(p_args[0].getValueDate());
        return ScriptData.VOID;
      }
    } ,
    "field", DATE);
  }

  /**
   * Creating the single instance here runs the constructor and registers all declarations. CLASS
   * must be initialized before TYPE, since TYPE is read from it.
   */
  public static final ScriptType.ScriptClass CLASS = (ScriptType.ScriptClass) new S_SYS_RegisteredDevice();

  /**
   * The execute bodies read this field when they are called, after static initialization has
   * finished, to tag the wrappers they return.
   */
  public static final ScriptType   TYPE  = CLASS.getScriptType();

  /**
   * A class is initialized at most once per class loader, so calls after the first have no further
   * effect.
   */
  public static void initialize()
  {
    //Do nothing... we are using this method to force the static initializer to be run
  }
}
