/*
 * Exposes monitoring-message records to the script engine as a script class whose instances wrap
 * E_SYS_MonitoringMessage. Every declaration is made once, in the private constructor that runs
 * while the static CLASS field is initialised. Three class-level functions produce wrappers: from
 * an Entity, from a DBag plus an id given as text, or by lookup in M_SYS_MonitoringMessage.table.
 * Each stored field then gets a getter, a getter with a fallback and a setter. The two enum-typed
 * fields are seen by scripts as LONG numbers, converted through toInt and fromInt on every call.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.script.ScriptContext;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.script.ScriptDeclaration;
import gallenex.zdek.script.ScriptType;

public class S_SYS_MonitoringMessage extends ScriptType.JavaScriptClass<E_SYS_MonitoringMessage> 
{ 
	/**
	 * The only instance, built during class initialisation; its constructor performs every
	 * declareClassMethod and declareMethod call below, so the script class is fully populated by
	 * the time this field holds a value.
	 */
	public static final ScriptType.ScriptClass CLASS = new S_SYS_MonitoringMessage();
	/**
	 * Read from CLASS, so it must stay declared after CLASS: static initialisers run in textual
	 * order, and with the two swapped CLASS would still be null here and class initialisation
	 * would fail with a NullPointerException.
	 */
	public static final ScriptType TYPE = CLASS.getScriptType();

	/**
	 * The body is empty on purpose: calling any static method makes the JVM initialise the class,
	 * which runs the two field initialisers above and so registers all declarations; further calls
	 * do nothing more because a class is initialised only once per class loader.
	 */
	public static void initialize()
	{
		// force class initialisation
	}

	/**
	 * Private so that CLASS remains the single instance; the nested brace blocks below group the
	 * declarations per field and only limit scope, with no effect at run time.
	 */
	private S_SYS_MonitoringMessage()
	{
		super("S_SYS_MonitoringMessage", ScriptType.ObjectClass.CLASS);
		{

			// One-argument create: no lookup or storage happens here, the Entity handed in by the
			// script is wrapped and returned tagged with TYPE.
			declareClassMethod("create", TYPE, new ScriptDeclaration.FunctionImplementation()
						{
							@Override
							public ScriptData execute(
									ScriptContext.Manager manager, ScriptData... arguments)
							throws Exception
							{
								// The parameter is declared as EntityClass.TYPE, and this cast
								// assumes the value behind it really is an Entity; anything else
								// throws ClassCastException.
								Entity entity = (Entity)arguments[0].getValue();
								E_SYS_MonitoringMessage obj = new E_SYS_MonitoringMessage(entity);
								return new ScriptData(TYPE, obj);
							}
						},
						"entity", gallenex.zdek.script.ScriptType.EntityClass.TYPE);
			// Declared under the same name as the one-argument form, but with a DBag and a string
			// parameter; how the record is obtained is left to E_SYS_MonitoringMessage.create.
			declareClassMethod("create", TYPE, new ScriptDeclaration.FunctionImplementation()
						{
							@Override
							public ScriptData execute(
									ScriptContext.Manager manager, ScriptData... arguments)
							throws Exception
							{
								// The id arrives as text in the parameter named field and is
								// parsed with Long.valueOf, so "42" becomes 42L, while empty or
								// non-numeric text throws NumberFormatException before create is
								// reached.
								E_SYS_MonitoringMessage obj = E_SYS_MonitoringMessage.create((DBag)arguments[0].getValue(),
										Long.valueOf(arguments[1].getValueString()));
								
								return new ScriptData(TYPE, obj);
							}
						},
						"dBag", ScriptType.DBAG, "field", ScriptType.STRING);
			// Class-level getEntity fetches a record by id from the DBag and returns it as a
			// wrapper; unlike the instance method of the same name further down, it needs no
			// receiver and does not return a raw entity.
			declareClassMethod("getEntity", TYPE, new ScriptDeclaration.FunctionImplementation()
						{
							@Override
							public ScriptData execute(
									ScriptContext.Manager manager, ScriptData... arguments)
							throws Exception
							{
								// The cast assumes the first argument holds a DBag, as its
								// declared type says.
								DBag dBag = (DBag)arguments[0].getValue();
								String idStr = arguments[1].getValueString();
								// The id text is parsed the same way as in create ("7" gives 7L),
								// and whatever dBag.getEntity returns for that id in
								// M_SYS_MonitoringMessage.table is passed straight to the wrapper
								// constructor.
								E_SYS_MonitoringMessage obj = new E_SYS_MonitoringMessage(dBag.getEntity(
										M_SYS_MonitoringMessage.table, Long.valueOf(idStr)));
								return new ScriptData(TYPE, obj);
							}
						},
						"dBag", ScriptType.DBAG, "field", ScriptType.STRING);
			
			
			{
				// Instance method handing back the underlying Entity as EntityClass.TYPE, which is
				// the form the one-argument create above accepts.
				declareMethod("getEntity", gallenex.zdek.script.ScriptType.EntityClass.TYPE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
						{
							@Override
							protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
									ScriptData[] arguments) throws Exception
									{
								return new ScriptData(gallenex.zdek.script.ScriptType.EntityClass.TYPE, object.getEntity());
									}
						});

			}
			{
				// Each field below follows the same pattern: getX returns the stored value, getXOr
				// takes one argument of the field's type and passes it to getOr as the fallback,
				// and setX writes its argument and returns VOID.
				declareMethod("getMonitoringMessage_Id", gallenex.zdek.script.ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
						{
							@Override
							protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
									ScriptData[] arguments) throws Exception
									{
								// The value from the accessor's get is wrapped as a script LONG
								// without conversion.
								return new ScriptData(gallenex.zdek.script.ScriptType.LONG, object.MonitoringMessage_Id().get());
									}
						});

				declareMethod("getMonitoringMessage_IdOr", gallenex.zdek.script.ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
						{
							@Override
							protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
									ScriptData[] arguments) throws Exception
									{
								// The fallback is read from arguments[0] with getValueLong; when
								// getOr returns it instead of the stored value is decided inside
								// the field accessor.
								return new ScriptData(gallenex.zdek.script.ScriptType.LONG, object.MonitoringMessage_Id()
										.getOr(arguments[0].getValueLong()));
									}
						}, "field", gallenex.zdek.script.ScriptType.LONG);

				declareMethod("setMonitoringMessage_Id", gallenex.zdek.script.ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
						{
							@Override
							protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
									ScriptData[] arguments) throws Exception
									{
								// This only calls set on the accessor; nothing in this class saves
								// the record afterwards.
								object.MonitoringMessage_Id().set(arguments[0].getValueLong());
								return ScriptData.VOID;
									}
						}, "field", gallenex.zdek.script.ScriptType.LONG);
				
			}
			
			{

				
				{
					// The date field uses ScriptType.DATE for its result and for the fallback and
					// setter parameters, read with getValueDate.
					declareMethod("getMessageDateTime", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									return new ScriptData(ScriptType.DATE, object.MessageDateTime().get());
										}
							});

					// The fallback date is taken from the single declared DATE argument and handed
					// to getOr unchanged.
					declareMethod("getMessageDateTimeOr", ScriptType.DATE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									return new ScriptData(ScriptType.DATE, object.MessageDateTime().getOr(arguments[0].getValueDate()));
										}
							}, "field", ScriptType.DATE);

					// Setter for the date field; the argument is read as a date, so the script
					// must pass a DATE value as declared.
					declareMethod("setMessageDateTime", ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									object.MessageDateTime().set(arguments[0].getValueDate());
									return ScriptData.VOID;
										}
							}, "field", ScriptType.DATE);
				}
			}
		
			{

				{
					// Message is the first of six string fields declared identically (with
					// AppName, AppIdentifier, VariableName, Unit and MessageContext); all read
					// arguments with getValueString and return STRING.
					declareMethod("getMessage", gallenex.zdek.script.ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									return new ScriptData(gallenex.zdek.script.ScriptType.STRING, object.Message().get());
										}
							});

					// The fallback string is whatever the script passes, handed to getOr as is.
					declareMethod("getMessageOr", gallenex.zdek.script.ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									return new ScriptData(gallenex.zdek.script.ScriptType.STRING, object.Message().getOr(arguments[0].getValueString()));
										}
							}, "field", gallenex.zdek.script.ScriptType.STRING);

					// Stores the argument text through the accessor and returns VOID.
					declareMethod("setMessage", gallenex.zdek.script.ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									object.Message().set(arguments[0].getValueString());
									return ScriptData.VOID;
										}
							}, "field", gallenex.zdek.script.ScriptType.STRING);
				}
			}
			
			
			{
				{
					// AppName follows the same string pattern as Message.
					declareMethod("getAppName", gallenex.zdek.script.ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									return new ScriptData(gallenex.zdek.script.ScriptType.STRING, object.AppName().get());
										}
							});

					declareMethod("getAppNameOr", gallenex.zdek.script.ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									return new ScriptData(gallenex.zdek.script.ScriptType.STRING, object.AppName().getOr(arguments[0].getValueString()));
										}
							}, "field", gallenex.zdek.script.ScriptType.STRING);

					// Setter for AppName; argument read with getValueString.
					declareMethod("setAppName", gallenex.zdek.script.ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									object.AppName().set(arguments[0].getValueString());
									return ScriptData.VOID;
										}
							}, "field", gallenex.zdek.script.ScriptType.STRING);
				}
			}
			
			{

				
				{
					// AppIdentifier follows the same string pattern as Message.
					declareMethod("getAppIdentifier", gallenex.zdek.script.ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									return new ScriptData(gallenex.zdek.script.ScriptType.STRING, object.AppIdentifier().get());
										}
							});

					declareMethod("getAppIdentifierOr", gallenex.zdek.script.ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									return new ScriptData(gallenex.zdek.script.ScriptType.STRING, object.AppIdentifier().getOr(arguments[0].getValueString()));
										}
							}, "field", gallenex.zdek.script.ScriptType.STRING);

					// Setter for AppIdentifier; argument read with getValueString.
					declareMethod("setAppIdentifier", gallenex.zdek.script.ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									object.AppIdentifier().set(arguments[0].getValueString());
									return ScriptData.VOID;
										}
							}, "field", gallenex.zdek.script.ScriptType.STRING);
				}
			}

			
			
			{
				{
					// VariableName follows the same string pattern as Message.
					declareMethod("getVariableName", gallenex.zdek.script.ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									return new ScriptData(gallenex.zdek.script.ScriptType.STRING, object.VariableName().get());
										}
							});

					declareMethod("getVariableNameOr", gallenex.zdek.script.ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									return new ScriptData(gallenex.zdek.script.ScriptType.STRING, object.VariableName().getOr(arguments[0].getValueString()));
										}
							}, "field", gallenex.zdek.script.ScriptType.STRING);

					// Setter for VariableName; argument read with getValueString.
					declareMethod("setVariableName", gallenex.zdek.script.ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									object.VariableName().set(arguments[0].getValueString());
									return ScriptData.VOID;
										}
							}, "field", gallenex.zdek.script.ScriptType.STRING);
				}
			}

			
			{

				{
					// Unit follows the same string pattern as Message.
					declareMethod("getUnit", gallenex.zdek.script.ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									return new ScriptData(gallenex.zdek.script.ScriptType.STRING, object.Unit().get());
										}
							});

					declareMethod("getUnitOr", gallenex.zdek.script.ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									return new ScriptData(gallenex.zdek.script.ScriptType.STRING, object.Unit().getOr(arguments[0].getValueString()));
										}
							}, "field", gallenex.zdek.script.ScriptType.STRING);

					// Setter for Unit; argument read with getValueString.
					declareMethod("setUnit", gallenex.zdek.script.ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									object.Unit().set(arguments[0].getValueString());
									return ScriptData.VOID;
										}
							}, "field", gallenex.zdek.script.ScriptType.STRING);
				}
			}
			
			{

				{
					// Value is the only DOUBLE field; its fallback and setter arguments are both
					// read with getValueDouble.
					declareMethod("getValue", gallenex.zdek.script.ScriptType.DOUBLE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									return new ScriptData(gallenex.zdek.script.ScriptType.DOUBLE, object.Value().get());
										}
							});

					// The fallback double is passed unchanged to getOr.
					declareMethod("getValueOr", gallenex.zdek.script.ScriptType.DOUBLE, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									return new ScriptData(gallenex.zdek.script.ScriptType.DOUBLE, object.Value().getOr(arguments[0].getValueDouble()));
										}
							}, "field", gallenex.zdek.script.ScriptType.DOUBLE);

					declareMethod("setValue", gallenex.zdek.script.ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									// The double from the script is written as is through the
									// accessor.
									object.Value().set(arguments[0].getValueDouble());
									return ScriptData.VOID;
										}
							}, "field", gallenex.zdek.script.ScriptType.DOUBLE);
				}
			}
			
			{
				{
					// MessageContext follows the same string pattern as Message.
					declareMethod("getMessageContext", gallenex.zdek.script.ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									return new ScriptData(gallenex.zdek.script.ScriptType.STRING, object.MessageContext().get());
										}
							});

					declareMethod("getMessageContextOr", gallenex.zdek.script.ScriptType.STRING, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									return new ScriptData(gallenex.zdek.script.ScriptType.STRING, object.MessageContext().getOr(arguments[0].getValueString()));
										}
							}, "field", gallenex.zdek.script.ScriptType.STRING);

					// Setter for MessageContext; argument read with getValueString.
					declareMethod("setMessageContext", gallenex.zdek.script.ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									object.MessageContext().set(arguments[0].getValueString());
									return ScriptData.VOID;
										}
							}, "field", gallenex.zdek.script.ScriptType.STRING);
				}
			}

			{
				{
					// MessageType is held as a MonitoringMessageType enum, but scripts only ever
					// see and pass plain LONG numbers, so each of its three methods converts at
					// the boundary.
					declareMethod("getMessageType", gallenex.zdek.script.ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									// The stored enum is mapped to its number with toInt and
									// widened to Long, the form a script LONG carries.
									return new ScriptData(gallenex.zdek.script.ScriptType.LONG, Long.valueOf(object.MessageType().get().toInt()));
										}
							});

					declareMethod("getMessageTypeOr", gallenex.zdek.script.ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									// The script long is narrowed with an (int) cast, which keeps
									// only the low 32 bits, so 4294967298L becomes 2 before
									// fromInt; the fallback must become an enum first because
									// getOr takes a MonitoringMessageType.
									final MonitoringMessageType type =  MonitoringMessageType.fromInt((int)arguments[0].getValueLong());
									// Whichever enum getOr returns, stored or fallback, is mapped
									// back through toInt, so a script passing 3 receives either
									// the stored type's number or fromInt(3).toInt().
									return new ScriptData(gallenex.zdek.script.ScriptType.LONG, Long.valueOf(object.MessageType().getOr(type).toInt()));
										}
							}, "field", gallenex.zdek.script.ScriptType.LONG);

					declareMethod("setMessageType", gallenex.zdek.script.ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									// Same narrowing and fromInt conversion as the fallback above;
									// the enum, not the raw number, is what gets stored.
									final MonitoringMessageType type =  MonitoringMessageType.fromInt((int)arguments[0].getValueLong());
									object.MessageType().set(type);
									return ScriptData.VOID;
										}
							}, "field", gallenex.zdek.script.ScriptType.LONG);
				}
			}
			
			{
				{
					// MessageLevel mirrors MessageType using MonitoringMessageLevel, again exposed
					// to scripts as LONG.
					declareMethod("getMessageLevel", gallenex.zdek.script.ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									return new ScriptData(gallenex.zdek.script.ScriptType.LONG, Long.valueOf(object.MessageLevel().get().toInt()));
										}
							});

					// The fallback goes through the same long-to-int-to-enum conversion before
					// getOr, and the result back through toInt.
					declareMethod("getMessageLevelOr", gallenex.zdek.script.ScriptType.LONG, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									// The (int) cast keeps the low 32 bits of the script long, so
									// values outside the int range wrap before fromInt sees them.
									final MonitoringMessageLevel level =  MonitoringMessageLevel.fromInt((int)arguments[0].getValueLong());
									return new ScriptData(gallenex.zdek.script.ScriptType.LONG, Long.valueOf(object.MessageLevel().getOr(level).toInt()));
										}
							}, "field", gallenex.zdek.script.ScriptType.LONG);

					declareMethod("setMessageLevel", gallenex.zdek.script.ScriptType.VOID, new ScriptType.JavaScriptClass.Method<E_SYS_MonitoringMessage>()
							{
								@Override
								protected ScriptData execute(ScriptContext.Manager manager, E_SYS_MonitoringMessage object,
										ScriptData[] arguments) throws Exception
										{
									// The number is turned into a MonitoringMessageLevel before
									// set, so the accessor always receives an enum value produced
									// by fromInt.
									final MonitoringMessageLevel level =  MonitoringMessageLevel.fromInt((int)arguments[0].getValueLong());
									object.MessageLevel().set(level);
									return ScriptData.VOID;
										}
							}, "field", gallenex.zdek.script.ScriptType.LONG);
				}
			}
			

		}
	}
}
