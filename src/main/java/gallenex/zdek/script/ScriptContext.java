/*
 * Holds the symbol tables a script sees and resolves names and overloads against them. The tables
 * hold variable declarations, variables with values, overloaded function declarations and classes.
 * Each ScriptContext keeps its own tables behind synchronized methods. SharedContextEncapsulator
 * layers a local context over a shared one and looks in the shared one first;
 * ContextWithSharedDeclarations also sends new declarations to the shared one. Manager keeps a
 * stack of contexts plus an optional object declaration context and current class, searches them
 * in a fixed order, and writes to the stack top, so a context must be pushed before its put and
 * declare calls; overload choice ends in the static findFunction.
 */
package gallenex.zdek.script;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import gallenex.zdek.ZException;
import gallenex.zdek.parser.SyntaxException;
import gallenex.zdek.zql.Model;

/**
 * Abstract only because entity lookup, getEntityLocal, is left to subclasses; all other behavior
 * works on the four tables below.
 */
public abstract class ScriptContext {
	/**
	 * Declarations (name and type) are kept apart from mVariableTbl so a name can be declared
	 * before any variable holds a value, which setVariableValue relies on when it creates the
	 * variable on first assignment.
	 */
	private HashMap<String, ScriptDeclaration.VariableDeclaration> mVariableDeclarationTbl = new HashMap<String, ScriptDeclaration.VariableDeclaration>();
	private HashMap<String, ScriptDeclaration.ClassImplementation> mClassTbl = new HashMap<String, ScriptDeclaration.ClassImplementation>();
	private HashMap<String, ScriptDeclaration.Variable> mVariableTbl = new HashMap<String, ScriptDeclaration.Variable>();
	/**
	 * Overloads share one name key; each list keeps declaration order, and findFunction walks
	 * candidates in that order.
	 */
	private HashMap<String, LinkedList<ScriptDeclaration.FunctionDeclaration>> mFunctionTbl = new HashMap<String, LinkedList<ScriptDeclaration.FunctionDeclaration>>();
	/**
	 * Both are optional; Manager skips contexts whose finder or creator is null.
	 */
	private FileFinder mFileFinder = null;
	private ImageCreator mImageCreator = null;
	
	/**
	 * Returns the existing declaration when the types match, so repeating a declaration yields the
	 * same object. It looks only in this context's own table, not through an overridden
	 * tryGetVariableDeclaration, so an encapsulator can declare a name its shared context already
	 * holds. Example: declaring $x as LONG twice returns one object; declaring it again as DOUBLE
	 * throws SyntaxException.
	 */
	public synchronized ScriptDeclaration.VariableDeclaration putVariableDeclaration(String varName, ScriptType type) throws Exception {
		// a variable may be redeclared, but only with the same type
		ScriptDeclaration.VariableDeclaration ret = mVariableDeclarationTbl.get(varName);
		if (ret == null) {
			ret = new ScriptDeclaration.VariableDeclaration(varName, type);
			mVariableDeclarationTbl.put(varName, ret);
		} else {
			if (type != ret.mType) { // reference equality of the types
				throw new SyntaxException(String.format("Variable $%s is already declared with a different type", varName));
			}
		}
		return ret;
	}
	
	public synchronized ScriptDeclaration.VariableDeclaration tryGetVariableDeclaration(String varName) {
		return mVariableDeclarationTbl.get(varName);
	}
	
	/**
	 * Goes through tryGetVariableDeclaration, so subclasses that override it, such as the
	 * shared-first lookup, change what this finds.
	 */
	public ScriptDeclaration.VariableDeclaration getVariableDeclaration(String varName) throws Exception {
		ScriptDeclaration.VariableDeclaration ret = tryGetVariableDeclaration(varName);
		if (ret == null) {
			throw new SyntaxException(String.format("Variable '$%s' does not exist", varName));
		}
		return ret;
	}
	
	/**
	 * Duplicate signatures are not rejected here; findFunction later decides which candidate wins
	 * or reports ambiguity.
	 */
	public synchronized void declareFunction(ScriptDeclaration.FunctionDeclaration declaration)
	{
		LinkedList<ScriptDeclaration.FunctionDeclaration> declarationList = mFunctionTbl.get(declaration.mName);
		if (declarationList == null) {
			declarationList = new LinkedList<ScriptDeclaration.FunctionDeclaration>();
			mFunctionTbl.put(declaration.mName, declarationList);
		}
		declarationList.add(declaration);
	}
	
	/**
	 * Appends rather than replaces, so callers can gather candidates from several contexts into
	 * one list before resolving.
	 */
	public synchronized void findFunctions(String functionName, LinkedList<ScriptDeclaration.FunctionDeclaration> foundFunctions) throws Exception {
		LinkedList<ScriptDeclaration.FunctionDeclaration> list = mFunctionTbl.get(functionName);
		if (list != null) {
			foundFunctions.addAll(list); // copy!!
		}
	}
	
