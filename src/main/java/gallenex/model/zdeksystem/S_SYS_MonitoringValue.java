/*
 * Makes the E_SYS_MonitoringValue wrapper usable from scripts by declaring a script class whose
 * methods are anonymous FunctionImplementation and Method objects. Each one unwraps ScriptData
 * arguments, calls the wrapper or one of its column accessors, and wraps any result back into
 * ScriptData tagged with the declared ScriptType. Class-level methods produce wrappers either from
 * an Entity or from a DBag plus an id given as text. Instance methods read and write single
 * columns through a get, getOr and set triple per column. All declarations are made once, inside
 * the private constructor, while the static field CLASS is being initialized.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.script.ScriptContext;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.script.ScriptDeclaration;
import gallenex.zdek.script.ScriptType;

/**
 * The class provides full access to Entity objects as well as all corresponded EntityFields for SYS_MonitoringValue table.<br>
 */

		public class S_SYS_MonitoringValue extends ScriptType.JavaScriptClass<E_SYS_MonitoringValue> {

    /**
     * The single instance of this class, since the constructor is private and is called only here;
     * building it runs every declaration in the constructor when the class is first initialized.
     */
    public static final ScriptType.ScriptClass CLASS = new S_SYS_MonitoringValue();
    /**
     * Static fields initialize in textual order, so this runs after CLASS exists and copies the
     * script type CLASS reports. The execute bodies read this field each time they are called.
     */
    public static final ScriptType TYPE = CLASS.getScriptType();

	// calling this forces the static script class registration above
	public static void initialize() { }
	
	@SuppressWarnings("unchecked")
    private S_SYS_MonitoringValue()
	{
		// Java requires the superclass call first. It gives the script class the name
		// S_SYS_MonitoringValue and ObjectClass.CLASS as its parent, and every declaration below
		// comes after it.
		super("S_SYS_MonitoringValue", ScriptType.ObjectClass.CLASS);
		// First of two class-level create declarations that share a name and differ only in their
		// parameter lists. This one takes a single parameter named entity, typed EntityClass.TYPE,
		// and wraps it without any lookup.
		declareClassMethod("create", TYPE, new ScriptDeclaration.FunctionImplementation() {
            @Override
            public ScriptData execute(ScriptContext.Manager scriptContext, ScriptData... arguments) throws Exception {
            	// The cast throws ClassCastException if the argument's value is not an Entity. A
            	// null value passes the cast and goes on into the constructor unchanged.
            	Entity entity = (Entity)arguments[0].getValue();
                // A new wrapper is built on every call, so two create calls with the same entity
                // give two distinct wrapper objects.
                E_SYS_MonitoringValue enyimClass = new E_SYS_MonitoringValue(entity);
                // Tagging the result with TYPE marks it as an S_SYS_MonitoringValue value, the
                // type the instance methods declared below belong to.
                return new ScriptData(TYPE, enyimClass);
            }
        }, "entity", ScriptType.EntityClass.TYPE);
		// Second create declaration. Its second parameter is named field and declared STRING, yet
		// it carries the record id as text.
		declareClassMethod("create", TYPE, new ScriptDeclaration.FunctionImplementation() {
            @Override
            public ScriptData execute(ScriptContext.Manager scriptContext, ScriptData... arguments) throws Exception {
            	DBag dBag = (DBag)arguments[0].getValue();
            	// Long.valueOf parses decimal text, so "42" gives 42L. Non-numeric text such as
            	// "abc", a null string, or a number outside the long range throws
            	// NumberFormatException before the DBag is used.
            	long id = Long.valueOf(arguments[1].getValueString());
                // Hands the DBag and the parsed id to the static factory
                // E_SYS_MonitoringValue.create, instead of fetching the entity here as the
                // class-level getEntity below does.
                E_SYS_MonitoringValue enyimClass = E_SYS_MonitoringValue.create(dBag, id);
                return new ScriptData(TYPE, enyimClass);
            }
        }, "dBag", ScriptType.DBAG, "field", ScriptType.STRING);
		// Class-level getEntity takes the same two parameters as the second create, but fetches
		// the row itself and wraps it. Despite its name it returns a TYPE wrapper, not a bare
		// entity.
		declareClassMethod("getEntity", TYPE, new ScriptDeclaration.FunctionImplementation() {
            @Override
            public ScriptData execute(ScriptContext.Manager scriptContext, ScriptData... arguments) throws Exception {
            	DBag dBag = (DBag)arguments[0].getValue();
            	// The id stays as text here and is parsed only inside the lookup call below, so a
            	// bad id fails there with NumberFormatException.
            	String field = arguments[1].getValueString();
            	            	
            	// Looks the row up in M_SYS_MonitoringValue.table by the parsed id. Whatever the
            	// DBag returns goes straight into the wrapper constructor with no check in
            	// between.
            	E_SYS_MonitoringValue enyimClass = new E_SYS_MonitoringValue(dBag.getEntity(M_SYS_MonitoringValue.table, Long.valueOf(field)));
                return new ScriptData(TYPE, enyimClass);
            }
        }, "dBag", ScriptType.DBAG, "field", ScriptType.STRING);
		
		// Instance-level getEntity: the script receiver arrives as enyimClass, and its wrapped
		// entity is returned typed EntityClass.TYPE. That is the type the first create accepts, so
		// create(x.getEntity()) makes a new wrapper around the same entity.
		declareMethod("getEntity", ScriptType.EntityClass.TYPE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // No arguments are declared for this method, so the arguments array is never
                // indexed.
                return new ScriptData(ScriptType.EntityClass.TYPE, enyimClass.getEntity());
            }
        });
		
		//Entity attribute for field MonitoringValue_Id.
		declareMethod("getMonitoringValue_Id", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Every column below follows one pattern. getX wraps the accessor's value in the
                // column's script type, getXOr passes its one argument to the accessor's getOr,
                // and setX writes its argument and returns VOID.
                return new ScriptData(ScriptType.LONG, enyimClass.MonitoringValue_Id().get());
            }
        });
        // The trailing "field", ScriptType.LONG pair declares one parameter named field of type
        // LONG. The plain getter above declares none.
        declareMethod("getMonitoringValue_IdOr", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // The caller's LONG argument is given to the accessor's getOr. What comes back in
                // each case is decided by that accessor, not by this wrapper.
                return new ScriptData(ScriptType.LONG, enyimClass.MonitoringValue_Id().getOr(arguments[0].getValueLong()));
            }
        }, "field", ScriptType.LONG);
        // Setters declare VOID as their return type and return the shared ScriptData.VOID constant
        // rather than building a new ScriptData.
        declareMethod("setMonitoringValue_Id", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // getValueLong converts the script argument to a long before the accessor's set is
                // called. The conversion itself belongs to ScriptData.
                enyimClass.MonitoringValue_Id().set(arguments[0].getValueLong());
                return ScriptData.VOID;
            }
        }, "field", ScriptType.LONG);
		//Entity attribute for field DumpDateTime.
		declareMethod("getDumpDateTime", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Date columns use ScriptType.DATE both as the declared return type and as the tag
                // on the wrapped value. The two must change together if the column type changes.
                return new ScriptData(ScriptType.DATE, enyimClass.DumpDateTime().get());
            }
        });
        declareMethod("getDumpDateTimeOr", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // getValueDate reads the caller's argument, which is declared as DATE in the
                // parameter pair that follows this block.
                return new ScriptData(ScriptType.DATE, enyimClass.DumpDateTime().getOr(arguments[0].getValueDate()));
            }
        }, "field", ScriptType.DATE);
        declareMethod("setDumpDateTime", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // The date from the script is passed straight to the accessor. No range or null
                // check happens in this class.
                enyimClass.DumpDateTime().set(arguments[0].getValueDate());
                return ScriptData.VOID;
            }
        }, "field", ScriptType.DATE);
		//Entity attribute for field AppName.
		declareMethod("getAppName", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Text columns are wrapped as STRING with no conversion between the accessor value
                // and the script value.
                return new ScriptData(ScriptType.STRING, enyimClass.AppName().get());
            }
        });
        declareMethod("getAppNameOr", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // getValueString is the same extraction the class-level methods use to read the id
                // text.
                return new ScriptData(ScriptType.STRING, enyimClass.AppName().getOr(arguments[0].getValueString()));
            }
        }, "field", ScriptType.STRING);
        declareMethod("setAppName", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Writes whatever text the script passed, empty strings included, since nothing
                // here inspects the value.
                enyimClass.AppName().set(arguments[0].getValueString());
                return ScriptData.VOID;
            }
        }, "field", ScriptType.STRING);
		//Entity attribute for field AppIdentifier.
		declareMethod("getAppIdentifier", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                return new ScriptData(ScriptType.STRING, enyimClass.AppIdentifier().get());
            }
        });
        // Like every getXOr and setX for a text column, this declares one STRING parameter named
        // field.
        declareMethod("getAppIdentifierOr", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                return new ScriptData(ScriptType.STRING, enyimClass.AppIdentifier().getOr(arguments[0].getValueString()));
            }
        }, "field", ScriptType.STRING);
        declareMethod("setAppIdentifier", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                enyimClass.AppIdentifier().set(arguments[0].getValueString());
                return ScriptData.VOID;
            }
        }, "field", ScriptType.STRING);
		//Entity attribute for field VariableName.
		declareMethod("getVariableName", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Each getter call asks the accessor afresh, so a value written by setVariableName
                // on the same wrapper is read back through that same accessor.
                return new ScriptData(ScriptType.STRING, enyimClass.VariableName().get());
            }
        });
        declareMethod("getVariableNameOr", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                return new ScriptData(ScriptType.STRING, enyimClass.VariableName().getOr(arguments[0].getValueString()));
            }
        }, "field", ScriptType.STRING);
        // The declared parameter type and the getValueX call inside are written separately.
        // Changing one without the other makes the declaration and the extraction disagree.
        declareMethod("setVariableName", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                enyimClass.VariableName().set(arguments[0].getValueString());
                return ScriptData.VOID;
            }
        }, "field", ScriptType.STRING);
		//Entity attribute for field Unit.
		declareMethod("getUnit", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Read path for the Unit column; its result type is the STRING declared on the
                // line that opens this declaration.
                return new ScriptData(ScriptType.STRING, enyimClass.Unit().get());
            }
        });
        declareMethod("getUnitOr", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // The fallback text is read with getValueString, matching the STRING parameter
                // declared below.
                return new ScriptData(ScriptType.STRING, enyimClass.Unit().getOr(arguments[0].getValueString()));
            }
        }, "field", ScriptType.STRING);
        declareMethod("setUnit", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                enyimClass.Unit().set(arguments[0].getValueString());
                return ScriptData.VOID;
            }
        }, "field", ScriptType.STRING);
		//Entity attribute for field CurrValue.
		declareMethod("getCurrValue", ScriptType.DOUBLE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Measurement columns such as this one are DOUBLE. Their getters wrap the
                // accessor's value with the DOUBLE tag.
                return new ScriptData(ScriptType.DOUBLE, enyimClass.CurrValue().get());
            }
        });
        declareMethod("getCurrValueOr", ScriptType.DOUBLE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // getValueDouble converts the argument, so a script call getCurrValueOr(2.5) hands
                // 2.5 to the accessor's getOr.
                return new ScriptData(ScriptType.DOUBLE, enyimClass.CurrValue().getOr(arguments[0].getValueDouble()));
            }
        }, "field", ScriptType.DOUBLE);
        declareMethod("setCurrValue", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Stores the converted double through the CurrValue accessor, the same accessor
                // the two getters above read.
                enyimClass.CurrValue().set(arguments[0].getValueDouble());
                return ScriptData.VOID;
            }
        }, "field", ScriptType.DOUBLE);
		//Entity attribute for field MinValue.
		declareMethod("getMinValue", ScriptType.DOUBLE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Same DOUBLE read pattern as CurrValue, applied to the MinValue accessor.
                return new ScriptData(ScriptType.DOUBLE, enyimClass.MinValue().get());
            }
        });
        declareMethod("getMinValueOr", ScriptType.DOUBLE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Passes the caller's DOUBLE argument to MinValue's getOr.
                return new ScriptData(ScriptType.DOUBLE, enyimClass.MinValue().getOr(arguments[0].getValueDouble()));
            }
        }, "field", ScriptType.DOUBLE);
        declareMethod("setMinValue", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Writes MinValue on its own. This class keeps no link between MinValue,
                // MinValueTime and MinValueContext, so scripts must set each of them separately.
                enyimClass.MinValue().set(arguments[0].getValueDouble());
                return ScriptData.VOID;
            }
        }, "field", ScriptType.DOUBLE);
		//Entity attribute for field MinValueTime.
		declareMethod("getMinValueTime", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Read path for the time paired with MinValue, tagged DATE.
                return new ScriptData(ScriptType.DATE, enyimClass.MinValueTime().get());
            }
        });
        declareMethod("getMinValueTimeOr", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Passes the caller's date to MinValueTime's getOr.
                return new ScriptData(ScriptType.DATE, enyimClass.MinValueTime().getOr(arguments[0].getValueDate()));
            }
        }, "field", ScriptType.DATE);
        declareMethod("setMinValueTime", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Writes only MinValueTime; the value column and the context column are left as
                // they are.
                enyimClass.MinValueTime().set(arguments[0].getValueDate());
                return ScriptData.VOID;
            }
        }, "field", ScriptType.DATE);
		//Entity attribute for field MinValueContext.
		declareMethod("getMinValueContext", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Read path for the MinValueContext text column.
                return new ScriptData(ScriptType.STRING, enyimClass.MinValueContext().get());
            }
        });
        declareMethod("getMinValueContextOr", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // The fallback text goes to MinValueContext's getOr unchanged.
                return new ScriptData(ScriptType.STRING, enyimClass.MinValueContext().getOr(arguments[0].getValueString()));
            }
        }, "field", ScriptType.STRING);
        declareMethod("setMinValueContext", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Last of the three min-related setters. Each of them writes a single column.
                enyimClass.MinValueContext().set(arguments[0].getValueString());
                return ScriptData.VOID;
            }
        }, "field", ScriptType.STRING);
		//Entity attribute for field MaxValue.
		declareMethod("getMaxValue", ScriptType.DOUBLE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Same DOUBLE read pattern, applied to the MaxValue accessor.
                return new ScriptData(ScriptType.DOUBLE, enyimClass.MaxValue().get());
            }
        });
        declareMethod("getMaxValueOr", ScriptType.DOUBLE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Passes the caller's DOUBLE argument to MaxValue's getOr.
                return new ScriptData(ScriptType.DOUBLE, enyimClass.MaxValue().getOr(arguments[0].getValueDouble()));
            }
        }, "field", ScriptType.DOUBLE);
        declareMethod("setMaxValue", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Writes MaxValue on its own, with no comparison against MinValue in this class.
                enyimClass.MaxValue().set(arguments[0].getValueDouble());
                return ScriptData.VOID;
            }
        }, "field", ScriptType.DOUBLE);
		//Entity attribute for field MaxValueTime.
		declareMethod("getMaxValueTime", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Read path for the time paired with MaxValue, tagged DATE.
                return new ScriptData(ScriptType.DATE, enyimClass.MaxValueTime().get());
            }
        });
        declareMethod("getMaxValueTimeOr", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Passes the caller's date to MaxValueTime's getOr.
                return new ScriptData(ScriptType.DATE, enyimClass.MaxValueTime().getOr(arguments[0].getValueDate()));
            }
        }, "field", ScriptType.DATE);
        declareMethod("setMaxValueTime", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Writes only MaxValueTime, mirroring setMinValueTime.
                enyimClass.MaxValueTime().set(arguments[0].getValueDate());
                return ScriptData.VOID;
            }
        }, "field", ScriptType.DATE);
		//Entity attribute for field MaxValueContext.
		declareMethod("getMaxValueContext", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Read path for the MaxValueContext text column.
                return new ScriptData(ScriptType.STRING, enyimClass.MaxValueContext().get());
            }
        });
        declareMethod("getMaxValueContextOr", ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // The fallback text goes to MaxValueContext's getOr unchanged.
                return new ScriptData(ScriptType.STRING, enyimClass.MaxValueContext().getOr(arguments[0].getValueString()));
            }
        }, "field", ScriptType.STRING);
        declareMethod("setMaxValueContext", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Writes the max context text exactly as the script passed it.
                enyimClass.MaxValueContext().set(arguments[0].getValueString());
                return ScriptData.VOID;
            }
        }, "field", ScriptType.STRING);
		//Entity attribute for field Average.
		declareMethod("getAverage", ScriptType.DOUBLE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Returns whatever Average value the accessor holds. The declarations here do no
                // arithmetic on it.
                return new ScriptData(ScriptType.DOUBLE, enyimClass.Average().get());
            }
        });
        declareMethod("getAverageOr", ScriptType.DOUBLE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Passes the caller's DOUBLE argument to Average's getOr.
                return new ScriptData(ScriptType.DOUBLE, enyimClass.Average().getOr(arguments[0].getValueDouble()));
            }
        }, "field", ScriptType.DOUBLE);
        declareMethod("setAverage", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Stores the value the script supplies. Nothing here recomputes it from the other
                // columns.
                enyimClass.Average().set(arguments[0].getValueDouble());
                return ScriptData.VOID;
            }
        }, "field", ScriptType.DOUBLE);
		//Entity attribute for field StandardDeviation.
		declareMethod("getStandardDeviation", ScriptType.DOUBLE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Reads the StandardDeviation accessor and tags the result DOUBLE.
                return new ScriptData(ScriptType.DOUBLE, enyimClass.StandardDeviation().get());
            }
        });
        declareMethod("getStandardDeviationOr", ScriptType.DOUBLE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Passes the caller's DOUBLE argument to StandardDeviation's getOr.
                return new ScriptData(ScriptType.DOUBLE, enyimClass.StandardDeviation().getOr(arguments[0].getValueDouble()));
            }
        }, "field", ScriptType.DOUBLE);
        declareMethod("setStandardDeviation", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Stores the supplied double with no sign or range check in this class.
                enyimClass.StandardDeviation().set(arguments[0].getValueDouble());
                return ScriptData.VOID;
            }
        }, "field", ScriptType.DOUBLE);
		//Entity attribute for field WarningCount.
		declareMethod("getWarningCount", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Counter columns are LONG, like the id column, and their getters wrap the
                // accessor's value with the LONG tag.
                return new ScriptData(ScriptType.LONG, enyimClass.WarningCount().get());
            }
        });
        declareMethod("getWarningCountOr", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Passes the caller's LONG argument to WarningCount's getOr.
                return new ScriptData(ScriptType.LONG, enyimClass.WarningCount().getOr(arguments[0].getValueLong()));
            }
        }, "field", ScriptType.LONG);
        declareMethod("setWarningCount", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // A script call setWarningCount(3) reaches here as a LONG argument, getValueLong
                // yields 3, and the accessor stores 3. There is no increment operation, only
                // overwrite.
                enyimClass.WarningCount().set(arguments[0].getValueLong());
                return ScriptData.VOID;
            }
        }, "field", ScriptType.LONG);
		//Entity attribute for field ErrorCount.
		declareMethod("getErrorCount", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Reads the ErrorCount accessor and tags the result LONG.
                return new ScriptData(ScriptType.LONG, enyimClass.ErrorCount().get());
            }
        });
        declareMethod("getErrorCountOr", ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Passes the caller's LONG argument to ErrorCount's getOr.
                return new ScriptData(ScriptType.LONG, enyimClass.ErrorCount().getOr(arguments[0].getValueLong()));
            }
        }, "field", ScriptType.LONG);
        // Final declaration in the constructor. A new column needs its own get, getOr and set
        // triple added inside this constructor, the only place where declarations are made.
        declareMethod("setErrorCount", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringValue>() {
            @Override
            protected ScriptData execute(ScriptContext.Manager scriptContext, E_SYS_MonitoringValue enyimClass, ScriptData[] arguments) throws Exception {
                // Overwrites ErrorCount with the converted long, as setWarningCount does for its
                // column.
                enyimClass.ErrorCount().set(arguments[0].getValueLong());
                return ScriptData.VOID;
            }
        }, "field", ScriptType.LONG);
	}
}
