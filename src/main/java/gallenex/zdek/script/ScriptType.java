/*
 * Describes the types of script values and defines, in Java, the built-in script classes and
 * global functions the script runtime starts with. A ScriptType is a tag from Tag, plus a class
 * implementation when the tag is OBJECT or CLASS; shared singletons cover every other tag. Each
 * built-in class extends JavaScriptClass, whose constructor chain registers the class in the root
 * context of ScriptManager and builds its object type. Its Method adapter hands each instance
 * method the Java value held as self in the calling context. Reading ObjectClass.CLASS runs a
 * static block that brings up the built-in classes and then declares IsNull and FormatDate in the
 * root context.
 */
package gallenex.zdek.script;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import gallenex.zdek.ZDate;
import gallenex.zdek.ZException;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.parser.SyntaxException;

/////////////////////////////////////////////////////////////////////////
//
//  class ScriptType
//
/////////////////////////////////////////////////////////////////////////
public class ScriptType
{
	/**
	 * Kinds of script value; OBJECT and CLASS are the only tags that need a class implementation,
	 * and the shared constants below cover the others.
	 */
	public enum Tag
	{
		// Start from 0
		  ANY
		, NONE
		, VOID
		, BOOLEAN
		, LONG
		, DOUBLE
		, MONEY
		, DATE
		, STRING
		, CONCEPTUAL_ENTITY
		, TABLE
		, CONCEPTUAL_TABLE
		, BACK_LINK
		, CONCEPTUAL_BACK_LINK
		, DBAG
		, OBJECT
		, CLASS
	}

	/**
	 * One shared instance per simple tag, so code such as IsNull may compare a type against NONE
	 * with ==.
	 */
	public static final ScriptType ANY = new ScriptType( Tag.ANY );
	public static final ScriptType NONE = new ScriptType( Tag.NONE );
	public static final ScriptType VOID = new ScriptType( Tag.VOID );
	public static final ScriptType BOOLEAN = new ScriptType( Tag.BOOLEAN );
	public static final ScriptType LONG = new ScriptType( Tag.LONG );
	public static final ScriptType DOUBLE = new ScriptType( Tag.DOUBLE );
	public static final ScriptType MONEY = new ScriptType( Tag.MONEY );
	public static final ScriptType DATE = new ScriptType( Tag.DATE );
	public static final ScriptType STRING = new ScriptType( Tag.STRING );
	public static final ScriptType CONCEPTUAL_ENTITY = new ScriptType( Tag.CONCEPTUAL_ENTITY );
	public static final ScriptType TABLE = new ScriptType( Tag.TABLE );
	public static final ScriptType CONCEPTUAL_TABLE = new ScriptType( Tag.CONCEPTUAL_TABLE );
	public static final ScriptType BACK_LINK = new ScriptType( Tag.BACK_LINK );
	public static final ScriptType CONCEPTUAL_BACK_LINK = new ScriptType( Tag.CONCEPTUAL_BACK_LINK );
	public static final ScriptType DBAG = new ScriptType( Tag.DBAG );
	

    /**
     * Set once in a constructor; it is OBJECT or CLASS only when built through the class
     * constructor.
     */
    public final Tag        mTypeTag;
    /**
     * Null for every simple tag; for OBJECT and CLASS, the class whose instances, or whose class
     * value, the type describes.
     */
    public final ScriptDeclaration.ClassImplementation mClass;


    /**
     * Simple tags only: OBJECT and CLASS need a class and go through the other constructor; the
     * assert runs only with assertions enabled.
     */
    private ScriptType( Tag tag )
    {
        assert tag != Tag.OBJECT && tag != Tag.CLASS;
        mTypeTag = tag;
        mClass = null;
    }


    /**
     * isType picks CLASS, the type of the class value itself, and otherwise OBJECT, the type of
     * its instances.
     */
    private ScriptType( ScriptDeclaration.ClassImplementation _class, boolean isType )
    {
        mTypeTag = isType ? Tag.CLASS : Tag.OBJECT;
        mClass = _class;
    }


