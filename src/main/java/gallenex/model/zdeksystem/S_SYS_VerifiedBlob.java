/*
 * Exposes verified-blob records to the script engine: the private constructor registers named
 * class methods and instance methods, each of which unwraps ScriptData arguments, calls
 * E_SYS_VerifiedBlob, and wraps the result in a new ScriptData tagged with a script type. Class
 * methods obtain records from an Entity, from a DBag plus a numeric id given as a string, or from
 * a referenced blob. Instance methods read and write single fields. Each "Or" getter takes a
 * caller-supplied default that the field accessor's getOr may return instead of the stored value.
 * Registration happens once, when CLASS is built during class initialization.
 */
package gallenex.model.zdeksystem;

import java.util.Vector;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.script.ScriptContext;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.script.ScriptDeclaration;
import gallenex.zdek.script.ScriptType;

public class S_SYS_VerifiedBlob extends ScriptType.JavaScriptClass<E_SYS_VerifiedBlob> {

  /**
   * Sole instance, since the constructor is private; building it performs all the declareMethod
   * and declareClassMethod calls below.
   */
  public static final ScriptType.ScriptClass CLASS = new S_SYS_VerifiedBlob();
  /**
   * Read by the execute bodies when they run, to tag each returned record as a script value of
   * this class.
   */
  public static final ScriptType  TYPE  = CLASS.getScriptType();

  /**
   * Calling this empty static method forces class initialization, which builds CLASS and so runs
   * every registration in the constructor.
   */
  public static void initialize() {
  }

