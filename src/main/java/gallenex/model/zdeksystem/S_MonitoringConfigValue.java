/*
 * Exposes the E_MonitoringConfigValue entity wrapper to the script runtime as a script class named
 * after this Java class. Creating the CLASS singleton runs the private constructor, which
 * registers three class-level functions (two create overloads and a getEntity lookup) and the
 * instance methods scripts call on an object. The instance methods come as get, getOr and set
 * trios for the id, name and value properties. Each registered implementation unpacks its
 * ScriptData arguments by position, calls the wrapper or its field accessors, and wraps the
 * outcome in ScriptData with the declared return type.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.script.ScriptContext.Manager;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.script.ScriptDeclaration.FunctionImplementation;
import gallenex.zdek.script.ScriptType;
import gallenex.zdek.script.ScriptType.EntityClass;
import gallenex.zdek.script.ScriptType.JavaScriptClass;
import gallenex.zdek.script.ScriptType.ObjectClass;
import gallenex.zdek.script.ScriptType.ScriptClass;

import static gallenex.zdek.script.ScriptType.DBAG;
import static gallenex.zdek.script.ScriptType.LONG;
import static gallenex.zdek.script.ScriptType.STRING;
import static gallenex.zdek.script.ScriptType.VOID;

/**
 * Binds the generic JavaScriptClass to E_MonitoringConfigValue, so every instance Method below
 * receives the wrapper directly as self, with no cast needed.
 */
public class S_MonitoringConfigValue extends ScriptType.JavaScriptClass<E_MonitoringConfigValue> {

    /**
     * Built once during static initialization; the constructor's declarations are registered as a
     * side effect of this assignment.
     */
    public final static ScriptClass CLASS = new S_MonitoringConfigValue();
    /**
     * Derived from CLASS, so it is assigned only after the constructor has finished; the execute
     * bodies read it later, when a script call runs.
     */
    public final static ScriptType TYPE = CLASS.getScriptType();
    
    /**
     * Invoking any static method forces the JVM to initialize the class, which runs the CLASS and
     * TYPE initializers and so registers the declarations before scripts look them up.
     */
    public static void initialize() {
        // call to ensure static init block is called !
    }

