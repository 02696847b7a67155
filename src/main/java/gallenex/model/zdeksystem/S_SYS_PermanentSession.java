/*
 * Exposes E_SYS_PermanentSession wrappers to the script engine by declaring script-callable class
 * and instance methods inside the private constructor. Class methods build a wrapper from an
 * Entity, build one from a DBag and a string id, look up a row of M_SYS_PermanentSession.table, or
 * find sessions by their acknowledged notification. Instance methods read and write four fields
 * through the wrapper's accessors, each as a get, getOr and set trio. Every body unwraps its
 * ScriptData arguments, calls the wrapper, and wraps the result again with a script type. All
 * bodies share the static CLASS and TYPE, and initialize() must run before scripts use this class.
 */
package gallenex.model.zdeksystem;

import java.util.Vector;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.script.ScriptContext;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.script.ScriptDeclaration;
import gallenex.zdek.script.ScriptType;

/**
 * The type argument fixes the self value handed to every Method below as E_SYS_PermanentSession,
 * so instance bodies reach the field accessors without a cast.
 */
public class S_SYS_PermanentSession extends ScriptType.JavaScriptClass<E_SYS_PermanentSession>
{
   /**
    * Only instance, built through the private constructor during class initialization, so every
    * declaration below runs exactly once.
    */
   public static final ScriptType.ScriptClass CLASS = new S_SYS_PermanentSession();
   /**
    * Each execute body reads this at call time to tag returned wrappers as this script class.
    */
   public static final ScriptType TYPE = CLASS.getScriptType();

   /**
    * The body is empty; calling it makes the JVM initialize the class, which builds CLASS and runs
    * all the declarations, so call it before any script needs this type.
    */
   public static void initialize() 
   {
   }