  private S_SYS_VerifiedBlob() {
    // Passes the script-visible class name and ScriptType.ObjectClass.CLASS to the base class
    // before any methods are declared.
    super("S_SYS_VerifiedBlob", ScriptType.ObjectClass.CLASS);

    // Wraps an existing Entity directly, with no lookup. A parameter that does not hold an Entity
    // fails the cast with ClassCastException.
    declareClassMethod("create", TYPE, new ScriptDeclaration.FunctionImplementation() {
      @Override
      public ScriptData execute(ScriptContext.Manager manager, ScriptData... parameter) throws Exception {
        Entity e = (Entity)parameter[0].getValue();
        E_SYS_VerifiedBlob r = new E_SYS_VerifiedBlob(e);
        return new ScriptData(S_SYS_VerifiedBlob.TYPE, r);
      }
    }, "entity", ScriptType.EntityClass.TYPE);

    declareClassMethod("create", TYPE, new ScriptDeclaration.FunctionImplementation() {
      @Override
      public ScriptData execute(ScriptContext.Manager manager, ScriptData... parameter) throws Exception {
        // The id arrives as script text and is parsed with Long.valueOf, so "42" becomes 42L and
        // non-numeric text throws NumberFormatException. Building the record is left to
        // E_SYS_VerifiedBlob.create.
        E_SYS_VerifiedBlob r = E_SYS_VerifiedBlob.create((DBag)parameter[0].getValue(), Long.valueOf(parameter[1].getValueString()));
        return new ScriptData(S_SYS_VerifiedBlob.TYPE, r);
      }
    }, "dBag", ScriptType.DBAG, "field", ScriptType.STRING);

    declareClassMethod("getEntity", TYPE, new ScriptDeclaration.FunctionImplementation() {
      @Override
      public ScriptData execute(ScriptContext.Manager manager, ScriptData... parameter) throws Exception {
        DBag dbag = ((DBag)parameter[0].getValue());
        String field = parameter[1].getValueString();
        // Unlike the DBag overload of create, this fetches the entity itself from
        // M_SYS_VerifiedBlob.table using the parsed id, then wraps whatever getEntity returns.
        E_SYS_VerifiedBlob f = new E_SYS_VerifiedBlob(dbag.getEntity(M_SYS_VerifiedBlob.table, Long.valueOf(field)));
        return new ScriptData(S_SYS_VerifiedBlob.TYPE, f);
      }
    }, "dBag", ScriptType.DBAG, "field", ScriptType.STRING);
    
    declareMethod("getEntity", ScriptType.EntityClass.TYPE, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        // Hands back the record's underlying Entity, so scripts can use generic entity operations
        // on it.
        return new ScriptData(ScriptType.EntityClass.TYPE, object.getEntity());
      }
    });
    declareMethod("getVerifiedBlob_Id", ScriptType.EntityClass.TYPE, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        // derefE follows the stored blob id to the E_SYS_Blob record, and the result is tagged
        // S_SYS_Blob.TYPE rather than this class's type.
        return new ScriptData(S_SYS_Blob.TYPE, object.VerifiedBlob_Id().derefE());
      }
    });

    declareMethod("getVerifiedBlob_IdOr", ScriptType.EntityClass.TYPE, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        // The fallback must be an E_SYS_Blob; any other object fails this cast before derefEOr
        // runs.
        E_SYS_Blob other = (E_SYS_Blob)parameter[0].getValue();
        // derefEOr chooses between the dereferenced blob and the fallback passed in.
        return new ScriptData(S_SYS_Blob.TYPE, object.VerifiedBlob_Id().derefEOr(other));
      }
    }, "field", ScriptType.ObjectClass.TYPE);
    declareClassMethod("allByVerifiedBlob_Id", ScriptType.ExpendableObjectTableClass.TYPE, new ScriptDeclaration.FunctionImplementation() {
      @Override
      public ScriptData execute(ScriptContext.Manager manager, ScriptData... parameter) throws Exception {
        // Queries every verified-blob record whose VerifiedBlob_Id refers to the given blob.
        Iterable<E_SYS_VerifiedBlob> result = E_SYS_VerifiedBlob.allByVerifiedBlob_Id((E_SYS_Blob)parameter[0].getValue());
        Vector<ScriptData> v = new Vector<>();
        // Each record is wrapped one by one so the script sees a table of values of this class. No
        // matches give an empty Vector, not null.
        for(E_SYS_VerifiedBlob r : result) {
          v.add(new ScriptData(S_SYS_VerifiedBlob.TYPE, r));
        }
        return new ScriptData(ScriptType.ExpendableObjectTableClass.TYPE, v);
      }
    }, "entity", ScriptType.ObjectClass.TYPE);

    declareClassMethod("firstByVerifiedBlob_Id", ScriptType.EntityClass.TYPE, new ScriptDeclaration.FunctionImplementation() {
      @Override
      public ScriptData execute(ScriptContext.Manager manager, ScriptData... parameter) throws Exception {
        // Returns only the first match. The result is wrapped as returned, with no check for null.
        E_SYS_VerifiedBlob result = E_SYS_VerifiedBlob.firstByVerifiedBlob_Id((E_SYS_Blob)parameter[0].getValue());
        return new ScriptData(S_SYS_VerifiedBlob.TYPE, result);
      }
    }, "entity", ScriptType.ObjectClass.TYPE);

    declareMethod("setVerifiedBlob_Id", ScriptType.VOID, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        // Takes a raw long id rather than a blob object, while the getters above return
        // dereferenced E_SYS_Blob records.
        object.VerifiedBlob_Id().set(parameter[0].getValueLong());
        return ScriptData.VOID;
      }
    }, "field", ScriptType.LONG);
    declareMethod("getStatus", ScriptType.LONG, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        // Boxes the primitive field value with Long.valueOf, because ScriptData carries objects.
        return new ScriptData(ScriptType.LONG, Long.valueOf(object.Status().get()));
      }
    });
    declareMethod("getStatusOr", ScriptType.LONG, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        // The default is read before the field is consulted, so a missing or non-numeric argument
        // fails even when the stored value would be used.
        long default_ = parameter[0].getValueLong();
        return new ScriptData(ScriptType.LONG, Long.valueOf(object.Status().getOr(default_)));
      }
    }, "field", ScriptType.LONG);
    declareMethod("setStatus", ScriptType.VOID, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        // Stores the script's long argument into the Status field.
        object.Status().set(Long.valueOf(parameter[0].getValueLong()));
        return ScriptData.VOID;
      }
    }, "field", ScriptType.LONG);
    declareMethod("getReplacedBy", ScriptType.STRING, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        // Returns the ReplacedBy text as stored, with no defaulting.
        return new ScriptData(ScriptType.STRING, object.ReplacedBy().get());
      }
    });
    declareMethod("getReplacedByOr", ScriptType.STRING, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        String default_ = parameter[0].getValueString();
        // Same pattern as getStatusOr, for the text field ReplacedBy.
        return new ScriptData(ScriptType.STRING, object.ReplacedBy().getOr(default_));
      }
    }, "field", ScriptType.STRING);
    declareMethod("setReplacedBy", ScriptType.VOID, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        // Overwrites ReplacedBy with the script's string argument.
        object.ReplacedBy().set(parameter[0].getValueString());
        return ScriptData.VOID;
      }
    }, "field", ScriptType.STRING);
    declareMethod("getGUID", ScriptType.STRING, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        // Returns the GUID text as stored, with no defaulting.
        return new ScriptData(ScriptType.STRING, object.GUID().get());
      }
    });
    declareMethod("getGUIDOr", ScriptType.STRING, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        String default_ = parameter[0].getValueString();
        // getOr on the GUID accessor picks between the stored GUID and the given default.
        return new ScriptData(ScriptType.STRING, object.GUID().getOr(default_));
      }
    }, "field", ScriptType.STRING);
    declareMethod("setGUID", ScriptType.VOID, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        // Overwrites the GUID with the argument. The string is passed on unchanged, with no format
        // check.
        object.GUID().set(parameter[0].getValueString());
        return ScriptData.VOID;
      }
    }, "field", ScriptType.STRING);
    declareMethod("getBlobType", ScriptType.LONG, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        // BlobType is a numeric field, boxed the same way as Status.
        return new ScriptData(ScriptType.LONG, Long.valueOf(object.BlobType().get()));
      }
    });
    declareMethod("getBlobTypeOr", ScriptType.LONG, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        long default_ = parameter[0].getValueLong();
        // Default handling matches getStatusOr: the long is extracted first, then passed to getOr.
        return new ScriptData(ScriptType.LONG, Long.valueOf(object.BlobType().getOr(default_)));
      }
    }, "field", ScriptType.LONG);
    declareMethod("setBlobType", ScriptType.VOID, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        // Stores the script's long argument into BlobType.
        object.BlobType().set(Long.valueOf(parameter[0].getValueLong()));
        return ScriptData.VOID;
      }
    }, "field", ScriptType.LONG);
    declareMethod("getMetadata", ScriptType.STRING, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        // Metadata is returned as a plain string, with no parsing.
        return new ScriptData(ScriptType.STRING, object.Metadata().get());
      }
    });
    declareMethod("getMetadataOr", ScriptType.STRING, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        String default_ = parameter[0].getValueString();
        // getOr on the Metadata accessor picks between the stored Metadata and the given default.
        return new ScriptData(ScriptType.STRING, object.Metadata().getOr(default_));
      }
    }, "field", ScriptType.STRING);
    declareMethod("setMetadata", ScriptType.VOID, new Method<E_SYS_VerifiedBlob>() {
      @Override
      protected ScriptData execute(ScriptContext.Manager manager, E_SYS_VerifiedBlob object, ScriptData[] parameter) throws Exception {
        // Replaces the whole Metadata string. There is no merging with the existing value.
        object.Metadata().set(parameter[0].getValueString());
        return ScriptData.VOID;
      }
    }, "field", ScriptType.STRING);
  }


}
