/*
 * Parses script text into syntax-tree nodes with ScriptParser and evaluates them by handing itself
 * to each node's execute or computeValue, so nodes call back here for function calls, assignment,
 * entity attribute reads and writes, lookup by id and back links. A function call evaluates its
 * argument nodes to ScriptData values, picks an overload from the context by name and runtime
 * types, coerces each argument with cast, then runs the implementation. Script-defined functions
 * run in a fresh variable context pushed on the shared ScriptContext.Manager and popped
 * afterwards, with return values carried out by ReturnException. When mAcceptVoid is set, missing
 * values raise VoidValueException, which computeValue turns into an empty ScriptData.
 */
package gallenex.zdek.script;

import java.util.LinkedList;
import java.util.Vector;

import gallenex.zdek.ZDate;
import gallenex.zdek.ZException;
import gallenex.zdek.dbag.ConceptualModel;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.parser.ReaderNotAutoCloseable;
import gallenex.zdek.parser.SyntaxException;
import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.ValueType;

public class Interpretor {
	/**
	 * Shared execution context for variables, functions, classes and entity lookup; the
	 * Interpretor created for each script function call reuses this same manager.
	 */
	ScriptContext.Manager mScriptContext;
	/**
	 * When true, a missing entity or link raises VoidValueException instead of a ZException.
	 * Nothing shown here sets it, so it stays false unless changed from within the package.
	 */
	boolean mAcceptVoid = false;
	
	public Interpretor(ScriptContext.Manager ctx) {
		mScriptContext = ctx;
	}
	
	public final ScriptContext.Manager getExecutionContext() { return mScriptContext; }

	/**
	 * Parses the text as one instruction, handing the name to the parser along with the text, then
	 * runs it.
	 */
	public void execute(String script, String name) throws Exception {
		ScriptParser parser = new ScriptParser(mScriptContext);
		SyntaxTree.Node instr = parser.parseInstruction(script,name);
		execute(instr);
	}

	public void execute(ReaderNotAutoCloseable reader) throws Exception {
		ScriptParser parser = new ScriptParser(mScriptContext);
		SyntaxTree.Node instr = parser.parseInstruction(reader);
		execute(instr);
	}

	public void execute(SyntaxTree.Node node) throws Exception {
		node.execute(this);
	}
	
	/**
	 * Parses the text as an expression and returns its value, with void values turned into an
	 * empty ScriptData.
	 */
	public ScriptData computeValue(String script, String name) throws Exception {
		ScriptParser parser = new ScriptParser(mScriptContext);
		SyntaxTree.Node expr = parser.parseExpression(script,name);
		return computeValue(expr);
	}

	public ScriptData computeValue(ReaderNotAutoCloseable reader) throws Exception {
		ScriptParser parser = new ScriptParser(mScriptContext);
		SyntaxTree.Node expr = parser.parseExpression(reader);
		return computeValue(expr);
	}

	/**
	 * The parameters are registered in declaration order, which is the same order ScriptFunction
	 * uses to bind argument values by position.
	 */
	static ScriptDeclaration.FunctionDeclaration buildDeclaration(SyntaxTree.NodeFunctionDeclaration decl) {
		ScriptFunction impl = new ScriptFunction(decl);
		ScriptDeclaration.FunctionDeclaration result = new ScriptDeclaration.FunctionDeclaration(decl.mName,decl.mReturnType,impl);
		for (SyntaxTree.NodeParameter param : decl.mParameterList)
			result.addParameter(param.mName,param.mType);
		return result;
	}

	/**
	 * A VoidValueException raised anywhere in the node's evaluation becomes an empty ScriptData
	 * here; computeValueNoVoid lets it propagate instead.
	 */
	ScriptData computeValue(SyntaxTree.Node node) throws Exception {
		try {
			return node.computeValue(this);
		} catch (VoidValueException ex) {
			assert mAcceptVoid;
			return new ScriptData();
		}
	}

	/**
	 * Used for function arguments, so a void argument aborts the whole call rather than being
	 * passed on as an empty value.
	 */
	ScriptData computeValueNoVoid(SyntaxTree.Node node) throws Exception {
		return node.computeValue(this);
	}