	/**
	 * Picks one overload for the argument types. A candidate fits when its parameter count equals
	 * the argument count, or, with a trailing ellipsis, is no larger, with extra arguments checked
	 * against the last parameter. A candidate stays exact only if every argument matched by equals
	 * or mAcceptAny. Widening LONG to DOUBLE, a subclass for OBJECT or CLASS, or an ANY-typed
	 * parameter still fits but makes it inexact. Returns null when nothing fits and
	 * errorIfNotFound is false.
	 */
	public static ScriptDeclaration.FunctionDeclaration findFunction(String functionName, LinkedList<ScriptDeclaration.FunctionDeclaration> foundFunctions, ScriptType[] params, boolean errorIfNotFound) throws Exception {
		ScriptDeclaration.FunctionDeclaration ret = null;
		// State of the current winner, compared below against each candidate's own counters.
		int nbExactParameters = 0;
		int nbFineParameters = 0; // 1 when a parameter was matched by an ANY-typed parameter
		
		nextFunction:
		for (ScriptDeclaration.FunctionDeclaration it : foundFunctions) {
			int nbExactParametersIt = 0;
			int nbFineParametersIt = 0; // 1 when a parameter was matched by an ANY-typed parameter
							
			if ((it.mParameters.size() == params.length)
					|| (it.mLastParameterIsEllipsis && (it.mParameters.size() <= params.length))) {
				// fine, we have one interesting candidate
				nbExactParametersIt = 1;
				// Assume exact until some argument needs a conversion; the reset after the switch
				// clears it.
				nbFineParametersIt = 0;
				Iterator<ScriptDeclaration.FunctionParameter> itParam = it.mParameters.iterator();
				ScriptDeclaration.FunctionParameter fp = null;
				// Example: with parameters (STRING, DOUBLE...) and arguments (STRING, LONG, LONG),
				// the second and third arguments are both checked against the DOUBLE parameter and
				// take the LONG-to-DOUBLE path, so the candidate fits but is not exact.
				for (int i = 0; i < params.length; i++) {
					if (itParam.hasNext()) {
						fp = itParam.next();
					}
					// else, continue with the same fp here: this is the latest one
					
					if (fp.mAcceptAny) {
						// don't test anything
						continue;
					}
					
					ScriptType ty = params[i];
					// An equal type keeps this argument exact and skips the conversion checks.
					if (fp.mType.equals(ty)) {
						continue; // that's an exact resolution
					}
					// else, more fine tests:
					switch (fp.mType.mTypeTag) {
					// Only LONG widens to DOUBLE; any other type rejects the whole candidate
					// through the labeled continue.
					case DOUBLE:
						if (ty != ScriptType.LONG) {
							continue nextFunction;
						}
						break;
					// An object of the parameter's class or a subclass fits; a non-object or an
					// unrelated class rejects the candidate.
					case OBJECT:
						if (ty.mTypeTag == ScriptType.Tag.OBJECT && ty.mClass.inherits(fp.mType.mClass)) { // OK with derived classes
							break;
						}
						continue nextFunction;
					case CLASS:
						if (ty.mTypeTag == ScriptType.Tag.CLASS && ty.mClass.inherits(fp.mType.mClass)) { // OK with derived classes
							break;
						}
						continue nextFunction;
					// An ANY-typed parameter takes any argument but sets the fine flag, which
					// later separates it from candidates that did not use ANY.
					case ANY:
						nbFineParametersIt = 1;
						break;
					
					default: // here the type must match exactly
						continue nextFunction;
					}
					// Reached only after a break, that is an accepted but non-exact conversion, so
					// the candidate as a whole is no longer exact.
					nbExactParametersIt = 0;
				}
			}
			else {
				continue; // no chance that that function is good
			}
			
			// Ranking: the first fitting candidate wins; an exact one replaces an inexact winner.
			// Among equally exact candidates, one with an implementation replaces a winner that
			// lacks one or differs in the fine flag. Two implemented candidates with equal
			// exactness and fine flag are ambiguous. A candidate without an implementation
			// replaces a winner only when it is exact and the winner is not.
			boolean newFunctionWins = false;
			if (ret == null) {
				// no one is the winner yet
				newFunctionWins = true;
			} else if (nbExactParametersIt == 1 && nbExactParameters == 0) {
				// the new one is exact while the old one is not
				newFunctionWins = true;
			} else if (nbExactParametersIt == nbExactParameters && it.hasImplementation()) {
				if (nbFineParameters == nbFineParametersIt && ret.hasImplementation()) {
					// The same declaration object can appear twice when one context is reached
					// along two paths, for example as object declaration context and again on the
					// stack; that repeat must not count as ambiguity.
					if (it != ret) // one single allowed exception
						throw new SyntaxException(String.format("The function <%s> has several possible overloaded instances suitable for given parameters", functionName));
					else
						newFunctionWins = true;
				} else {
					newFunctionWins = true;
				}
			}
			
			if (newFunctionWins) {
				ret = it;
				nbFineParameters = nbFineParametersIt;
				nbExactParameters = nbExactParametersIt;
			}
		}

		// An empty candidate list means the name is unknown; a non-empty one means no overload
		// fits the argument types.
		if ((ret == null) && errorIfNotFound) {
			if (foundFunctions.isEmpty())
				throw new SyntaxException(String.format("Function '%s' does not exist", functionName));
			else
				throw new SyntaxException(String.format("There's no suitable overload of function %s for given parameters", functionName));
		}
		return ret;
	}
	