    /**
     * Yields the class name for OBJECT, the class name plus ".Class" for CLASS, and the enum
     * constant name otherwise; e.g. the Entity class gives "Entity" and "Entity.Class", while LONG
     * gives "LONG".
     */
    public String getName()
    {
        String name = "";
        switch ( mTypeTag )
        {
        case OBJECT :
            name = mClass.getName();
            break;
        case CLASS :
            name = mClass.getName() + ".Class";
            break;
        default :
            name = mTypeTag.name();
        }
        return name;
    }


    /**
     * Returns a new instance on each call, so two results for one class differ under == and must
     * be compared with equals; ScriptClass keeps one per class in getScriptType.
     */
    public static ScriptType  typeOfObjectOfClass( ScriptDeclaration.ClassImplementation _class )
    {
        return new ScriptType( _class, false );
    }


    /**
     * Type of the class value itself; it is also a fresh instance on each call.
     */
    public static ScriptType typeOfClass( ScriptDeclaration.ClassImplementation _class )
    {
        return new ScriptType( _class, true );
    }

    /**
     * Equal when the tags match and, for OBJECT and CLASS, the class implementations are the same
     * object; for simple tags the tag alone decides. Because it takes a ScriptType, it overloads
     * rather than overrides Object.equals, so a call through an Object reference does not reach
     * it.
     */
    public boolean equals( ScriptType operand )
    {
        if( mTypeTag != operand.mTypeTag )
            return false;
        switch( mTypeTag )
        {
        case OBJECT:
        case CLASS:
            return mClass == operand.mClass;
        }
        return true;
    }


	/**
	 * Script class Entity: each instance method forwards to the Java Entity held as self.
	 */
	public static class EntityClass extends JavaScriptClass<Entity>
	{
		public static final ScriptClass  CLASS = new EntityClass();
		public static final ScriptType  TYPE = CLASS.getScriptType();

		private EntityClass()
		{
			super( "Entity" , ObjectClass.CLASS);

			declareMethod(
					"getAttributeCount"
					, LONG
					, new Method<Entity>()
					{
						@Override
						protected ScriptData execute( ScriptContext.Manager context, Entity self, ScriptData[] parameters )
						{
							return new ScriptData( self.getAttributeCount() );
						}
					}
			);
			declareMethod(
					"isCreated"
					, BOOLEAN
					, new Method<Entity>()
					{
						@Override
						protected ScriptData execute( ScriptContext.Manager context, Entity self, ScriptData[] parameters )
						{
							final boolean result = self.isCreated();
							return new ScriptData( result );
						}
					}
			);
			declareMethod(
					"isModified"
					, BOOLEAN
					, new Method<Entity>()
					{
						@Override
						protected ScriptData execute( ScriptContext.Manager context, Entity self, ScriptData[] parameters )
						{
							final boolean result = self.isModified();
							return new ScriptData( result );
						}
					}
			);
			declareMethod(
			        "getDBag"
			        , DBAG
			        , new Method<Entity>()
			        {
                        @Override
                        protected ScriptData execute(ScriptContext.Manager context, Entity entity, ScriptData[] parameters)
                        {
                              DBag dbag = entity.getDBag();
                              return new ScriptData(ScriptType.DBAG, dbag);
                        }
			            
			        }
			);
			
			// delete takes one boolean argument, doCascade, and passes it to Entity.delete. Any
			// exception it throws is rethrown wrapped in a RuntimeException, because this override
			// declares no checked exceptions.
			declareMethod(
					  "delete"
					, VOID
					, new Method<Entity>()
					  {
						@Override
						protected ScriptData execute( ScriptContext.Manager context, Entity self, ScriptData[] parameters )
						{
							 final boolean doCascadeDelete = parameters[0].getValueBoolean();

							 try
							 {
							  self.delete( doCascadeDelete );
							 }
							 catch (Exception e) {
							  throw new RuntimeException( e );
							 }
							 return ScriptData.VOID;
						}
					}
					, "doCascade", BOOLEAN
			);
		}
	}

	///////////////////////////////////////////////////
	//
	// class ScriptType.ExpendableObjectTableClass
	//
	///////////////////////////////////////////////////
	public static class ExpendableObjectTableClass extends JavaScriptClass<Vector<Object>>
	{
		/**
		 * Script class ExpendableObjectTable: a growable list backed by a java.util.Vector whose
		 * elements are ScriptData values.
		 */
		public static final ScriptClass  CLASS = new ExpendableObjectTableClass();
		public static final ScriptType  TYPE = CLASS.getScriptType();