	/**
	 * Arguments are evaluated in list order before any lookup; the function is then resolved again
	 * by name alone through executeFunction.
	 */
	ScriptData execute(ScriptDeclaration.FunctionDeclaration fndecl, LinkedList<SyntaxTree.ValueNode> parameters) throws Exception {
		ScriptData[] tmp = new ScriptData[parameters.size()];
		int i = 0;
		for (SyntaxTree.ValueNode param : parameters) {
			tmp[i++] = computeValueNoVoid(param);
		}
		return executeFunction(fndecl.mName,tmp);
	}

	/**
	 * The right side is evaluated first and directly, so a VoidValueException from it propagates;
	 * the left node is never evaluated, only used as a target. The assigned value is returned as
	 * the value of the whole expression.
	 */
	ScriptData executeAssignment(SyntaxTree.ValueNode[] parameters) throws Exception {
		assert parameters.length == 2;
		SyntaxTree.ValueNode leftValue = parameters[0];
		ScriptData rightValue = parameters[1].computeValue(this);
		switch (leftValue.mType) {
		case VARIABLE:
			{
				SyntaxTree.NodeVariable tmp = (SyntaxTree.NodeVariable) leftValue;
				mScriptContext.getVariable(tmp.mVariableDeclaration.mName).setValue(rightValue);
			}
			break;
		case ENTITY_ACCESS:
			{
				SyntaxTree.NodeEntityAccess tmp = (SyntaxTree.NodeEntityAccess) leftValue;
				tmp.setValue(this,rightValue);
			}
			break;
		default:
			// Any other kind of left node, such as a literal or a call result, cannot be assigned
			// to.
			throw new ExecutionException("Assignement with incorrect left value");
		}
		return rightValue;		
	}

	/**
	 * "=" is intercepted by name so its left operand stays unevaluated; every other function
	 * evaluates all operands first.
	 */
	ScriptData execute(ScriptDeclaration.FunctionDeclaration fndecl, SyntaxTree.ValueNode[] parameters) throws Exception {
		if (fndecl.mName.equals("="))
			return executeAssignment(parameters);
		ScriptData[] tmp = new ScriptData[parameters.length];
		for (int i = 0; i < tmp.length; ++i)
			tmp[i] = computeValueNoVoid(parameters[i]);
		return executeFunction(fndecl.mName,tmp);
	}
	
	ScriptData execute(String functionName, LinkedList<SyntaxTree.ValueNode> parameters) throws Exception {
		ScriptData[] tmp = new ScriptData[parameters.size()];
		int i = 0;
		for (SyntaxTree.Node param : parameters) {
			tmp[i++] = computeValueNoVoid(param);
		}
		return executeFunction(functionName,tmp);
	}
	
	/**
	 * Unlike tryGetClass, an unknown name raises ExecutionException instead of returning null.
	 */
	public ScriptDeclaration.ClassImplementation getClass(String className) throws Exception {
		ScriptDeclaration.ClassImplementation cl = getExecutionContext().tryGetClass(className);
		if (cl == null)
			throw new ExecutionException(String.format("Unknown class <%s>",className));
		return cl;
	}
	