	/**
	 * Gathers candidates through the overridable findFunctions, so encapsulators contribute shared
	 * and local overloads before resolution.
	 */
	public ScriptDeclaration.FunctionDeclaration findFunction(String functionName, ScriptType[] params, boolean errorIfNotFound) throws Exception {
		LinkedList<ScriptDeclaration.FunctionDeclaration> foundFunctions = new LinkedList<ScriptDeclaration.FunctionDeclaration>();
		findFunctions(functionName, foundFunctions);
		return findFunction(functionName, foundFunctions, params, errorIfNotFound);
	}
	
	public ScriptDeclaration.FunctionDeclaration tryFindFunction(String functionName, ScriptType[] params) throws Exception {
		return findFunction(functionName, params, false);
	}
	
	public ScriptDeclaration.FunctionDeclaration findFunction(String functionName, ScriptType[] params) throws Exception {
		return findFunction(functionName, params, true);
	}
	
	// low-level interface
	/*package*/ synchronized void putClassOnly(ScriptDeclaration.ClassImplementation clazz) throws Exception {
		// Writes straight to this context's table and rejects a second class of the same name;
		// Manager.putClass calls this directly, so overrides of putClass are not applied there.
		String className = clazz.getName();
		if (mClassTbl.containsKey(className))
			throw new SyntaxException(String.format("The class %s is already declared", className));
		mClassTbl.put(className, clazz);
	}
	
	/**
	 * Subclasses may override this to redirect where classes are stored, while putClassOnly stays
	 * local.
	 */
	public synchronized void putClass(ScriptDeclaration.ClassImplementation clazz) throws Exception {
		// high-level interface
		putClassOnly(clazz);
	}
	
	public synchronized boolean hasClass(String name) {
		return (mClassTbl.containsKey(name));
	}
	
	public synchronized ScriptDeclaration.ClassImplementation tryGetClass(String name) {
		return mClassTbl.get(name);
	}

	public ScriptDeclaration.ClassImplementation getClass(String className) throws Exception {
		ScriptDeclaration.ClassImplementation ret = tryGetClass(className);
		if (ret == null) {
			throw new SyntaxException(String.format("The class %s does not exist", className));
		}
		return ret;
	}
	
	/**
	 * Unlike a declaration, a second variable of the same name in this context is an error; only
	 * this context's own table is checked, so a name held by a shared context can still be added
	 * locally.
	 */
	public synchronized void putVariable(ScriptDeclaration.Variable var) throws Exception {
		String name = var.mDeclaration.mName;
		if (mVariableTbl.containsKey(name))
			throw new SyntaxException(String.format("The variable %s is already declared", name));
		mVariableTbl.put(name, var);
	}
	
	/**
	 * Removing an absent name does nothing.
	 */
	public synchronized void removeVariable(String name) {
		mVariableTbl.remove(name);
	}
	
	/**
	 * Removes the functions written in scripts, keeping those implemented in Java.
	 */
	public synchronized void removeScriptFunctions() {
		// Each name's list is kept even when it becomes empty; findFunctions then adds nothing for
		// it. Declarations with no implementation are removed along with script-written ones.
		for (LinkedList<ScriptDeclaration.FunctionDeclaration> list : mFunctionTbl.values())
			list.removeIf(declaration -> declaration.mImplementation == null || declaration.mImplementation instanceof Interpretor.ScriptFunction);
	}

	public synchronized void removeClass(String name) {
		mClassTbl.remove(name);
	}
	
	public synchronized ScriptDeclaration.Variable tryGetVariable(String name) {
		return mVariableTbl.get(name);
	}
	
	public synchronized ScriptDeclaration.Variable getVariable(String name) throws Exception {
		ScriptDeclaration.Variable ret = tryGetVariable(name);
		if (ret == null) {
			throw new SyntaxException(String.format("The variable $%s is not defined", name));
		}
		return ret;
	}
	