		private ExpendableObjectTableClass()
		{
			super( "ExpendableObjectTable" , ObjectClass.CLASS);

			// create with no arguments returns an empty table.
			declareClassMethod(
					  "create"
					, TYPE
					, new ScriptDeclaration.FunctionImplementation()
					  {
						@Override
						public ScriptData execute( ScriptContext.Manager context, ScriptData... parameters ) throws Exception
						{
							final Vector<Object> vector = new Vector<Object>();
							return new ScriptData( TYPE, vector);
						}
					}
			);

			// Second create overload, selected by its two string parameters, fills the table from
			// a string cut at a separator.
			declareClassMethod(
					  "create"
					, TYPE
					, new ScriptDeclaration.FunctionImplementation()
					  {
						@Override
						public ScriptData execute( ScriptContext.Manager context, ScriptData... parameters ) throws Exception
						{
							String str = parameters[0].getValueString();
							String sep = parameters[1].getValueString();
							final Vector<Object> vector = new Vector<Object>();
							// String.split treats the separator as a regular expression and drops
							// trailing empty pieces. "a,b,,c" with "," gives four pieces, the
							// third empty, while "a,b," gives two. A separator of "." matches any
							// character, so every piece is empty, all are dropped and the table
							// stays empty. Each piece is stored as a string ScriptData.
							for( String value: str.split(sep) )
							    vector.add( new ScriptData( value ) );
							return new ScriptData( TYPE, vector);
						}
					}
					, "list", STRING,
					  "seperator", STRING
			);


			declareMethod(
					  "getSize"
					, LONG
					, new Method<Vector<Object>>()
					{
						@Override
						protected ScriptData execute( ScriptContext.Manager context, Vector<Object> self, ScriptData[] parameters )
						{
							final int size = self.size();
							return new ScriptData( size );
						}
					}
			);
			
			// getAt returns the stored ScriptData itself, not a copy; the declared result type is
			// Object.
			declareMethod(
					  "getAt"
					, ObjectClass.TYPE
					, new Method<Vector<Object>>()
					{
						@Override
						protected ScriptData execute( ScriptContext.Manager context, Vector<Object> self, ScriptData[] parameters )
						{
							// The long index is narrowed to int, so 4294967297 becomes 1. An index
							// outside 0 to size-1 makes Vector.get throw
							// ArrayIndexOutOfBoundsException.
							final int index = (int)parameters[0].getValueLong();
							assert self.get( index ) instanceof ScriptData;
							return (ScriptData)self.get( index );
						}
					}
					, "index" , LONG
			);
			
			// setAt replaces an existing element and cannot grow the table; the index must already
			// lie within 0 to size-1, else Vector.set throws.
			declareMethod(
					  "setAt"
					, VOID
					, new Method<Vector<Object>>()
					  {
						@Override
						protected ScriptData execute( ScriptContext.Manager context, Vector<Object> self, ScriptData[] parameters ) throws Exception
						{
							final int index = (int)parameters[0].getValueLong();
							final ScriptData value = parameters[1];
							self.set( index, value);
							return ScriptData.VOID;
						}
					}
					, "index" , LONG
					, "value" , ANY
			);
			// add appends its argument at the end, growing the table by one.
			declareMethod(
                      "add"
                    , VOID
                    , new Method<Vector<Object>>()
                      {
                        @Override
                        protected ScriptData execute( ScriptContext.Manager context, Vector<Object> self, ScriptData[] parameters ) throws Exception
                        {
                            final ScriptData value = parameters[0];
                            self.add( value);
                            return ScriptData.VOID;
                        }
                    }
                    , "value" , ANY
            );
			
			// sort orders the elements in place with the script's own ">" comparison of two
			// ScriptData values, through ScriptParser.compareOperator.
			declareMethod(
			        "sort"
			        , VOID
			        , new Method<Vector<Object>>()
			        {

                        @Override
                        protected ScriptData execute(ScriptContext.Manager context, Vector<Object> self,
                                ScriptData[] parameters) throws Exception
                        {
                              // Allocated once per sort and refilled on every comparison; this
                              // works because Collections.sort calls the comparator from the
                              // calling thread, one pair at a time.
                              final ScriptData[] compareParameters = new ScriptData[2];
                              Collections.sort(self, new Comparator<Object>()
                              {
                                  @Override
                                  public int compare(Object o1, Object o2)
                                  {
                                          try {
                                              if(!(o1 instanceof ScriptData))
                                                  throw new SyntaxException("Invalid type of  parameter");
                                              if(!(o2 instanceof ScriptData))
                                                  throw new SyntaxException("Invalid type of  parameter");
                                        } catch (SyntaxException e1) {
                                            // Impossible
                                        }
                                          // Each element is cast to ScriptData; any other element
                                          // stops the sort with a ClassCastException.
                                          compareParameters[0] = (ScriptData)o1;
                                          compareParameters[1] = (ScriptData)o2;
                                          try {
                                            // A SyntaxException from the comparison surfaces as an
                                            // AssertionError that aborts the sort.
                                            return ScriptParser.compareOperator(">", compareParameters);
                                        } catch (SyntaxException e) {
                                            // Impossible
                                            throw new AssertionError() ;
                                        }
                                  }
                              });

                              return ScriptData.VOID;
                        }
                    }
			);
			
			// sortExt sorts in place with a script function named by its string argument. The
			// function takes two elements and returns a long whose sign sets their order, negative
			// placing the first before the second.
			declareMethod(
			        "sortExt"
			        , VOID
			        , new Method<Vector<Object>>()
			        {

                        @Override
                        protected ScriptData execute(ScriptContext.Manager context, final Vector<Object> self,
                                ScriptData[] parameters) throws Exception
                        {
                            String sortFunction = parameters[0].getValueString();
                            
                            // This fresh manager, rooted at the root context, serves only to look
                            // the function up; the comparisons below run with the caller's
                            // context.
                            ScriptContext.Manager manager = new ScriptContext.Manager();
                            manager.pushContext(ScriptManager.getRootContext());
                            
                            // An empty table returns before the lookup, so an unknown function
                            // name raises no error in that case.
                            if(self.size() == 0)
                                return ScriptData.VOID;
                            
                            // The first element's type selects the overload: the function is
                            // sought with that type for both parameters. A table whose first
                            // element is a STRING therefore needs a function taking two STRING
                            // values.
                            ScriptType scriptType = ((ScriptData)self.get(0)).getType();
                            
                            ScriptDeclaration.FunctionDeclaration sortFunDec = manager.findFunction(sortFunction, 
                                      new ScriptType[] { scriptType, scriptType });
                            if( sortFunDec == null)
                                    throw new SyntaxException("Unknown sort function: " + sortFunction);
                            // A declaration without an implementation is rejected before sorting
                            // starts, so the table is unchanged on this error.
                            if(sortFunDec.mImplementation == null)
                                throw new SyntaxException("Function has no implementation: " + sortFunction);

                              final ScriptData[] compareParameters = new ScriptData[2];
                              Collections.sort(self, new Comparator<Object>()
                              {
                                  @Override
                                  public int compare(Object o1, Object o2)
                                  {
                                          try {
                                              if(!(o1 instanceof ScriptData))
                                                  throw new SyntaxException("Invalid type of  parameter");
                                              if(!(o2 instanceof ScriptData))
                                                  throw new SyntaxException("Invalid type of  parameter");
                                        } catch (SyntaxException e1) {
                                            // Impossible
                                        }
                                          compareParameters[0] = (ScriptData)o1;
                                          compareParameters[1] = (ScriptData)o2;
                                          try {
                                            // Calls the implementation directly with the caller's
                                            // context. An exception from the script function, or a
                                            // null result, ends as an AssertionError wrapping it,
                                            // which aborts the sort.
                                            ScriptData returnFun  = sortFunDec.mImplementation.execute(context , compareParameters[0], compareParameters[1]);
                                            if(returnFun == null)
                                                throw new SyntaxException("Invalid return of sort function");
                                            // The sign of the long result gives the order; it is
                                            // reduced to its sign, so 4294967297 becomes 1.
                                            return Long.signum(returnFun.getValueLong());
                                        } catch (Exception e) {
                                            // Impossible
                                            throw new AssertionError(e) ;
                                        }
                                  }
                              });

                              return ScriptData.VOID;
                        }
                    }
			        , "SortFunction", STRING
			);
			
			// removeAll empties the table; Vector.removeAllElements keeps the current capacity.
			declareMethod(
			        "removeAll"
	                , VOID
	                , new Method<Vector<Object>>() {

                            @Override
                            protected ScriptData execute(ScriptContext.Manager context, Vector<Object> self, ScriptData[] parameters)
                            {
                                self.removeAllElements();
                                return ScriptData.VOID;
                            }
                        }
			);
			
			declareMethod(
			        "removeAt"
			        , VOID
			        , new Method<Vector<Object>>() {

                            @Override
                            protected ScriptData execute(ScriptContext.Manager context, Vector<Object> self, ScriptData[] parameters)
                            {
                                  // Narrowed as in getAt. Vector.remove shifts later elements down
                                  // by one, so removing index 1 of [a, b, c] leaves [a, c].
                                  final int index = (int)parameters[0].getValueLong();
                                  self.remove( index );
                                  return ScriptData.VOID;
                            }
                        }
			        , "index" , LONG
			);
			
			declareMethod(
                      "indexOf"
                    , LONG
                    , new Method<Vector<Object>>() {

                        @Override
                        protected ScriptData execute(ScriptContext.Manager context, Vector<Object> self, ScriptData[] parameters)
                        {
                            // Vector.indexOf matches through the argument's equals and returns -1
                            // when no element matches; the int result becomes the LONG return
                            // value.
                            ScriptData value = parameters[0];
                            return new ScriptData(self.indexOf(value));
                        }
                    }
                    , "value" , ANY
            );
			
			// Uses the same equals-based match as indexOf.
			declareMethod(
                      "contains"
                    , BOOLEAN
                    , new Method<Vector<Object>>() {

                        @Override
                        protected ScriptData execute(ScriptContext.Manager context, Vector<Object> self, ScriptData[] parameters)
                        {
                            return new ScriptData(self.contains(parameters[0]));
                        }
                    }
                    , "value" , ANY
            );
		}

	}