	/**
	 * Converts a value to the desired type or raises ExecutionException. One level of nested
	 * ScriptData is unwrapped first, and equal types or ANY return the data unchanged. Supported
	 * conversions: LONG to DOUBLE (3 becomes 3.0), MONEY to DOUBLE or LONG, a back link into a
	 * table, and class or object values along inheritance, through downcast, or to a primitive
	 * type when the held object already has that Java type.
	 */
	public static ScriptData cast(ScriptData data, ScriptType desired) throws Exception {
		if (data.getValue() instanceof ScriptData)
			data = (ScriptData) data.getValue();
		ScriptType t = data.getType();
		if (t.equals(desired) ||
			desired.equals(ScriptType.ANY))
			return data;
		switch (t.mTypeTag) {
		case LONG:
			if (desired.equals(ScriptType.DOUBLE))
				return new ScriptData((double) data.getValueLong());
			break;
		case MONEY:
			if (desired.equals(ScriptType.DOUBLE))
				return new ScriptData(data.getValueMoney().getValue());
			if (desired.equals(ScriptType.LONG))
				return new ScriptData(data.getValueMoney().toLong());
			break;
		case BACK_LINK:
			// The back link is expanded at once: every entity pointing at the source through the
			// back-link column is wrapped as an entity-class value in the table's Vector.
			if (desired.equals(ScriptType.ExpendableObjectTableClass.TYPE))
			{
				ScriptData.BackLink tmp = (ScriptData.BackLink) data.getValue();
				int backLinkId = tmp.mBackLinkColumn.getBackLinkIndex();
				Iterable<Entity> entities = tmp.mEntity.getBackLink(backLinkId);
				// Tables hold ScriptData items.
				Vector<Object> results = new Vector<Object>();
				for (Entity entity : entities) {
					results.add(new ScriptData(ScriptType.EntityClass.TYPE, entity));
				}
				return new ScriptData(ScriptType.ExpendableObjectTableClass.TYPE, results);
			}
			break;
		case CLASS:
		case OBJECT:
			{
				// Class target: if the source class inherits it, the same value is relabelled with
				// the target type; otherwise the target class's downcast decides.
				if (desired.mClass != null) {
					ScriptDeclaration.ClassImplementation toClass = desired.mClass;
					ScriptDeclaration.ClassImplementation fromClass = t.mClass;
					if (fromClass.inherits(toClass))
						return new ScriptData(desired,data.getValue());
					else
						return toClass.downcast(data);
				} else {
					// No conversion happens on this path, only a type check: an object holding a
					// Long casts to LONG, but one holding the String "3" does not.
					Object obj = data.getValue();
					switch (desired.mTypeTag) {
					case BOOLEAN:
						if (obj instanceof Boolean)
							return new ScriptData(((Boolean) obj).booleanValue());
						break;
					case LONG:
						if (obj instanceof Long)
							return new ScriptData(((Long) obj).longValue());
						break;
					case DOUBLE:
						if (obj instanceof Double)
							return new ScriptData(((Double) obj).doubleValue());
						break;
					case STRING:
						if (obj instanceof String)
							return new ScriptData((String)obj);
						break;
					case DATE:
						if (obj instanceof ZDate)
							return new ScriptData((ZDate)obj);
						break;
					case TABLE:
						if (obj instanceof Model.Table)
							return new ScriptData((Model.Table) obj);
						break;
					case CONCEPTUAL_TABLE:
						if (obj instanceof ConceptualModel.ConceptualTable)
							return new ScriptData((ConceptualModel.ConceptualTable) obj);
						break;
					case CONCEPTUAL_ENTITY:
						if (obj instanceof ConceptualModel.ConceptualEntity)
							return new ScriptData((ConceptualModel.ConceptualEntity) obj);
						break;
					case DBAG:
						if (obj instanceof DBag)
							return new ScriptData((DBag) obj);
						break;
					default:
						break;
					}
					throw new ExecutionException(String.format("Cannot cast from <%s> to <%s>",t.mClass.getName(),desired.mTypeTag.name()));
				}
			}
		default:
			break;
		}
		// Reached for every unsupported pair, e.g. STRING to LONG; strings are never parsed here.
		throw new ExecutionException(String.format("Cannot cast from %s to %s",data.getType().getName(),desired.mTypeTag.name()));
	}
	
