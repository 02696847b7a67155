/*
 * Represents a parsed script as a tree of nodes and runs it by walking that tree. Instruction
 * nodes run through execute, value nodes produce a ScriptData through computeValue, and
 * declaration nodes reject both. Every node reads and writes the interpretor's script context,
 * which keeps a stack of variable scopes plus the current class and self value. Blocks, loops and
 * references push onto that stack and pop in finally clauses, so the stack stays balanced when an
 * exception unwinds. A RETURN travels up as a ReturnException that carries its value.
 */
package gallenex.zdek.script;

import java.util.LinkedList;
import java.util.Vector;

import gallenex.zdek.ZDek;
import gallenex.zdek.ZException;

public class SyntaxTree
{
	// ---------------------------------------------------------
	/** Get the value from a condition node, throw an exception if
	that value is not a boolean.*/
	
	private static boolean getConditionValue(Node node, Interpretor interpretor, String keyword) throws Exception
	{
		// The node is evaluated first, so an exception from the condition expression comes out
		// before the type check. The keyword appears only in the error text, so a failing ELSIF
		// reads "Condition for ELSIF is not boolean".
		ScriptData data = node.computeValue(interpretor);
		if( data.getType() != ScriptType.BOOLEAN )
		{
			throw new Interpretor.ExecutionException(String.format("Condition for %s is not boolean", keyword));
		}
		return data.getValueBoolean();
	}
	
	// ---------------------------------------------------------
	
	private static Iterable<?> getIterableLoopValue(Node node, Interpretor interpretor, NodeVariableDeclaration variable) throws Exception
	{
		// Turns the loop expression's value into a Java Iterable. As a side effect it writes the
		// loop variable declaration's mType, which NodeForEach then uses to wrap each element.
		// Because the field is written, the type chosen on the latest run stays on that
		// declaration node.
		ScriptData data = node.computeValue(interpretor);
		Object value = null;
		
		switch( data.getType().mTypeTag )
		{
			case BACK_LINK:
			{
				// Back links are read from the entity by the column's back-link index, and every
				// element is typed as an entity.
				ScriptData.BackLink backLinkData = (ScriptData.BackLink)( data.getValue() );
				value = backLinkData.mEntity.getBackLink(backLinkData.mBackLinkColumn.getBackLinkIndex());
				// Set the variable type because it cannot be determined by the compiler.
				variable.mType = ScriptType.EntityClass.TYPE;
				break;
			}
			case CONCEPTUAL_BACK_LINK:
			{
				ScriptData.ConceptualBackLink backLinkData = (ScriptData.ConceptualBackLink)( data.getValue() );
				// Conceptual back links are looked up with the column object itself rather than an
				// index.
				value = backLinkData.mEntity.getBackLink(backLinkData.mBackLinkColumn);
				// Set the variable type because it cannot be determined by the compiler.
				variable.mType = ScriptType.CONCEPTUAL_ENTITY;
				break;
			}
			// Any object type starts with the plain object element type. Object tables and
			// expandable tables are copied into a new list in which ScriptData elements are
			// unwrapped to their raw values, and other elements are kept as they are.
			case OBJECT:
				variable.mType = ScriptType.ObjectClass.TYPE;
				LinkedList<Object> list = new LinkedList<Object>();
				if( data.getType() == ScriptType.ObjectTableClass.TYPE )
				{
					Object[] objectList = (Object[])(((Object[])data.getValue()));
					for( int i=0; i< objectList.length; ++i )
					{
						if( objectList[i] instanceof ScriptData )
						{
							list.addLast(((ScriptData)objectList[i]).getValue());
						}
						else
						{
							list.addLast(objectList[i]);
						}
					}
					// The element type comes from the first element only. For example, if element
					// 0 is a ScriptData of type STRING, every iteration value is wrapped as
					// STRING, whatever the later elements hold. The length check keeps an empty
					// table at zero iterations with the object type.
					if( objectList.length > 0 && objectList[0] instanceof ScriptData && !((ScriptData)objectList[0]).getType().equals(ScriptType.ObjectClass.TYPE) )
					{
						variable.mType = ((ScriptData)objectList[0]).getType(); 
					}
					value = list;
				}
				else if( data.getType() == ScriptType.ExpendableObjectTableClass.TYPE )
				{
					// This follows the same unwrapping as the object-table branch, but reads
					// through Vector.get.
					Vector<?> vectorList = (Vector<?>)((Vector<?>)data.getValue());
					for( int i=0; i<vectorList.size(); ++i )
					{
						if( vectorList.get(i) instanceof ScriptData )
						{
							list.addLast(((ScriptData)vectorList.get(i)).getValue());
						}
						else
						{
							list.addLast(vectorList.get(i));
						}
					}
					// Set the variable type because it cannot be determined by the compiler.
					if( !vectorList.isEmpty() && vectorList.get(0) instanceof ScriptData && !((ScriptData)vectorList.get(0)).getType().equals(ScriptType.ObjectClass.TYPE) )
					{
						variable.mType = ((ScriptData)vectorList.get(0)).getType(); 
					}
					value = list;
				}
				else
				{
					// Any other object value is passed on raw and must already be Iterable.
					value = data.getValue();
				}
				break;
			default: 
				// For non-object, non-back-link tags, mType is left as the compiler declared it.
				value = data.getValue();
				break;
		}
		// A null value also fails this instanceof test, so a null or non-iterable value ends the
		// loop with an ExecutionException before any iteration runs.
		if( !(value instanceof Iterable) )
		{
			throw new Interpretor.ExecutionException(ZDek.format("The object in the ForEach loop is not Iterable"));
		}
		return (Iterable<?>)value;
	}
	