	///////////////////////////////////////////////////
	//
	// class ScriptType.ObjectTableClass
	//
	///////////////////////////////////////////////////
	public static class ObjectTableClass extends JavaScriptClass<Object[]>
	{
		/**
		 * Script class ObjectTable: a fixed-size table over an Object[] whose length is set by
		 * create.
		 */
		public static final ScriptClass  CLASS = new ObjectTableClass();
		public static final ScriptType  TYPE = CLASS.getScriptType();

		private ObjectTableClass()
		{
			super( "ObjectTable" , ObjectClass.CLASS);

			declareClassMethod(
					  "create"
					, TYPE
					, new ScriptDeclaration.FunctionImplementation()
					  {
						@Override
						public ScriptData execute( ScriptContext.Manager context, ScriptData... parameters ) throws Exception
						{
							// The size is narrowed to int, and a negative size throws
							// NegativeArraySizeException. Every slot starts null.
							final int size = (int)parameters[0].getValueLong();
							final Object[] array = new Object[ size ];
							return new ScriptData( TYPE, array);
						}
					}
					, "size" , LONG
			);


			declareMethod(
					  "getSize"
					, LONG
					, new Method<Object[]>()
					{
						@Override
						protected ScriptData execute( ScriptContext.Manager context, Object[] self, ScriptData[] parameters )
						{
							final int size = self.length;
							return new ScriptData( size );
						}
					}
			);
			
			// getAt returns the stored ScriptData as it is.
			declareMethod(
					  "getAt"
					, ObjectClass.TYPE
					, new Method<Object[]>()
					{
						@Override
						protected ScriptData execute( ScriptContext.Manager context, Object[] self, ScriptData[] parameters )
						{
							final int index = (int)parameters[0].getValueLong();
							// A slot never set holds null, which fails instanceof. With assertions
							// enabled this raises AssertionError; without them getAt returns null.
							assert self[index] instanceof ScriptData;
							return (ScriptData)self[index];
						}
					}
					, "index" , LONG
			);
			
			declareMethod(
					  "setAt"
					, VOID
					, new Method<Object[]>()
					  {
						@Override
						protected ScriptData execute( ScriptContext.Manager context, Object[] self, ScriptData[] parameters ) throws Exception
						{
							// There is no bounds check here: an index outside 0 to length-1 throws
							// ArrayIndexOutOfBoundsException.
							final int index = (int)parameters[0].getValueLong();
							final ScriptData value = parameters[1];
							self[ index ] = value;
							return ScriptData.VOID;
						}
					}
					, "index" , LONG
					, "value" , ANY
			);
		}
	}