	/**
	 * After name rewriting, the overload is chosen from the runtime types of the computed values,
	 * and each argument is coerced to the chosen parameter type before the implementation runs on
	 * the shared context.
	 */
	public ScriptData executeFunction(String functionName, ScriptData[] parameters) throws Exception {
		/*
		 * A call with a single parameter whose name does not start with a
		 * c-style symbol character is looked up with a final U character
		 * appended to its name.
		 */
		LinkedList<ScriptDeclaration.FunctionDeclaration> functions = new LinkedList<ScriptDeclaration.FunctionDeclaration>();
		// For example "-" with one argument is looked up as "-U", so its one-argument and
		// two-argument forms are found under different names, while "abs" with one argument keeps
		// its name.
		if (parameters.length == 1 && !isCSymbolStartCharacter(functionName.charAt(0)))
			functionName += "U";
		mScriptContext.findFunctions(functionName,functions);
		if (functions == null || functions.isEmpty()) {
			/*
			 * If the function call contains a '.', consider the left part
			 * as a classname and the right part as a function name
			 */
			if (functionName.contains(".")) { 
				// A name such as "a.b.c" splits into three words and is not tried as a class
				// function.
				String[] words = functionName.split("\\.");
				if (words != null && words.length == 2) {
					String className = words[0];
					String fnName = words[1];
					mScriptContext.findClassFunctions(className, fnName, functions);
				}
			}
		}
		ScriptType[] paramTypes = new ScriptType[parameters.length];
		for (int i = 0; i < parameters.length; ++i)
			paramTypes[i] = parameters[i].getType();
		ScriptDeclaration.FunctionDeclaration fn = ScriptContext.findFunction(functionName,functions,paramTypes,true);
		ScriptData[] newParameters = new ScriptData[parameters.length];
		int i = 0;
		// Index i pairs each declared parameter with the argument in the same position, so the
		// chosen declaration must not have more parameters than there are arguments.
		for (ScriptDeclaration.FunctionParameter param :  fn.mParameters) {
			// Parameters marked as accepting any value get the argument as computed; others go
			// through cast, which may raise ExecutionException.
			if (param.mAcceptAny)
				newParameters[i] = parameters[i];
			else
				newParameters[i] = cast(parameters[i],param.mType);
			++i;
		}
		return fn.mImplementation.execute(mScriptContext, newParameters);
	}

	public static final boolean isAsciiAlphabet(int ch) {
		// Only ASCII A to Z (0x41 to 0x5a) and a to z (0x61 to 0x7a); accented and other non-ASCII
		// letters give false.
		return (ch >= 0x41 && ch <= 0x5a) || (ch >= 0x61 && ch <= 0x7a);
	}

	/**
	 * Letters and underscore only; digits and operator characters give false, which is what
	 * triggers the "U" suffix in executeFunction.
	 */
	public static final boolean isCSymbolStartCharacter(int ch) {
		if (isAsciiAlphabet(ch))
			return true;
		if (ch == '_')
			return true;
		return false;
	}
	
	/**
	 * Runs the body of a function declared in script, binding its arguments to the parameter
	 * names.
	 */
	static class ScriptFunction implements ScriptDeclaration.FunctionImplementation {
		SyntaxTree.NodeFunctionDeclaration mScript;
		
		public ScriptFunction(SyntaxTree.NodeFunctionDeclaration script) {
			mScript = script;
		}

		@Override
		public ScriptData execute(ScriptContext.Manager ExecutionContext, ScriptData... parameters) throws Exception {
			// The argument count must equal the declared parameter count, otherwise an
			// AssertionError is thrown.
			if (parameters.length != mScript.mParameterList.size())
				throw new AssertionError();
			// The new context holds only the parameters, bound by position to the argument values.
			ScriptContext.BasicContext tmp = new ScriptContext.BasicContext();
			int i = 0;
			for (SyntaxTree.NodeParameter prm : mScript.mParameterList) {
				tmp.initializeVariable(prm.mName, parameters[i]);
				++i;
			}
			// The push makes the parameters visible to the body; the finally pops even when the
			// body throws, keeping the context stack balanced.
			try {
				ExecutionContext.pushContext(tmp);
				Interpretor exec = new Interpretor(ExecutionContext);
				mScript.mBody.execute(exec);
				// A body that ends without a return statement yields an empty ScriptData.
				return new ScriptData();
			} catch (ReturnException ex) {
				// A return inside the body unwinds to here with the value it carries.
				return ex.mReturnValue;
			} finally {
				ExecutionContext.popContext();
			}
		}
	}