    /**
     * Creates the variable on first assignment from an existing declaration, so assigning an
     * undeclared name fails with getVariableDeclaration's SyntaxException. The new variable goes
     * into this context even when the declaration came from a shared one.
     */
    public synchronized void setVariableValue(String varName, ScriptData value) throws Exception {
        ScriptDeclaration.Variable var = tryGetVariable(varName);
        if (var == null) {
            ScriptDeclaration.VariableDeclaration varDecl = getVariableDeclaration(varName);
            var = new ScriptDeclaration.BasicVariable(varDecl);
            putVariable(var);
        }
        var.setValue(value);
    }

	/**
	 * A failure in putVariable, for a name that already has a variable here, happens after the
	 * declaration has been stored, so the declaration stays in place.
	 */
	public synchronized ScriptDeclaration.Variable initializeVariable(String varName, ScriptType type) throws Exception {
		// first declare, and later, initialize the value
		ScriptDeclaration.VariableDeclaration varDecl = putVariableDeclaration(varName, type);
		ScriptDeclaration.Variable var = new ScriptDeclaration.BasicVariable(varDecl);
		putVariable(var);
		return var;
	}
	
	/**
	 * The declared type is taken from the value itself.
	 */
	public synchronized void initializeVariable(String varName, ScriptData value) throws Exception {
		ScriptDeclaration.Variable var = initializeVariable(varName, value.getType());
		var.setValue(value);
	}
	
	public synchronized ScriptData getVariableValue(String varName) throws Exception {
		ScriptDeclaration.Variable var = getVariable(varName);
		return var.getValue();
	}
	
	
	// ***** helpers
	
	protected abstract ScriptData getEntityLocal(Model.Table table, long entityID) throws Exception;
	/**
	 * Turns a null result from getEntityLocal into a ZException naming the table and the entity
	 * ID.
	 */
	public ScriptData getEntity (Model.Table table, long entityID) throws Exception {
		ScriptData ret = getEntityLocal(table, entityID);
		if (ret == null)
			throw new ZException(String.format(Messages.getString("ScriptContext.27"), table.getNameWithModel(), entityID)); //$NON-NLS-1$
		return ret;
	}

	public FileFinder getFileFinder() {
		return mFileFinder;
	}

	public void setFileFinder(FileFinder fileProvider) {
		this.mFileFinder = fileProvider;
	}
	
	public ImageCreator getImageCreator() {
		return mImageCreator;
	}
	
	public void setImageCreator(ImageCreator imageCreator) {
		this.mImageCreator = imageCreator;
	}

	
	/**
	 * Supplies no entities, so getEntity on it always throws.
	 */
	public static class BasicContext extends ScriptContext {
		@Override
		protected ScriptData getEntityLocal(Model.Table table, long entityID) throws Exception {
			return null;
		}
	}
	
	/**
	 * Reads names from the shared context first, then from its own tables. New variables,
	 * declarations, functions and classes still go to its own tables unless a subclass redirects
	 * them.
	 */
	public static class SharedContextEncapsulator extends ScriptContext {
		protected ScriptContext mSharedContext;
		
		/**
		 * Because the shared context answers first, a shared declaration hides a local one of the
		 * same name.
		 */
		public synchronized ScriptDeclaration.VariableDeclaration tryGetVariableDeclaration(String varName) {
			// the shared context is looked up first, then the local one
			ScriptDeclaration.VariableDeclaration ret = mSharedContext.tryGetVariableDeclaration(varName);
			if (ret == null)
				ret = super.tryGetVariableDeclaration(varName);
			return ret;
		}
		
		/**
		 * Shared candidates come first in the list, so findFunction meets them before local ones.
		 */
		public synchronized void findFunctions(String functionName, LinkedList<ScriptDeclaration.FunctionDeclaration> foundFunctions) throws Exception {
			// put in foundFunctions the shared functions, plus the locally declared ones
			mSharedContext.findFunctions(functionName, foundFunctions);
			super.findFunctions(functionName, foundFunctions);
		}
		
		public synchronized boolean hasClass(String name) {
			return (mSharedContext.hasClass(name) || super.hasClass(name));
		}
		
		public synchronized ScriptDeclaration.ClassImplementation tryGetClass(String name) {
			ScriptDeclaration.ClassImplementation ret = mSharedContext.tryGetClass(name);
			if (ret == null)
				ret = super.tryGetClass(name);
			return ret;
		}

		/**
		 * The inherited getVariable, setVariableValue and getVariableValue call this, so they see
		 * shared variables too; setVariableValue on a shared name updates the shared variable
		 * rather than creating a local one.
		 */
		public synchronized ScriptDeclaration.Variable tryGetVariable(String name) {
			ScriptDeclaration.Variable ret = mSharedContext.tryGetVariable(name);
			if (ret == null)
				ret = super.tryGetVariable(name);
			return ret;
		}
		
		protected SharedContextEncapsulator(ScriptContext context) {
			this.mSharedContext = context;
		}