	///////////////////////////////////////////////////
	//
	// class ScriptType.ExceptionClass
	//
	///////////////////////////////////////////////////
	public static class ExceptionClass extends JavaScriptClass<ZException>
	{
		/**
		 * Script class Exception: its values are ZException objects.
		 */
		public static final ScriptClass  CLASS = new ExceptionClass();
		public static final ScriptType  TYPE = CLASS.getScriptType();

		private ExceptionClass()
		{
			super( "Exception" , ObjectClass.CLASS);

			declareClassMethod(
					  "create"
					, TYPE
					, new ScriptDeclaration.FunctionImplementation()
					  {
						@Override
						public ScriptData execute( ScriptContext.Manager context, ScriptData... parameters ) throws Exception
						{
							// The single create overload needs a message string, which becomes the
							// ZException message.
							final String message = parameters[0].getValueString();
							final ZException self = new ZException( message );
							return new ScriptData( TYPE, self);
						}
					}
					, "message", STRING
			);
		}
	}


	/**
	 * Alias for the bootstrap class Class, giving it the same CLASS and TYPE names as the other
	 * built-ins.
	 */
	public static class ClassClass
	{
	    
		public static final ScriptClass  CLASS = RootClassClass.CLASS;
		public static final ScriptType  TYPE = RootClassClass.TYPE;

	}