	/**
	 * Finds an entity of a table from an identifier given as a LONG or as a STRING of digits ("42"
	 * parses to 42); any other type or a non-numeric string raises SyntaxException.
	 */
	ScriptData computeValueTable(ScriptData dataLeft, ScriptData dataRight) throws Exception {
		long idEntity;
		if (dataRight.getType() == ScriptType.STRING) {
			try {
				idEntity = Long.parseLong(dataRight.getValueString());
			} catch (Exception ex) {
				throw new SyntaxException(String.format("A long was expected instead of <%s> as identifier for entity", dataRight.getValueString()));
			}
		} else if (dataRight.getType() == ScriptType.LONG) {
			idEntity = dataRight.getValueLong();
		} else {
			throw new SyntaxException("A long was expected as identifier for entity");
		}
		ScriptData result;
		// For a conceptual table, the entity is fetched from the root table of its meta-entity and
		// then wrapped with the conceptual table; otherwise the left value is taken as a physical
		// table.
		if (dataLeft.getType() == ScriptType.CONCEPTUAL_TABLE) {
			ConceptualModel.ConceptualTable cTable = dataLeft.getValueConceptualTable();
			Model.Table table = cTable.getMetaEntity().getRootTable();
			ScriptData data = mScriptContext.getEntity(table, idEntity);
			Entity entity = (Entity) data.getValue();
			ConceptualModel.ConceptualEntity cEntity = new ConceptualModel.ConceptualEntity(cTable, entity);
			result = new ScriptData(cEntity);
		} else {
			Model.Table table = dataLeft.getValueTable();
			result = mScriptContext.getEntity(table, idEntity);
		}
		return result;
	}

	/**
	 * For a conceptual entity, the column is resolved on its conceptual table and the write goes
	 * to the attribute entity that holds that column, through its physical column. The value is
	 * cast to the type matching the column, so a LONG written to a FLOAT column is stored as a
	 * double.
	 */
	void setEntityValue(ScriptData data, String columnName, ScriptData value) throws Exception {
		Entity tt;
		Model.Column col;
		ConceptualModel.ConceptualColumn ccol = null;
		boolean isConceptual = data.getType() == ScriptType.CONCEPTUAL_ENTITY;
		tt = null;
		col = null;
		if (isConceptual) {
			ConceptualModel.ConceptualEntity cEntity = data.getValueConceptualEntity();
			ccol = cEntity.getTable().tryGetColumn(columnName);
			if (ccol != null) {
				tt = cEntity.getAttributeEntity(ccol);
				col = ccol.getPhysicalColumn();
			}
		} else {
			tt = (Entity) data.getValue();
			if (tt != null)
				col = tt.getTable().tryGetColumn(columnName);
		}
		// Happens when the value holds no entity, or the conceptual column name is unknown.
		if (tt == null) {
			throw new ZException(Messages.getString("Interpretor.11")); //$NON-NLS-1$
		}
		if (col == null) {
			throw new ZException(Messages.getString("Interpretor.12")); //$NON-NLS-1$
		}
		int idAttr = col.getIndex();
		switch (col.getValueType()) {
		case BOOL:
			tt.setBoolAttribute(idAttr, cast(value,ScriptType.BOOLEAN).getValueBoolean());
			break;
		case LONG:
			tt.setLongAttribute(idAttr, cast(value,ScriptType.LONG).getValueLong());
			break;
		case MONEY:
			tt.setMoneyAttribute(idAttr, cast(value,ScriptType.MONEY).getValueMoney());
			break;
		case DATE:
		case DATE_TIME:
			tt.setDateTimeAttribute(idAttr, cast(value,ScriptType.DATE).getValueDate());
			break;
		case FLOAT:
			tt.setDoubleAttribute(idAttr, cast(value,ScriptType.DOUBLE).getValueDouble());
			break;
		case STRING:
		case WSTRING:
			tt.setStringAttribute(idAttr, cast(value,ScriptType.STRING).getValueString());
			break;
		case LINK:
			// A link write needs an entity value; a null entity raises VoidValueException or a
			// ZException, depending on mAcceptVoid.
			ScriptData entityVal = cast(value,ScriptType.EntityClass.TYPE);
			if (entityVal.getValue() == null)
			{
				if (mAcceptVoid)
					throw new VoidValueException();
				else
					throw new ZException(Messages.getString("Interpretor.13")); //$NON-NLS-1$
			}
			Entity linkDest = (Entity) entityVal.getValue();
			// For a conceptual entity the destination is viewed through the column's referenced
			// table, and the attribute entity for this column becomes the link target.
			if (isConceptual) {
				ConceptualModel.ConceptualEntity cLinkDest = new ConceptualModel.ConceptualEntity(ccol.getReferencedTable(), linkDest);
				Entity attr = cLinkDest.getAttributeEntity(ccol);
				tt.setLink(idAttr, attr);
			} else {
				tt.setLink(idAttr, linkDest);
			}
			break;
		default:
			throw new AssertionError();
		}
	}
	