	// *********************************************************
	// SYNTAX NODES CLASSES
	// *********************************************************
	
	public abstract static class Node
	{
		/**
		 * These are tags grouped by role. BLOCK is listed under instructions, and NodeClass is
		 * tagged CLASS but is a declaration node, so the tag alone does not tell whether a node
		 * executes or yields a value.
		 */
		public enum Type
		{
			// Declaration
			PACKAGE,
			IMPORT,
			USE,
			// Values
			EXPRESSION_ROOT,
			CONSTANT,
			CLASS,
			VARIABLE,
			TABLE_ACCESS,
			ENTITY_ACCESS,
			BACK_LINK,
			OPERATOR,
			FUNCTION_CALL,
			REFERENCE,
			CALL,
			// Instructions
			SET,
			BLOCK, // Is also an InstructionNode
			IF,
			WHILE,
			FOREACH,
			// Block declaration
			FUNCTION_DECLARATION,
			VARIABLE_DECLARATION,
			PARAMETER,
			RETURN,
			THROW,
			CAST,
			DOWNCAST
		}
		
		public final Type mType;
		
		public Node(Type type)
		{
			mType = type;
		}
		
		/**
		 * Each concrete category implements only one of these two methods. The base classes below
		 * make the other one final and throwing.
		 */
		abstract void execute(Interpretor interpretor) throws Exception;
		
		abstract ScriptData computeValue(Interpretor interpretor) throws Exception;
	}
	
	public abstract static class DeclarationNode extends Node
	{
		public DeclarationNode(Type type)
		{
			super(type);
		}
		
		/**
		 * Declarations are metadata for the compiler and interpreter, so both entry points are
		 * final and always throw.
		 */
		@Override
		final void execute(Interpretor interpretor) throws Exception
		{
			throw new Interpretor.ExecutionException("Cannot execute a declaration");
		}
		
		@Override
		final ScriptData computeValue(Interpretor interpretor) throws Exception
		{
			throw new Interpretor.ExecutionException("Declaration has no value");
		}
	}
	
	public abstract static class InstructionNode extends Node
	{
		public InstructionNode(Type type)
		{
			super(type);
		}
		
		/**
		 * Because this is final, no instruction can be used where a value is expected. Doing so
		 * fails at run time with this message.
		 */
		@Override
		final ScriptData computeValue(Interpretor interpretor) throws Exception
		{
			throw new Interpretor.ExecutionException("Instruction has no value");
		}
	}
	
	public abstract static class ValueNode extends Node
	{
		public ValueNode(Type type)
		{
			super(type);
		}
		