	/**
	 * Alias for the bootstrap class Object, the parent passed by every built-in class here; its
	 * static block loads the others.
	 */
	public static class ObjectClass 
	{
		public static final ScriptClass  CLASS = RootObjectClass.CLASS;
		public static final ScriptType  TYPE = RootObjectClass.TYPE;

		/**
		 * Runs once, on first use of ObjectClass. The locals are unused: only the registration
		 * done by each class's initialization matters. ClassClass comes first, then the classes
		 * built on Object.
		 */
		static
		{
			//
			// Définition de certaines classes de base
			// (la lecture de CLASS force l'initialisation de chaque classe)
			//
			ScriptClass classClass = ClassClass.CLASS;
			ScriptClass exceptionClass = ExceptionClass.CLASS;
			ScriptClass objectTableClass = ObjectTableClass.CLASS;
			ScriptClass expendableObjectTableClass = ExpendableObjectTableClass.CLASS;
			ScriptClass scriptSystemClass = ScriptSystem.ScriptSystemClass.CLASS;
			ScriptClass entityClass = EntityClass.CLASS;

			// Global functions are declared last, after each built-in class above is registered.
			DeclareGlobalFuntions();
		}

	}


	//
	// Mise en place de fonction globales
	//
	private static void DeclareGlobalFuntions()
	{
		// Both functions go into the root context; neither implementation uses its context
		// argument.
		ScriptContext rootContext = ScriptManager.getRootContext();
		//
		// IsNull
		//
		ScriptDeclaration.FunctionDeclaration fonctionIsNull = new ScriptDeclaration.FunctionDeclaration(
				  "IsNull"
				, BOOLEAN
				, new ScriptDeclaration.FunctionImplementation()
				  {
						public ScriptData execute( ScriptContext.Manager context, ScriptData... parameters )
														   throws Exception
						{
							ScriptData result = null;
							// NONE is a singleton, so == is a valid test here. Data of type NONE,
							// or any data whose value is null, counts as null.
							if( parameters[0].getType() == NONE )
							{
								result = new ScriptData( true );
							}
							else if( parameters[0].getValue() == null )
							{
								result = new ScriptData( true );
							}
							else
							{
								result = new ScriptData( false );
							}
							return result;
						}
				  }
		);
		// The parameter is added before declareFunction, so the declaration is complete when it is
		// registered.
		fonctionIsNull.addParameter( "ToBeTested", null);
		rootContext.declareFunction( fonctionIsNull );

		//
		// FormatDate
		//
		ScriptDeclaration.FunctionDeclaration fonctionFormatDate = new ScriptDeclaration.FunctionDeclaration(
				  "FormatDate"
				, STRING
				, new ScriptDeclaration.FunctionImplementation()
				  {
						public ScriptData execute( ScriptContext.Manager context, ScriptData... parameters )
														   throws Exception
						{
							// The precision argument indexes names: 1 is YEAR through 7 for
							// MILLISECOND, and 0 is NONE. The chosen name is turned into a
							// ZDate.Precision constant with valueOf.
							final String[] names = new String[] { "NONE" ,"YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND", "MILLISECOND"};
							final ZDate date = parameters[0].getValueDate();
							int precision = (int)parameters[1].getValueLong();
							// Any value outside 1 to 7 falls back to 0. Precision 3 gives DAY, and
							// 9 or -1 gives NONE; since the long is narrowed first, 4294967299
							// also becomes 3 and gives DAY.
							if( precision < 1 || precision > 7 )
								precision = 0;
							return new ScriptData( new ZDate( date, ZDate.Precision.valueOf( names[ precision ] ) ).toUserString() );
						}
				  }
		);
		fonctionFormatDate.addParameter( "Date", null);
		fonctionFormatDate.addParameter( "Precision", LONG);
		rootContext.declareFunction( fonctionFormatDate );
	}


