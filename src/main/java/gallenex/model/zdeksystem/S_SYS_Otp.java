/*
 * Exposes one-time-password records to the script runtime. The private constructor runs once when
 * CLASS is initialized and declares script functions that unwrap positional ScriptData inputs,
 * call E_SYS_Otp or its column accessors, and wrap the result in ScriptData tagged with a script
 * type. Class-level functions either wrap an existing Entity or use a DBag and a textual id to
 * create or fetch a record. Instance methods expose each column as a get, getOr and set triple.
 * Unlike the notification bindings, no column here is dereferenced into another object and there
 * are no per-owner queries.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.script.ScriptContext;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.script.ScriptDeclaration;
import gallenex.zdek.script.ScriptType;

public class S_SYS_Otp extends ScriptType.JavaScriptClass<E_SYS_Otp>
{
  /**
   * Must precede TYPE, because static fields initialize in textual order and TYPE reads
   * getScriptType() from this instance.
   */
  public static final ScriptType.ScriptClass CLASS = new S_SYS_Otp();
  public static final ScriptType TYPE = CLASS.getScriptType();
  
  private S_SYS_Otp()
  {
    super("S_SYS_Otp", ScriptType.ObjectClass.CLASS);
    
    this.declareClassMethod("create", TYPE, new ScriptDeclaration.FunctionImplementation()
    {
      @Override
      public ScriptData execute(ScriptContext.Manager context, ScriptData... inputs) throws Exception
      {
        // inputs[0] is the "entity" argument, wrapped as is without touching any DBag.
        Entity entity = (Entity)inputs[0].getValue();
        E_SYS_Otp instance = new E_SYS_Otp(entity);
        return new ScriptData(TYPE, instance);
      }
    }, "entity", ScriptType.EntityClass.TYPE);
    
    this.declareClassMethod("create", TYPE, new ScriptDeclaration.FunctionImplementation()
    {
      @Override
      public ScriptData execute(ScriptContext.Manager context, ScriptData... inputs) throws Exception
      {
        DBag dBag = (DBag)inputs[0].getValue();
        // The id is passed as a script string and parsed with Long.valueOf, so "7" becomes 7L and
        // non-numeric text throws NumberFormatException before E_SYS_Otp.create runs.
        long id = Long.valueOf(inputs[1].getValueString());
        E_SYS_Otp instance = E_SYS_Otp.create(dBag, id);
        return new ScriptData(TYPE, instance);
      }
    }, "dBag", ScriptType.DBAG, "field", ScriptType.STRING);
    
    this.declareClassMethod("getEntity", TYPE, new ScriptDeclaration.FunctionImplementation()
    {
      @Override
      public ScriptData execute(ScriptContext.Manager context, ScriptData... inputs) throws Exception
      {
        DBag dBag = (DBag)inputs[0].getValue();
        String primaryKey = inputs[1].getValueString();
        // Fetches the existing row for the parsed key from M_SYS_Otp.table and wraps it; only the
        // wrapping differs from the create overload above, and the parsing is the same.
        E_SYS_Otp instance = new E_SYS_Otp(dBag.getEntity(M_SYS_Otp.table, Long.valueOf(primaryKey)));
        return new ScriptData(TYPE, instance);
      }
    }, "dBag", ScriptType.DBAG, "field", ScriptType.STRING);
    
    // Instance counterpart of the class-level getEntity: it takes no arguments and returns the
    // wrapped record's entity under the generic entity type.
    this.declareMethod("getEntity", ScriptType.EntityClass.TYPE, new ScriptType.JavaScriptClass.Method<E_SYS_Otp>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Otp instance, ScriptData[] inputs) throws Exception
      {
        return new ScriptData(ScriptType.EntityClass.TYPE, instance.getEntity());
      }
    });
    
    // Columns share one pattern: the getter returns the stored value, the Or variant passes the
    // script's single argument to the field's getOr, and the setter writes its argument and
    // returns ScriptData.VOID.
    this.declareMethod("getOtp_Id", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_Otp>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Otp instance, ScriptData[] inputs) throws Exception
      {
        return new ScriptData(ScriptType.LONG, instance.Otp_Id().get());
      }
    });
    
    this.declareMethod("getOtp_IdOr", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_Otp>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Otp instance, ScriptData[] inputs) throws Exception
      {
        return new ScriptData(ScriptType.LONG, instance.Otp_Id().getOr(inputs[0].getValueLong()));
      }
    }, "field", ScriptType.LONG);
    
    this.declareMethod("setOtp_Id", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Otp>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Otp instance, ScriptData[] inputs) throws Exception
      {
        instance.Otp_Id().set(inputs[0].getValueLong());
        return ScriptData.VOID;
      }
    }, "field", ScriptType.LONG);
    
    // Session_Id is handled as a plain long; nothing here dereferences it into a session object.
    this.declareMethod("getSession_Id", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_Otp>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Otp instance, ScriptData[] inputs) throws Exception
      {
        return new ScriptData(ScriptType.LONG, instance.Session_Id().get());
      }
    });
    
    this.declareMethod("getSession_IdOr", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_Otp>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Otp instance, ScriptData[] inputs) throws Exception
      {
        return new ScriptData(ScriptType.LONG, instance.Session_Id().getOr(inputs[0].getValueLong()));
      }
    }, "field", ScriptType.LONG);
    
    this.declareMethod("setSession_Id", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Otp>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Otp instance, ScriptData[] inputs) throws Exception
      {
        instance.Session_Id().set(inputs[0].getValueLong());
        return ScriptData.VOID;
      }
    }, "field", ScriptType.LONG);
    
    this.declareMethod("getOtpCode", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_Otp>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Otp instance, ScriptData[] inputs) throws Exception
      {
        // The code is returned as stored text; this binding does no formatting or comparison.
        return new ScriptData(ScriptType.STRING, instance.OtpCode().get());
      }
    });
    
    this.declareMethod("getOtpCodeOr", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_Otp>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Otp instance, ScriptData[] inputs) throws Exception
      {
        return new ScriptData(ScriptType.STRING, instance.OtpCode().getOr(inputs[0].getValueString()));
      }
    }, "field", ScriptType.STRING);
    
    this.declareMethod("setOtpCode", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Otp>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Otp instance, ScriptData[] inputs) throws Exception
      {
        instance.OtpCode().set(inputs[0].getValueString());
        return ScriptData.VOID;
      }
    }, "field", ScriptType.STRING);
    
    this.declareMethod("getGenerationTime", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_Otp>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Otp instance, ScriptData[] inputs) throws Exception
      {
        // Generation time travels as a script DATE in every direction, read with getValueDate for
        // both getOr and set.
        return new ScriptData(ScriptType.DATE, instance.GenerationTime().get());
      }
    });
    
    this.declareMethod("getGenerationTimeOr", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_Otp>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Otp instance, ScriptData[] inputs) throws Exception
      {
        return new ScriptData(ScriptType.DATE, instance.GenerationTime().getOr(inputs[0].getValueDate()));
      }
    }, "field", ScriptType.DATE);
    
    this.declareMethod("setGenerationTime", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Otp>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Otp instance, ScriptData[] inputs) throws Exception
      {
        instance.GenerationTime().set(inputs[0].getValueDate());
        return ScriptData.VOID;
      }
    }, "field", ScriptType.DATE);
    
    this.declareMethod("getOwner", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_Otp>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Otp instance, ScriptData[] inputs) throws Exception
      {
        // Owner is a string column, unlike the long Session_Id, so scripts pass and receive text
        // here.
        return new ScriptData(ScriptType.STRING, instance.Owner().get());
      }
    });
    
    this.declareMethod("getOwnerOr", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_Otp>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Otp instance, ScriptData[] inputs) throws Exception
      {
        return new ScriptData(ScriptType.STRING, instance.Owner().getOr(inputs[0].getValueString()));
      }
    }, "field", ScriptType.STRING);
    
    this.declareMethod("setOwner", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_Otp>()
    {
      @Override
      protected ScriptData execute(ScriptContext.Manager context, E_SYS_Otp instance, ScriptData[] inputs) throws Exception
      {
        // Last column declared; adding a column means adding its own get, getOr and set triple in
        // this constructor.
        instance.Owner().set(inputs[0].getValueString());
        return ScriptData.VOID;
      }
    }, "field", ScriptType.STRING);
  }
  
  // Initialize the javascript class.
  public static void initialize()
  {
  }
}