    /**
     * Private so that CLASS stays the only instance and the declarations are registered once.
     */
    private S_MonitoringConfigValue() {
        // every zspeed script class must extend its parent
        super(S_MonitoringConfigValue.class.getSimpleName(), ObjectClass.CLASS);
        // Wraps an entity the caller already holds, without any lookup; the first argument must
        // hold an Entity value, or the cast throws ClassCastException.
        declareClassMethod("create", TYPE, new FunctionImplementation() {
            @Override
            public ScriptData execute(Manager manager, ScriptData... arguments) throws Exception {
                //---------------------------------------------------------------------------------
                // Get Parameters
                //---------------------------------------------------------------------------------
                Entity entity = (Entity) arguments[0].getValue();
                //---------------------------------------------------------------------------------
                // Process
                //---------------------------------------------------------------------------------
                // perform action
                // computes result
                E_MonitoringConfigValue result = new E_MonitoringConfigValue(entity);
                //---------------------------------------------------------------------------------
                // Set Return Value
                //---------------------------------------------------------------------------------
                // finally create returned object
                // create an object of the given output type.
                return new ScriptData(TYPE, result);
            }
        }, "entity", EntityClass.TYPE);
        // Shares the name create with the overload above but takes two parameters (a DBag and a
        // STRING) instead of one Entity. The string is parsed as a decimal long, e.g. "42" becomes
        // 42L, and a non-numeric or empty string throws NumberFormatException. Building the object
        // is then left to E_MonitoringConfigValue.create.
        declareClassMethod("create", TYPE, new FunctionImplementation() {
            @Override
            public ScriptData execute(Manager manager, ScriptData... arguments) throws Exception {
                //---------------------------------------------------------------------------------
                // Get Parameters
                //---------------------------------------------------------------------------------
                DBag dBag = (DBag) arguments[0].getValue();
                // inputs
                long Id = Long.valueOf(arguments[1].getValueString());
                //---------------------------------------------------------------------------------
                // Process
                //---------------------------------------------------------------------------------
                // perform action
                // computes result
                E_MonitoringConfigValue result = E_MonitoringConfigValue.create(dBag, Id);
                //---------------------------------------------------------------------------------
                // Set Return Value
                //---------------------------------------------------------------------------------
                // finally create returned object
                // create an object of the given output type.
                return new ScriptData(TYPE, result);
            }
        }, "dBag", DBAG, "field", STRING);
        // Fetches the row whose id is the parsed string from the M_MonitoringConfigValue.table
        // table of the given bag and wraps it. It parses the id the same way as the second create
        // overload and has the same failure on a non-numeric string.
        declareClassMethod("getEntity", TYPE, new FunctionImplementation() {
            @Override
            public ScriptData execute(Manager manager, ScriptData... arguments) throws Exception {
                //---------------------------------------------------------------------------------
                // Get Parameters
                //---------------------------------------------------------------------------------
                DBag dBag = (DBag) arguments[0].getValue();
                // inputs
                String Id = arguments[1].getValueString();
                //---------------------------------------------------------------------------------
                // Process
                //---------------------------------------------------------------------------------
                // perform action
                // computes result
                E_MonitoringConfigValue result = new E_MonitoringConfigValue(dBag.getEntity(
                    M_MonitoringConfigValue.table, Long.valueOf(Id)));
                //---------------------------------------------------------------------------------
                // Set Return Value
                //---------------------------------------------------------------------------------
                // finally create returned object
                // create an object of the given output type.
                return new ScriptData(TYPE, result);
            }
        }, "dBag", DBAG, "field", STRING);
        
        // Unlike the class-level getEntity above, this one returns the raw underlying entity typed
        // as EntityClass.TYPE instead of a wrapper typed TYPE.
        declareMethod("getEntity", EntityClass.TYPE, new JavaScriptClass.Method<E_MonitoringConfigValue>() {
            @Override
            protected ScriptData execute(Manager manager, E_MonitoringConfigValue self, ScriptData[] arguments)
                    throws Exception {
                return new ScriptData(EntityClass.TYPE, self.getEntity());
            }
        });
        // Returns whatever the id field accessor's get yields, tagged as LONG; no default is
        // applied here.
        declareMethod("getMonitoringConfigValue_Id", LONG, new JavaScriptClass.Method<E_MonitoringConfigValue>() {
            @Override
            protected ScriptData execute(Manager manager, E_MonitoringConfigValue self, ScriptData[] arguments)
                    throws Exception {
                return new ScriptData(LONG, self.MonitoringConfigValue_Id().get());
            }
        });
        // The script supplies a fallback long as the single argument, and the field accessor's
        // getOr decides whether the stored id or the fallback is returned.
        declareMethod("getMonitoringConfigValue_IdOr", LONG, new JavaScriptClass.Method<E_MonitoringConfigValue>() {
            @Override
            protected ScriptData execute(Manager manager, E_MonitoringConfigValue self, ScriptData[] arguments)
                    throws Exception {
                return new ScriptData(LONG, self.MonitoringConfigValue_Id().getOr(arguments[0].getValueLong()));
            }
        }, "field", LONG);
        // Reads the argument as a long and writes it through the accessor; it returns the shared
        // ScriptData.VOID constant because there is no result.
        declareMethod("setMonitoringConfigValue_Id", VOID, new JavaScriptClass.Method<E_MonitoringConfigValue>() {
            @Override
            protected ScriptData execute(Manager manager, E_MonitoringConfigValue self, ScriptData[] arguments)
                    throws Exception {
                self.MonitoringConfigValue_Id().set(arguments[0].getValueLong());
                return ScriptData.VOID;
            }
        }, "field", LONG);
        // Same getter pattern as the id, but for the text field, returned tagged as STRING.
        declareMethod("getName", STRING, new JavaScriptClass.Method<E_MonitoringConfigValue>() {
            @Override
            protected ScriptData execute(Manager manager, E_MonitoringConfigValue self, ScriptData[] arguments)
                    throws Exception {
                return new ScriptData(STRING, self.Name().get());
            }
        });
        // The fallback is read as a string, so scripts pass a STRING default; choosing it is left
        // to the accessor's getOr.
        declareMethod("getNameOr", STRING, new JavaScriptClass.Method<E_MonitoringConfigValue>() {
            @Override
            protected ScriptData execute(Manager manager, E_MonitoringConfigValue self, ScriptData[] arguments)
                    throws Exception {
                return new ScriptData(STRING, self.Name().getOr(arguments[0].getValueString()));
            }
        }, "field", STRING);
        // Writes the argument's string form into the name field and returns ScriptData.VOID.
        declareMethod("setName", VOID, new JavaScriptClass.Method<E_MonitoringConfigValue>() {
            @Override
            protected ScriptData execute(Manager manager, E_MonitoringConfigValue self, ScriptData[] arguments)
                    throws Exception {
                self.Name().set(arguments[0].getValueString());
                return ScriptData.VOID;
            }
        }, "field", STRING);
        // Getter for the numeric value field, tagged as LONG like the id.
        declareMethod("getValue", LONG, new JavaScriptClass.Method<E_MonitoringConfigValue>() {
            @Override
            protected ScriptData execute(Manager manager, E_MonitoringConfigValue self, ScriptData[] arguments)
                    throws Exception {
                return new ScriptData(LONG, self.Value().get());
            }
        });
        // The fallback is read with getValueLong and passed to the accessor's getOr together with
        // the stored value.
        declareMethod("getValueOr", LONG, new JavaScriptClass.Method<E_MonitoringConfigValue>() {
            @Override
            protected ScriptData execute(Manager manager, E_MonitoringConfigValue self, ScriptData[] arguments)
                    throws Exception {
                return new ScriptData(LONG, self.Value().getOr(arguments[0].getValueLong()));
            }
        }, "field", LONG);
        // Stores the argument as a long; like the other setters, it returns nothing to the script.
        declareMethod("setValue", VOID, new JavaScriptClass.Method<E_MonitoringConfigValue>() {
            @Override
            protected ScriptData execute(Manager manager, E_MonitoringConfigValue self, ScriptData[] arguments)
                    throws Exception {
                self.Value().set(arguments[0].getValueLong());
                return ScriptData.VOID;
            }
        }, "field", LONG);

    }

}
