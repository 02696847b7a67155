/*
 * Exposes notification records to the script runtime by registering named script functions in the
 * private constructor, which runs once when the static CLASS field is initialized. Each anonymous
 * implementation unwraps its positional ScriptData arguments, delegates to E_SYS_Notification or
 * one of its column accessors, and wraps the result back in ScriptData tagged with a script type.
 * Class-level functions build or look up notifications from an Entity, from a DBag plus a textual
 * id, or from a sender user. Instance methods read and write single columns through get, getOr and
 * set triples. Calling the empty initialize() is enough to load the class and trigger every
 * registration.
 */
package gallenex.model.zdeksystem;

import java.util.Vector;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.script.ScriptContext;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.script.ScriptDeclaration;
import gallenex.zdek.script.ScriptType;

public class S_SYS_Notification extends ScriptType.JavaScriptClass<E_SYS_Notification>
{
  /**
   * Must stay above TYPE because static initializers run in textual order: TYPE calls
   * getScriptType() on CLASS, and swapping the two lines would make that call hit a null CLASS.
   */
  public static final ScriptType.ScriptClass CLASS = new S_SYS_Notification();
  public static final ScriptType TYPE = CLASS.getScriptType();
  
  private S_SYS_Notification()
  {
    super("S_SYS_Notification", ScriptType.ObjectClass.CLASS);
    
    // Wraps an already obtained Entity without any lookup; the trailing name/type pairs describe
    // the parameters, so inputs[0] is the single "entity" argument.
    this.declareClassMethod("create", TYPE, new ScriptDeclaration.FunctionImplementation()
    {
      @Override
      public ScriptData execute(ScriptContext.Manager context, ScriptData... inputs) throws Exception
      {
        Entity entity = (Entity)inputs[0].getValue();
        E_SYS_Notification instance = new E_SYS_Notification(entity);
        return new ScriptData(TYPE, instance);
      }
    }, "entity", ScriptType.EntityClass.TYPE);
    
    // Second "create" overload, distinguished by taking two arguments: the id arrives as a script
    // string and is parsed with Long.valueOf, so "42" becomes 42L while text such as "abc" throws
    // NumberFormatException before E_SYS_Notification.create is reached.
    this.declareClassMethod("create", TYPE, new ScriptDeclaration.FunctionImplementation()
    {
      @Override
      public ScriptData execute(ScriptContext.Manager context, ScriptData... inputs) throws Exception
      {
        DBag dBag = (DBag)inputs[0].getValue();
        long id = Long.valueOf(inputs[1].getValueString());
        E_SYS_Notification instance = E_SYS_Notification.create(dBag, id);
        return new ScriptData(TYPE, instance);
      }
    }, "dBag", ScriptType.DBAG, "field", ScriptType.STRING);
    
    // Parses the key the same way as the create overload, but uses it to fetch an existing row of
    // M_SYS_Notification.table from the DBag and wraps that entity instead of creating one.
    this.declareClassMethod("getEntity", TYPE, new ScriptDeclaration.FunctionImplementation()
    {
      @Override
      public ScriptData execute(ScriptContext.Manager context, ScriptData... inputs) throws Exception
      {
        DBag dBag = (DBag)inputs[0].getValue();
        String primaryKey = inputs[1].getValueString();
        E_SYS_Notification instance = new E_SYS_Notification(dBag.getEntity(M_SYS_Notification.table, Long.valueOf(primaryKey)));
        return new ScriptData(TYPE, instance);
      }
    }, "dBag", ScriptType.DBAG, "field", ScriptType.STRING);
    
    // Instance method, unlike the class-level getEntity above: it takes no arguments and returns
    // the wrapped notification's entity tagged with the generic entity type.
    this.declareMethod("getEntity", ScriptType.EntityClass.TYPE, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        return new ScriptData(ScriptType.EntityClass.TYPE, instance.getEntity());
      }
    });
    
    // Every plain column follows one pattern: getX returns the stored value, getXOr passes the
    // script's single argument to the field's getOr, and setX writes its argument and returns
    // ScriptData.VOID.
    this.declareMethod("getNotification_Id", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        return new ScriptData(ScriptType.LONG, instance.Notification_Id().get());
      }
    });
    
    this.declareMethod("getNotification_IdOr", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        // inputs[0] is the declared "field" argument, read with getValueLong to match this
        // column's LONG type.
        return new ScriptData(ScriptType.LONG, instance.Notification_Id().getOr(inputs[0].getValueLong()));
      }
    }, "field", ScriptType.LONG);
    
    this.declareMethod("setNotification_Id", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        instance.Notification_Id().set(inputs[0].getValueLong());
        return ScriptData.VOID;
      }
    }, "field", ScriptType.LONG);
    
    this.declareMethod("getSenderSession_Id", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        return new ScriptData(ScriptType.LONG, instance.SenderSession_Id().get());
      }
    });
    
    this.declareMethod("getSenderSession_IdOr", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        return new ScriptData(ScriptType.LONG, instance.SenderSession_Id().getOr(inputs[0].getValueLong()));
      }
    }, "field", ScriptType.LONG);
    
    this.declareMethod("setSenderSession_Id", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        instance.SenderSession_Id().set(inputs[0].getValueLong());
        return ScriptData.VOID;
      }
    }, "field", ScriptType.LONG);
    
    // Reads and writes differ for this column: the getter turns the stored id into a user object
    // with derefE and tags it with S_SYS_User.TYPE, while setSenderUser_Id below takes the raw
    // long id.
    this.declareMethod("getSenderUser_Id", ScriptType.EntityClass.TYPE, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        return new ScriptData(S_SYS_User.TYPE, instance.SenderUser_Id().derefE());
      }
    });
    
    this.declareMethod("getSenderUser_IdOr", ScriptType.EntityClass.TYPE, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        // The argument is declared as a generic object, and this cast requires an E_SYS_User, so
        // passing any other kind of object raises ClassCastException.
        E_SYS_User defaultInstance = (E_SYS_User)inputs[0].getValue();
        return new ScriptData(S_SYS_User.TYPE, instance.SenderUser_Id().derefEOr(defaultInstance));
      }
    }, "field", ScriptType.ObjectClass.TYPE);
    
    // Copies whatever E_SYS_Notification.allBySenderUser_Id yields for the given user into a
    // Vector, wrapping each element with TYPE; if the iterable is empty, the script receives an
    // empty table.
    this.declareClassMethod("allBySenderUser_Id", ScriptType.ExpendableObjectTableClass.TYPE, new ScriptDeclaration.FunctionImplementation()
    {
      @Override
      public ScriptData execute(ScriptContext.Manager context, ScriptData... inputs) throws Exception
      {
        E_SYS_User instance = (E_SYS_User)inputs[0].getValue();
        Iterable<E_SYS_Notification> values = E_SYS_Notification.allBySenderUser_Id(instance);
        Vector<ScriptData> scriptValues = new Vector<>();
        for(E_SYS_Notification value : values)
          scriptValues.add(new ScriptData(TYPE, value));
        return new ScriptData(ScriptType.ExpendableObjectTableClass.TYPE, scriptValues);
      }
    }, "entity", ScriptType.ObjectClass.TYPE);
    
    this.declareClassMethod("firstBySenderUser_Id", ScriptType.EntityClass.TYPE, new ScriptDeclaration.FunctionImplementation()
    {
      @Override
      public ScriptData execute(ScriptContext.Manager context, ScriptData... inputs) throws Exception
      {
        E_SYS_User instance = (E_SYS_User)inputs[0].getValue();
        // Returns one wrapped value, whatever firstBySenderUser_Id yields for the user, instead of
        // iterating like allBySenderUser_Id.
        E_SYS_Notification value = E_SYS_Notification.firstBySenderUser_Id(instance);
        return new ScriptData(TYPE, value);
      }
    }, "entity", ScriptType.ObjectClass.TYPE);
    
    this.declareMethod("setSenderUser_Id", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        // Takes the numeric user id rather than an E_SYS_User, so a script that holds a user
        // object must pass that user's id.
        instance.SenderUser_Id().set(inputs[0].getValueLong());
        return ScriptData.VOID;
      }
    }, "field", ScriptType.LONG);
    
    this.declareMethod("getEmissionTime", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        // Date columns read their arguments with getValueDate for both the getOr value and the
        // setter, so the value stays a script DATE in both directions.
        return new ScriptData(ScriptType.DATE, instance.EmissionTime().get());
      }
    });
    
    this.declareMethod("getEmissionTimeOr", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        return new ScriptData(ScriptType.DATE, instance.EmissionTime().getOr(inputs[0].getValueDate()));
      }
    }, "field", ScriptType.DATE);
    
    this.declareMethod("setEmissionTime", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        instance.EmissionTime().set(inputs[0].getValueDate());
        return ScriptData.VOID;
      }
    }, "field", ScriptType.DATE);
    
    this.declareMethod("getSubject", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        // String columns pass text through unchanged; no parsing happens here, unlike the
        // string-typed id argument of the class-level functions.
        return new ScriptData(ScriptType.STRING, instance.Subject().get());
      }
    });
    
    this.declareMethod("getSubjectOr", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        return new ScriptData(ScriptType.STRING, instance.Subject().getOr(inputs[0].getValueString()));
      }
    }, "field", ScriptType.STRING);
    
    this.declareMethod("setSubject", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        instance.Subject().set(inputs[0].getValueString());
        return ScriptData.VOID;
      }
    }, "field", ScriptType.STRING);
    
    this.declareMethod("getMessage", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        return new ScriptData(ScriptType.STRING, instance.Message().get());
      }
    });
    
    this.declareMethod("getMessageOr", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        return new ScriptData(ScriptType.STRING, instance.Message().getOr(inputs[0].getValueString()));
      }
    }, "field", ScriptType.STRING);
    
    this.declareMethod("setMessage", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Notification>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Notification instance, ScriptData[] inputs) throws Exception
      {
        // Each column is declared by hand in this constructor, so a new column needs its own get,
        // getOr and set triple added here.
        instance.Message().set(inputs[0].getValueString());
        return ScriptData.VOID;
      }
    }, "field", ScriptType.STRING);
  }
  
  // Initialize the javascript class.
  public static void initialize()
  {
  }
}