	/**
	 * Reads a named column, resolving entity and column as setEntityValue does but also unwrapping
	 * one nested ScriptData. An unset attribute leads to a fresh lookup by table and id through
	 * the context; if it is still unset, an empty ScriptData is returned. Links become entity
	 * values, or conceptual entities when reading through a conceptual entity.
	 */
	ScriptData computeValueEntity(ScriptData data, String columnName) throws Exception {
		Entity tt;
		Model.Column col;
		ConceptualModel.ConceptualColumn ccol = null;
		boolean isConceptual = data.getType() == ScriptType.CONCEPTUAL_ENTITY;
		tt = null;
		col = null;
		if (isConceptual) {
			ConceptualModel.ConceptualEntity cEntity = data.getValueConceptualEntity();
			ccol = cEntity.getTable().tryGetColumn(columnName);
			if (ccol != null) {
				tt = cEntity.getAttributeEntity(ccol);
				col = ccol.getPhysicalColumn();
			}
		} else
		{
			if (data.getValue() instanceof ScriptData)
				tt = (Entity) ((ScriptData)data.getValue()).getValue();
			else
				tt = (Entity) data.getValue();
			if (tt != null)
				col = tt.getTable().tryGetColumn(columnName);
		}
		if (tt == null) {
			if (mAcceptVoid)
				throw new VoidValueException();
			else
				throw new ZException(Messages.getString("Interpretor.14")); //$NON-NLS-1$
		}
		// Expected only for a conceptual column with no physical column: the attribute entity
		// itself is returned, viewed through the column's referenced table.
		if (col == null) {
			assert isConceptual;
			ConceptualModel.ConceptualEntity result = new ConceptualModel.ConceptualEntity(ccol.getReferencedTable(), tt);
			return new ScriptData(result);
		}
		
		int idAttr = col.getIndex();
		ScriptData result;
		// The held entity may not carry every attribute, so the context's copy of the same id is
		// tried before giving up.
		if (!tt.attributeIsSet(idAttr)) {
			ScriptData realEntity = mScriptContext.getEntity(tt.getTable(),tt.getId());
			if (realEntity != null)
				tt = (Entity) realEntity.getValue();
			if (!tt.attributeIsSet(idAttr))
				return new ScriptData();
		}
		
		switch (col.getValueType()) {
		case BOOL:
			result = new ScriptData(tt.getBoolAttribute(idAttr));
			break;
		case LONG:
			result = new ScriptData(tt.getLongAttribute(idAttr));
			break;
		case FLOAT:
			result = new ScriptData(tt.getDoubleAttribute(idAttr));
			break;
		case MONEY:
			result = new ScriptData(tt.getMoneyAttribute(idAttr));
			break;
		case DATE:
		case DATE_TIME:
			result = new ScriptData(tt.getDateAttribute(idAttr));
			break;
		case STRING:
		case WSTRING:
			result = new ScriptData(tt.getStringAttribute(idAttr));
			break;
		case LINK:
			// A null destination raises VoidValueException or a ZException, depending on
			// mAcceptVoid.
			Entity linkDest = tt.derefLink(idAttr);
			if (linkDest == null) { 
				if (mAcceptVoid) 
					throw new VoidValueException();
				else
					throw new ZException(Messages.getString("Interpretor.15")); //$NON-NLS-1$
			}
			if (isConceptual) {
				ConceptualModel.ConceptualEntity cLinkDest = new ConceptualModel.ConceptualEntity(ccol.getReferencedTable(), linkDest);
				result = new ScriptData(cLinkDest);
			} else {
				result = new ScriptData(ScriptType.EntityClass.TYPE, linkDest);
			}
			break;
		default:
			throw new AssertionError();
		}
		return result;
	}