		@Override
		protected ScriptData getEntityLocal(Model.Table table, long entityID) throws Exception {
			// Entities are served by the shared context only.
			return mSharedContext.getEntityLocal(table, entityID);
		}
	}
	
	/**
	 * Sends new declarations, functions and classes to the shared context, where other contexts
	 * built on the same shared one find them; variables holding values stay local.
	 */
	static class ContextWithSharedDeclarations extends SharedContextEncapsulator {
		
		public synchronized ScriptDeclaration.VariableDeclaration putVariableDeclaration(String varName, ScriptType type) throws Exception {
			return mSharedContext.putVariableDeclaration(varName, type);
		}
		
		public synchronized void declareFunction(ScriptDeclaration.FunctionDeclaration declaration)
		{
			mSharedContext.declareFunction(declaration);
		}
		
		public synchronized void putClass(ScriptDeclaration.ClassImplementation clazz) throws Exception {
			mSharedContext.putClass(clazz);
		}
		
		protected ContextWithSharedDeclarations(ScriptContext context) {
			super(context);
		}
	}

	/**
	 * Tracks nested scopes while scripts are processed. Pushing uses addFirst, so mContextStack
	 * holds the innermost context first, and every lookup loop walks it from that end.
	 */
	public static class Manager
	{
		private LinkedList<ScriptContext> mContextStack = new LinkedList<ScriptContext>();
		/**
		 * Set by pushClass and setCurrentClass and cleared by popClass; lookups check it after the
		 * object declaration context and before the stack.
		 */
		private ScriptDeclaration.ClassImplementation mCurrentClass = null;
		
		public ScriptDeclaration.ClassImplementation getCurrentClass() {
			return mCurrentClass;
		}
		public void setCurrentClass(ScriptDeclaration.ClassImplementation clazz) {
			this.mCurrentClass = clazz;
		}

		public ScriptContext getCurrentContext()
		{
			return mCurrentContext;
		}

		/**
		 * Consulted before anything else in variable, function and entity lookups; it changes only
		 * through its setter.
		 */
		private ScriptContext mObjectDeclarationContext = null;
		/**
		 * Always the head of mContextStack, or null when the stack is empty. Put, declare and
		 * remove calls write to it, so a context must be pushed first.
		 */
		private ScriptContext mCurrentContext = null;
		
		private void pushContextOrClass(ScriptContext context)
		{
			mContextStack.addFirst(context);
			mCurrentContext = context;
		}
		public void pushContext(ScriptContext context)
		{
			// The assert only runs when assertions are enabled.
			assert(context instanceof ScriptDeclaration.ClassImplementation == false);
			pushContextOrClass(context);
		}
		/**
		 * removeFirst throws NoSuchElementException on an empty stack. Removing and re-adding the
		 * new head leaves the stack unchanged while making that head current.
		 */
		public ScriptContext popContextOrClass()
		{
			ScriptContext ret = mContextStack.removeFirst();
			// the new stack top becomes the current context
			if (mContextStack.isEmpty()) {
				mCurrentContext = null;
			} else {
				mCurrentContext = mContextStack.removeFirst();
				mContextStack.addFirst(mCurrentContext);
			}
			return ret;
		}
		public ScriptContext popContext()
		{
			ScriptContext ret = popContextOrClass();
			assert(ret instanceof ScriptDeclaration.ClassImplementation == false);
			return ret;
		}
		
		public void pushClass(ScriptDeclaration.ClassImplementation clazz)
		{
			pushContextOrClass(clazz);
			mCurrentClass = clazz;
		}
		/**
		 * The current class becomes null, not any class that may still be lower on the stack.
		 */
		public void popClass()
		{
			ScriptContext clazz = popContextOrClass();
			assert(clazz instanceof ScriptDeclaration.ClassImplementation);
			mCurrentClass = null;
		}
		
		public void setObjectDeclarationContext(ScriptContext context)
		{
			this.mObjectDeclarationContext = context;
		}
		
		public ScriptContext getObjectDeclarationContext()
		{
			return mObjectDeclarationContext;
		}
		
		
		private ScriptData mSelfValue = null;
		
		public ScriptData getSelfValue() {
			return mSelfValue;
		}

		/*package*/ void setSelfValue(ScriptData selfValue) {
			this.mSelfValue = selfValue;
		}
		
