/*
 * Turns script text into SyntaxTree nodes and records each declaration it meets in a
 * ScriptContext.Manager, so names, types and operator or function overloads are resolved while
 * parsing. An instruction is dispatched on its first word through a static keyword table. Failing
 * that, a few peeked tokens narrow the choice between variable declaration, assignment and
 * function definition; each remaining form is tried in turn, with reader marks rewinding after a
 * failure, before falling back to an expression statement. Expressions are built with an operand
 * stack and an operator stack, using a static operator table that also holds each operator's
 * runtime implementation.
 */
package gallenex.zdek.script;

import java.util.HashMap;
import java.util.LinkedList;

import gallenex.zdek.ZDek;
import gallenex.zdek.dbag.ConceptualModel;
import gallenex.zdek.dbag.ConceptualModel.ConceptualEntity;
import gallenex.zdek.dbag.ConceptualModel.ConceptualTable;
import gallenex.zdek.parser.AbstractReader.Position;
import gallenex.zdek.parser.Lexer;
import gallenex.zdek.parser.ReaderNotAutoCloseable;
import gallenex.zdek.parser.StringInputCharStream;
import gallenex.zdek.parser.SyntaxException;
import gallenex.zdek.script.Interpretor.ScriptFunction;
import gallenex.zdek.script.ScriptDeclaration.ClassImplementation;
import gallenex.zdek.script.ScriptDeclaration.FunctionDeclaration;
import gallenex.zdek.script.ScriptDeclaration.FunctionImplementation;
import gallenex.zdek.script.ScriptDeclaration.FunctionParameter;
import gallenex.zdek.script.ScriptDeclaration.ScriptClassImplementation;
import gallenex.zdek.script.ScriptDeclaration.VariableDeclaration;
import gallenex.zdek.script.SyntaxTree.Node;
import gallenex.zdek.script.SyntaxTree.NodeBackLink;
import gallenex.zdek.script.SyntaxTree.NodeCall;
import gallenex.zdek.script.SyntaxTree.NodeCast;
import gallenex.zdek.script.SyntaxTree.NodeClass;
import gallenex.zdek.script.SyntaxTree.NodeConstant;
import gallenex.zdek.script.SyntaxTree.NodeEntityAccess;
import gallenex.zdek.script.SyntaxTree.NodeExpressionRoot;
import gallenex.zdek.script.SyntaxTree.NodeForEach;
import gallenex.zdek.script.SyntaxTree.NodeFunctionCall;
import gallenex.zdek.script.SyntaxTree.NodeFunctionDeclaration;
import gallenex.zdek.script.SyntaxTree.NodeIf;
import gallenex.zdek.script.SyntaxTree.NodeImport;
import gallenex.zdek.script.SyntaxTree.NodeOperator;
import gallenex.zdek.script.SyntaxTree.NodePackage;
import gallenex.zdek.script.SyntaxTree.NodeParameter;
import gallenex.zdek.script.SyntaxTree.NodeReference;
import gallenex.zdek.script.SyntaxTree.NodeReturn;
import gallenex.zdek.script.SyntaxTree.NodeSet;
import gallenex.zdek.script.SyntaxTree.NodeTableAccess;
import gallenex.zdek.script.SyntaxTree.NodeThrow;
import gallenex.zdek.script.SyntaxTree.NodeUse;
import gallenex.zdek.script.SyntaxTree.NodeVariable;
import gallenex.zdek.script.SyntaxTree.NodeVariableDeclaration;
import gallenex.zdek.script.SyntaxTree.NodeWhile;
import gallenex.zdek.zql.Model;

/**
 * Every parse method shares the reader, lexer, work stack and function flag, so one instance
 * parses one input at a time. The context manager outlives each call, so declarations from one
 * parse stay visible in the next.
 */
public class ScriptParser {

	// =========================================================================
	private static class WorkStack {
		/**
		 * Holds one expression's pending state: operands waiting to be combined and operators
		 * waiting for their right side. A fresh instance is swapped in for each parenthesis,
		 * argument list and bracket index, so an inner expression never reduces operators that
		 * belong to the outer one.
		 */
		LinkedList<SyntaxTree.ValueNode>	mOperandStack	= new LinkedList<SyntaxTree.ValueNode>();
		LinkedList<Operator>				mOperatorStack	= new LinkedList<Operator>();
	}

	// =========================================================================
	private interface InstructionHandler {

		/**
		 * Called with the keyword already consumed and passed as oneToken; the handler reads the
		 * rest of the instruction from the parser's reader.
		 */
		SyntaxTree.Node parse(ScriptParser parser, String oneToken)
				throws Exception;

	}

	// =========================================================================
	static class Operator {
		/**
		 * UNARY entries are stored under their symbol plus 'U' and BINARY entries under the bare
		 * symbol, so '-' can be both; FUNCTION entries come from declareFunction and get no
		 * precedence.
		 */
		enum Arity {
			FUNCTION,
			UNARY,
			BINARY,
		}

		/**
		 * Higher binds tighter: 10 for unary operators, 7 for '*', '/', '%', 5 for '+', '-', 3 for
		 * '&', '|', '^' and 1 for comparisons; pushOperator compares these values.
		 */
		int											mPrecedence;
		Arity										mArity;
		String										mName;
		/**
		 * One FunctionDeclaration per combination of operand types, searched by
		 * ScriptContext.findFunction when the operator is reduced.
		 */
		LinkedList<FunctionDeclaration>	mOverloadedInstances = new LinkedList<FunctionDeclaration>();
	}