   private S_SYS_PermanentSession()
   {
      // In each declaration below, the arguments after the implementation are pairs of script
      // parameter name and type, in the same order the body reads params or args.
      super("S_SYS_PermanentSession", ScriptType.ObjectClass.CLASS);

      declareClassMethod("create",
         TYPE,
         new ScriptDeclaration.FunctionImplementation()
         {
            public ScriptData execute(ScriptContext.Manager context, ScriptData... params)
                  throws Exception
            {
               // Wraps an Entity the script already holds; the cast throws ClassCastException if
               // the first value is not an Entity.
               final Entity entity = (Entity)params[0].getValue();
               E_SYS_PermanentSession ent = new E_SYS_PermanentSession(entity);
               return new ScriptData(TYPE, ent);
            }
         },
         "entity",
         ScriptType.EntityClass.TYPE);

      declareClassMethod("create",
         TYPE,
         new ScriptDeclaration.FunctionImplementation()
         {
            public ScriptData execute(ScriptContext.Manager context,
                  ScriptData... params)
                  throws Exception
            {
               // The id arrives as a script string and is parsed with new Long, so "42" becomes
               // 42L, while "abc" throws NumberFormatException before create is reached.
               E_SYS_PermanentSession ent = E_SYS_PermanentSession.create((DBag)params[0].getValue(), new Long(params[1].getValueString()).longValue());
               return new ScriptData(TYPE, ent);
            }
         },
         "dBag",
         ScriptType.DBAG,
         "field",
         ScriptType.STRING);

      declareClassMethod("getEntity",
         TYPE,
         new ScriptDeclaration.FunctionImplementation()
         {
            public ScriptData execute(ScriptContext.Manager context,
                  ScriptData... params)
                  throws Exception
            {
               DBag dbag = (DBag)params[0].getValue();
               String field = params[1].getValueString();

               // Uses the same string-to-long parsing as the second create, but the id selects a
               // row of M_SYS_PermanentSession.table in the given DBag, and whatever getEntity
               // returns is wrapped as is.
               E_SYS_PermanentSession ent = new E_SYS_PermanentSession(dbag.getEntity(M_SYS_PermanentSession.table, new Long(field).longValue()));
               return new ScriptData(TYPE, ent);
            }
         },
         "dBag",
         ScriptType.DBAG,
         "field",
         ScriptType.STRING);

      declareMethod("getEntity",
         ScriptType.EntityClass.TYPE,
         new Method<E_SYS_PermanentSession>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PermanentSession self,
                  ScriptData[] args)
                  throws Exception
            {
               // Returns the Entity the wrapper holds, tagged as a plain entity rather than as
               // this class, so it fits the entity-taking create.
               return new ScriptData(ScriptType.EntityClass.TYPE, self.getEntity());
            }
         });

      declareMethod("getPermanentSession_Id",
         ScriptType.LONG,
         new Method<E_SYS_PermanentSession>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PermanentSession self,
                  ScriptData[] args)
                  throws Exception
            {
               // Plain get wraps the accessor's value unchanged as a LONG.
               return new ScriptData(ScriptType.LONG, self.PermanentSession_Id().get());
            }
         });

      declareMethod("getPermanentSession_IdOr",
         ScriptType.LONG,
         new Method<E_SYS_PermanentSession>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PermanentSession self,
                  ScriptData[] args)
                  throws Exception
            {
               // The single script argument is read as a long and passed to getOr as the fallback.
               return new ScriptData(ScriptType.LONG, self.PermanentSession_Id().getOr(args[0].getValueLong()));
            }
         },
         "field",
         ScriptType.LONG);

      declareMethod("setPermanentSession_Id",
         ScriptType.VOID,
         new Method<E_SYS_PermanentSession>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PermanentSession self,
                  ScriptData[] args)
                  throws Exception
            {
               // Setters write through the accessor and return the shared VOID value, so scripts
               // get no result to chain.
               self.PermanentSession_Id().set(args[0].getValueLong());
               return ScriptData.VOID;
            }
         },
         "field",
         ScriptType.LONG);

      declareMethod("getName",
         ScriptType.STRING,
         new Method<E_SYS_PermanentSession>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PermanentSession self,
                  ScriptData[] args)
                  throws Exception
            {
               return new ScriptData(ScriptType.STRING, self.Name().get());
            }
         });

      declareMethod("getNameOr",
         ScriptType.STRING,
         new Method<E_SYS_PermanentSession>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PermanentSession self,
                  ScriptData[] args)
                  throws Exception
            {
               return new ScriptData(ScriptType.STRING, self.Name().getOr(args[0].getValueString()));
            }
         },
         "field",
         ScriptType.STRING);

      declareMethod("setName",
         ScriptType.VOID,
         new Method<E_SYS_PermanentSession>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PermanentSession self,
                  ScriptData[] args)
                  throws Exception
            {
               self.Name().set(args[0].getValueString());
               return ScriptData.VOID;
            }
         },
         "field",
         ScriptType.STRING);

      declareMethod("getLastAcknowledegedNotif_Id",
         ScriptType.EntityClass.TYPE,
         new Method<E_SYS_PermanentSession>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PermanentSession self,
                  ScriptData[] args)
                  throws Exception
            {
               // Dereferences the stored notification id with derefE and tags the result with
               // S_SYS_Notification.TYPE, although the declared return type is the generic entity
               // type; the matching setter takes a raw long id instead.
               return new ScriptData(S_SYS_Notification.TYPE, self.LastAcknowledegedNotif_Id().derefE());
            }
         });

      declareMethod("getLastAcknowledegedNotif_IdOr",
         ScriptType.EntityClass.TYPE,
         new Method<E_SYS_PermanentSession>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PermanentSession self,
                  ScriptData[] args)
                  throws Exception
            {
               // The parameter is declared as a generic object, so the cast to E_SYS_Notification
               // is checked only here and throws ClassCastException for any other value.
               E_SYS_Notification value = (E_SYS_Notification)args[0].getValue();
               return new ScriptData(S_SYS_Notification.TYPE, self.LastAcknowledegedNotif_Id().derefEOr(value));
            }
         },
         "field",
         ScriptType.ObjectClass.TYPE);

      declareClassMethod("allByLastAcknowledegedNotif_Id",
         ScriptType.ExpendableObjectTableClass.TYPE,
         new ScriptDeclaration.FunctionImplementation()
         {
            public ScriptData execute(ScriptContext.Manager context,
                  ScriptData... params)
                  throws Exception
            {
               E_SYS_Notification ent = (E_SYS_Notification)params[0].getValue();
               Iterable<E_SYS_PermanentSession> l = E_SYS_PermanentSession.allByLastAcknowledegedNotif_Id(ent);
               // Collects the results into a Vector, so an empty lookup gives an empty table
               // rather than null.
               Vector<ScriptData> vector = new Vector<ScriptData>();

               for (E_SYS_PermanentSession l_ : l)
               {
                  // Each session is wrapped on its own with TYPE, so scripts receive typed
                  // objects, not raw wrappers.
                  vector.add(new ScriptData(TYPE, l_));
               }

               return new ScriptData(ScriptType.ExpendableObjectTableClass.TYPE, vector);
            }
         },
         "entity",
         ScriptType.ObjectClass.TYPE);

      declareClassMethod("firstByLastAcknowledegedNotif_Id",
         ScriptType.EntityClass.TYPE,
         new ScriptDeclaration.FunctionImplementation()
         {
            public ScriptData execute(ScriptContext.Manager context,
                  ScriptData... params)
                  throws Exception
            {
               E_SYS_Notification ent = (E_SYS_Notification)params[0].getValue();
               E_SYS_PermanentSession res = E_SYS_PermanentSession.firstByLastAcknowledegedNotif_Id(ent);

               // The lookup result is wrapped without a null check, so whatever the lookup returns
               // when nothing matches goes straight to the script.
               return new ScriptData(TYPE, res);
            }
         },
         "entity",
         ScriptType.ObjectClass.TYPE);

      declareMethod("setLastAcknowledegedNotif_Id",
         ScriptType.VOID,
         new Method<E_SYS_PermanentSession>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PermanentSession self,
                  ScriptData[] args)
                  throws Exception
            {
               // Takes the notification's id as a long, not the notification object the getter
               // returns, so a script must take the id from the notification before calling this.
               self.LastAcknowledegedNotif_Id().set(args[0].getValueLong());
               return ScriptData.VOID;
            }
         },
         "field",
         ScriptType.LONG);

      declareMethod("getLastAcknowledgedNotifTime",
         ScriptType.DATE,
         new Method<E_SYS_PermanentSession>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PermanentSession self,
                  ScriptData[] args)
                  throws Exception
            {
               return new ScriptData(ScriptType.DATE, self.LastAcknowledgedNotifTime().get());
            }
         });

      declareMethod("getLastAcknowledgedNotifTimeOr",
         ScriptType.DATE,
         new Method<E_SYS_PermanentSession>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PermanentSession self,
                  ScriptData[] args)
                  throws Exception
            {
               // The fallback is read as a date and passed to getOr.
               return new ScriptData(ScriptType.DATE, self.LastAcknowledgedNotifTime().getOr(args[0].getValueDate()));
            }
         },
         "field",
         ScriptType.DATE);

      declareMethod("setLastAcknowledgedNotifTime",
         ScriptType.VOID,
         new Method<E_SYS_PermanentSession>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PermanentSession self,
                  ScriptData[] args)
                  throws Exception
            {
               // Stores the date taken from the single DATE argument.
               self.LastAcknowledgedNotifTime().set(args[0].getValueDate());
               return ScriptData.VOID;
            }
         },
         "field",
         ScriptType.DATE);

   }
}
