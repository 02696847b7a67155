/*
 * Exposes the server wrapper E_SYS_Server to the script layer as a script class, registering its
 * functions once in the private constructor. Class methods build a wrapper from an Entity, or from
 * a DBag plus a numeric key passed as a string, or they fetch one from M_SYS_Server.table.
 * Instance methods get, get-with-fallback and set the id, the name and two timestamps through the
 * wrapper's field accessors. Each function casts its positional ScriptData arguments, calls the
 * wrapper and tags the result with a script type. The registration runs when the class is
 * initialized, which initialize() forces.
 */
package gallenex.model.zdeksystem;

import static gallenex.zdek.script.ScriptType.DATE;
import static gallenex.zdek.script.ScriptType.DBAG;
import static gallenex.zdek.script.ScriptType.LONG;
import static gallenex.zdek.script.ScriptType.STRING;
import static gallenex.zdek.script.ScriptType.VOID;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.script.ScriptContext.Manager;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.script.ScriptDeclaration.FunctionImplementation;
import gallenex.zdek.script.ScriptType;
import gallenex.zdek.script.ScriptType.EntityClass;
import gallenex.zdek.script.ScriptType.JavaScriptClass;
import gallenex.zdek.script.ScriptType.ObjectClass;

/**
 * Singleton script class: the constructor is private, and its only instance lives in CLASS.
 */
public class S_SYS_Server extends JavaScriptClass<E_SYS_Server>
{
  private S_SYS_Server()
  {
    super("S_SYS_Server", ObjectClass.CLASS);

    //Initializers
    declareClassMethod("create", TYPE,
      new FunctionImplementation()
      {
        @Override
        public ScriptData execute(Manager p_scriptManager, ScriptData... p_args) throws Exception
        {
          // A direct cast, so a non-Entity argument throws ClassCastException; no DBag lookup
          // takes place.
          Entity entity = (Entity)p_args[0].getValue();
          E_SYS_Server o = new E_SYS_Server(entity);
          return new ScriptData(S_SYS_Server.TYPE, o);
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
          // The key is parsed from a string: "15" gives 15L, and a non-numeric or empty string
          // throws NumberFormatException before the factory is called.
          long rci = Long.valueOf(p_args[1].getValueString());
          E_SYS_Server o = E_SYS_Server.create(dbag, rci);
          return new ScriptData(S_SYS_Server.TYPE, o);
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
          // Looks up the row in M_SYS_Server.table by the parsed key and wraps the result, using
          // the same parse rules as create.
          E_SYS_Server localEntity = new E_SYS_Server(localDBag.getEntity(M_SYS_Server.table, Long.valueOf(localName)));
          return new ScriptData(S_SYS_Server.TYPE, localEntity);
        }
      },
      "dBag",  DBAG,
      "field", STRING);
    
    declareMethod("getEntity", EntityClass.TYPE, new Method<E_SYS_Server> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_Server p_objectRef, ScriptData p_args[]) throws Exception
      {
        return new ScriptData(EntityClass.TYPE, p_objectRef.getEntity());
      }
    } );
    
    //Server_Id
    declareMethod("getServer_Id", LONG, new Method<E_SYS_Server> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_Server p_objectRef, ScriptData p_args[]) throws Exception
      {
        return new ScriptData(LONG, p_objectRef.Server_Id().get());
      }
    } );

    declareMethod("getServer_IdOr", LONG, new Method<E_SYS_Server> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_Server p_objectRef, ScriptData p_args[]) throws Exception
      {
        // The script argument becomes the alternative value handed to getOr, and it has the same
        // LONG type as the field.
        return new ScriptData(LONG, p_objectRef.Server_Id().getOr(p_args[0].getValueLong()));
      }
    } ,
    "field", LONG);

    declareMethod("setServer_Id", VOID, new Method<E_SYS_Server> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_Server p_objectRef, ScriptData p_args[]) throws Exception
      {
        // Writes through the accessor and returns ScriptData.VOID, so the script call yields no
        // value.
        p_objectRef.Server_Id().set(p_args[0].getValueLong());
        return ScriptData.VOID;
      }
    } ,
    "field", LONG);

    //Name
    declareMethod("getName", STRING, new Method<E_SYS_Server> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_Server p_objectRef, ScriptData p_args[]) throws Exception
      {
        return new ScriptData(STRING, p_objectRef.Name().get());
      }
    } );

    declareMethod("getNameOr", STRING, new Method<E_SYS_Server> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_Server p_objectRef, ScriptData p_args[]) throws Exception
      {
        return new ScriptData(STRING, p_objectRef.Name().getOr(p_args[0].getValueString()));
      }
    } ,
    "field", STRING);

    declareMethod("setName", VOID, new Method<E_SYS_Server> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_Server p_objectRef, ScriptData p_args[]) throws Exception
      {
        p_objectRef.Name().set(p_args[0].getValueString());
        return ScriptData.VOID;
      }
    } ,
    "field", STRING);

    //StartTime
    declareMethod("getStartTime", DATE, new Method<E_SYS_Server> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_Server p_objectRef, ScriptData p_args[]) throws Exception
      {
        // Both time columns use the DATE script type, read with getValueDate on input and wrapped
        // as DATE on output.
        return new ScriptData(DATE, p_objectRef.StartTime().get());
      }
    } );

    declareMethod("getStartTimeOr", DATE, new Method<E_SYS_Server> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_Server p_objectRef, ScriptData p_args[]) throws Exception
      {
        return new ScriptData(DATE, p_objectRef.StartTime().getOr(p_args[0].getValueDate()));
      }
    } ,
    "field", DATE);

    declareMethod("setStartTime", VOID, new Method<E_SYS_Server> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_Server p_objectRef, ScriptData p_args[]) throws Exception
      {
        p_objectRef.StartTime().set(p_args[0].getValueDate());
        return ScriptData.VOID;
      }
    } ,
    "field", DATE);

    //LastCallTime
    declareMethod("getLastCallTime", DATE, new Method<E_SYS_Server> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_Server p_objectRef, ScriptData p_args[]) throws Exception
      {
        return new ScriptData(DATE, p_objectRef.LastCallTime().get());
      }
    } );

    declareMethod("getLastCallTimeOr", DATE, new Method<E_SYS_Server> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_Server p_objectRef, ScriptData p_args[]) throws Exception
      {
        return new ScriptData(DATE, p_objectRef.LastCallTime().getOr(p_args[0].getValueDate()));
      }
    } ,
    "field", DATE);

    declareMethod("setLastCallTime", VOID, new Method<E_SYS_Server> ()
    {
      protected ScriptData execute(Manager p_scriptManager, E_SYS_Server p_objectRef, ScriptData p_args[]) throws Exception
      {
        p_objectRef.LastCallTime().set(p_args[0].getValueDate());
        return ScriptData.VOID;
      }
    } ,
    "field", DATE);
  }

  /**
   * Instantiating here performs all registrations. It must precede TYPE, which is derived from
   * CLASS.
   */
  public static final ScriptType.ScriptClass CLASS = (ScriptType.ScriptClass) new S_SYS_Server();

  /**
   * Read by the execute bodies at call time, after static initialization has completed, to tag the
   * returned wrappers.
   */
  public static final ScriptType   TYPE  = CLASS.getScriptType();

  /**
   * Class initialization happens at most once per class loader, so calls after the first have no
   * further effect.
   */
  public static void initialize()
  {
    //Do nothing... we are using this method to force the static initializer to be run
  }
}