	/**
	 * Filled once by the static initializer below and only read after that; keys are operator
	 * symbols, unary symbols with 'U' appended, and function names.
	 */
	static HashMap<String, Operator>	smBasicOperatorTbl;
	static {
		ScriptType.ScriptClass objectClass = ScriptType.ObjectClass.CLASS; // forces loading of
																			// ObjectClass class
		smBasicOperatorTbl = new HashMap<String, Operator>();
		// double unary operators
		declareUnaryOperator("+", 10, ScriptType.DOUBLE, ScriptType.DOUBLE,
				new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						// Each implementation receives its operands already computed, in parameter
						// order; the assert checks the count that declareUnaryOperator gave the
						// declaration.
						assert operands.length == 1;
						return operands[0];
					}
				});
		// Negation of a double; getDouble would also accept a long operand and widen it.
		declareUnaryOperator("-", 10, ScriptType.DOUBLE, ScriptType.DOUBLE,
				new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 1;
						return new ScriptData(-getDouble(operands[0]));
					}
				});

		// long unary operations
		declareUnaryOperator("+", 10, ScriptType.LONG, ScriptType.LONG,
				new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 1;
						return new ScriptData(getLong(operands[0]));
					}
				});
		// '-U' gets a long overload beside the double one; the entry already exists, so only a
		// second declaration is appended.
		declareUnaryOperator("-", 10, ScriptType.LONG, ScriptType.LONG,
				new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 1;
						// Java long negation wraps, so negating Long.MIN_VALUE gives
						// Long.MIN_VALUE again.
						return new ScriptData(-getLong(operands[0]));
					}
				});
		// '!' is declared for booleans only; getBoolean throws AssertionError for any other tag.
		declareUnaryOperator("!", 10, ScriptType.BOOLEAN, ScriptType.BOOLEAN,
				new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 1;
						return new ScriptData(!getBoolean(operands[0]));
					}
				});
		// double operations
		declareBinaryOperator("*", 7, ScriptType.DOUBLE, ScriptType.DOUBLE,
				ScriptType.DOUBLE, new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 2;
						// Two doubles, or a long widened by getDouble, are multiplied as Java
						// doubles.
						return new ScriptData(getDouble(operands[0])
								* getDouble(operands[1]));
					}
				});
		// '*' already exists from the double overload, so this call only appends a long overload;
		// the precedence 7 passed again is not read, because only the first declaration of a
		// symbol sets it.
		declareBinaryOperator("*", 7, ScriptType.LONG, ScriptType.LONG,
				ScriptType.LONG, new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 2;
						return new ScriptData(getLong(operands[0])
								* getLong(operands[1]));
					}
				});
		declareBinaryOperator("/", 7, ScriptType.DOUBLE, ScriptType.DOUBLE,
				ScriptType.DOUBLE, new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 2;
						// Double division by zero yields an infinity or NaN, not an exception.
						return new ScriptData(getDouble(operands[0])
								/ getDouble(operands[1]));
					}
				});
		declareBinaryOperator("/", 7, ScriptType.LONG, ScriptType.LONG,
				ScriptType.LONG, new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 2;
						// Java long division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives
						// -3. A zero divisor throws ArithmeticException when the implementation
						// runs.
						return new ScriptData(getLong(operands[0])
								/ getLong(operands[1]));
					}
				});
		declareBinaryOperator("%", 7, ScriptType.LONG, ScriptType.LONG,
				ScriptType.LONG, new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 2;
						// The remainder takes the sign of the left operand: -7 % 3 gives -1. '%'
						// has only this long overload.
						return new ScriptData(getLong(operands[0])
								% getLong(operands[1]));
					}
				});

		// '+' and '-' at precedence 5 bind looser than '*', '/' and '%' at 7: in 2 + 3 * 4,
		// pushOperator keeps '+' on the stack when '*' arrives, so 3 * 4 is reduced first.
		declareBinaryOperator("+", 5, ScriptType.DOUBLE, ScriptType.DOUBLE,
				ScriptType.DOUBLE, new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 2;
						return new ScriptData(getDouble(operands[0])
								+ getDouble(operands[1]));
					}
				});
		declareBinaryOperator("+", 5, ScriptType.LONG, ScriptType.LONG,
				ScriptType.LONG, new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 2;
						return new ScriptData(getLong(operands[0])
								+ getLong(operands[1]));
					}
				});
		declareBinaryOperator("+", 5, ScriptType.STRING, ScriptType.STRING,
				ScriptType.STRING, new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 2;
						// String concatenation; only the STRING + STRING form is declared here.
						return new ScriptData(getString(operands[0])
								+ getString(operands[1]));
					}
				});
		declareBinaryOperator("-", 5, ScriptType.DOUBLE, ScriptType.DOUBLE,
				ScriptType.DOUBLE, new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 2;
						return new ScriptData(getDouble(operands[0])
								- getDouble(operands[1]));
					}
				});
		declareBinaryOperator("-", 5, ScriptType.LONG, ScriptType.LONG,
				ScriptType.LONG, new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 2;
						return new ScriptData(getLong(operands[0])
								- getLong(operands[1]));
					}
				});

		declareBinaryOperator("&", 3, ScriptType.BOOLEAN, ScriptType.BOOLEAN,
				ScriptType.BOOLEAN, new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 2;
						// Both operands arrive as computed values, so && here only combines them
						// and does not skip evaluating the right side.
						return new ScriptData(getBoolean(operands[0])
								&& getBoolean(operands[1]));
					}
				});
		declareBinaryOperator("&", 3, ScriptType.LONG, ScriptType.LONG,
				ScriptType.LONG, new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 2;
						// On longs the same symbol is bitwise: 6 & 3 gives 2.
						return new ScriptData(getLong(operands[0])
								& getLong(operands[1]));
					}
				});
		declareBinaryOperator("|", 3, ScriptType.BOOLEAN, ScriptType.BOOLEAN,
				ScriptType.BOOLEAN, new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 2;
						return new ScriptData(getBoolean(operands[0])
								|| getBoolean(operands[1]));
					}
				});
		declareBinaryOperator("|", 3, ScriptType.LONG, ScriptType.LONG,
				ScriptType.LONG, new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 2;
						// Bitwise or on longs: 6 | 3 gives 7.
						return new ScriptData(getLong(operands[0])
								| getLong(operands[1]));
					}
				});
		declareBinaryOperator("^", 3, ScriptType.BOOLEAN, ScriptType.BOOLEAN,
				ScriptType.BOOLEAN, new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 2;
						return new ScriptData(getBoolean(operands[0])
								^ getBoolean(operands[1]));
					}
				});
		declareBinaryOperator("^", 3, ScriptType.LONG, ScriptType.LONG,
				ScriptType.LONG, new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) {
						assert operands.length == 2;
						// Exclusive or: on longs 6 ^ 3 gives 5, and on booleans the result is true
						// when exactly one side is true.
						return new ScriptData(getLong(operands[0])
								^ getLong(operands[1]));
					}
				});

		// Kept in a local variable so the '!=' implementation can call it and negate its result.
		final FunctionImplementation equalsOperator =
				new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) throws SyntaxException {
						assert operands.length == 2;
						// Operands are first brought to a common numeric type, or rejected when
						// their types differ. For example, 1 == 1.0 compares 1.0 with 1.0 and
						// yields true, while a number against a string throws SyntaxException.
						tryMakeAllSameType("=", operands);
						boolean r;
						// The case is chosen from the first operand's tag alone; after
						// tryMakeAllSameType both operands have equal types.
						switch (operands[0].getType().mTypeTag) {
						default:
							// Tags without a case of their own, BOOLEAN among them, compare the
							// objects returned by getValue with ==, that is by reference.
							r = operands[0].getValue() == operands[1]
									.getValue();
							break;
						case LONG:
							r = (operands[0].getValueLong() == operands[1]
									.getValueLong());
							break;
						case DOUBLE:
							r = (operands[0].getValueDouble() == operands[1]
									.getValueDouble());
							break;
						case STRING:
							r = (operands[0].getValueString()
									.equals(operands[1].getValueString()));
							break;
						case DATE:
							r = (operands[0].getValueDate()
									.equals(operands[1].getValueDate()));
							break;
						case BACK_LINK: {
							ScriptData.BackLink v0 = operands[0]
									.getValueBackLink();
							ScriptData.BackLink v1 = operands[1]
									.getValueBackLink();
							// Two back links are equal when they hold the same entity object and
							// the same column object.
							r = (v0.mEntity == v1.mEntity && v0.mBackLinkColumn == v1.mBackLinkColumn);
						}
							break;
						case CONCEPTUAL_ENTITY: {
							ConceptualEntity z0 = operands[0]
									.getValueConceptualEntity();
							ConceptualEntity z1 = operands[1]
									.getValueConceptualEntity();
							// Conceptual entities match on the identity of their root entity and
							// of their table, not on the ConceptualEntity objects themselves.
							r = (z0.getRootEntity() == z1.getRootEntity() && z0
									.getTable() == z1.getTable());
						}
							break;
						case OBJECT:
							// OBJECT values use equals on the objects returned by getValue.
							r = operands[0].getValue().equals(
									operands[1].getValue());
							break;
						case CLASS:
							// CLASS values compare the ClassImplementation held by each operand's
							// type, by identity.
							r = (operands[0].getType().mClass == operands[1]
									.getType().mClass);
							break;
						}
						return new ScriptData(r);
					}
				};
		// Comparisons have the lowest precedence, 1, so a + 1 > b reads as (a + 1) > b. Their
		// operand types are passed as null to addParameter as they stand.
		declareBinaryOperator("==", 1, null, null, ScriptType.BOOLEAN, equalsOperator);

		declareBinaryOperator(">", 1, null, null, ScriptType.BOOLEAN,
				new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) throws SyntaxException {
						// compareOperator returns a negative, zero or positive int; each
						// comparison only tests its sign.
						return new ScriptData(compareOperator(">", operands) > 0);
					}
				});
		declareBinaryOperator("<", 1, null, null, ScriptType.BOOLEAN,
				new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) throws SyntaxException {
						return new ScriptData(compareOperator("<", operands) < 0);
					}
				});

		declareBinaryOperator(">=", 1, null, null, ScriptType.BOOLEAN,
				new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) throws SyntaxException {
						return new ScriptData(compareOperator(">=", operands) >= 0);
					}
				});
		declareBinaryOperator("<=", 1, null, null, ScriptType.BOOLEAN,
				new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) throws SyntaxException {
						return new ScriptData(compareOperator("<=", operands) <= 0);
					}
				});
		// Any SyntaxException raised by the type check inside the == implementation propagates
		// unchanged through this negation.
		declareBinaryOperator("!=", 1, null, null, ScriptType.BOOLEAN,
				new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) throws Exception {
						// The negation of ==, for every type that == takes.
						return new ScriptData(!equalsOperator.execute(parsingContext, operands).getValueBoolean());
					}
				});

		// Placeholder operator, its implementation must never be executed
		declareBinaryOperator("=", 1, null, null, ScriptType.BOOLEAN,
				new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... operands) throws SyntaxException {
						throw new AssertionError();
					}
				});

		// BASIC FUNCTIONS
		declareFunction("String", ScriptType.STRING,
				new FunctionImplementation() {
					@Override
					public ScriptData execute(
							ScriptContext.Manager parsingContext,
							ScriptData... values) {
						assert values.length == 1;
						// Turns a boolean into the text "yes" or "no"; it is registered as a
						// FUNCTION entry named String with one BOOLEAN parameter.
						return new ScriptData(getBoolean(values[0]) ? "yes"
								: "no");
					}
				}, new FunctionParameter("value", ScriptType.BOOLEAN));
	}

	/**
	 * Creates the table entry the first time a symbol is seen and appends one overload on every
	 * call. Only the first call's precedence is kept, and the assert catches a symbol first
	 * registered with another arity. The parameters are named a and b in left-to-right order,
	 * which is the order reduceTop passes the operand nodes in.
	 */
	private static void declareBinaryOperator(String operator, int precedence,
			ScriptType leftOperand, ScriptType rightOperand,
			ScriptType resultType, FunctionImplementation implementation) {
		Operator op = smBasicOperatorTbl.get(operator);
		if (op == null) {
			op = new Operator();
			op.mArity = Operator.Arity.BINARY;
			op.mName = operator;
			op.mPrecedence = precedence;
			smBasicOperatorTbl.put(operator, op);
		}
		assert op.mArity == Operator.Arity.BINARY;
		FunctionDeclaration declaration = new FunctionDeclaration(operator,
				resultType, implementation);
		declaration.addParameter("a", leftOperand);
		declaration.addParameter("b", rightOperand);
		op.mOverloadedInstances.add(declaration);
	}

	/**
	 * Works like declareBinaryOperator but stores the entry under the symbol plus 'U', while mName
	 * keeps the bare symbol, so reduceTop searches overloads under '-' rather than '-U'.
	 * parseExpression asks for the 'U' key only when it expects an operand.
	 */
	private static void declareUnaryOperator(String operator, int precedence,
			ScriptType operand, ScriptType resultType,
			FunctionImplementation implementation) {
		String key = operator + "U"; // Make a difference with binary minus
		Operator op = smBasicOperatorTbl.get(key);
		if (op == null) {
			op = new Operator();
			op.mArity = Operator.Arity.UNARY;
			op.mName = operator;
			op.mPrecedence = precedence;
			smBasicOperatorTbl.put(key, op);
		}
		assert op.mArity == Operator.Arity.UNARY;
		FunctionDeclaration declaration = new FunctionDeclaration(operator,
				resultType, implementation);
		declaration.addParameter("a", operand);
		op.mOverloadedInstances.add(declaration);
	}

	/**
	 * The precedence is never set and stays 0. Parameters are appended to mParameters in the order
	 * given, without going through addParameter.
	 */
	private static void declareFunction(String function,
			ScriptType resultType, FunctionImplementation implementation,
			FunctionParameter... parameterList) {
		Operator op = smBasicOperatorTbl.get(function);
		if (op == null) {
			op = new Operator();
			op.mArity = Operator.Arity.FUNCTION;
			op.mName = function;
			smBasicOperatorTbl.put(function, op);
		}
		assert op.mArity == Operator.Arity.FUNCTION;
		FunctionDeclaration declaration = new FunctionDeclaration(function,
				resultType, implementation);
		for (int i = 0; i < parameterList.length; i++)
			declaration.mParameters.add(parameterList[i]);
		op.mOverloadedInstances.add(declaration);
	}

	// ----------------------------------
	// UTILITARIES
	private static final boolean getBoolean(ScriptData constant) {
		// These extractors run inside operator implementations after overload resolution has
		// chosen a declaration by type; a value with another tag ends in AssertionError, not a
		// conversion.
		switch (constant.getType().mTypeTag) {
		case BOOLEAN:
			return constant.getValueBoolean();
		default:
			throw new AssertionError();
		}
	}

	private static final long getLong(ScriptData constant) {
		switch (constant.getType().mTypeTag) {
		case LONG:
			return constant.getValueLong();
		default:
			throw new AssertionError();
		}
	}

	private static final double getDouble(ScriptData constant) {
		switch (constant.getType().mTypeTag) {
		// A long is widened here, which is what lets tryMakeAllSameType turn 3 into 3.0 when it
		// meets a double.
		case LONG:
			return constant.getValueLong();
		case DOUBLE:
			return constant.getValueDouble();
		default:
			throw new AssertionError();
		}
	}

	private static final String getString(ScriptData constant) {
		switch (constant.getType().mTypeTag) {
		case STRING:
			return constant.getValueString();
		default:
			throw new AssertionError();
		}
	}

	/**
	 * Applies the same promotion as '==', then returns -1, 0 or 1 for numbers and the raw
	 * compareTo result for strings and dates. For example, 2 < 3.5 promotes 2 to 2.0, the
	 * difference -1.5 gives -1, and '<' yields true. Booleans, objects and any other tag throw
	 * SyntaxException naming the operator.
	 */
	static int compareOperator(String operator, ScriptData[] operands)
			throws SyntaxException {
		assert operands.length == 2;
		tryMakeAllSameType(operator, operands);
		switch (operands[0].getType().mTypeTag) {
		case LONG:
			return Long.compare(operands[0].getValueLong(), operands[1]
					.getValueLong());
		case DOUBLE: {
			double r = operands[0].getValueDouble()
					- operands[1].getValueDouble();
			// The sign is taken from the difference; when the difference is NaN neither test holds
			// and 0 is returned.
			return r > 0 ? 1 : r < 0 ? -1 : 0;
		}
		case STRING:
			return operands[0].getValueString().compareTo(
					operands[1].getValueString());
		case DATE:
			return operands[0].getValueDate().compareTo(
					operands[1].getValueDate());
		default:
			throw new SyntaxException(String.format(
					"Invalid operands for '%s'", operator));
		}
	}

	/**
	 * Rewrites the caller's array in place. If every operand is numeric and at least one is a
	 * double, each long is replaced by its double value, so [3, 2.5] becomes [3.0, 2.5]; arrays of
	 * only longs or only doubles stay as they are. If an operand is not numeric, the types must be
	 * equal, otherwise a SyntaxException names the operator.
	 */
	private static void tryMakeAllSameType(String operator,
			ScriptData[] operands) throws SyntaxException {
		boolean allNumeric = true;
		ScriptType m0 = null;
		boolean uniformType = true;
		boolean hasLong = false;
		boolean hasDouble = false;
		for (int i = 0; i < operands.length; i++) {
			ScriptType m1 = operands[i].getType();
			switch (m1.mTypeTag) {
			case DOUBLE:
				hasDouble = true;
				break;
			case LONG:
				hasLong = true;
				break;
			default:
				allNumeric = false;
				break;
			}
			if (m0 == null)
				m0 = m1;
			else
				uniformType = m1.equals(m0);
		}
		if (allNumeric) {
			if (hasDouble) {
				if (hasLong) {
					for (int i = 0; i < operands.length; i++)
						if (operands[i].getType() == ScriptType.LONG) {
							operands[i] = new ScriptData(getDouble(operands[i]));
						}
				}
			}
		} else if (!uniformType) {
			throw new SyntaxException(String.format(
					"Incompatible types for '%s'", operator));
		}
	}

	// =========================================================================
	WorkStack						mWorkStack	= new WorkStack();
	/**
	 * Scopes, classes and functions declared so far. Parse methods push and pop contexts on it and
	 * must leave it balanced, which is why each push is paired with a pop in a finally block.
	 */
	private ScriptContext.Manager	mParsingContext;
	/**
	 * The lexer and the reader wrap the same input: the lexer reads symbols, numbers, strings and
	 * comments, while the parser also peeks and consumes raw characters and sets marks on the
	 * reader directly.
	 */
	private Lexer					mLexer;
	private ReaderNotAutoCloseable	mReader;
	/**
	 * True only while a function body is parsed, so that return and throw can be rejected
	 * elsewhere. When a body ends it is set back to false, not to its earlier value.
	 */
	private boolean					mIsInFunction;
	{
		mIsInFunction = false;
	}

	/**
	 * Uses the given manager as it stands, so declarations already in it are visible to what is
	 * parsed.
	 */
	public ScriptParser(ScriptContext.Manager context) {
		mParsingContext = context;
	}

	/**
	 * Starts from a new manager holding ScriptManager's root context; that call is deprecated,
	 * hence the suppressed warning.
	 */
	@SuppressWarnings("deprecation")
	public ScriptParser() {
		mParsingContext = new ScriptContext.Manager();
		mParsingContext.pushContext(ScriptManager.getRootContext());
	}

	/**
	 * Returns null for any symbol not declared in the static block; parseExpression uses that null
	 * to end an expression at ')', ',', ';', ']' and similar tokens.
	 */
	public static Operator getOperator(String operator) {
		return smBasicOperatorTbl.get(operator);
	}

	// ---------------------------------------
	public void setInput(String name, String text) {
		// A null name builds an unnamed stream; otherwise the name goes with the stream.
		StringInputCharStream stream;
		if (name == null)
			stream = new StringInputCharStream(text);
		else
			stream = new StringInputCharStream(name, text);
		setInput(new ReaderNotAutoCloseable(stream));
	}

	/**
	 * Replaces the reader and builds a new lexer over it. Token values are switched on so getToken
	 * can read the numeric or string value of a constant from the lexer.
	 */
	public void setInput(ReaderNotAutoCloseable reader) {
		mReader = reader;
		mLexer = new Lexer(mReader);
		mLexer.setComputeTokenValue(true);
	}

	// ---------------------------------------
	public LinkedList<SyntaxTree.Node> parseScript(String sourceName,
			String sourceText) throws Exception {
		// Each public entry point replaces the input first. The context manager is kept, so names
		// declared by an earlier call are still known.
		setInput(sourceName, sourceText);
		return parseScript();
	}

	public LinkedList<SyntaxTree.Node> parseScript(
			ReaderNotAutoCloseable reader) throws Exception {
		setInput(reader);
		return parseScript();
	}

	public SyntaxTree.Node parseInstruction(String sourceName,
			String sourceText) throws Exception {
		setInput(sourceName, sourceText);
		return parseInstruction();
	}

	public SyntaxTree.Node parseInstruction(ReaderNotAutoCloseable reader)
			throws Exception {
		setInput(reader);
		return parseInstruction();
	}

	/**
	 * Goes through parseExpressionRoot, so the whole text must be one expression, optionally
	 * preceded by '?' characters.
	 */
	public SyntaxTree.Node parseExpression(String sourceName,
			String sourceText) throws Exception {
		setInput(sourceName, sourceText);
		return parseExpressionRoot();
	}

	public SyntaxTree.Node parseExpression(ReaderNotAutoCloseable reader)
			throws Exception {
		setInput(reader);
		return parseExpressionRoot();
	}

	// ---------------------------------------
	// PARSERS

	private LinkedList<SyntaxTree.Node> parseScript() throws Exception {
		// Reads top-level instructions until end of input; empty or comment-only text gives an
		// empty list.
		LinkedList<SyntaxTree.Node> list = new LinkedList<SyntaxTree.Node>();
		while (true) {
			Node instruction = parseInstructionOrEOF();
			if (instruction == null)
				break;
			list.addLast(instruction);
		}
		return list;
	}

	// ................
	// Declaration
	private static FunctionDeclaration buildDeclaration(
			SyntaxTree.NodeFunctionDeclaration node) {
		// Copies name, return type and parameter types from the node; the implementation starts as
		// null and is set only once a body has been parsed.
		FunctionDeclaration decl = new FunctionDeclaration(node.mName,
				node.mReturnType, null);
		for (SyntaxTree.NodeParameter parameter : node.mParameterList) {
			decl.addParameter(parameter.mName, parameter.mType);
		}
		return decl;
	}

	/**
	 * Entry for the 'function' keyword handler; a function reached this way is not static.
	 */
	private SyntaxTree.Node parseFunctionDeclaration(String oneToken)
			throws Exception {
		return parseFunctionDeclaration(oneToken, false);
	}

	/**
	 * Reads 'function name(T a, ...) = ReturnType' followed by a '{' body or ';'. The declaration
	 * is registered before the body is parsed, so the body can call the function itself; a ';'
	 * leaves the declaration with no implementation. Inside a class, a static function goes to the
	 * class and any other to the class's object declaration context.
	 */
	private SyntaxTree.Node parseFunctionDeclaration(String oneToken,
			boolean static_) throws Exception {
		assert oneToken.equals("function");
		String name = getSymbolToken("A function name is expected").mText;
		LinkedList<SyntaxTree.NodeParameter> parameterList = parseParameters();
		getThisToken("=",
				"Return type of function must be preceeded by '='");
		ScriptType returnType = getTypeToken("A return type was expected for function");
		SyntaxTree.Node block = null;
		// The token after the return type is read before the node is built; it decides between a
		// body and a bare declaration below.
		Token token = getOneToken("A function body or ';' is expected");
		NodeFunctionDeclaration node = new NodeFunctionDeclaration(name,
				parameterList, returnType);
		FunctionDeclaration decl = buildDeclaration(node);
		ClassImplementation clazz = mParsingContext.getCurrentClass();
		if (clazz != null) {
			if (static_)
				clazz.declareFunction(decl);
			else
				clazz.getObjectDeclarationContext().declareFunction(decl);
		} else {
			mParsingContext.declareFunction(decl);
		}
		try {
			if (tokenIs(token, "{")) {
				mIsInFunction = true;
				try {
					// Parameters live in their own context beneath the block's context; the
					// finally removes it even when the body fails to parse.
					mParsingContext.pushContext(new ScriptContext.BasicContext());
					for (SyntaxTree.NodeParameter parameter : parameterList) {
						mParsingContext.putVariableDeclaration(
								parameter.mName, parameter.mType);
					}
					block = parseBlock('{');
				} finally {
					mIsInFunction = false;
					mParsingContext.popContext();
				}
				node.setBody(block);
				// The implementation is attached only after the body has been set on the node.
				decl.setImplementation(new ScriptFunction(node));
			} else if (!tokenIs(token, ";")) {
				throw new SyntaxException(mReader,
						"A function body or ';' is expected");
			}
		} catch (Throwable e) { // NOSONAR
			throw e;
		}
		return node;
	}

	/**
	 * Handles the form 'ReturnType name(T a, ...)' followed by '{ ... }' or ';', optionally
	 * preceded by 'static'. It is entered with the reader rewound to the instruction's first word,
	 * so that word is read again here, either as 'static' or as the return type. Registration and
	 * body parsing then follow the same steps as parseFunctionDeclaration.
	 */
	private SyntaxTree.Node parseFunctionDeclarationOrImplementation(
			String oneToken) throws Exception {
		boolean static_ = false;
		ScriptType returnType = null;
		String name = null;
		if ("static".equals(oneToken)) {
			static_ = true;
			// because of 'static'
			getSymbolToken("The static key word expected");
			returnType = getTypeToken("A return type was expected for function");
		} else {
			returnType = getTypeToken("A return type was expected for function");
			if (returnType == null) {
				throw new SyntaxException(mReader,
						"A return type was expected for function");
			}
		}
		name = getSymbolToken("A function name is expected").mText;
		LinkedList<SyntaxTree.NodeParameter> parameterList = parseParameters();
		Token token = getOneToken("A function body or ';' is expected");
		// The terminator is checked before anything is declared, so a wrong guess from the
		// forecast fails without registering a function.
		if (!tokenIs(token, ";") && !tokenIs(token, "{")) {
			throw new SyntaxException(mReader,
					"A function body or ';' is expected");
		}
		SyntaxTree.Node function;
		ClassImplementation clazz;
		FunctionDeclaration decl;
		NodeFunctionDeclaration node;
		node = new NodeFunctionDeclaration(name, parameterList, returnType);
		decl = buildDeclaration(node);
		function = node;
		clazz = mParsingContext.getCurrentClass();
		if (clazz != null) {
			if (static_)
				clazz.declareFunction(decl);
			else
				clazz.getObjectDeclarationContext().declareFunction(decl);
		} else {
			mParsingContext.declareFunction(decl);
		}
		try {
			if (tokenIs(token, "{")) {
				mIsInFunction = true;
				SyntaxTree.Node block = null;
				try {
					mParsingContext.pushContext(new ScriptContext.BasicContext());
					for (SyntaxTree.NodeParameter parameter : parameterList) {
						mParsingContext.putVariableDeclaration(
								parameter.mName, parameter.mType);
					}
					block = parseBlock('{');
				} finally {
					mIsInFunction = false;
					mParsingContext.popContext();
				}
				node.setBody(block);
				decl.setImplementation(new ScriptFunction(node));
			} else if (!tokenIs(token, ";")) {
				throw new SyntaxException(mReader,
						"A function body or ';' is expected");
			}
		} catch (Throwable e) { // NOSONAR
			throw e;
		}
		return function;
	}

	/**
	 * Reads '(' then either ')' or type-name pairs separated by ','. '(T1 a, T2 b)' gives [a:T1,
	 * b:T2]. A non-symbol type, a missing name, or anything other than ',' or ')' after a pair
	 * throws SyntaxException. Each type is resolved through the context, so it must be known at
	 * this point.
	 */
	private LinkedList<SyntaxTree.NodeParameter> parseParameters()
			throws Exception {
		LinkedList<SyntaxTree.NodeParameter> parameterList = new LinkedList<SyntaxTree.NodeParameter>();
		getThisToken("(", "Parameter list is expected");
		Token token = getOneToken("Parameter list is not ended");
		if (tokenIs(token, ")")) {
			return parameterList;
		}
		while (true) {
			if (token.mType != Token.Type.SYMBOL) {
				throw new SyntaxException(
						mReader,
						String.format(
								"Expected a symbol as parameter type instead of <%s>",
								token.mText));
			}
			Token nameToken = getSymbolToken("Expected a parameter name");
			ScriptType type = buildType(token.mText);
			parameterList.addLast(new NodeParameter(nameToken.mText, type));
			token = getOneToken("Parameter list is not ended");
			if (tokenIs(token, ")"))
				break;
			if (!tokenIs(token, ","))
				throw new SyntaxException(
						mReader,
						String.format(
								"Expected ',' or ')' in parameter list, instead of <%s>",
								token.mText));
			token = getOneToken("Parameter list is not ended");
		}
		return parameterList;
	}

	// ...............
	// controls

	private SyntaxTree.Node parseInstructionOrEOF() throws Exception {
		// The mark is set before the first token so parseInstructionBody can rewind and read the
		// instruction again from its first word.
		Position mark = mReader.markPosition();
		Token token = getToken();
		if (token == null) {
			return null;
		}
		if (token.mType == Token.Type.SYMBOL) {
			// One access modifier is skipped and the mark moved past it; the modifier leaves no
			// trace in the node.
			if ("public".equals(token.mText) || "private".equals(token.mText)
					|| "protected".equals(token.mText)) {
				mark = mReader.markPosition();
				token = getToken();
			}
			if (token.mType == Token.Type.SYMBOL) {
				return parseInstructionBody(token.mText, mark);
			}
			throw new SyntaxException(mReader,
					String.format("Expected an instruction instead of '%s'",
							token.mText));
		} else {
			// A non-symbol can only open a block; its mark is released because nothing will rewind
			// to it.
			mReader.releaseMark(mark);
			if (tokenIs(token, "{")) {
				return parseBlock('{');
			}
			throw new SyntaxException(mReader,
					String.format("Expected an instruction instead of '%s'",
							token.mText));
		}
	}

	/**
	 * Like parseInstructionOrEOF, but end of input is an error, as when a block lacks its '}'.
	 */
	private SyntaxTree.Node parseInstruction() throws Exception {
		SyntaxTree.Node node = parseInstructionOrEOF();
		if (node == null) {
			throw new SyntaxException(mReader, "Unexpected end of file");
		}
		return node;
	}

	private SyntaxException getMostProbableError(SyntaxException e0,
			SyntaxException e1) {
		if (e0 == null)
			return e1;
		if (e0.getLine() == e1.getLine()) {
			if (e0.getIndexInLine() > e1.getIndexInLine())
				return e0;
			return e1;
		}
		if (e0.getLine() > e1.getLine()) {
			return e0;
		}
		return e1;
	}

	/**
	 * A first word with a handler hands over to that handler once the mark is released. Otherwise
	 * the reader goes back to before the word and up to three tokens are peeked to rule out forms:
	 * a declared variable can only begin an assignment, a type can begin a variable or a function,
	 * and 'static' only a function. The remaining forms are tried in the order var, set, function;
	 * each failure rewinds and is kept if it reached furthest.
	 */
	private SyntaxTree.Node parseInstructionBody(String oneToken,
			Position mark) throws Exception {
		InstructionHandler handler = smInstructionTbl.get(oneToken);
		if (handler != null) {
			mReader.releaseMark(mark);
			return handler.parse(this, oneToken);
		}
		mReader.backToMark(mark);
		SyntaxTree.Node node;
		Position markCOld;
		SyntaxException exception = null;
		boolean tryVar = true;
		boolean trySet = true;
		boolean tryFunction = true;
		{	// Forecast of parsing
			Position markC = mReader.markPosition();
			Token token0 = getToken();
			if (token0 == null) {
				tryFunction = trySet = tryVar = false;
			} else if (token0.mText.equals("static")) {
				tryVar = trySet = false;
			} else {
				// overloading of var is illegal
				if (mParsingContext.tryGetVariableDeclaration(token0.mText
						) != null) {
					tryFunction = tryVar = false;
				// get a class or defined type
				} else if (mParsingContext.tryBuildType(token0.mText) != null) {
					trySet = false;
				} else {
					tryVar = trySet = tryFunction = false;
				}
				// The second token decides next: '=' means an assignment, a symbol means a
				// declaration name, and anything else rules out all three forms.
				if (tryVar | trySet | tryFunction) {
					Token token1 = getToken();
					if (token1 == null) {
						tryVar = trySet = tryFunction = false;
					// assignment, only set is possible
					} else if (token1.mText.equals("=")) {
						tryVar = tryFunction = false;
					} else if (token1.mType != Token.Type.SYMBOL) {
						tryVar = trySet = tryFunction = false;
					} else {
						// A third token '=' or ';' keeps only var and '(' keeps only function: 'T
						// x = 1;' and 'T x;' are variables, 'T f(' is a function. A call such as
						// 'f(1);' clears every flag and goes straight to the expression statement.
						trySet = false;
						Token token2 = getToken();
						if (token2 == null) {
							tryVar = trySet = tryFunction = false;
						// for var only
						} else if (token2.mText.equals("=") || token2.mText.equals(";")) {
							tryFunction = false;
						} else if (token2.mText.equals("(")) {
							tryVar = false;
						} else {
							tryVar = trySet = tryFunction = false;
						}
					}
				}
			}
			// Every peeked token is given back, so the attempts below start at the first word
			// again.
			mReader.backToMark(markC);
		}
		if (tryVar) {
			markCOld = mReader.markPosition();
			try {
				SyntaxTree.Node n = parseVar("var");
				mReader.releaseMark(markCOld);
				return n;
			} catch (SyntaxException ex1) {
				// The recorded position is where the attempt stopped, taken before rewinding;
				// getMostProbableError compares these positions.
				ex1.setPosition(mReader.getName(), mReader.getCurrentLine(),
						mReader.getCurrentIndexInLine());
				mReader.backToMark(markCOld);
				exception = ex1;
			}
		}
		if (trySet) {
			markCOld = mReader.markPosition();
			try {
				SyntaxTree.Node n = parseSet("set");
				mReader.releaseMark(markCOld);
				return n;
			} catch (SyntaxException ex2) {
				ex2.setPosition(mReader.getName(), mReader.getCurrentLine(),
						mReader.getCurrentIndexInLine());
				mReader.backToMark(markCOld);
				exception = getMostProbableError(exception, ex2);
			}
		}
		if (tryFunction) {
			markCOld = mReader.markPosition();
			try {
				// The current class is saved and set again after a successful parse, so the
				// attempt leaves it as it found it.
				ClassImplementation clazz = mParsingContext.getCurrentClass();
				node = parseFunctionDeclarationOrImplementation(oneToken);
				mParsingContext.setCurrentClass(clazz);
				mReader.releaseMark(markCOld);
				return node;
			} catch (SyntaxException ex3) {
				ex3.setPosition(mReader.getName(), mReader.getCurrentLine(),
						mReader.getCurrentIndexInLine());
				mReader.backToMark(markCOld);
				exception = getMostProbableError(exception, ex3);
			}
		}
		try {
			// The expression statement needs no forecast; it catches anything the other forms did
			// not take.
			node = parseExpressionInstruction();
			return node;
		} catch (SyntaxException ex4) {
			ex4.setPosition(mReader.getName(), mReader.getCurrentLine(),
					mReader.getCurrentIndexInLine());
			exception = getMostProbableError(exception, ex4);
			throw exception;
		}
	}

	// ................
	// BLOCKS
	private SyntaxTree.Node parseBlock(int opening) throws Exception {
		// Called with '{' already consumed. The block has its own context, so names declared
		// inside disappear at '}', and the finally pops that context even on error. Instructions
		// are read until a raw '}' follows spaces and comments; end of input inside the block
		// fails in parseInstruction. '{}' gives an empty block.
		assert opening == '{';
		SyntaxTree.NodeBlock node = new SyntaxTree.NodeBlock();
		mParsingContext.pushContext(new ScriptContext.BasicContext());
		try {
			while (true) {
				int c = getCurrentCharSkipComment();
				if (c == '}') {
					mReader.consumeCurrentChar();
					break;
				}
				node.addInstruction(parseInstruction());
			}
		} finally {
			mParsingContext.popContext();
		}
		return node;
	}

	// ..............
	// variables
	private SyntaxTree.Node parseVar(String oneToken) throws Exception {
		// Entry for the var form chosen by the forecast; a plain variable is not static.
		return parseVar(oneToken, false);
	}

	/**
	 * Reads 'Type name;' or 'Type name = expression;'. The variable is declared only after its
	 * initializer is parsed, so the initializer cannot find it under its own name in this scope.
	 * Inside a class, a static variable goes to the class with its value computed now by an
	 * Interpretor; a variable whose current context is the class becomes an object field; any
	 * other is declared in the current context.
	 */
	private SyntaxTree.Node parseVar(String oneToken, boolean static_)
			throws Exception {
		assert oneToken.equals("var");
		ScriptType type = getTypeToken("Expected a type name for var instruction");
		Token nameToken = getSymbolToken("Expected a variable name for var instruction");
		Token token = getOneToken("var instruction must be ended with ';'");
		SyntaxTree.ValueNode expression = null;
		if (tokenIs(token, "=")) {
			expression = parseExpression();
			getThisToken(";", "var instruction must be ended with ';'");
		} else if (!tokenIs(token, ";")) {
			throw new SyntaxException(mReader,
					"var instruction must be ended with ';'");
		}
		ClassImplementation clazz = mParsingContext.getCurrentClass();
		if (clazz != null) {
			if (static_) {
				clazz.putVariableDeclaration(nameToken.mText, type);
				// A class variable is initialised once, when its class is read.
				clazz.initializeVariable(nameToken.mText, expression == null ? new ScriptData(type, null)
						: new Interpretor(mParsingContext).computeValue(expression));
			} else if (mParsingContext.getCurrentContext().equals(clazz)) {
				clazz.getObjectDeclarationContext().putVariableDeclaration(
						nameToken.mText, type);
			} else {
				mParsingContext.putVariableDeclaration(nameToken.mText, type);
			}
		} else
			mParsingContext.putVariableDeclaration(nameToken.mText, type);
		return new NodeVariableDeclaration(nameToken.mText, type, expression);
	}

	/**
	 * An expression used as a statement is wrapped in NodeCall whatever its kind and must end with
	 * ';'.
	 */
	private SyntaxTree.Node parseExpressionInstruction() throws Exception {
		SyntaxTree.ValueNode expression = parseExpression();
		NodeCall call = new NodeCall(expression);
		getThisToken(";", "Expression as instruction must be ended with ';'");
		return call;
	}

	/**
	 * A value is always required: 'return;' fails because parseExpression meets ';' where an
	 * operand must start.
	 */
	private SyntaxTree.Node parseReturn(String oneToken) throws Exception {
		assert oneToken.equals("return");
		if (!mIsInFunction) {
			throw new SyntaxException(mReader,
					"A return instruction must be inside a function block");
		}
		SyntaxTree.ValueNode expression = parseExpression();
		getThisToken(";", "return instruction must be ended with ';'");
		return new NodeReturn(expression);
	}

	/**
	 * Same rules as return: only inside a function body, with a required expression and a closing
	 * ';'.
	 */
	private SyntaxTree.Node parseThrow(String oneToken) throws Exception {
		assert oneToken.equals("throw");
		if (!mIsInFunction) {
			throw new SyntaxException(mReader,
					"A throw instruction must be inside a function block");
		}
		SyntaxTree.ValueNode expression = parseExpression();
		getThisToken(";", "throw instruction must be ended with ';'");
		return new NodeThrow(expression);
	}

	/**
	 * Entered with the reader at the variable name, as no 'set' word is read: parses 'name =
	 * expression;' after looking the name up through the context.
	 */
	private SyntaxTree.Node parseSet(String oneToken) throws Exception {
		assert oneToken.equals("set");
		VariableDeclaration declaration = getVariableToken("Expected a variable for set instruction");
		getThisToken("=", String.format(
				"Expected '=' in set instruction for variable '%s'",
				declaration.mName));
		SyntaxTree.ValueNode expression = parseExpression();
		getThisToken(";", "set instruction must be ended with ';'");
		return new NodeSet(new NodeVariable(declaration), expression);
	}

	/**
	 * The message names the declaration, then gives the reason on a second, tab-indented line.
	 */
	private SyntaxException buildClassMismatchException(String name,
			String reason) {
		return new SyntaxException(mReader, String.format(
				"Declaration %s is incompatible with existing class\n\t%s",
				name, reason));
	}

	// .........................
	// Import scripts,
	// PACKAGES, CLASSES and functions
	private SyntaxTree.Node parseUse(String oneToken) throws Exception {
		// Reads 'use name;' and loads the named script through ScriptManager with this parser's
		// context during parsing, before NodeUse is returned.
		assert oneToken.equals("use");
		Token token = getSymbolToken("Expected a script name for use instruction");
		getThisToken(";", "use instruction must be ended with ';'");
		ScriptManager.loadScript(token.mText, mParsingContext);
		return new NodeUse(token.mText);
	}

	/**
	 * Reads a dotted name by peeking at the raw character after each segment: ';' ends the name,
	 * and anything else must be '.'. No space is allowed before '.' or ';'. "import a.b.c;" builds
	 * "a.b.c". Names under "gallenex.scripts.definition." are not loaded and give a NodeImport with a
	 * null name.
	 */
	private SyntaxTree.Node parseImport(String oneToken) throws Exception {
		assert oneToken.equals("import");
		Token token;
		int c;
		boolean definition;
		StringBuilder builder = new StringBuilder();
		String scriptName = null;
		do {
			token = getOneToken("Import instruction must be ended with ';'");
			c = mReader.getCurrentChar();
			if (c == ';') {
				builder.append(token.mText);
			} else {
				assert c == '.';
				mReader.consumeCurrentChar();
				builder.append(token.mText).append(".");
			}
		} while (c != ';');
		definition = builder.toString().startsWith("gallenex.scripts.definition.");
		// The loop only peeked at the ';', so it is consumed here.
		getThisToken(";", "Import instruction must be ended with ';'");
		if (!definition) {
			scriptName = builder.toString();
			ScriptManager.loadScript(scriptName, mParsingContext);
		}
		return new NodeImport(scriptName);
	}

	/**
	 * Reads a dotted name the same way parseImport does, peeking at the raw character after each
	 * segment, and discards it; the node is built from the keyword text.
	 */
	private SyntaxTree.Node parsePackage(String oneToken) throws Exception {
		assert oneToken.equals("package");
		int c;
		do {
			getToken();
			c = mReader.getCurrentChar();
			if (c != ';') {
				assert (c == '.');
				mReader.consumeCurrentChar();
			}

		} while (c != ';');
		getThisToken(";", "Package instruction must be ended with ';'");
		return new NodePackage(oneToken);
	}

	/**
	 * Inside a class, 'class function' and 'class var' declare static members. Otherwise reads
	 * 'class Name [extends Parent] { ... }'; without extends the parent is Object, except for
	 * Object itself. A known class is reopened only with the same parent object, and a new one is
	 * registered before its body so the body can name it. During the body the class and its object
	 * declaration context are current, and both are reset in the finally.
	 */
	private SyntaxTree.Node parseClass(String oneToken) throws Exception {
		assert oneToken.equals("class");
		ClassImplementation previousClass = mParsingContext.getCurrentClass();
		Token nameToken;

		if (previousClass != null) {
			// Function et variable
			nameToken = getSymbolToken("Expected 'function' or 'var' after 'CLASS' modifier");
			if (tokenIs(nameToken, "function")) {
				SyntaxTree.Node node = parseFunctionDeclaration(
						nameToken.mText, true);
				// The class is made current again after the static function, as
				// parseInstructionBody does after a function attempt.
				mParsingContext.setCurrentClass(previousClass);
				return node;
			} else if (tokenIs(nameToken, "var")) {
				return parseVar(nameToken.mText, true);
			}
		}
		nameToken = getSymbolToken("Expected a type name for CLASS instruction");
		ClassImplementation clazz = mParsingContext.tryGetClass(nameToken.mText);
		ClassImplementation inheritance = null;
		boolean alreadyDeclared = (clazz != null);
		String message = "Class body expected";
		Token token = getOneToken(message);
		if (tokenIs(token, "extends")) {
			Token inheritedToken = getSymbolToken("Expected the name of the inherited class");
			// The parent must already be declared; getClass looks it up through the context.
			inheritance = mParsingContext.getClass(inheritedToken.mText);
			token = getOneToken(message);
		} else {
			// Object as inheritance if none otherwise given
			if (!nameToken.mText.equals("Object"))
				inheritance = mParsingContext.getClass("Object");
		}
		if (alreadyDeclared) {
			if (inheritance != clazz.getParent()) {
				throw buildClassMismatchException(nameToken.mText,
						"Not same inheritance");
			}
		} else {
			clazz = new ScriptClassImplementation(
					nameToken.mText, inheritance);
			mParsingContext.putClass(clazz);
		}
		if (tokenIs(token, "{")) {
			mParsingContext.pushClass(clazz);
			mParsingContext.setObjectDeclarationContext(clazz
					.getObjectDeclarationContext());
			try {
				parseBlock('{');
			} finally {
				mParsingContext.popClass();
				mParsingContext.setObjectDeclarationContext(null);
			}
			return new NodeClass(nameToken.mText);
		}
		throw new SyntaxException(mReader, message);
	}

	/**
	 * An interface is parsed exactly as a class; the keyword passed on is 'class' so the assert in
	 * parseClass holds.
	 */
	private SyntaxTree.Node parseInterface(String oneToken) throws Exception {
		return parseClass("class");
	}

	// --------------------------------------------------
	// If ... else if ... } else { ...

	private SyntaxTree.Node parseBlockWithBraces() throws Exception {
		// Control statements require braces; a single instruction without '{' is rejected here.
		getThisToken("{", "Instruction block must start with '{'");
		return parseBlock('{');
	}

	/**
	 * Reads 'if (cond) { ... }', any number of 'else if (cond) { ... }', and at most one final
	 * 'else { ... }'. One token is read past each block to look for 'else'. For 'if (a) {} else if
	 * (b) {} else {} x;': 'else' then 'if' adds an else-if; 'else' then '{' rewinds before '{' and
	 * parses the else block; token becomes null and the loop ends.
	 */
	private SyntaxTree.Node parseIf(String oneToken) throws Exception {
		assert oneToken.equals("if");
		SyntaxTree.Node expression = parseExpressionWithParenthesis();
		SyntaxTree.Node thenPart = parseBlockWithBraces();
		NodeIf ifInstruction = new NodeIf(expression, thenPart);
		// Try to parse else if
		Position mark = mLexer.getReader().markPosition();
		Token token = getToken();
		while (tokenIs(token, "else")) {
			mark = mLexer.getReader().markPosition();
			Token token2 = getToken();
			if (tokenIs(token2, "if")) {
				SyntaxTree.Node elseIfExpression = parseExpressionWithParenthesis();
				NodeIf elseIf = new NodeIf(elseIfExpression,
						parseBlockWithBraces());
				ifInstruction.addElseIf(elseIf);
				mark = mLexer.getReader().markPosition();
				token = getToken();
			} else {
				// token2 was not 'if', so it is given back and must be the '{' of the else block.
				mLexer.getReader().backToMark(mark);
				ifInstruction.setElseBlock(parseBlockWithBraces());
				mark = mLexer.getReader().markPosition();
				// A null token ends the loop: nothing can chain after a final else.
				token = null;
			}
		}
		// After the loop, token is the lookahead that was not 'else', or null after an else block.
		// The reader returns to the mark so the next instruction reads that token again.
		if (!tokenIs(token, "else"))
			mLexer.getReader().backToMark(mark);
		return ifInstruction;
	}

	/**
	 * The flag is false for 'while' and true for 'do ... while'; condition and body are otherwise
	 * stored the same way.
	 */
	private SyntaxTree.Node parseWhile(String oneToken) throws Exception {
		assert oneToken.equals("while");
		SyntaxTree.Node expression = parseExpressionWithParenthesis();
		SyntaxTree.Node body = parseBlockWithBraces();
		return new NodeWhile(false, expression, body);
	}

	/**
	 * Reads 'do { ... } while (cond)'; no ';' is read after the condition.
	 */
	private SyntaxTree.Node parseDoWhile(String oneToken) throws Exception {
		assert oneToken.equals("do");
		SyntaxTree.Node body = parseBlockWithBraces();
		getThisToken("while",
				"A 'while' is expected to close a do/while construction");
		SyntaxTree.Node expression = parseExpressionWithParenthesis();
		return new NodeWhile(true, expression, body);
	}

	/**
	 * Reads 'for (Type name : expression) { ... }'. The collection expression is parsed before the
	 * loop variable is declared, so it cannot use that name. The variable lives in a pushed
	 * context for the body only, and the finally removes it.
	 */
	private SyntaxTree.Node parseForEach(String oneToken) throws Exception {
		assert oneToken.equals("for");
		getThisToken("(", "Expression must start with '('");
		ScriptType type = getTypeToken("Expected a type name");
		Token variableToken = getSymbolToken("Expected a variable name");
		getThisToken(":",
				ZDek.format("Expected ':' in foreach instruction for variable '%s'", variableToken.mText));
		SyntaxTree.ValueNode expression = parseExpression();
		getThisToken(")", "Unbalanced parenthesis in expression");
		// As at run time, the loop variable lives in a context of its own.
		mParsingContext.pushContext(new ScriptContext.BasicContext());
		SyntaxTree.Node body;
		try {
			mParsingContext.putVariableDeclaration(variableToken.mText, type);
			body = parseBlockWithBraces();
		} finally {
			mParsingContext.popContext();
		}
		return new NodeForEach(new NodeVariableDeclaration(variableToken.mText,
				type, null), expression, body);
	}

	/**
	 * Parentheses are required around conditions; the inner expression stops at ')' because ')'
	 * has no entry in the operator table.
	 */
	private SyntaxTree.Node parseExpressionWithParenthesis() throws Exception {
		getThisToken("(", "Expression must start with '('");
		SyntaxTree.ValueNode expression = parseExpression();
		getThisToken(")", "Unbalanced parenthesis in expression");
		return expression;
	}

	// ------------------------

	private SyntaxTree.Node parseExpressionRoot() throws Exception {
		// Any number of leading '?' characters set mAcceptVoid. The expression that follows must
		// reach end of input after spaces and comments, or 'Extra characters in line' is thrown.
		// Empty text fails inside parseExpression with 'Unexpected end of expression'.
		NodeExpressionRoot node = new NodeExpressionRoot();
		while (true) {
			int c = getCurrentCharSkipComment();
			switch (c) {
			case '?':
				node.mAcceptVoid = true;
				mReader.consumeCurrentChar();
				break;
			default:
				node.mExpression = parseExpression();

				c = getCurrentCharSkipComment();
				if (c != -1) {
					throw new SyntaxException(mReader,
							"Extra characters in line");
				}
				return node;
			}
		}
	}

	/**
	 * Pops one operator and its operands, the right operand first because it was pushed last, and
	 * pushes the combined node. The overload is chosen now, from the static types of the operand
	 * nodes, by ScriptContext.findFunction over the operator's own overload list. For example,
	 * with [2, 3] and '+', one NodeOperator holding the matching '+' declaration replaces both
	 * operands.
	 */
	private void reduceTop() throws Exception {
		assert !mWorkStack.mOperatorStack.isEmpty();
		Operator operator = mWorkStack.mOperatorStack.removeLast();
		SyntaxTree.ValueNode[] elements;
		switch (operator.mArity) {
		case BINARY:
			assert mWorkStack.mOperandStack.size() >= 2;
			elements = new SyntaxTree.ValueNode[2];
			elements[1] = mWorkStack.mOperandStack.removeLast();
			elements[0] = mWorkStack.mOperandStack.removeLast();
			break;
		case UNARY:
			assert mWorkStack.mOperandStack.size() >= 1;
			elements = new SyntaxTree.ValueNode[1];
			elements[0] = mWorkStack.mOperandStack.removeLast();
			break;
		default:
			throw new AssertionError();
		}
		// An operator named '.' yields a NodeReference from the left node to the right one, with
		// no overload lookup.
		if (operator.mName.equals(".")) {
			mWorkStack.mOperandStack.addLast(new NodeReference(elements[0],
					elements[1]));
		} else {
			ScriptType[] types = new ScriptType[elements.length];
			for (int i = 0; i < elements.length; i++)
				types[i] = elements[i].getType();
			FunctionDeclaration fun = ScriptContext.findFunction(operator.mName,
					operator.mOverloadedInstances, types, true);
			mWorkStack.mOperandStack.addLast(new NodeOperator(fun, elements));
		}
	}

	/**
	 * Reduces until no operator is left. A well-formed expression then leaves exactly one operand,
	 * which is removed so the stack is empty for the next expression.
	 */
	private SyntaxTree.ValueNode reduceAll() throws Exception {
		while (!mWorkStack.mOperatorStack.isEmpty()) {
			reduceTop();
		}
		assert mWorkStack.mOperandStack.size() == 1;
		return mWorkStack.mOperandStack.remove();
	}

	/**
	 * Entered after '('. A fresh work stack keeps the inner operators from reducing the pending
	 * outer ones, and the result goes onto the outer stack as a single operand. For example, in 2
	 * * (3 + 4), '*' waits on the outer stack while 3 + 4 is reduced inside.
	 */
	private void parseParenthesis() throws Exception {
		WorkStack oldStack = mWorkStack;
		mWorkStack = new WorkStack();
		SyntaxTree.ValueNode node = parseExpression();
		getThisToken(")", "Unmatched open parenthesis");
		mWorkStack = oldStack;
		mWorkStack.mOperandStack.addLast(node);
	}

	/**
	 * A prefix cast applies to the operand read last.
	 */
	private void applyCast(ScriptType castType) {
		if (castType != null) {
			SyntaxTree.Node node = mWorkStack.mOperandStack.removeLast();
			mWorkStack.mOperandStack.addLast(new NodeCast(node, castType));
		}
	}

	/**
	 * A binary operator first reduces each stacked operator of equal or higher precedence, which
	 * makes operators left-associative: in 1 - 2 - 3 the second '-' reduces 1 - 2 before it is
	 * pushed. A lower operator is left alone: '*' (7) does not reduce '+' (5). Unary operators are
	 * pushed without reducing, since their operand comes after them.
	 */
	private void pushOperator(Operator operator) throws Exception {
		if (operator.mArity == Operator.Arity.BINARY) {
			while (!mWorkStack.mOperatorStack.isEmpty()) {
				Operator top = mWorkStack.mOperatorStack.getLast();
				if (top.mPrecedence < operator.mPrecedence)
					break;
				// This will pop the top operator and push the resulting
				// expression
				reduceTop();
			}
		}
		mWorkStack.mOperatorStack.addLast(operator);
	}

	/**
	 * Reads the argument list after a function name. Each argument is a full expression on a fresh
	 * work stack and ends at ',' or ')', since neither has an operator entry. An empty '()' is
	 * found by peeking one token and giving it back otherwise. The argument types select the
	 * overload; with clazz given, that class and its object declaration context are current only
	 * for the lookup and are restored in the finally.
	 */
	private NodeFunctionCall parseFunction(String root,
			ClassImplementation clazz) throws Exception {
		getThisToken("(",
				String
						.format("A parenthesis was expected after function name <%s>",
								root));
		SyntaxTree.ValueNode node;
		WorkStack oldStack = mWorkStack;
		mWorkStack = new WorkStack();
		LinkedList<SyntaxTree.ValueNode> params = new LinkedList<SyntaxTree.ValueNode>();
		Position markC = mReader.markPosition();
		if (getOneToken(
				"Expression is missing closing parenthesis for function parameters")
				.mText.equals(")")) {
			mReader.releaseMark(markC);
		} else {
			mReader.backToMark(markC);
			while (true) {
				node = parseExpression();
				params.add(node);
				Token token = getOneToken("Expression is missing closing parenthesis for function parameters"); 
				if (token.mText.equals(")"))
					break;
				if (!token.mText.equals(","))
					throw new SyntaxException(mReader, String.format(
							"A ',' was expected between parameters of function <%s>", root));
			}
		}
		mWorkStack = oldStack;
		ScriptType[] types = new ScriptType[params.size()];
		int i = 0;
		for (SyntaxTree.ValueNode e : params)
			types[i++] = e.getType();
		FunctionDeclaration fun;
		ScriptContext context = null; 
		if (clazz != null) {
			mParsingContext.pushClass(clazz);
			context = mParsingContext.getObjectDeclarationContext();
			mParsingContext.setObjectDeclarationContext(
					clazz.getObjectDeclarationContext());
		}
		try {
			// The manager searches by name and argument types; with clazz set, the pushed class
			// makes that class's functions visible to the search.
			fun = mParsingContext.findFunction(root, types);
		} finally {
			if (clazz != null) {
				mParsingContext.popClass();
				mParsingContext.setObjectDeclarationContext(context);
			}
		}
		return new NodeFunctionCall(fun, params);
	}

	/**
	 * Read an expression and an additional token to forecast if it is a
	 * parenthesis followed by a class name, or anything else.<br>
	 * This is to solve the ambiguity between a cast <code>"(" [ID]
	 * ")" expression</code><br> and "class name" used as an object of type
	 * CLASS.<br>
	 * Basic rules used are:<br>
	 * <ol>
	 * <li>As in Java, the predicate is a cast only if [ID] is a defined type</li>
	 * <li>The predicate is true if [ID] is a class and [ID] is immediately
	 * followed by a token different from '('</li>
	 * </ol>
	 */
	private SyntaxTree.ValueNode parseExpression() throws Exception {
		// expectOperator switches between two modes: false while an operand or prefix operator is
		// wanted, true just after an operand. castType holds a prefix cast read before the current
		// operand, and tableAccess marks an operand that may take '[' or '.' suffixes.
		boolean expectOperator = false;
		ScriptType castType = null;
		Token token;
		boolean tableAccess = false;
		while (true) {
			if (expectOperator) {
				// an operand has been read, an operator is expected
				Position mark = mReader.markPosition();
				// The mark lets a token that ends the expression go back to the caller unread.
				token = getToken();
				if (token == null) {
					mReader.releaseMark(mark);
					applyCast(castType);
					return reduceAll();
				}
				// 'AS Type' casts the operand just read and parsing stays in operator mode, so 'x
				// AS T + 1' casts x and then adds.
				if (token.mType == Token.Type.SYMBOL
						&& tokenIs(token, "AS")) {
					mReader.releaseMark(mark);
					ScriptType type = getTypeToken("A type is expected after 'AS' cast operator");
					assert !mWorkStack.mOperandStack.isEmpty();
					SyntaxTree.Node node = mWorkStack.mOperandStack.removeLast();
					mWorkStack.mOperandStack.addLast(new NodeCast(node, type));
				} else {
					// Two operands in a row, such as 'a b', are rejected here.
					if (token.mType != Token.Type.OPERATOR) {
						mReader.releaseMark(mark);
						throw new SyntaxException(
								mReader,
								String
										.format(
												"An operator was expected between operands before <%s>",
												token.mText));
					}
					// Member access on an object or class value: a variable declared in the class
					// gives a NodeVariable, and any other name must be a method call parsed by
					// parseFunction against that class. The operand becomes a NodeReference from
					// object to member, and operator mode continues, so 'a.b.c' chains.
					if (tokenIs(token, ".")) {
						mReader.releaseMark(mark);
						SyntaxTree.ValueNode node = mWorkStack.mOperandStack
								.removeLast();
						ScriptType type = node.getType();
						if (type.mTypeTag == ScriptType.Tag.OBJECT
								|| type.mTypeTag == ScriptType.Tag.CLASS) {
							ClassImplementation clazz = type.mClass;
							token = getSymbolToken("Class variable or method expected after '.'");
							VariableDeclaration decl = clazz.tryGetVariableDeclaration(token.mText);
							SyntaxTree.ValueNode string;
							if (decl == null) {
								string = parseFunction(token.mText, clazz);
							} else{
								string = new SyntaxTree.NodeVariable(decl);
								
							}
							mWorkStack.mOperandStack.addLast(
									new NodeReference(node, string));
									
						} else {
							throw new SyntaxException(mReader,
									String.format(
											"'.' cannot be used after an item of type %s",
											type.getName()));
						}
					} else {
						// Only binary operators may follow an operand, so '!' here is an error. A
						// symbol with no entry ends the expression and is given back: ')' for
						// parseParenthesis, ',' or ')' for arguments, ';' for statements, ']' for
						// indexes.
						Operator operator = getOperator(token.mText);
						if (operator != null) {
							mReader.releaseMark(mark);
							switch (operator.mArity) {
							case BINARY:
								// A pending prefix cast is applied to the last operand before the
								// binary operator is pushed, so '(T) a + b' casts only a.
								applyCast(castType);
								castType = null;
								pushOperator(operator);
								expectOperator = false;
								break;
							default:
								throw new SyntaxException(
									mReader,
									String.format("A binary operator was expected between operands instead of <%s>",
											token.mText));
							}
						} else {
							mReader.backToMark(mark);
							applyCast(castType);
							return reduceAll();
						}
					}
				}
				// Reached after 'AS' or member access: a pending prefix cast wraps the whole
				// chain, so '(T) a.b' casts a.b.
				applyCast(castType);
				castType = null;
			} else {
				// castType==null ==> not cast
				Position markCc = mLexer.getReader().markPosition();
				token = getToken();
				if (token != null && token.mText.equals("(")) {
					Token typeToken = getToken();
					if (typeToken == null)
						castType = null;
					else {
						// A class name gives the type of its objects, so '(C) e' casts to an
						// instance of C.
						castType = mParsingContext.tryBuildType(typeToken.mText);
						if (castType == null) {
							ClassImplementation clazz = mParsingContext
								.tryGetClass(typeToken.mText);
							if (clazz != null)
								castType = ScriptType
										.typeOfObjectOfClass(clazz);
						}
						if (castType != null) {
							token = getToken();
							if (token == null
									|| !token.mText.equals(")"))
								castType = null;
						}
					}
				} else
					castType = null;
				if (castType == null)
					mLexer.getReader().backToMark(markCc);
				token = getToken();
				if (token == null) {
					throw new SyntaxException(mReader,
							"Unexpected end of expression");
				}
				switch (token.mType) {
				default:
					throw new AssertionError();
				// Number and string constants carry the value the lexer computed for them.
				case CONSTANT:
					mWorkStack.mOperandStack.addLast(new NodeConstant(
							token.mConstantValue));
					break;
				case SYMBOL: {
					// A symbol is resolved in a fixed order: variable, then class, then model
					// table, then function call.
					VariableDeclaration declaration = mParsingContext.tryGetVariableDeclaration(token.mText);
					if (declaration != null) {
						mWorkStack.mOperandStack.addLast(new SyntaxTree.NodeVariable(declaration));
						// Variables of table, entity and link types may take '[expr]' and '.field'
						// suffixes, which completeTableOrEntity handles.
						if (ScriptType.EntityClass.TYPE.equals(declaration.mType)
								|| ScriptType.TABLE.equals(declaration.mType)
								|| ScriptType.CONCEPTUAL_TABLE
										.equals(declaration.mType)
								|| ScriptType.CONCEPTUAL_ENTITY
										.equals(declaration.mType)
								|| ScriptType.CONCEPTUAL_BACK_LINK
										.equals(declaration.mType)
								|| ScriptType.BACK_LINK.equals(declaration.mType))
								tableAccess = true;
							break;
					}
					ClassImplementation clazz = mParsingContext.tryGetClass(token.mText);
					// A class name not followed by '(' becomes a CLASS-typed constant, whose
					// static members are reached with '.'; 'C(expr)' instead casts the
					// parenthesised expression to an object of class C.
					if (clazz != null) {
						Position mark = mReader.markPosition();
						Token nextToken = getToken();
						if (nextToken == null
								|| !tokenIs(nextToken, "(")) {
							mReader.backToMark(mark);
							SyntaxTree.NodeConstant node = new NodeConstant(
									new ScriptData(ScriptType
											.typeOfClass(clazz), clazz));
							mWorkStack.mOperandStack.addLast(node);
						} else {
							mReader.releaseMark(mark);
							parseParenthesis();
							SyntaxTree.ValueNode node = mWorkStack.mOperandStack.removeLast();
							mWorkStack.mOperandStack
									.addLast(new NodeCast(node,
											ScriptType.typeOfObjectOfClass(clazz)));
						}
						int c = getCurrentCharSkipComment();
						if (c == '.') {
							expectOperator = true;
							break;
						}
						break;
					}
					// Try to resolve as a table of a conceptual or data model
					if (getCurrentCharSkipComment() == '.') {
						// Reached when the symbol is neither a variable nor a class and a '.'
						// follows: 'name.table' is looked up as a conceptual model first, then as
						// a data model. An unknown model or table throws SyntaxException, and a
						// table found here may take suffixes like other table values.
						mReader.consumeCurrentChar();
						String p = mLexer.tryGetCSymbol();
						ConceptualModel cModel = ConceptualModel
								.getModel(token.mText);
						if (cModel != null) {
							ConceptualTable table = cModel.getTable(p);
							if (table != null) {
								tableAccess = true;
								SyntaxTree.NodeConstant node = new SyntaxTree.NodeConstant(
										new ScriptData(
												table));
								mWorkStack.mOperandStack.add(node);
								break;
							}
							throw new SyntaxException(
									mReader,
									String
											.format(
													"<%s.%s> is not a known table",
													token.mText,
													p));
						} else {
							Model model = Model.getModel(token.mText);
							if (model == null) {
								throw new SyntaxException(
										mReader,
										String
												.format(
														"<%s> is not a know model",
														token.mText));
							}
							Model.Table table = model.getTable(p);
							if (table != null) {
								tableAccess = true;
								SyntaxTree.NodeConstant node = new SyntaxTree.NodeConstant(
										new ScriptData(
												table));
								mWorkStack.mOperandStack.add(node);
								break;
							}
							throw new SyntaxException(
									mReader,
									String
											.format(
													"<%s.%s> is not a known table",
													token.mText,
													p));
						}
					}
					// Any other symbol must be a function call; parseFunction requires '(' right
					// after the name.
					SyntaxTree.ValueNode node = parseFunction(token.mText, null);
					mWorkStack.mOperandStack.addLast(node);
					break;
				}
				case OPERATOR:
					// begin parenthesis
					if (token.mText.equals("(")) {
						// A '(' here is grouping, since the cast case was ruled out above; parsing
						// continues in operator mode without suffix handling.
						parseParenthesis();
						expectOperator = true;
						continue;
					} else {
						// In operand position an operator token is looked up as unary, with 'U'
						// appended: in 'a - -b' the second '-' finds '-U'. A symbol with no unary
						// form throws.
						Operator operator = getOperator(token.mText + "U");
						if (operator == null) {
							throw new SyntaxException(mReader, String.format(
									"<%s> unexpected", token.mText));
						}
						switch (operator.mArity) {
						default:
							throw new SyntaxException(mReader, String.format(
									"Unexpected operator <%s>", token.mText));

						case UNARY:
							// A unary operator waits on the stack for its operand and is reduced
							// by the next binary operator or by reduceAll; its precedence of 10
							// makes '-2 * 3' read as (-2) * 3.
							pushOperator(operator);
							expectOperator = false;
							continue;
						case FUNCTION:
							throw new AssertionError();
						}
					}
				}
				// Suffixes are checked after each finished operand, and the flag is cleared for
				// the next operand.
				completeTableOrEntity(tableAccess);
				tableAccess = false;
				expectOperator = true;
			}
		}
	}

	// ------------------------------------
	// TABLES
	private void completeTableOrEntity(boolean tableAccess) throws Exception {
		// Works on raw characters, so only plain spaces are skipped between suffixes; any other
		// character ends them. '[' and '.' may repeat: 't[1].f[2]' applies an index, a field and
		// an index, in that order.
		boolean more = true;
		Position mark;
		if (tableAccess)
			while (more) {
				switch (mReader.getCurrentChar()) {
				case ' ':
					mReader.consumeCurrentChar();
					break;
				case '[':
					more = completeTable();
					break;
				case '.':
					// A '.' followed by a method name is not a field, so the reader goes back
					// before '.' and the operator loop handles it.
					mark = mLexer.getReader().markPosition();
					more = completeEntityAccess();
					if (!more)
						mLexer.getReader().backToMark(mark);
					break;
				default:
					more = false;
					break;
				}
			}
	}

	/**
	 * Complete a table query
	 * 	{@code [expression]}
	 * @throws Exception
	 * 		In case of failure
	 */
	private boolean completeTable() throws Exception {
		// Replaces the top operand with a NodeTableAccess over it and the bracketed expression,
		// which is parsed on a fresh stack and ends at ']'. It always returns true, so further
		// suffixes are tried.
		int c = mReader.getAndConsumeCurrentChar();
		assert c == '[';
		SyntaxTree.ValueNode node0, expression;
		node0 = mWorkStack.mOperandStack.removeLast();
		WorkStack oldStack = mWorkStack;
		mWorkStack = new WorkStack();
		expression = parseExpression();
		getThisToken("]",
				"Unmatched open bracket");
		mWorkStack = oldStack;
		mWorkStack.mOperandStack.addLast(new NodeTableAccess(node0, expression));
		return true;
	}

	// -------------------------------
	// Entity
	/**
	 * Complete an entity access
	 * <code>"." ["." | [item]]</code>
	 * @return False if the item is followed by '(' (method call)
	 * @throws Exception
	 * 		In case of failure
	 */
	private boolean completeEntityAccess() throws Exception {
		// A second '.' right after the first starts a back link; otherwise a C symbol is read as
		// the field name. The operand is taken off the stack only after the '(' check, so a false
		// result leaves the stack unchanged.
		int c = mReader.getAndConsumeCurrentChar();
		assert c == '.';
		String item = null;
		if (mReader.getCurrentChar() == '.') {
			SyntaxTree.ValueNode node0 = mWorkStack.mOperandStack.removeLast();
			mReader.consumeCurrentChar();
			mWorkStack.mOperandStack.addLast(completeEntityWithBackLink(node0));
			return true;
		} else {
			item = mLexer.tryGetCSymbol();
			if (item == null)
				throw new SyntaxException(mReader,
						"A symbol was expected as field");
			// This is a call to a method and so illegal here
			if (mReader.getCurrentChar() == '(') return false;
			// Otherwise this is a link between records
			SyntaxTree.ValueNode node0 = mWorkStack.mOperandStack.removeLast();
				
			mWorkStack.mOperandStack.addLast(new NodeEntityAccess(node0, item)); 
			return true;
		}
	}

	/**
	 * Close a back link construction
	 * <code>ENTITY..[ROOT.]TABLE@COLUMN</code>
	 * @throws Exception
	 * 		In case of failure
	 */
	private SyntaxTree.ValueNode completeEntityWithBackLink(SyntaxTree.ValueNode node0)
			throws Exception {
		// After '..' reads either 'TABLE@COLUMN' or 'ROOT.TABLE@COLUMN', all as raw C symbols with
		// no spaces between them. 'e..a@c' gives root null, table a and column c; 'e..r.a@c' gives
		// root r. A missing symbol or '@' throws SyntaxException.
		String item, root, back;
		item = mLexer.tryGetCSymbol();
		back = null;
		root = null;
		if (item == null)
			throw new SyntaxException(mReader,
					"A symbol was expected after <entity..>");
		int c = mReader.getCurrentChar();
		if (c == '.') {
			mReader.consumeCurrentChar();
			root = item;
			item = mLexer.tryGetCSymbol();
			if (item == null)
				throw new SyntaxException(mReader,
						"A symbol was expected after <entity..>");
			c = mReader.getCurrentChar();
		}
		if (c == '@') {
			mReader.consumeCurrentChar();
			back = mLexer.tryGetCSymbol();

			if (back == null)
				throw new SyntaxException(mReader,
						"A symbol was expected in construction ENTITY...TABLE@COLUMN");
			return new NodeBackLink(node0, root, item, back);
		}else
			throw new SyntaxException(mReader,
					String.format("'@' was expected after <%s> in construction ENTITY...TABLE@COLUMN", item));
	}

	/**
	 * Test equality to a token
	 * 
	 * @param token
	 *            A token that may be null
	 * @param test
	 *            The expected text
	 * @return True if the token is not null and its text equals test
	 */
	private static boolean tokenIs(Token token, String test) {
		return token != null && token.mText.equals(test);
	}

	/**
	 * Get a token from Lexer, throwing an exception if not a token of the
	 * expected type
	 */
	private void getThisToken(String expected, String errorMessage)
			throws Exception {
		Token token = getOneToken(errorMessage);
		if (!token.mText.equals(expected)) {
			throw new SyntaxException(mReader, String.format(
					"%s: Got '%s' instead of '%s'", errorMessage, token.mText,
					expected));
		}
	}

	/**
	 * Get a token from Lexer, throwing an exception on EOF
	 */
	private Token getOneToken(String errorMessage) throws Exception {
		Token tokenType = getToken();
		if (tokenType == null) {
			throw new SyntaxException(mReader, String.format(
					"%s: reached End Of File", errorMessage));
		}
		return tokenType;
	}

	private VariableDeclaration getVariableToken(String errorMessage)
			throws Exception {
		// Reads a symbol and returns the declaration the context finds for it.
		Token token = getSymbolToken(errorMessage);
		return mParsingContext.getVariableDeclaration(token.mText);
	}

	/**
	 * Get a token from Lexer, throwing an exception if not a symbol token
	 */
	private Token getSymbolToken(String errorMessage) throws Exception {
		Token tokenType = getOneToken(errorMessage);
		if (tokenType.mType != Token.Type.SYMBOL) {
			throw new SyntaxException(mReader, errorMessage);
		}
		return tokenType;
	}

	private ScriptType getTypeToken(String errorMessage) throws Exception {
		// The type name must be a symbol token; buildType resolves it through the context.
		Token token = getSymbolToken(errorMessage);
		return buildType(token.mText);
	}

	// ............................................
	// constants, operators and symbols
	private static class Token {
		/**
		 * SYMBOL covers keywords and names alike; OPERATOR covers punctuation and brackets too,
		 * which is why ')' and ';' reach getOperator and end expressions.
		 */
		enum Type {
			CONSTANT,
			SYMBOL,
			OPERATOR,
		}

		Type			mType;
		String			mText;
		/**
		 * Set only for CONSTANT tokens.
		 */
		ScriptData	mConstantValue;
	}

	private int getCurrentCharSkipComment() throws Exception {
		// Spaces are skipped once, then any number of consecutive comments. The next raw character
		// is returned without being consumed, or -1 at end of input.
		mLexer.skipSpaces();
		while (mLexer.tryGetCComment() != null)
			;
		return mReader.getCurrentChar();
	}

	/**
	 * Operator characters are read here, with one character of lookahead for two-character forms;
	 * anything else goes to the lexer as a symbol, then a number, then a string. Null is returned
	 * only at end of input, and an unrecognised character throws 'Unknown token type'.
	 */
	private Token getToken() throws Exception {
		Token token = null;
		String text;
		int c = getCurrentCharSkipComment();
		Token tokenType;
		switch (c) {
		default:
			break;
		case -1:
			return null;
		// '!=' is checked before '!', so 'a!=b' gives one token.
		case '!':
			tokenType = new Token();
			tokenType.mType = Token.Type.OPERATOR;
			mReader.consumeCurrentChar();
			c = mReader.getCurrentChar();
			switch (c) {
			default:
				tokenType.mText = "!";
				break;
			case '=':
				mReader.consumeCurrentChar();
				tokenType.mText = "!=";
				break;
			}
			token = tokenType;
			break;
		// '<>', '<=' and '<' share one lookahead; '<>' has no entry in the operator table.
		case '<':
			tokenType = new Token();
			tokenType.mType = Token.Type.OPERATOR;
			mReader.consumeCurrentChar();
			c = mReader.getCurrentChar();
			switch (c) {
			default:
				tokenType.mText = "<";
				break;
			case '>':
				mReader.consumeCurrentChar();
				tokenType.mText = "<>";
				break;
			case '=':
				mReader.consumeCurrentChar();
				tokenType.mText = "<=";
				break;
			}
			token = tokenType;
			break;
		case '>':
			tokenType = new Token();
			tokenType.mType = Token.Type.OPERATOR;
			mReader.consumeCurrentChar();
			c = mReader.getCurrentChar();
			switch (c) {
			default:
				tokenType.mText = ">";
				break;
			case '=':
				mReader.consumeCurrentChar();
				tokenType.mText = ">=";
				break;
			}
			token = tokenType;
			break;
		// '==' is equality; a single '=' is the token used by assignments and initializers.
		case '=':
			tokenType = new Token();
			tokenType.mType = Token.Type.OPERATOR;
			mReader.consumeCurrentChar();
			c = mReader.getCurrentChar();
			if (c == '=') {
				mReader.consumeCurrentChar();
				tokenType.mText = "==";
			} else {
				tokenType.mText = "=";
			}
			token = tokenType;
			break;
		case '.':
			tokenType = new Token();
			// do not allow any number to start with .
			tokenType.mType = Token.Type.OPERATOR;
			mReader.consumeCurrentChar();
			tokenType.mText = ".";
			token = tokenType;
			break;
		// Single-character tokens, brackets and separators included, are all OPERATOR tokens.
		case ',':
		case '&':
		case '|':
		case '(':
		case ')':
		case '^':
		case ';':
		case '/':
		case '*':
		case '%':
		case '{':
		case '}':
		case '[':
		case ']':
		case '+':
			mReader.consumeCurrentChar();
			tokenType = new Token();
			tokenType.mType = Token.Type.OPERATOR;
			tokenType.mText = Character.toString((char) c);
			token = tokenType;
			break;
		// A '-' is always an operator: a negative number is the unary minus and its operand.
		case '-':
			tokenType = new Token();
			tokenType.mType = Token.Type.OPERATOR;
			mReader.consumeCurrentChar();
			c = mReader.getCurrentChar();
			// '->' is read as one token; having no operator entry, it ends an expression when it
			// follows an operand.
			if (c == '>') {
				mReader.consumeCurrentChar();
				tokenType.mText = "->";
			} else {
				tokenType.mText = "-";
			}
			token = tokenType;
			break;
		// ':' separates the foreach variable from its collection; ':=' is read as one token.
		case ':':
			tokenType = new Token();
			tokenType.mType = Token.Type.OPERATOR;
			mReader.consumeCurrentChar();
			c = mReader.getCurrentChar();
			switch (c) {
			default:
				tokenType.mText = ":";
				break;
			case '=':
				mReader.consumeCurrentChar();
				tokenType.mText = ":=";
				break;
			}
			token = tokenType;
			break;
		}
		if (token != null)
			return token;
		// Symbols are tried before numbers, so a token starting with a letter is never read as a
		// number.
		String string = mLexer.tryGetCSymbol();
		if (string != null) {
			tokenType = new Token();
			tokenType.mType = Token.Type.SYMBOL;
			tokenType.mText = string;
			return tokenType;
		} else {
			if ((text = mLexer.tryGetCReal()) != null) {
				tokenType = new Token();
				tokenType.mType = Token.Type.CONSTANT;
				tokenType.mText = text;
				// The lexer reports whether the number it read is an integer; integers keep its
				// integer value and others its real value.
				if (mLexer.isInteger())
					tokenType.mConstantValue 
							= new ScriptData(mLexer.getTokenIntegerValue());
				else
					tokenType.mConstantValue 
							= new ScriptData(mLexer.getTokenRealValue());
				return tokenType;
			} else {
				string = mLexer.tryGetCString();
				if (string != null) {
					tokenType = new Token();
					tokenType.mType = Token.Type.CONSTANT;
					tokenType.mText = string;
					tokenType.mConstantValue 
							= new ScriptData(mLexer.getTokenStringValue());
					return tokenType;
				}
			}
		}
		throw new SyntaxException(mReader, "Unknown token type");
	}

	private ScriptType buildType(String s) throws SyntaxException {
		return mParsingContext.buildType(s);
	}

	/**
	 * Keywords matched against an instruction's first word before any forecast, so these words
	 * always start their own instruction form. The map is filled once in the static block below,
	 * and each handler calls back into the parser instance it is given.
	 */
	private static HashMap<String, InstructionHandler>	smInstructionTbl;

	static {
		smInstructionTbl = new HashMap<String, InstructionHandler>();
		// controls
		smInstructionTbl.put("if", new InstructionHandler() {
			@Override
			public Node parse(ScriptParser parser, String oneToken)
					throws Exception {
				return parser.parseIf(oneToken);
			}
		});
		smInstructionTbl.put("while", new InstructionHandler() {
			@Override
			public Node parse(ScriptParser parser, String oneToken)
					throws Exception {
				return parser.parseWhile(oneToken);
			}
		});
		smInstructionTbl.put("do", new InstructionHandler() {
			@Override
			public Node parse(ScriptParser parser, String oneToken)
					throws Exception {
				return parser.parseDoWhile(oneToken);
			}
		});
		smInstructionTbl.put("for", new InstructionHandler() {
			@Override
			public Node parse(ScriptParser parser, String oneToken)
					throws Exception {
				return parser.parseForEach(oneToken);
			}
		});
		// use, import, class
		smInstructionTbl.put("use", new InstructionHandler() {
			@Override
			public Node parse(ScriptParser parser, String oneToken)
					throws Exception {
				return parser.parseUse(oneToken);
			}
		});
		smInstructionTbl.put("import", new InstructionHandler() {
			@Override
			public Node parse(ScriptParser parser, String oneToken)
					throws Exception {
				return parser.parseImport(oneToken);
			}
		});
		smInstructionTbl.put("package", new InstructionHandler() {
			@Override
			public Node parse(ScriptParser parser, String oneToken)
					throws Exception {
				return parser.parsePackage(oneToken);
			}
		});
		smInstructionTbl.put("class", new InstructionHandler() {
			@Override
			public Node parse(ScriptParser parser, String oneToken)
					throws Exception {
				return parser.parseClass(oneToken);
			}
		});
		smInstructionTbl.put("interface", new InstructionHandler() {
			@Override
			public Node parse(ScriptParser parser, String oneToken)
					throws Exception {
				return parser.parseInterface(oneToken);
			}
		});
		// The 'function' keyword form; the form that starts with a return type is reached through
		// the forecast in parseInstructionBody instead.
		smInstructionTbl.put("function", new InstructionHandler() {
			@Override
			public Node parse(ScriptParser parser, String oneToken)
					throws Exception {
				return parser.parseFunctionDeclaration(oneToken);
			}
		});
		// others
		smInstructionTbl.put("return", new InstructionHandler() {
			// return and throw check mIsInFunction themselves, so they are rejected outside a
			// function body even though the handler is always found.
			@Override
			public Node parse(ScriptParser parser, String oneToken)
					throws Exception {
				return parser.parseReturn(oneToken);
			}
		});
		smInstructionTbl.put("throw", new InstructionHandler() {
			@Override
			public Node parse(ScriptParser parser, String oneToken)
					throws Exception {
				return parser.parseThrow(oneToken);
			}
		});
	}
}
