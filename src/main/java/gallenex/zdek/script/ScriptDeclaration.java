/*
 * Describes what scripts can call and store: functions, variables and classes. A
 * FunctionDeclaration holds a name, a return type, an ordered parameter list and an implementation
 * that receives the evaluated arguments. Variable casts incoming values to its declared type
 * before a subclass stores them. ClassImplementation is itself a ScriptContext. Class methods are
 * declared into that context, instance methods into a separate per-class context, and attributes
 * are looked up along the parent chain.
 */
package gallenex.zdek.script;

import java.util.HashMap;
import java.util.LinkedList;

import gallenex.zdek.ZException;
import gallenex.zdek.zql.Model;

public class ScriptDeclaration {
	/**
	 * Receives the calling manager and the already evaluated arguments in parameter order, and may
	 * throw.
	 */
	public interface FunctionImplementation {
		public ScriptData execute(ScriptContext.Manager manager, ScriptData... arguments) throws Exception;
	}

	public static class FunctionParameter {
		String mName;
		ScriptType mType;
		/**
		 * True when the type is null or ANY, so a type check can skip this parameter.
		 */
		boolean mAcceptAny;
		
		FunctionParameter(String parameterName, ScriptType type) {
			mName = parameterName;
			mType = type;
			mAcceptAny = type == null || type.equals(ScriptType.ANY);
		}
		
		/**
		 * An untyped parameter always accepts any value.
		 */
		FunctionParameter(String parameterName) {
			mName = parameterName;
			mType = null;
			mAcceptAny = true; 
		}
	}
	
	public static class FunctionDeclaration {
		public FunctionDeclaration(String name, ScriptType returnType, FunctionImplementation implementation) {
			mName = name;
			mImplementation = implementation;
			mReturnType = returnType;
		}
		
		public String getName() {
			return mName;
		}
		
		/**
		 * Parameters are appended, so call order fixes positional order.
		 */
		public void addParameter(String name, ScriptType type) {
			mParameters.add(new FunctionParameter(name, type));
		}
		
		public void addParameterAny(String name) {
			mParameters.add(new FunctionParameter(name));
		}
		
		/**
		 * Only for declarations built with a null implementation; setting one twice trips the
		 * assertion.
		 */
		public void setImplementation(FunctionImplementation implementation) {
			assert(mImplementation == null);
			mImplementation = implementation;
		}
		
		public boolean hasImplementation() {
			return mImplementation != null;
		}
		
		String mName;
		
		LinkedList<FunctionParameter> mParameters = new LinkedList<FunctionParameter>(); 
		
		ScriptType mReturnType;
		
		boolean mLastParameterIsEllipsis = false;
		
		public FunctionImplementation mImplementation;
	}
	
	public static class VariableDeclaration {
		public VariableDeclaration(String name, ScriptType type) {
			mName = name;
			mType = type;
		}
		
		public final String mName;
		
		/**
		 * Not final. NONE marks an untyped variable that setValue stores without casting.
		 */
		public ScriptType mType;
	}
	
	public static abstract class Variable {
		public final VariableDeclaration mDeclaration;
				
		protected Variable(VariableDeclaration declaration) {
			mDeclaration = declaration;
		}
		
		/**
		 * Returns null while unset. getValue turns that null into an ExecutionException naming the
		 * variable as $name.
		 */
		public abstract ScriptData tryGetValue() throws Exception;
		
		public ScriptData getValue() throws Exception {
			final ScriptData result = tryGetValue();
			if (result == null) {
				throw new Interpretor.ExecutionException(String.format("Variable $%s has not been initialized", mDeclaration.mName));				
			}
			
			return result;
		}
		
		/**
		 * Casts through Interpretor.cast unless the value or its content is null or the declared
		 * type is NONE; those cases are stored as given.
		 */
		public final void setValue(ScriptData re) throws Exception {
			final ScriptData result;
			if (re != null && re.getValue() != null && mDeclaration.mType.equals(ScriptType.NONE) == false) {
				result = Interpretor.cast(re, mDeclaration.mType);
			}
			else {
				result = re;
			}
			setValueNoCheck(result);
		}
		
		/**
		 * Stores without any cast, so callers that skip setValue must supply the declared type
		 * themselves.
		 */
		public abstract void setValueNoCheck(ScriptData re) throws Exception;
	}
	
	public static class BasicVariable extends ScriptDeclaration.Variable {		
		public BasicVariable(ScriptDeclaration.VariableDeclaration declaration) {
			super(declaration);
		}
		
		public void setValueNoCheck(ScriptData v) {
			mValue = v;
		}
		
		public ScriptData tryGetValue() throws Exception {
			if (mValue == null) {
			}
			return mValue;
		}
		
		/**
		 * Stays null until the first set, which makes getValue report the variable as
		 * uninitialized.
		 */
		ScriptData mValue = null;
	}