	/**
	 * Bootstrap class Class: built without an ancestor and without a Cast method, through the
	 * private constructors.
	 */
	static class RootClassClass extends JavaScriptClass<ScriptClass>
	{
		public static final ScriptClass  CLASS = new RootClassClass();
		public static final ScriptType  TYPE = CLASS.getScriptType();

		private RootClassClass()
		{
			// Uses the one-argument constructor, which registers through putClassOnly.
			super( "Class" );

			declareMethod(
					  "GetName"
					, STRING
					, new Method<ScriptClass>()
					  {
						@Override
						protected ScriptData execute( ScriptContext.Manager context, ScriptClass self, ScriptData[] parameters )
						{
							return new ScriptData( self.getName() );
						}
					}
			);
		}
	}


	/**
	 * Bootstrap class Object, root of the hierarchy; it has no ancestor.
	 */
	static class RootObjectClass extends JavaScriptClass<Object>
	{
		public static final ScriptClass  CLASS = new RootObjectClass();
		public static final ScriptType  TYPE = CLASS.getScriptType();

		private RootObjectClass()
		{
			super( "Object" );

			declareMethod(
					  "toString"
					, STRING
					, new Method<Object>()
					{
						@Override
						protected ScriptData execute( ScriptContext.Manager context, Object self, ScriptData[] parameters )
						{
							// Calls toString on the Java value held as self, e.g. the Vector
							// behind an ExpendableObjectTable.
							return new ScriptData( self.toString() );
						}
					}
			);
			// isNull is a class method, so it needs no self, and it applies the same test as the
			// global IsNull. addParameter is applied to the declaration that declareClassMethod
			// returns.
			declareClassMethod(
					  "isNull"
					, BOOLEAN
					, new ScriptDeclaration.FunctionImplementation()
					  {
						@Override
						public ScriptData execute( ScriptContext.Manager context, ScriptData... parameters ) throws Exception
						{
							if( parameters[0].getType() == NONE )
								return new ScriptData( true );
							if( parameters[0].getValue() == null )
								return new ScriptData( true );
							return new ScriptData( false );
						}
					}
			).addParameter( "parameter" , null );
		}
	}



	/**
	 * Base for script classes implemented in Java, where T is the Java type of the self value.
	 */
	public static class JavaScriptClass< T > extends ScriptClass
	{
		protected JavaScriptClass( final String name, final ScriptDeclaration.ClassImplementation classLoaded )
		{
			super( name, classLoaded );

			// Every class built through this constructor gets a class method Cast returning its
			// own object type; the bootstrap constructor below declares none.
			declareClassMethod(
					  "Cast"
					, getScriptType()
					, new Method<Object>()
					  {
						@Override
						protected ScriptData execute( ScriptContext.Manager context, Object self, ScriptData[] parameters ) throws Exception
						{
							// The self value read by Method goes unused; the argument is converted
							// by downcast of the class that owns this Cast.
							return JavaScriptClass.this.downcast( parameters[0] );
						}
					}
			);
		}