		/**
		 * Maps a type name to a ScriptType: built-in names first, then classes visible through the
		 * stack. Example: "int" gives LONG; "REAL", "MONEY" and "Any" match only in that exact
		 * case, so "real" falls through to the class lookup and, with no such class, yields null.
		 */
		public ScriptType tryBuildType(String str) {
			if (str.equalsIgnoreCase("VOID"))
				return ScriptType.VOID;
			if (str.equalsIgnoreCase("BOOLEAN"))
				return ScriptType.BOOLEAN;
			if(str.equalsIgnoreCase("INT"))
				return ScriptType.LONG;
			if (str.equals("REAL"))
				return ScriptType.DOUBLE;
			if(str.equalsIgnoreCase("DOUBLE"))
				return ScriptType.DOUBLE;
			if(str.equalsIgnoreCase("STRING"))
				return ScriptType.STRING;
			if(str.equalsIgnoreCase("DATE"))
				return ScriptType.DATE;
			if(str.equalsIgnoreCase("DBAG"))
				return ScriptType.DBAG;
			if (str.equals("MONEY"))
				return ScriptType.MONEY;
			
			if (str.equals("Any"))
				return ScriptType.ANY;

			ScriptDeclaration.ClassImplementation clazz = tryGetClass(str);
			if (clazz != null)
				return ScriptType.typeOfObjectOfClass(clazz);
			return null;
		}
		
		public ScriptType buildType(String str) throws SyntaxException {
			ScriptType ret = tryBuildType(str);
			if (ret == null)
				throw new SyntaxException(String.format("Unknown type <%s>", str));
			return ret;
		}

		/**
		 * Looks only in the current context, through its own lookup, not in the enclosing stack.
		 * An inner scope may therefore declare a name an outer scope already has, even with
		 * another type.
		 */
		public synchronized ScriptDeclaration.VariableDeclaration putVariableDeclaration(String varName, ScriptType type) throws Exception {
			ScriptDeclaration.VariableDeclaration ret = null;

			ret = mCurrentContext.tryGetVariableDeclaration(varName);
			if (ret == null)
				ret = mCurrentContext.putVariableDeclaration(varName, type);
			else {
				if (type != ret.mType) { // reference equality of the types
					throw new SyntaxException(String.format("Variable $%s is already declared with a different type", varName));
				}
			}
			
			return ret;
		}
		
		/**
		 * The first hit wins, so the object declaration context or current class hides same-named
		 * declarations on the stack; null means no source has the name.
		 */
		public synchronized ScriptDeclaration.VariableDeclaration tryGetVariableDeclaration(String varName) {
			// lookup order: object declaration context, current class, then the context stack from the top
			
			ScriptDeclaration.VariableDeclaration ret = null;
			
			if (mObjectDeclarationContext != null) {
				ret = mObjectDeclarationContext.tryGetVariableDeclaration(varName);
				if (ret != null)
					return ret;
			}
			
	        if (mCurrentClass != null) {
	            ret = mCurrentClass.tryGetVariableDeclaration(varName);
	            if (ret != null) {
	                return ret;
	            }
	        }
			
			for (ScriptContext context : mContextStack) {
				ret = context.tryGetVariableDeclaration(varName);
				if (ret != null)
					return ret;
			}
	
			return ret;
		}
		
		public ScriptDeclaration.VariableDeclaration getVariableDeclaration(String varName) throws Exception {
			ScriptDeclaration.VariableDeclaration ret = tryGetVariableDeclaration(varName);
			if (ret == null) {
				throw new SyntaxException(String.format("Variable '$%s' does not exist", varName));
			}
			return ret;
		}
		
		public synchronized void declareFunction(ScriptDeclaration.FunctionDeclaration declaration)
		{
			mCurrentContext.declareFunction(declaration);
		}
		
		/**
		 * Candidates from every source are appended, not just those of the first source that has
		 * any. Overloads in inner and outer contexts therefore compete in findFunction, and two
		 * implemented ones with the same ranking raise the ambiguity error.
		 */
		public synchronized void findFunctions(String functionName, LinkedList<ScriptDeclaration.FunctionDeclaration> foundFunctions) throws Exception
		{
			// operators: look up quickly
			ScriptParser.Operator op = ScriptParser.getOperator(functionName);
			if (op != null){
				foundFunctions.addAll(op.mOverloadedInstances); // copy!!
				return; // operators are not context bound
			}
			
			// lookup order: object declaration context, then the context stack from the top
			if (mObjectDeclarationContext != null) {
				mObjectDeclarationContext.findFunctions(functionName, foundFunctions);
			}			
            
			for (ScriptContext context : mContextStack) {
				context.findFunctions(functionName, foundFunctions);
			}
		}
		
		/**
		 * Reads each context's own class table directly, bypassing overridden tryGetClass, so a
		 * class held only by a shared context is not searched. Every context on the stack that
		 * holds a class of that name contributes candidates.
		 */
		public synchronized void findClassFunctions(String objectOrClassDeclaration, String functionName, LinkedList<ScriptDeclaration.FunctionDeclaration> foundFunctions) throws Exception {
		    if (objectOrClassDeclaration != null) {
                for (ScriptContext context : mContextStack) {
                    ScriptDeclaration.ClassImplementation clazz = context.mClassTbl.get(objectOrClassDeclaration);
                    if (clazz != null) {
                        // the class is declared in that context: ask it for the function name
                        clazz.findFunctions(functionName, foundFunctions);
                    }
                }
		    }
		}
		
