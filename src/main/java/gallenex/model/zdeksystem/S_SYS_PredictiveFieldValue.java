/*
 * Exposes stored predictive field value records to the script engine by registering
 * script-callable functions that convert between ScriptData arguments and
 * E_SYS_PredictiveFieldValue objects. All registration happens once, in the private constructor,
 * which runs when the static CLASS field is initialized. Class methods build or look up records
 * from an entity or a DBag plus an id, or list records by their referenced predictive field.
 * Instance methods pair a getter, a getter with a fallback and a setter for each stored column.
 * Each call unwraps its arguments by position, delegates to the entity object and wraps the result
 * with a script type.
 */
package gallenex.model.zdeksystem;

import static gallenex.zdek.script.ScriptType.DATE;
import static gallenex.zdek.script.ScriptType.LONG;
import static gallenex.zdek.script.ScriptType.STRING;
import static gallenex.zdek.script.ScriptType.VOID;

import java.util.Vector;

import gallenex.zdek.ZDate;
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
import gallenex.zdek.script.ScriptType.ScriptClass;

public class S_SYS_PredictiveFieldValue extends JavaScriptClass<E_SYS_PredictiveFieldValue>
{
    /**
     * Private, so the only instance is the one built for CLASS; each declare call below adds one
     * name and signature to that single script class.
     */
    private S_SYS_PredictiveFieldValue()
    {
        super("S_SYS_PredictiveFieldValue", ObjectClass.CLASS);

        // First of two class methods named create; they differ only in their parameter lists, an
        // entity versus a DBag plus a string id.
        declareClassMethod("create", TYPE, new
                FunctionImplementation() {
                    @Override
                    public ScriptData execute(Manager context, ScriptData... arguments) throws Exception {
                        // The argument's raw value is cast to Entity, so passing anything else
                        // fails with a ClassCastException inside execute.
                        Entity entity = (Entity) arguments[0].getValue();
                        E_SYS_PredictiveFieldValue e = new E_SYS_PredictiveFieldValue(entity);
                        return new ScriptData(S_SYS_PredictiveFieldValue.TYPE, e);
                    }
                }, "entity", EntityClass.TYPE);

        declareClassMethod("create", TYPE, new
                FunctionImplementation() {
                    @Override
                    public ScriptData execute(Manager context, ScriptData... arguments) throws Exception {
                        DBag dBag = (DBag) arguments[0].getValue();
                        // The id arrives as script text and is parsed as a decimal long, for
                        // example "42" gives 42; non-numeric text throws NumberFormatException out
                        // of execute.
                        long id = Long.valueOf(arguments[1].getValueString());
                        // Unlike getEntity below, this overload leaves the lookup or creation to
                        // the static factory on the entity class.
                        E_SYS_PredictiveFieldValue e = E_SYS_PredictiveFieldValue.create(dBag, id);
                        return new ScriptData(S_SYS_PredictiveFieldValue.TYPE, e);
                    }
                }, "dBag", ScriptType.DBAG, "field", ScriptType.STRING);

        declareClassMethod("getEntity", TYPE, new
                FunctionImplementation() {
                    @Override
                    public ScriptData execute(Manager context, ScriptData... arguments) throws Exception {
                        DBag dBag = (DBag) arguments[0].getValue();
                        String id = arguments[1].getValueString();
                        // Looks the row up directly in the DBag under
                        // M_SYS_PredictiveFieldValue.table with the parsed id, then wraps whatever
                        // entity comes back.
                        Entity entity = dBag.getEntity(M_SYS_PredictiveFieldValue.table,Long.valueOf(id).longValue());
                        E_SYS_PredictiveFieldValue e = new E_SYS_PredictiveFieldValue(entity);
                        return new ScriptData(S_SYS_PredictiveFieldValue.TYPE, e);
                    }
                }, "dBag", ScriptType.DBAG, "field", ScriptType.STRING);

        // Instance counterpart of the class method above: it hands scripts the underlying Entity,
        // not the typed wrapper.
        declareMethod("getEntity", EntityClass.TYPE, new Method<E_SYS_PredictiveFieldValue>(){
            @Override
            protected ScriptData execute(Manager context, E_SYS_PredictiveFieldValue self, ScriptData[] arguments) throws Exception {
                return new ScriptData(EntityClass.TYPE,self.getEntity());
            }
        });

        declareMethod("getPredictiveFieldValue_Id", LONG, new Method<E_SYS_PredictiveFieldValue>(){
            @Override
            protected ScriptData execute(Manager context, E_SYS_PredictiveFieldValue self, ScriptData[] arguments) throws Exception {
                return new ScriptData(LONG, self.PredictiveFieldValue_Id().get());
            }
        });
        declareMethod("getPredictiveFieldValue_IdOr", LONG, new Method<E_SYS_PredictiveFieldValue>(){
            @Override
            protected ScriptData execute(Manager context, E_SYS_PredictiveFieldValue self, ScriptData[] arguments) throws Exception {
                // The first script argument is read as a long and passed to getOr as the fallback
                // value.
                long value = arguments[0].getValueLong();
                return new ScriptData(LONG, self.PredictiveFieldValue_Id().getOr(value));
            }
        }, "field", LONG);
        declareMethod("setPredictiveFieldValue_Id", VOID, new Method<E_SYS_PredictiveFieldValue>(){
            @Override
            protected ScriptData execute(Manager context, E_SYS_PredictiveFieldValue self, ScriptData[] arguments) throws Exception {
                // Writes the primary key column through the same field accessor that the two
                // getters read.
                long value = arguments[0].getValueLong();
                self.PredictiveFieldValue_Id().set(value);
                return ScriptData.VOID;
            }
        }, "field", LONG);

        declareMethod("getFieldValue", STRING, new Method<E_SYS_PredictiveFieldValue>(){
            @Override
            protected ScriptData execute(Manager context, E_SYS_PredictiveFieldValue self, ScriptData[] arguments) throws Exception {
                return new ScriptData(STRING, self.FieldValue().get());
            }
        });
        declareMethod("getFieldValueOr", STRING, new Method<E_SYS_PredictiveFieldValue>(){
            @Override
            protected ScriptData execute(Manager context, E_SYS_PredictiveFieldValue self, ScriptData[] arguments) throws Exception {
                // The script-supplied string is the fallback that getOr receives.
                String value = arguments[0].getValueString();
                return new ScriptData(STRING, self.FieldValue().getOr(value));
            }
        }, "field", STRING);
        declareMethod("setFieldValue", VOID, new Method<E_SYS_PredictiveFieldValue>(){
            @Override
            protected ScriptData execute(Manager context, E_SYS_PredictiveFieldValue self, ScriptData[] arguments) throws Exception {
                String value = arguments[0].getValueString();
                self.FieldValue().set(value);
                return ScriptData.VOID;
            }
        }, "field", STRING);

        // ValueCount is exposed as a plain long with the same get, getOr and set trio used for the
        // other columns.
        declareMethod("getValueCount", LONG, new Method<E_SYS_PredictiveFieldValue>(){
            @Override
            protected ScriptData execute(Manager context, E_SYS_PredictiveFieldValue self, ScriptData[] arguments) throws Exception {
                return new ScriptData(LONG, self.ValueCount().get());
            }
        });
        declareMethod("getValueCountOr", LONG, new Method<E_SYS_PredictiveFieldValue>(){
            @Override
            protected ScriptData execute(Manager context, E_SYS_PredictiveFieldValue self, ScriptData[] arguments) throws Exception {
                long value = arguments[0].getValueLong();
                return new ScriptData(LONG, self.ValueCount().getOr(value));
            }
        }, "field", LONG);
        declareMethod("setValueCount", VOID, new Method<E_SYS_PredictiveFieldValue>(){
            @Override
            protected ScriptData execute(Manager context, E_SYS_PredictiveFieldValue self, ScriptData[] arguments) throws Exception {
                long value = arguments[0].getValueLong();
                self.ValueCount().set(value);
                return ScriptData.VOID;
            }
        }, "field", LONG);

        declareMethod("getLastUpdate", DATE, new Method<E_SYS_PredictiveFieldValue>(){
            @Override
            protected ScriptData execute(Manager context, E_SYS_PredictiveFieldValue self, ScriptData[] arguments) throws Exception {
                return new ScriptData(DATE, self.LastUpdate().get());
            }
        });
        declareMethod("getLastUpdateOr", DATE, new Method<E_SYS_PredictiveFieldValue>(){
            @Override
            protected ScriptData execute(Manager context, E_SYS_PredictiveFieldValue self, ScriptData[] arguments) throws Exception {
                // The fallback is read as a ZDate, matching the DATE parameter type declared for
                // this method.
                ZDate value = arguments[0].getValueDate();
                return new ScriptData(DATE, self.LastUpdate().getOr(value));
            }
        }, "field", DATE);
        declareMethod("setLastUpdate", VOID, new Method<E_SYS_PredictiveFieldValue>(){
            @Override
            protected ScriptData execute(Manager context, E_SYS_PredictiveFieldValue self, ScriptData[] arguments) throws Exception {
                ZDate value = arguments[0].getValueDate();
                self.LastUpdate().set(value);
                return ScriptData.VOID;
            }
        }, "field", DATE);

        // Resolves the stored reference through derefE, so scripts receive the referenced
        // predictive field object and not its numeric id.
        declareMethod("getPredictiveField_Id", EntityClass.TYPE, new Method<E_SYS_PredictiveFieldValue>(){
            @Override
            protected ScriptData execute(Manager context, E_SYS_PredictiveFieldValue self, ScriptData[] arguments) throws Exception {
                // The result is tagged with S_SYS_PredictiveField.TYPE rather than the generic
                // entity type given in the declaration.
                return new ScriptData(S_SYS_PredictiveField.TYPE, self.PredictiveField_Id().derefE());
            }
        });
        declareMethod("getPredictiveField_IdOr", EntityClass.TYPE, new Method<E_SYS_PredictiveFieldValue>(){
            @Override
            protected ScriptData execute(Manager context, E_SYS_PredictiveFieldValue self, ScriptData[] arguments) throws Exception {
                // The fallback must be an E_SYS_PredictiveField object; any other value fails the
                // cast before derefEOr is reached.
                E_SYS_PredictiveField value = (E_SYS_PredictiveField) arguments[0].getValue();
                return new ScriptData(S_SYS_PredictiveField.TYPE, self.PredictiveField_Id().derefEOr(value));
            }
        }, "field", ObjectClass.TYPE);
        // Class-level query: for a given predictive field it returns every value record that
        // references it, as a script table.
        declareClassMethod("allByPredictiveField_Id", ExpendableObjectTableClass.TYPE, new
                FunctionImplementation() {
                    @Override
                    public ScriptData execute(Manager context, ScriptData... arguments) throws Exception {
                        // The parameter is declared as a generic object, so the cast is the only
                        // type check on it.
                        E_SYS_PredictiveField e = (E_SYS_PredictiveField) arguments[0].getValue();
                        Iterable <E_SYS_PredictiveFieldValue> iterable = E_SYS_PredictiveFieldValue.allByPredictiveField_Id(e);
                        // Each record is wrapped with this class's TYPE in iteration order; if the
                        // query yields nothing, the table is empty.
                        Vector <ScriptData> vector = new Vector <ScriptData> ();
                        for(E_SYS_PredictiveFieldValue v : iterable)
                        {
                            vector.add(new ScriptData(S_SYS_PredictiveFieldValue.TYPE, v));
                        }
                        return new ScriptData(ExpendableObjectTableClass.TYPE, vector);
                    }
                }, "entity", ObjectClass.TYPE);
        declareClassMethod("firstByPredictiveField_Id", EntityClass.TYPE, new
                FunctionImplementation() {
                    @Override
                    public ScriptData execute(Manager context, ScriptData... arguments) throws Exception {
                        E_SYS_PredictiveField e = (E_SYS_PredictiveField) arguments[0].getValue();
                        // Returns a single record rather than a table; the result is wrapped with
                        // this class's TYPE whatever the query returns.
                        E_SYS_PredictiveFieldValue result = E_SYS_PredictiveFieldValue.firstByPredictiveField_Id(e);
                        return new ScriptData(S_SYS_PredictiveFieldValue.TYPE, result);
                    }
                }, "entity", ObjectClass.TYPE);
        // The setter takes a raw long id, while the getters above return the dereferenced entity,
        // so scripts write an id and read back an object.
        declareMethod("setPredictiveField_Id", VOID, new Method<E_SYS_PredictiveFieldValue>(){
            @Override
            protected ScriptData execute(Manager context, E_SYS_PredictiveFieldValue self, ScriptData[] arguments) throws Exception {
                // The value is read as a long, so a script must pass the referenced field's id
                // rather than the field object.
                long value = arguments[0].getValueLong();
                self.PredictiveField_Id().set(value);
                return ScriptData.VOID;
            }
        }, "field", LONG);
    }

    /**
     * Builds the single script class, which runs every declaration in the constructor.
     */
    public static final ScriptClass CLASS = new S_SYS_PredictiveFieldValue();
    /**
     * Initialized after CLASS in textual order, since it reads the script type of the object that
     * CLASS holds.
     */
    public static final ScriptType TYPE = CLASS.getScriptType();

    /**
     * The empty body is enough: calling it forces this class to load, which runs the two static
     * initializers above and so registers the script class.
     */
    public static void initialize(){}
}