		/**
		 * Bootstrap path for Class and Object: no ancestor and no Cast.
		 */
		private JavaScriptClass( final String name )
		{
			super( name );
		}

		@SuppressWarnings( "unchecked" )
		@Override
		public ScriptData downcast( final ScriptData data ) throws Exception
		{
			// Only OBJECT-tagged data can be cast.
			ScriptType type = data.getType();
			if( type.mTypeTag == Tag.OBJECT )
			{
				try
				{
					Object value = data.getValue();
					// T is erased, so this cast checks nothing at run time. Any OBJECT value is
					// rewrapped with this class's type, and the catch is reached only if getValue
					// or the ScriptData constructor throws.
					T castedType = (T)value;
					return new ScriptData( getScriptType(), castedType );
				}
				catch( Throwable e )
				{}
			}
			// Reached for every other tag; e.g. casting a LONG to Exception fails with "Cannot
			// cast from LONG to Exception".
			throw new SyntaxException( String.format( "Cannot cast from %s to %s", type.getName(),  getScriptType().getName() ) );
		}

		/**
		 * Adapter for instance methods: a call through FunctionImplementation.execute fetches self
		 * from the context and passes it, cast to T, to the subclass's execute.
		 */
		protected static abstract class Method<T>
		implements ScriptDeclaration.FunctionImplementation
		{
			@SuppressWarnings( "unchecked" )
			@Override
			public ScriptData execute( final ScriptContext.Manager context, final ScriptData... parameters )
			throws Exception
			{
				// The context's self value must be set before the call. The cast to T is
				// unchecked, so a wrong self type shows up only where the method uses the value.
				T selfValue = (T)context.getSelfValue().getValue();
				return execute( context, selfValue, parameters );
			}

			protected abstract ScriptData execute( final ScriptContext.Manager context, final T selfValue, final ScriptData[] parameters )
			throws Exception;
		}
	}


	/**
	 * Script class implemented in Java; construction registers the class in the root context and
	 * creates its object type.
	 */
	public static abstract class ScriptClass
	extends ScriptDeclaration.ClassImplementation
	{
		/**
		 * Type of the instances, tagged OBJECT and pointing back at this class; it is created
		 * once, so every caller of getScriptType gets the same object.
		 */
		private ScriptType  mScriptClassType;

		//
		// Constructeur explicite de classe
		//	  utilisé par les classes codées dans Java
		//	  se connecte sur l'antériorité indiquée par "ancestorClass".
		//
		public ScriptClass( final String name, final ScriptDeclaration.ClassImplementation ancestorClass )
		{
			super( name, ancestorClass );
			try
			{
				// Registers the class before its type is built. Any failure is logged and turned
				// into an AssertionError thrown out of the constructor.
				ScriptManager.getRootContext().putClass( this );
				mScriptClassType = ScriptType.typeOfObjectOfClass( this );
			}
			// Les types prédéfinis doivent impérativement être définis sans erreur
			catch( Throwable e )
			{
				Script.smLogger.error( "initialization", ZException.getMessage( e ) );
				throw new AssertionError();
			}
		}


		//
		// Constructeur implicite de classe
		//	  c'est le constructeur utilisé par les premières classes lors de leur bootstrap.
		//		Ex: Class, Object
		//
		private ScriptClass( final String name )
		{
			// The ancestor is null; this constructor is used only by bootstrap classes.
			super( name, null );
			try
			{
				// Calls putClassOnly instead of putClass; otherwise it takes the same steps and
				// handles failure the same way as the public constructor.
				ScriptManager.getRootContext().putClassOnly( this );
				mScriptClassType = ScriptType.typeOfObjectOfClass( this );
			}
			// Les types prédéfinis doivent impérativement être définis sans erreur
			catch( Throwable e )
			{
				Script.smLogger.error( "initialization", ZException.getMessage( e ) );
				throw new AssertionError();
			}
		}


		//
		// Retourne le type des objets de cette classe
		//
		public ScriptType getScriptType()
		{
			// JavaScriptClass calls this in its constructor, after super has set the field.
			return mScriptClassType;
		}
	}
}