	/**
	 * A class is a context holding its class methods, with a parent link for inheritance.
	 */
	public static abstract class ClassImplementation extends ScriptContext {
		public ClassImplementation(String name, ClassImplementation parent) {
			mName = name;
			mParent = parent;
		}

		public String getName() {
			return mName;
		}
		
		public ClassImplementation getParent() {
			return mParent;
		}
		
		/**
		 * Walks the chain starting at this class, so a class inherits itself. With C extending B
		 * extending A, C.inherits(A) succeeds on the third step, while A.inherits(C) reaches null
		 * and returns false.
		 */
		public boolean inherits(ClassImplementation parent) {
			ClassImplementation current = this;
			do {
				if (current == parent) {
					return true;
				}
				current = current.getParent();
			} while (current != null);

			return false;
		}
		
		public abstract ScriptData downcast(ScriptData entity) throws Exception;
		
		/**
		 * Read-only attributes implement only get; any assignment throws ReadOnlyException.
		 */
		public abstract static class ConstAttributeHandler implements AttributeHandler {
			public void set(ScriptData value) throws Exception {
				throw new ReadOnlyException();
			}
		}
		
		private static class ReadOnlyException extends ZException {
			private static final long serialVersionUID = 3839505876564396859L;			
		}
		
		public interface AttributeHandler {
			public abstract ScriptData get() throws Exception;
			public abstract void set(ScriptData value) throws Exception;
		}
		
		/**
		 * Resolution throws when no handler is found, so the handler here is never null.
		 */
		public ScriptData getAttribute(String attributeName) throws Exception {
			AttributeHandler handler = getAttributeHandler(attributeName);
			return handler.get();
		}
		
		/**
		 * Instance methods go into the per-object context, whereas declareClassMethod puts methods
		 * into the class context itself, as System.Today is.
		 */
		public FunctionDeclaration declareMethod(String name, ScriptType returnType, FunctionImplementation method, Object... parameters) {									
			return declareMethod(getObjectDeclarationContext(), name, returnType, method, parameters);
		}
		
		public FunctionDeclaration declareClassMethod(String name, ScriptType returnType, FunctionImplementation method, Object... parameters) {									
			return declareMethod(this, name, returnType, method, parameters);
		}

		private FunctionDeclaration declareMethod(ScriptContext context, String name, ScriptType returnType, FunctionImplementation method, Object... parameters) {									
			// A Java class declares its methods in its constructor, before its static TYPE is set:
			// a null return type there is the class's own type.
			if (returnType == null)
				returnType = ScriptType.typeOfObjectOfClass(this);
			FunctionDeclaration declaration = new FunctionDeclaration(name, returnType, method);
			context.declareFunction(declaration);

			// parameters come as alternating name / type pairs
			assert(parameters.length % 2 == 0);
			// Reads two entries per pass. For example ("a", LONG, "b", STRING) adds parameters a
			// then b.
			for (int i = 0; i < parameters.length;) {
				assert(parameters[i] instanceof String);
				String parameterName = (String) parameters[i++];
				assert(parameters[i] instanceof ScriptType);
				ScriptType parameterType = (ScriptType) parameters[i++];
				
				declaration.addParameter(parameterName, parameterType);
			}

			return declaration;
		}
		
		public ScriptContext getObjectDeclarationContext() {
			return mObjectDeclarationContext;
		}
		
		/**
		 * Returns null by default, meaning no local entity; subclasses may override it.
		 */
		protected ScriptData getEntityLocal(Model.Table table, long id) throws Exception {
			return null;
		}
		
		/**
		 * Checks this class's table first, so a subclass entry shadows a parent entry with the
		 * same name. A miss recurses upward, and only the class without a parent throws. With C
		 * extending B extending A, a missing name is therefore reported against class A.
		 */
		private AttributeHandler getAttributeHandler(String attributeName) throws Interpretor.ExecutionException {
			AttributeHandler result = mAttributeTbl.get(attributeName);

			if (result == null) {
				if (mParent != null) {
					result = mParent.getAttributeHandler(attributeName);
				}
				
				if (result == null) {
					throw new Interpretor.ExecutionException(String.format("The attribute '%s' does not exist in class '%s'", attributeName, mName));
				}
			}

			return result;
		}
		
		private String mName;
		private ClassImplementation mParent;
		/**
		 * Each class gets its own context for instance methods, separate from its class methods.
		 */
		private ScriptContext mObjectDeclarationContext = new ScriptContext.BasicContext();
		private HashMap<String, AttributeHandler> mAttributeTbl = new HashMap<String, AttributeHandler>();
	}

	public static class ScriptClassImplementation extends ClassImplementation {
		public ScriptClassImplementation( String name,
				ClassImplementation parent) {
			super(name, parent);
		}

		/**
		 * Script-defined classes never downcast; they always return null.
		 */
		public ScriptData downcast(ScriptData entity) {
			return null;
		}
	}
}