	/**
	 * Builds a back-link value from the entity and a LINK column of another table pointing at the
	 * entity's table; a null modelName means the entity's own model. Checks run in order model,
	 * table, column, column type, target table, and each failure raises SyntaxException; cast
	 * later expands the result into a table.
	 */
	ScriptData computeValueBackLink(ScriptData data, String modelName, String tableName, String columnName) throws Exception {
		if (data.getValue() instanceof ScriptData)
			data = (ScriptData) data.getValue();
		
		if (data.getType() == ScriptType.CONCEPTUAL_ENTITY)
			return computeValueConceptualBackLink(data,modelName,tableName,columnName);
		
		Entity dataEntity = (Entity) data.getValue();
		Model model = modelName == null ? dataEntity.getTable().getModel() : Model.getModel(modelName);
		if (model == null)
			throw new SyntaxException(String.format("<%s> is not a known model",modelName));
		Model.Table table = model.getTable(tableName);
		if (table == null)
			throw new SyntaxException(String.format("<%s> is not a known table",tableName));
		Model.Column column = table.tryGetColumn(columnName);
		if (column == null)
			throw new SyntaxException(String.format("<%s> is not a known column",columnName));
		if (column.getValueType() != ValueType.LINK)
			throw new SyntaxException(String.format("<%s> was expected to be a LINK column",columnName));
		if (column.getLinkTargetTable() != dataEntity.getTable())
			throw new SyntaxException(String.format("Column <%s> does not refer to the right table",columnName));
		ScriptData result = new ScriptData(dataEntity, column);
		return result;
	}

	/**
	 * A column without a physical column skips the LINK type check; its referenced table must
	 * still be the entity's conceptual table.
	 */
	private ScriptData computeValueConceptualBackLink(ScriptData data,
			String modelName, String tableName, String columnName) throws Exception {
		assert data.getType() == ScriptType.CONCEPTUAL_ENTITY;
		ConceptualModel.ConceptualEntity dataEntity = data.getValueConceptualEntity();
		ConceptualModel model = modelName == null ? dataEntity.getTable().getModel() : ConceptualModel.getModel(modelName);
		if (model == null)
			throw new SyntaxException(String.format("<%s> is not a known model",modelName));
		ConceptualModel.ConceptualTable table = model.getTable(tableName);
		if (table == null)
			throw new SyntaxException(String.format("<%s> is not a known table",tableName));
		ConceptualModel.ConceptualColumn column = table.tryGetColumn(columnName);
		if (column == null)
			throw new SyntaxException(String.format("<%s> is not a known column",columnName));
		
		Model.Column phColumn = column.getPhysicalColumn();
		if (phColumn != null && phColumn.getValueType() != ValueType.LINK)
			throw new SyntaxException(String.format("<%s> was expected to be a LINK column",columnName));
		if (column.getReferencedTable() != dataEntity.getTable())
			throw new SyntaxException(String.format("Column <%s> does not refer to the right table",columnName));
		ScriptData result = new ScriptData(dataEntity, column);
		return result;
	}
	
	/**
	 * Carries a return value out of a function body, through the call stack, to
	 * ScriptFunction.execute.
	 */
	static class ReturnException extends ZException {
		private static final long serialVersionUID = 4066378615132565065L;
		ScriptData mReturnValue;
		
		public ReturnException(String message, ScriptData value) {
			super(message,"",false); //$NON-NLS-1$
			mReturnValue = value;
		}
	}
	
	/**
	 * Raised for run-time failures such as an unknown class, an impossible cast or an invalid
	 * assignment target.
	 */
	public static class ExecutionException extends ZException {
		private static final long serialVersionUID = 8898158688741462647L;

		public ExecutionException(String message) {
			super(message);
		}
	}
	
	/**
	 * Signals a missing value; computeValue is the only place here that catches it.
	 */
	private static class VoidValueException extends ZException {
		private static final long serialVersionUID = 1111029071631448070L;

		public VoidValueException() {
			super(false);
		}
	}
}