		/**
		 * A value used as a statement has to be wrapped in NodeCall, which evaluates it and
		 * discards the result.
		 */
		@Override
		final void execute(Interpretor interpretor) throws Exception
		{
			throw new Interpretor.ExecutionException("Cannot execute a value");
		}
		
		/**
		 * This is the static type worked out from the tree without running it. For some nodes it
		 * can differ from the type of the ScriptData that computeValue returns at run time.
		 */
		public abstract ScriptType getType();
	}
	
	// *********************************************************
	// DECLARATIONS
	// *********************************************************
	
	public static class NodePackage extends DeclarationNode
	{
		String mPackageName;
		
		public NodePackage(String packageName)
		{
			super(Node.Type.PACKAGE);
			mPackageName = packageName;
		}
		
		public String getPackageName()
		{
			return mPackageName;
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeImport extends DeclarationNode
	{
		String mScriptName;
		
		public NodeImport(String scriptName)
		{
			super(Node.Type.IMPORT);
			mScriptName = scriptName;
		}
		
		public String getScriptName()
		{
			return mScriptName;
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeUse extends DeclarationNode
	{
		String mScriptName;
		
		public NodeUse(String scriptName)
		{
			super(Node.Type.USE);
			mScriptName = scriptName;
		}
		
		public String getScriptName()
		{
			return mScriptName;
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeFunctionDeclaration extends DeclarationNode
	{
		String mName;
		LinkedList<NodeParameter> mParameterList;
		ScriptType mReturnType;
		Node mBody;
		
		public NodeFunctionDeclaration(String name, LinkedList<NodeParameter> parameterList, ScriptType returnType)
		{
			super(Node.Type.FUNCTION_DECLARATION);
			mName = name;
			mParameterList = parameterList;
			mReturnType = returnType;
			// The body is attached later through setBody, so until then a declaration has a null
			// body.
			mBody = null;
		}
		
		void setBody(Node body)
		{
			mBody = body;
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeParameter extends DeclarationNode
	{
		String mName;
		ScriptType mType;
		
		public NodeParameter(String name, ScriptType type)
		{
			super(Node.Type.PARAMETER);
			mName = name;
			mType = type;
		}
	}
	
	// *********************************************************
	// INSTRUCTIONS
	// *********************************************************
	
	public static class NodeVariableDeclaration extends InstructionNode
	{
		String mName;
		ScriptType mType;
		Node mInitialValue;
		
		public NodeVariableDeclaration(String name, ScriptType type, Node initialValue)
		{
			super(Node.Type.VARIABLE_DECLARATION);
			mName = name;
			mType = type;
			mInitialValue = initialValue;
		}
		
		@Override
		void execute(Interpretor interpretor) throws Exception
		{
			// (1) Declare the variable.
			interpretor.mScriptContext.initializeVariable(mName, mType);
			// (2) Initialize its value.
			if( mInitialValue != null )
			{
				ScriptData data = mInitialValue.computeValue(interpretor);
				// A NONE result is replaced by a null of the declared type. This keeps the stored
				// value's type equal to the declaration rather than NONE.
				if( data.getType() == ScriptType.NONE )
				{
					// If no value were given for this variable, set it to null.
					data = new ScriptData(mType, null);
				}
				
				interpretor.mScriptContext.setVariableValue(mName, data);
			}
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeBlock extends InstructionNode
	{
		LinkedList<Node> mInstructions;
		
		public NodeBlock()
		{
			super(Node.Type.BLOCK);
			mInstructions = new LinkedList<Node>();
		}
		
		public void addInstruction(Node instruction)
		{
			mInstructions.addLast(instruction);
		}
		
		public Iterable<Node> getInstructions()
		{
			return mInstructions;
		}

		@Override
		void execute(Interpretor interpretor) throws Exception
		{
			// A fresh scope is pushed on every run, so variables declared inside the block
			// disappear when it ends. The finally pops the scope even when an ExecutionException
			// or ReturnException passes through, keeping the context stack balanced.
			interpretor.mScriptContext.pushContext(new ScriptContext.BasicContext());
			try
			{
				for(Node node : mInstructions)
				{
					node.execute(interpretor);
				}
			}
			finally
			{
				interpretor.mScriptContext.popContext();
			}
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeIf extends InstructionNode
	{
		Node mCondition;
		Node mIfBlock;
		LinkedList<NodeIf> mElseIfList;
		Node mElseBlock;
		
		public NodeIf(Node condition, Node block)
		{
			super(Node.Type.IF);
			mCondition = condition;
			mIfBlock = block;
			mElseIfList = new LinkedList<NodeIf>();
			mElseBlock = null;
		}
		
		public void addElseIf(NodeIf elseIfNode)
		{
			mElseIfList.addLast(elseIfNode);
		}
		
		public void setElseBlock(Node block)
		{
			mElseBlock = block;
		}
		
		public Node getCondition()
		{
			return mCondition;
		}
		
		public Node getIfBlock()
		{
			return mIfBlock;
		}
		
		public Iterable<NodeIf> getElseIfList()
		{
			return mElseIfList;
		}
		
		public Node getElseBlock()
		{
			return mElseBlock;
		}
		
		@Override
		void execute(Interpretor interpretor) throws Exception
		{
			// Conditions are tried in order and the first true one wins. For IF false, ELSIF true,
			// ELSIF x, the second branch runs and x is never evaluated.
			boolean conditionValue = getConditionValue(mCondition, interpretor, "IF");
			if( conditionValue == true )
			{
				mIfBlock.execute(interpretor);
				return;
			}
			
			for(NodeIf elseIfNode : mElseIfList)
			{
				// Only each else-if node's condition and block are used; its own else-if list and
				// else block are ignored. A non-boolean ELSIF condition throws only if every
				// earlier condition was false.
				conditionValue = getConditionValue(elseIfNode.mCondition, interpretor, "ELSIF");
				if( conditionValue == true )
				{
					elseIfNode.mIfBlock.execute(interpretor);
					return;
				}
			}
			
			if( mElseBlock != null )
			{
				mElseBlock.execute(interpretor);
			}
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeWhile extends InstructionNode
	{
		boolean mIsDoWhile;
		Node mCondition;
		Node mBlock;
		
		public NodeWhile(boolean isDoWhile, Node condition, Node block)
		{
			super(Node.Type.WHILE);
			mIsDoWhile = isDoWhile;
			mCondition = condition;
			mBlock = block;
		}
		
		@Override
		void execute(Interpretor interpretor) throws Exception
		{
			// A do-while runs the body once before the first check. The plain form may run it zero
			// times. Either way the condition is re-evaluated and type-checked on every iteration,
			// and no scope is pushed here, so any per-iteration scope comes from the body itself.
			if( mIsDoWhile == true )
			{
				do
				{
					mBlock.execute(interpretor);
				}
				while( getConditionValue(mCondition, interpretor, "WHILE") == true );
			}
			else
			{
				while( getConditionValue(mCondition, interpretor, "WHILE") == true )
				{
					mBlock.execute(interpretor);
				}
			}
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeForEach extends InstructionNode
	{
		NodeVariableDeclaration mVariable;
		Node mExpression;
		Node mBlock;
		
		public NodeForEach(NodeVariableDeclaration variable, Node expression, Node block)
		{
			super(Node.Type.FOREACH);
			mVariable = variable;
			mExpression = expression;
			mBlock = block;
		}
		
		@Override
		void execute(Interpretor interpretor) throws Exception
		{
			// The expression is evaluated before the loop scope is pushed, so it resolves names in
			// the enclosing scope. It also has to run first because it sets mVariable.mType, which
			// is read on the next lines.
			Iterable<?> iterable = getIterableLoopValue(mExpression, interpretor, mVariable);
			
			// A single scope serves the whole loop. The loop variable is auto-declared on the
			// first assignment and overwritten on each later iteration, and it is dropped by the
			// pop in finally.
			interpretor.getExecutionContext().pushContext(new ScriptContext.BasicContext());
			try
			{
				for(Object value : iterable)
				{
					// Each element is wrapped with the element type chosen by
					// getIterableLoopValue. For a back link, that is the entity type.
					ScriptData data = new ScriptData(mVariable.mType, value);
					interpretor.getExecutionContext().setVariableValueWithAutoDeclaration(mVariable.mName, data);
					mBlock.execute(interpretor);
				}
			}
			finally
			{
				interpretor.getExecutionContext().popContext();
			}
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeSet extends InstructionNode
	{
		NodeVariable mVariable;
		Node mValue;
		
		public NodeSet(NodeVariable variable, Node value)
		{
			super(Node.Type.SET);
			mVariable = variable;
			mValue = value;
		}
		
		@Override
		void execute(Interpretor interpretor) throws Exception
		{
			ScriptData data = mValue.computeValue(interpretor);
			// As in a declaration, a NONE result becomes a null typed with the target variable's
			// declared type. The assignment is made by name, so it reaches whichever scope the
			// context resolves that name in.
			if( data.getType() == ScriptType.NONE )
			{
				// If no value were given, set the variable to null.
				data = new ScriptData(mVariable.mVariableDeclaration.mType, null);
			}
			interpretor.mScriptContext.setVariableValue(mVariable.mVariableDeclaration.mName, data);
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeReturn extends InstructionNode
	{
		Node mReturnValue;
		
		public NodeReturn(Node returnValue)
		{
			super(Node.Type.RETURN);
			mReturnValue = returnValue;
		}
		
		@Override
		void execute(Interpretor interpretor) throws Exception
		{
			ScriptData data = mReturnValue.computeValue(interpretor);
			// The value travels up inside the exception. On its way, every enclosing block and
			// loop pops its scope in its finally clause. The message applies only when no caller
			// catches it.
			throw new Interpretor.ReturnException("A RETURN instruction was executed outside the scope of a function", data);
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeThrow extends InstructionNode
	{
		Node mException;
		
		public NodeThrow(Node exception)
		{
			super(Node.Type.THROW);
			mException = exception;
		}
		
		@Override
		void execute(Interpretor interpretor) throws Exception
		{
			ScriptData data = mException.computeValue(interpretor);
			// With assertions disabled, a value that is not a ZException fails at the cast below
			// with a ClassCastException. Only the exception's message is carried into the
			// ExecutionException.
			assert( data.getValue() instanceof ZException );
			ZException exceptionData = (ZException)( data.getValue() );
			throw new Interpretor.ExecutionException(exceptionData.getMessage());
		}
	}
	
	// *********************************************************
	// VALUE
	// *********************************************************
	
	public static class NodeExpressionRoot extends ValueNode
	{
		boolean mAcceptVoid;
		ValueNode mExpression;
		
		public NodeExpressionRoot()
		{
			super(Node.Type.EXPRESSION_ROOT);
			mAcceptVoid = false;
		}
		
		@Override
		ScriptData computeValue(Interpretor interpretor) throws Exception
		{
			// This sets the interpretor's shared void-acceptance flag before evaluating, and the
			// flag stays set afterwards. mExpression is not set by the constructor, so it must be
			// assigned before this node is evaluated or typed.
			interpretor.mAcceptVoid = mAcceptVoid;
			return mExpression.computeValue(interpretor);
		}
		
		@Override
		public ScriptType getType()
		{
			return mExpression.getType();
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeConstant extends ValueNode
	{
		ScriptData mValue;
		
		public NodeConstant(ScriptData value)
		{
			super(Node.Type.CONSTANT);
			mValue = value;
		}
		
		@Override
		ScriptData computeValue(Interpretor interpretor) throws Exception
		{
			// The same ScriptData instance is returned on every evaluation.
			return mValue;
		}
		
		@Override
		public ScriptType getType()
		{
			return mValue.getType();
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeClass extends DeclarationNode
	{
		String mName;
		
		public NodeClass(String className)
		{
			super(Node.Type.CLASS);
			mName = className;
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeVariable extends ValueNode
	{
		ScriptDeclaration.VariableDeclaration mVariableDeclaration;
		
		public NodeVariable(ScriptDeclaration.VariableDeclaration variableDeclaration)
		{
			super(Node.Type.VARIABLE);
			mVariableDeclaration = variableDeclaration;
		}
		
		@Override
		ScriptData computeValue(Interpretor interpretor) throws Exception
		{
			// The value is found by name in the current context stack when this runs, not through
			// the bound declaration object. The declaration supplies only the name and the static
			// type.
			return interpretor.mScriptContext.getVariableValue(mVariableDeclaration.mName);
		}
		
		@Override
		public ScriptType getType()
		{
			return mVariableDeclaration.mType;
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeReference extends ValueNode
	{
		ValueNode mLeftValue;
		ValueNode mRightValue;
		
		public NodeReference(ValueNode leftValue, ValueNode rightValue)
		{
			super(Node.Type.REFERENCE);
			mLeftValue = leftValue;
			mRightValue = rightValue;
		}
		
		@Override
		public ScriptType getType()
		{
			return mRightValue.getType();
		}
		
		@Override
		ScriptData computeValue(Interpretor interpretor) throws Exception
		{
			// The left side decides the scope for the right side. A CLASS-typed value makes a
			// static access with no self. An OBJECT-typed value pushes the class's object
			// declaration context and makes the left value self. For example, for obj.f the call
			// to f runs with self equal to obj's value.
			ScriptData leftValue = mLeftValue.computeValue(interpretor);
			ScriptType type = leftValue.getType();
			assert( type.mTypeTag == ScriptType.Tag.OBJECT || type.mTypeTag == ScriptType.Tag.CLASS );
			ScriptDeclaration.ClassImplementation classImplementation = leftValue.getType().mClass;
			boolean isStatic = (type.mTypeTag == ScriptType.Tag.CLASS);
			
			// Save states to restore after evaluating the new scope
			ScriptData selfValue = interpretor.mScriptContext.getSelfValue();
			
			interpretor.mScriptContext.pushClass(classImplementation);
			if( isStatic == true )
			{
				interpretor.mScriptContext.setSelfValue(null);
			}
			else
			{
				interpretor.mScriptContext.pushContext(classImplementation.getObjectDeclarationContext());
				interpretor.mScriptContext.setSelfValue(leftValue);
			}
			try
			{
				return mRightValue.computeValue(interpretor);
			}
			finally
			{
				// Cleanup mirrors setup in reverse. The object context is popped only if it was
				// pushed, then the class is popped, then the saved self is restored, even when the
				// right side throws.
				if( isStatic == false )
				{
					interpretor.mScriptContext.popContext();
				}
				interpretor.mScriptContext.popClass();
				interpretor.mScriptContext.setSelfValue(selfValue);
			}
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeFunctionCall extends ValueNode
	{
		ScriptDeclaration.FunctionDeclaration mFunction;
		LinkedList<ValueNode> mParameters;
		
		public NodeFunctionCall(ScriptDeclaration.FunctionDeclaration function, LinkedList<ValueNode> parameters)
		{
			super(Node.Type.FUNCTION_CALL);
			mFunction = function;
			mParameters = parameters;
		}
		
		@Override
		public ScriptType getType()
		{
			return mFunction.mReturnType;
		}
		
		@Override
		ScriptData computeValue(Interpretor interpretor) throws Exception
		{
			// The function is dispatched by name, and the parameter nodes are handed over
			// unevaluated, so argument evaluation is left to Interpretor.execute.
			return interpretor.execute(mFunction.mName, mParameters);
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeOperator extends ValueNode
	{
		ScriptDeclaration.FunctionDeclaration mOperator;
		ValueNode[] mParameters;
		
		public NodeOperator(ScriptDeclaration.FunctionDeclaration operator, ValueNode[] parameters)
		{
			super(Node.Type.OPERATOR);
			mOperator = operator;
			mParameters = parameters;
		}
		
		@Override
		public ScriptType getType()
		{
			ScriptType type;
			
			// For "=", the declared return type of the operator is ignored, and the node takes the
			// static type of its first operand. For example, assigning into a STRING variable
			// gives the expression type STRING.
			if( mOperator.mName.equals("=") )
			{
				// Special case. The "=" operator always returns the left value.
				type = mParameters[0].getType();
			}
			else
			{
				type = mOperator.mReturnType;
			}
			
			return type;
		}
		
		@Override
		ScriptData computeValue(Interpretor interpretor) throws Exception
		{
			// Unlike NodeFunctionCall, this passes the declaration object and the operand array
			// rather than a name and a list.
			return interpretor.execute(mOperator, mParameters);
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeCall extends InstructionNode
	{
		Node mExpression;
		
		public NodeCall(Node expression)
		{
			super(Node.Type.CALL);
			mExpression = expression;
		}
		
		@Override
		void execute(Interpretor interpretor) throws Exception
		{
			// The computed value is discarded. This lets value expressions such as function calls
			// stand as statements.
			mExpression.computeValue(interpretor);
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeTableAccess extends ValueNode
	{
		ValueNode mTable;
		ValueNode mEntityId;
		
		public NodeTableAccess(ValueNode table, ValueNode entityId)
		{
			super(Node.Type.TABLE_ACCESS);
			mTable = table;
			mEntityId = entityId;
		}
		
		@Override
		public ScriptType getType()
		{
			// The static type depends only on the table node's static type: conceptual tables give
			// conceptual entities, and all other tables give ordinary entities.
			return (mTable.getType() == ScriptType.CONCEPTUAL_TABLE) ? ScriptType.CONCEPTUAL_ENTITY : ScriptType.EntityClass.TYPE;
		}
		
		@Override
		ScriptData computeValue(Interpretor interpretor) throws Exception
		{
			// Java evaluates arguments left to right, so the table is computed before the entity
			// id. Both go through computeValueNoVoid.
			return interpretor.computeValueTable(interpretor.computeValueNoVoid(mTable), interpretor.computeValueNoVoid(mEntityId));
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeEntityAccess extends ValueNode
	{
		ValueNode mEntity;
		String mAttributeName;
		
		public NodeEntityAccess(ValueNode entity, String attributeName)
		{
			super(Node.Type.ENTITY_ACCESS);
			mEntity = entity;
			mAttributeName = attributeName;
		}
		
		@Override
		public ScriptType getType()
		{
			// The static type is always STRING, whatever the attribute's actual value type is.
			return ScriptType.STRING;
		}
		
		@Override
		ScriptData computeValue(Interpretor interpretor) throws Exception
		{
			return interpretor.computeValueEntity(interpretor.computeValueNoVoid(mEntity), mAttributeName);
		}
		
		// Specialization since the object is necessary to update the value.
		void setValue(Interpretor interpretor, ScriptData value) throws Exception
		{
			// The entity must be a NodeVariable
			NodeVariable varNode = (NodeVariable)mEntity;
			interpretor.setEntityValue(interpretor.getExecutionContext().getVariable(varNode.mVariableDeclaration.mName).getValue(), mAttributeName, value);
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeBackLink extends ValueNode
	{
		ValueNode mEntity;
		String mModelName;
		String mTableName;
		String mColumnName;
		
		public NodeBackLink(ValueNode entity, String modelName, String tableName, String columnName)
		{
			super(Node.Type.BACK_LINK);
			mEntity = entity;
			mModelName = modelName;
			mTableName = tableName;
			mColumnName = columnName;
		}
		
		@Override
		public ScriptType getType()
		{
			// The static type is reported as STRING, even though the runtime value goes through
			// computeValueBackLink and can be used as a loop source by getIterableLoopValue.
			return ScriptType.STRING;
		}
		
		@Override
		ScriptData computeValue(Interpretor interpretor) throws Exception
		{
			return interpretor.computeValueBackLink(interpretor.computeValueNoVoid(mEntity), mModelName, mTableName, mColumnName);
		}
	}
	
	// ---------------------------------------------------------
	
	public static class NodeCast extends ValueNode
	{
		Node mExpression;
		ScriptType mCastType;
		
		public NodeCast(Node expression, ScriptType castType)
		{
			super(Node.Type.CAST);
			mExpression = expression;
			mCastType = castType;
		}
		
		@Override
		public ScriptType getType()
		{
			return mCastType;
		}
		
		@Override
		ScriptData computeValue(Interpretor interpretor) throws Exception
		{
			// The static type is the cast target, and the runtime conversion and its failure cases
			// are left to Interpretor.cast.
			return Interpretor.cast(mExpression.computeValue(interpretor), mCastType);
		}
	}
}
