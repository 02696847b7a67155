/*
 * Exposes E_SYS_PredictiveField wrappers to the script engine by declaring script-callable methods
 * inside the private constructor that runs when CLASS is built. Class methods either wrap a given
 * Entity, create one from a DBag and a numeric string, or load a row of
 * M_SYS_PredictiveField.table by id. Instance methods give get, getOr and set access to an id, two
 * string fields and a date, each unwrapping ScriptData arguments, calling the wrapper's accessor
 * and wrapping the result again. The shared static CLASS and TYPE exist only after initialize() or
 * another first use has triggered class initialization.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.script.ScriptContext;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.script.ScriptDeclaration;
import gallenex.zdek.script.ScriptType;

/**
 * The type argument makes each Method body receive its target already typed as
 * E_SYS_PredictiveField.
 */
public class S_SYS_PredictiveField extends ScriptType.JavaScriptClass<E_SYS_PredictiveField>
{
   /**
    * Built once during class initialization; constructing it runs every declaration.
    */
   public static final ScriptType.ScriptClass CLASS = new S_SYS_PredictiveField();
   public static final ScriptType TYPE = CLASS.getScriptType();

   /**
    * The body is empty; the call only forces class initialization so that CLASS, TYPE and all
    * declarations exist before scripts look this class up.
    */
   public static void initialize() 
   {
   }