		public ScriptDeclaration.FunctionDeclaration findFunction(String functionName, ScriptType[] params, boolean errorIfNotFound) throws Exception {
			LinkedList<ScriptDeclaration.FunctionDeclaration> foundFunctions = new LinkedList<ScriptDeclaration.FunctionDeclaration>();
			findFunctions(functionName, foundFunctions);
			
			// Example: "Shape.area" first gathers functions registered under the full name
			// "Shape.area", then adds those class Shape finds under "area". Names with more than
			// one dot use only the full-name lookup.
			if (functionName.contains(".")) {
			    String[] split = functionName.split("\\.");
	            // a function of a class or object has 2 components:
	            // -> lookup the function declaration in that class
                if (split != null && split.length == 2) {
                    findClassFunctions(split[0], split[1], foundFunctions);
                }
			}
			
			// Error messages report the full name as given, dots included.
			return ScriptContext.findFunction(functionName, foundFunctions, params, errorIfNotFound);
		}
		
		public ScriptDeclaration.FunctionDeclaration tryFindFunction(String functionName, ScriptType[] params) throws Exception {
			return findFunction(functionName, params, false);
		}
		
		public ScriptDeclaration.FunctionDeclaration findFunction(String functionName, ScriptType[] params) throws Exception {
			return findFunction(functionName, params, true);
		}
		
		/**
		 * Calls putClassOnly on the current context, so the class lands in that context's own
		 * table even when its putClass would forward elsewhere.
		 */
		public synchronized void putClass(ScriptDeclaration.ClassImplementation clazz) throws Exception {
			mCurrentContext.putClassOnly(clazz);
		}
		
		/**
		 * Uses the stack search only; the object declaration context and current class are not
		 * consulted.
		 */
		public synchronized boolean hasClass(String name) {
			return (tryGetClass(name) != null);
		}
		
		/**
		 * Returns the innermost match, so an inner class hides an outer one of the same name.
		 */
		public synchronized ScriptDeclaration.ClassImplementation tryGetClass(String name) {
			ScriptDeclaration.ClassImplementation ret = null;
			
			for (ScriptContext context : mContextStack) {
				ret = context.tryGetClass(name);
				if (ret != null)
					return ret;
			}
			
			// not found
			return null;
		}
		
		public ScriptDeclaration.ClassImplementation getClass(String className) throws Exception {
			ScriptDeclaration.ClassImplementation ret = tryGetClass(className);
			if (ret == null) {
				throw new SyntaxException(String.format("The class %s does not exist", className));
			}
			return ret;
		}
		
		public synchronized void putVariable(ScriptDeclaration.Variable var) throws Exception {
			mCurrentContext.putVariable(var);
		}
		
		
		/**
		 * Removing a name absent from the current context does nothing, even if an outer context
		 * has it.
		 */
		public synchronized void removeVariable(String name) {
			mCurrentContext.removeVariable(name); // remove only the current context variable
		}
		
		
		/**
		 * The first hit wins, in the same order as tryGetVariableDeclaration.
		 */
		public synchronized ScriptDeclaration.Variable tryGetVariable(String name) {
			ScriptDeclaration.Variable ret = null;
			
			// object declaration context first
			if (mObjectDeclarationContext != null) {
				ret = mObjectDeclarationContext.tryGetVariable(name);
				if (ret != null)
					return ret;
			}
			
			// then the current class
	        if (mCurrentClass != null) {
	            ret = mCurrentClass.tryGetVariable(name);
	            if (ret != null) {
	                return ret;
	            }
	        }
			
			for (ScriptContext context : mContextStack) {
				ret = context.tryGetVariable(name);
				if (ret != null)
					return ret;
			}
			
			return ret;
		}
		
		public synchronized ScriptDeclaration.Variable getVariable(String name) throws Exception {
			ScriptDeclaration.Variable ret = tryGetVariable(name);
			if (ret == null) {
				throw new SyntaxException(String.format("The variable $%s is not defined", name));
			}
			return ret;
		}
		
        /**
         * An existing variable anywhere in scope is updated in place. Otherwise the variable is
         * created in the current context from the nearest visible declaration, which may belong to
         * an outer scope or a class.
         */
        public synchronized void setVariableValue(String varName, ScriptData value) throws Exception {
            ScriptDeclaration.Variable var = tryGetVariable(varName);
            if (var == null) {
                ScriptDeclaration.VariableDeclaration varDecl = getVariableDeclaration(varName);
                var = new ScriptDeclaration.BasicVariable(varDecl);
                putVariable(var);
            }
            var.setValue(value);
        }
        