   private S_SYS_PredictiveField()
   {
      // The trailing arguments of each declaration pair a script parameter name with its type,
      // matching the order in which the body reads its arguments.
      super("S_SYS_PredictiveField", ScriptType.ObjectClass.CLASS);

      declareClassMethod("create",
         TYPE,
         new ScriptDeclaration.FunctionImplementation()
         {
            public ScriptData execute(ScriptContext.Manager context, ScriptData... params)
                  throws Exception
            {
               // The cast throws ClassCastException when the first argument is not an Entity.
               final Entity entity = (Entity)params[0].getValue();
               E_SYS_PredictiveField ent = new E_SYS_PredictiveField(entity);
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
               // The string id is turned into a long with new Long, so "7" yields 7L and any
               // non-numeric text throws NumberFormatException before the DBag is touched.
               E_SYS_PredictiveField ent = E_SYS_PredictiveField.create((DBag)params[0].getValue(), new Long(params[1].getValueString()).longValue());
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

               // Parses the id the same way, then fetches the matching row of
               // M_SYS_PredictiveField.table from the DBag and wraps the result without checking
               // it.
               E_SYS_PredictiveField ent = new E_SYS_PredictiveField(dbag.getEntity(M_SYS_PredictiveField.table, new Long(field).longValue()));
               return new ScriptData(TYPE, ent);
            }
         },
         "dBag",
         ScriptType.DBAG,
         "field",
         ScriptType.STRING);

      declareMethod("getEntity",
         ScriptType.EntityClass.TYPE,
         new Method<E_SYS_PredictiveField>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PredictiveField self,
                  ScriptData[] args)
                  throws Exception
            {
               // Gives scripts the underlying Entity, typed as a generic entity rather than this
               // class.
               return new ScriptData(ScriptType.EntityClass.TYPE, self.getEntity());
            }
         });

      declareMethod("getPredictiveField_Id",
         ScriptType.LONG,
         new Method<E_SYS_PredictiveField>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PredictiveField self,
                  ScriptData[] args)
                  throws Exception
            {
               // Wraps the id accessor's value directly as a LONG.
               return new ScriptData(ScriptType.LONG, self.PredictiveField_Id().get());
            }
         });

      declareMethod("getPredictiveField_IdOr",
         ScriptType.LONG,
         new Method<E_SYS_PredictiveField>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PredictiveField self,
                  ScriptData[] args)
                  throws Exception
            {
               // The fallback argument is read as a long and handed to getOr.
               return new ScriptData(ScriptType.LONG, self.PredictiveField_Id().getOr(args[0].getValueLong()));
            }
         },
         "field",
         ScriptType.LONG);

      declareMethod("setPredictiveField_Id",
         ScriptType.VOID,
         new Method<E_SYS_PredictiveField>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PredictiveField self,
                  ScriptData[] args)
                  throws Exception
            {
               // Writes the long argument to the id field and returns VOID.
               self.PredictiveField_Id().set(args[0].getValueLong());
               return ScriptData.VOID;
            }
         },
         "field",
         ScriptType.LONG);

      declareMethod("getFieldCode",
         ScriptType.STRING,
         new Method<E_SYS_PredictiveField>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PredictiveField self,
                  ScriptData[] args)
                  throws Exception
            {
               // String fields follow the same trio as the id, with STRING in place of LONG.
               return new ScriptData(ScriptType.STRING, self.FieldCode().get());
            }
         });

      declareMethod("getFieldCodeOr",
         ScriptType.STRING,
         new Method<E_SYS_PredictiveField>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PredictiveField self,
                  ScriptData[] args)
                  throws Exception
            {
               // The caller's string becomes the getOr fallback.
               return new ScriptData(ScriptType.STRING, self.FieldCode().getOr(args[0].getValueString()));
            }
         },
         "field",
         ScriptType.STRING);

      declareMethod("setFieldCode",
         ScriptType.VOID,
         new Method<E_SYS_PredictiveField>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PredictiveField self,
                  ScriptData[] args)
                  throws Exception
            {
               // Overwrites the field code with the single string argument.
               self.FieldCode().set(args[0].getValueString());
               return ScriptData.VOID;
            }
         },
         "field",
         ScriptType.STRING);

      declareMethod("getFieldDefinition",
         ScriptType.STRING,
         new Method<E_SYS_PredictiveField>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PredictiveField self,
                  ScriptData[] args)
                  throws Exception
            {
               // Returns the definition text wrapped as a STRING.
               return new ScriptData(ScriptType.STRING, self.FieldDefinition().get());
            }
         });

      declareMethod("getFieldDefinitionOr",
         ScriptType.STRING,
         new Method<E_SYS_PredictiveField>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PredictiveField self,
                  ScriptData[] args)
                  throws Exception
            {
               // The string argument is passed to getOr as the fallback for the definition.
               return new ScriptData(ScriptType.STRING, self.FieldDefinition().getOr(args[0].getValueString()));
            }
         },
         "field",
         ScriptType.STRING);

      declareMethod("setFieldDefinition",
         ScriptType.VOID,
         new Method<E_SYS_PredictiveField>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PredictiveField self,
                  ScriptData[] args)
                  throws Exception
            {
               // Replaces the definition with the given string and returns VOID.
               self.FieldDefinition().set(args[0].getValueString());
               return ScriptData.VOID;
            }
         },
         "field",
         ScriptType.STRING);

      declareMethod("getLastUpdate",
         ScriptType.DATE,
         new Method<E_SYS_PredictiveField>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PredictiveField self,
                  ScriptData[] args)
                  throws Exception
            {
               // The date accessor's value is wrapped as a DATE.
               return new ScriptData(ScriptType.DATE, self.LastUpdate().get());
            }
         });

      declareMethod("getLastUpdateOr",
         ScriptType.DATE,
         new Method<E_SYS_PredictiveField>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PredictiveField self,
                  ScriptData[] args)
                  throws Exception
            {
               // The caller's date is read with getValueDate and used as the getOr fallback.
               return new ScriptData(ScriptType.DATE, self.LastUpdate().getOr(args[0].getValueDate()));
            }
         },
         "field",
         ScriptType.DATE);

      declareMethod("setLastUpdate",
         ScriptType.VOID,
         new Method<E_SYS_PredictiveField>()
         {
            @Override
            protected ScriptData execute(ScriptContext.Manager context,
                  E_SYS_PredictiveField self,
                  ScriptData[] args)
                  throws Exception
            {
               // Stores the DATE argument as the new last-update value; nothing here sets it
               // automatically when the other fields change.
               self.LastUpdate().set(args[0].getValueDate());
               return ScriptData.VOID;
            }
         },
         "field",
         ScriptType.DATE);

   }
}