        /**
         * An undeclared name does not fail here: the first assignment declares it in the current
         * context with the value's type. Later assignments replace the declaration's type with the
         * new value's type, and that declaration object may be shared with other variables.
         */
        public synchronized void setVariableValueWithAutoDeclaration(String varName, ScriptData value) throws Exception {
            ScriptDeclaration.Variable var = tryGetVariable(varName);
            if (var == null) {
                initializeVariable(varName, value);
            }
            else {
                var.setValue(value);
                var.mDeclaration.mType = value.getType();
            }
        }

		/**
		 * The declaration goes through Manager.putVariableDeclaration, so a same-typed declaration
		 * in the current context is reused; the variable always goes into the current context.
		 */
		public synchronized ScriptDeclaration.Variable initializeVariable(String varName, ScriptType type) throws Exception {
			// first declare, and later, initialize the value
			ScriptDeclaration.VariableDeclaration varDecl = putVariableDeclaration(varName, type);
			ScriptDeclaration.Variable var = new ScriptDeclaration.BasicVariable(varDecl);
			putVariable(var);
			return var;
		}

		public synchronized void initializeVariable(String varName, ScriptData value) throws Exception {
			ScriptDeclaration.Variable var = initializeVariable(varName, value.getType());
			var.setValue(value);
		}

		public synchronized ScriptData getVariableValue(String varName) throws Exception {
			ScriptDeclaration.Variable var = getVariable(varName);
			return var.getValue();
		}

		/**
		 * Uses the same search order as variables. Each source is asked through getEntityLocal,
		 * and the ZException is thrown only when all of them return null.
		 */
		public ScriptData getEntity (Model.Table table, long entityID) throws Exception {
			ScriptData ret = null;
			
			// object declaration context first
			if (mObjectDeclarationContext != null) {
				ret = mObjectDeclarationContext.getEntityLocal(table, entityID);
				if (ret != null)
					return ret;
			}
			
			// Then class
	        if (mCurrentClass != null) {
	            ret = mCurrentClass.getEntityLocal(table, entityID);
	            if (ret != null) {
	                return ret;
	            }
	        }
			
			for (ScriptContext context : mContextStack) {
				ret = context.getEntityLocal(table, entityID);
				if (ret != null)
					return ret;
			}

			throw new ZException(String.format(Messages.getString("ScriptContext.16"), table.getNameWithModel(), entityID)); //$NON-NLS-1$
		}
		
		
		/**
		 * Installs the finder on the current context only; lookups see it while that context stays
		 * on the stack, and finders of inner contexts are asked first.
		 */
		public void setFileFinder (FileFinder fileFinder) {
			getCurrentContext().setFileFinder(fileFinder);
		}

		/**
		 * The first finder, from the innermost context outward, that returns non-null supplies the
		 * file; finders returning null pass the request on, and the search ends in a ZException.
		 */
		public FileFinderData getFile(ScriptData object) throws Exception {
			for (ScriptContext context : mContextStack) {
				FileFinder fp = context.getFileFinder();
				if (fp != null) {
					FileFinderData ret = fp.tryGetFile(object);
					if (ret != null)
						return ret;
				}
			}
			throw new ZException(String.format(Messages.getString("ScriptContext.17"), object.toString())); //$NON-NLS-1$
		}

		/**
		 * Same search as getFile but through each finder's tryGetImageFile, also ending in a
		 * ZException when no finder answers.
		 */
		public FileFinderData tryGetImageFile(ScriptData object) throws Exception {
			for (ScriptContext context : mContextStack) {
				FileFinder fp = context.getFileFinder();
				if (fp != null) {
					FileFinderData ret = fp.tryGetImageFile(object);
					if (ret != null)
						return ret;
				}
			}
			throw new ZException(String.format(Messages.getString("ScriptContext.17"), object.toString())); //$NON-NLS-1$
		}

		
		/**
		 * Asks each context's ImageCreator, innermost first, and returns the first non-null
		 * result.
		 */
		public FileFinderData createImageFile(ScriptData object) throws Exception {
			for (ScriptContext context : mContextStack) {
				ImageCreator fp = context.getImageCreator();
				if (fp != null) {
					FileFinderData ret = fp.drawImage(object);
					if (ret != null)
						return ret;
				}
			}
			throw new ZException(String.format(Messages.getString("ScriptContext.17"), object.toString())); //$NON-NLS-1$
		}

	}
    

    /**
     * Implementations return null when they cannot supply the object's file, letting Manager try
     * the next context.
     */
    public static abstract class FileFinder {
        public abstract FileFinderData tryGetFile(ScriptData object) throws Exception;
        public abstract FileFinderData tryGetImageFile(ScriptData object) throws Exception;
        
    }
    public static abstract class ImageCreator {
        public abstract FileFinderData drawImage(ScriptData object) throws Exception;
    }
    public static class FileFinderData {
        public String mFilename;
        public boolean mIsTemporaryFile;
    }
}
