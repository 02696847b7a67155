/*
 * Parses a text definition into a ConceptualModel: a "CONCEPTUAL MODEL" header with a model name
 * and a meta-entity name, then ENTITY blocks that each close with END, and a final END.
 * getNextToken wraps the Lexer and allows one token to be pushed back. parseEntity, parseColumn
 * and parseCondition descend through the grammar and map each column to a path over physical
 * tables. Errors are recorded as ParsingProblems, and a private exception unwinds to the nearest
 * entity or column, which skips ahead to its terminator so parsing can go on. Stream, lexer and
 * pushback live in fields, so one instance cannot load two inputs at once.
 */
package gallenex.zdek.dbag;

import java.io.IOException;
import java.util.LinkedList;

import gallenex.zdek.ZDek;
import gallenex.zdek.dbag.ConceptualModel.ConceptualColumn;
import gallenex.zdek.dbag.ConceptualModel.ConceptualTable;
import gallenex.zdek.dbag.ConceptualModel.ExpressionAnd;
import gallenex.zdek.dbag.ConceptualModel.ExpressionEq;
import gallenex.zdek.dbag.ConceptualModel.ExpressionGe;
import gallenex.zdek.dbag.ConceptualModel.ExpressionGt;
import gallenex.zdek.dbag.ConceptualModel.ExpressionLe;
import gallenex.zdek.dbag.ConceptualModel.ExpressionLt;
import gallenex.zdek.dbag.ConceptualModel.ExpressionNe;
import gallenex.zdek.dbag.ConceptualModel.ExpressionNode;
import gallenex.zdek.dbag.ConceptualModel.ExpressionNot;
import gallenex.zdek.dbag.ConceptualModel.ExpressionOr;
import gallenex.zdek.dbag.ConceptualModel.PathElement;
import gallenex.zdek.parser.FileInputCharStream;
import gallenex.zdek.parser.InputCharStream;
import gallenex.zdek.parser.Lexer;
import gallenex.zdek.parser.ParsingProblem;
import gallenex.zdek.parser.ParsingProblemException;
import gallenex.zdek.parser.ReaderNotAutoCloseable;
import gallenex.zdek.parser.StringInputCharStream;
import gallenex.zdek.parser.SyntaxException;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;
import gallenex.zdek.zql.ZqlParser;

public class ConceptualModelLoader
{
	private InputCharStream mInputStream;
	private ReaderNotAutoCloseable mReader;
	private Lexer mLexer;
	/**
	 * At most one token pushed back by putTokenBack; getNextToken hands it out before it reads any
	 * more input.
	 */
	private Token mBackedToken;
	private ConceptualModel mModel;
	/**
	 * Problems collected over a whole load, reported together by throwProblems.
	 */
	private LinkedList<ParsingProblem> mProblems=new LinkedList<ParsingProblem>();
	
	
	public ConceptualModel loadModelFromFile(String i_fileName) throws Exception{
		mInputStream=new FileInputCharStream(i_fileName);
		return loadModel();
	}
	
	public ConceptualModel loadModelFromString(String i_string) throws Exception {
		mInputStream=new StringInputCharStream(i_string);
		return loadModel();
	}
	
	
	/**
	 * Shared by both entry points, which must set mInputStream before calling it.
	 */
	private ConceptualModel loadModel() throws Exception
	{
		mReader=new ReaderNotAutoCloseable(mInputStream);
		mLexer=new Lexer(mReader);
		mLexer.setComputeTokenValue(true);
		
		try{
			Token token;
			try{
				getThisToken("CONCEPTUAL");
				getThisToken("MODEL");
				String modelName=getSymbolToken().mText;
				String metaEntityName=getSymbolToken().mText;
				mModel=new ConceptualModel(modelName, metaEntityName);
				
				while((token=getNextToken())!=null){
					if(token.mText.equalsIgnoreCase("ENTITY")){
						parseEntity();
					}else{
						if(token.mText.equalsIgnoreCase("END")){
							// After the closing END, only the end of input is accepted.
							if(getNextToken()!=null)
								throwSyntaxError("End of file was expected after 'END'");
							break;
						}
						// Nothing at top level recovers from this error, so an unknown keyword
						// ends parsing of the whole input.
						throwSyntaxError(String.format("Unknown keword <%s> in file %s", token, mInputStream.getName()));
					}
				}
			}
			finally{
				// The input is closed even when parsing fails.
				mInputStream.close();
			}
			// Runs only after every entity has been added and only when no exception escaped the
			// parsing loop.
			mModel.computeColumnReferences();
		}
		finally{
			// Every LocalSyntaxException is preceded by a recorded problem, so a header error that
			// escaped above is replaced here by a ParsingProblemException listing it.
			throwProblems();
		}
		
		return mModel;
	}
	
	
	/**
	 * Parses "name [ meta-entity definition ] column... END"; on a local error it skips to END so
	 * that loadModel next reads the following ENTITY keyword.
	 */
	private void parseEntity() throws Exception
	{
		try{
			String entityName=getNameToken("Table name");
			MetaEntityDefinition entityDef=null;
			try{
				getThisToken("[");
				// The meta-entity parser reads from the same reader, continuing right after the
				// "[" token.
				entityDef=MetaEntityDefinition.parse(mReader, true);
				getThisToken("]");
			}catch(SyntaxException x){
				// A SyntaxException from the meta-entity parser keeps its own position in the
				// recorded problem.
				addError(x);
				throw new LocalSyntaxException();
			}
			ConceptualTable table=new ConceptualTable(entityName, entityDef);
			Token token;
			boolean endReached=false;
			LinkedList<ConceptualColumn> columns=new LinkedList<ConceptualColumn>();
			while((token=getNextToken())!=null){
				if(token.mText.equalsIgnoreCase("END")){
					endReached=true;
					break;
				}
				
				// Any token other than END starts a column, and column paths start from the
				// physical table of the meta-entity's root node.
				ConceptualColumn column=parseColumn(token.mText, table, entityDef.mRootNode.mTable);
				// A null column had an error and has been skipped; the entity still keeps its
				// other columns.
				if(column!=null)columns.add(column);
			}
			// Reaching end of input before END records an error, but the table is still declared
			// and added.
			if(!endReached)
				addError("Unexpected EOF");
			table.declareColumns(columns);
			
			mModel.addTable(table);
		}
		catch(LocalSyntaxException x){
			skipUntil("END");
		}
	}
	
	
	/**
	 * Parses "name [= [model .] table] [: path] ;". For "owner = Person : person_id ! name;" the
	 * path becomes LINK person_id, then ATTRIBUTE name in the link's target table, with Person as
	 * the referenced table of the current model. Without ":", as in "title;", the path is one
	 * ATTRIBUTE for the same-named column of physicalTable.
	 */
	private ConceptualColumn parseColumn(String columnName, ConceptualTable table, Model.Table physicalTable) throws Exception
	{
		Token token=null;
		try{
			LinkedList<PathElement> path=new LinkedList<PathElement>();
			String referencedTableName=null;
			ConceptualModel referencedTableModel=null;
			
			token=getOneToken();
			if(token.mText.equals("=")){
				referencedTableModel=mModel;
				referencedTableName=getNameToken("Referenced table");
				
				token=getOneToken();
				// A "." here means the first name was a model, and the table name follows it.
				if(token.mText.equals(".")){
					//referencedTableName is actually the conceptual model
					referencedTableModel=ConceptualModel.getModel(referencedTableName);
					if(referencedTableModel==null)
						throwSyntaxError(String.format("<%s> is not a known conceptual model", referencedTableName));
					
					referencedTableName=getNameToken("Referenced table");
					token=getOneToken();
				}
			}
			
			if(token.mText.equals(":")){
				String fullPhysicalColumnName=getNameToken("Physical column");
				String physicalColumnName=fullPhysicalColumnName;
				Model.Table currentTable=physicalTable;
				
				token=getOneToken();
				
				// Each pass consumes one path step; token always holds the token after the current
				// column name.
				for(;;){
					boolean end=false;
					
					if(token.mText.equals(".")){
						//the qualifier names a model; the column is still looked up in the current table
						Model.getModel(physicalColumnName);
						physicalColumnName=getOneToken().mText;
						token=getOneToken();
					}
					
					if(token.mText.equals("!")){
						// "!" follows a link column into its target table; the next name is looked
						// up there.
						Model.Column linkColumn=getColumn(physicalColumnName, currentTable);
						PathElement elem=new PathElement();
						elem.mColumn=linkColumn;
						elem.mType=PathElement.Type.LINK;
						path.addLast(elem);
						currentTable=linkColumn.getLinkTargetTable();
						physicalColumnName=getNameToken("Physical column");	
					}else{
						if(token.mText.equals("@")){
							// "Table @ linkColumn" finds a column of another table that links into
							// the current table.
							Model.Column backLinkColumn=getBackLink(physicalColumnName, getNameToken("Link name"), currentTable);
							PathElement elem=new PathElement();
							elem.mColumn=backLinkColumn;
							token=getOneToken();
							if(token.mText.equals("[")){
								getThisToken("1");
								getThisToken("]");
								// "[1]" selects the first back-linked entity.
								elem.mType=PathElement.Type.BACK_LINK_FIRST;
							}else{
								if(token.mText.equals("{")){
									elem.mType=PathElement.Type.BACK_LINK;
									// The condition is checked against columns of the linking
									// table, not of the current table.
									elem.mCondition=parseCondition(backLinkColumn.getTable());
									getThisToken("}");
								}else
									throwSyntaxError(String.format("Back link: Expected [1] or {<condition>} instead of <%s>", token));
							}
							path.addLast(elem);
							token=getOneToken();
							//a back link not followed by "." ends the path without an attribute
							if(!token.mText.equals("."))
								break;
							currentTable=backLinkColumn.getTable();
							physicalColumnName=getNameToken("Physical column");
						}else{
							// Any other token ends the path; the pending name becomes the final
							// ATTRIBUTE.
							end=true;
						}
					}
					
					if(end){
						if(!fullPhysicalColumnName.equals("")){
							PathElement elem=new PathElement();
							elem.mColumn=getColumn(physicalColumnName, currentTable);
							elem.mType=PathElement.Type.ATTRIBUTE;
							path.addLast(elem);
						}
						break;
					}
					
					token=getOneToken();
				}
			}else{
				PathElement elem=new PathElement();
				elem.mColumn=getColumn(columnName, physicalTable);
				elem.mType=PathElement.Type.ATTRIBUTE;
				path.addLast(elem);
			}
			
			// Every branch leaves the terminator in token, and it must be ";".
			ensureTokenIs(token, ";");
			return new ConceptualColumn(null, columnName, path, referencedTableName, referencedTableModel);
		}
		catch(LocalSyntaxException x){
			// A terminator already read ends this column, so the next column is not skipped.
			if(token==null||!token.mText.equals(";"))skipUntil(";");
			// Null tells parseEntity to drop this column and go on.
			return null;
		}
	}
	
	/**
	 * AND and OR have equal precedence and bind left to right: "a=1 OR b=2 AND c=3" becomes
	 * And(Or(a=1, b=2), c=3).
	 */
	ExpressionNode parseCondition(Table i_table) throws Exception
	{
		ExpressionNode condition=parseConditionSimple(i_table);
		for(;;){
			Token token=getOneToken();
			final String ops=token.mText;
			if(ops.equalsIgnoreCase("AND")){
				ExpressionNode right=parseConditionSimple(i_table);
				condition=new ExpressionAnd(condition, right);
				continue;
			}
			if(ops.equalsIgnoreCase("OR")){
				ExpressionNode right=parseConditionSimple(i_table);
				condition=new ExpressionOr(condition, right);
				continue;
			}
			// The token that is not an operator, such as "}" or ")", goes back for the caller to
			// check.
			putTokenBack(token);
			break;
		}
		return condition;
	}
	
	/**
	 * Parses a parenthesized condition, a NOT, or "column operator literal".
	 */
	ExpressionNode parseConditionSimple(Table i_table) throws Exception
	{
		ExpressionNode condition=null;
		Token tokenLeft=getOneToken();
		if(tokenLeft.mText.equals("(")){
			condition=parseCondition(i_table);
			ensureTokenIs(getNextToken(), ")");
		}else{
			if(tokenLeft.mText.equalsIgnoreCase("NOT")){
				// NOT takes a whole AND/OR chain, so "NOT a=1 AND b=2" becomes Not(And(a=1, b=2)).
				ExpressionNode right=parseCondition(i_table);
				condition=new ExpressionNot(right);
			}else{
				// Column names are resolved in i_table, which for back links is the linking table.
				Column column=i_table.tryGetColumn(tokenLeft.mText);
				if(column==null)
					throwSyntaxError(String.format("'%s' is not a known column of '%s'", tokenLeft.mText, i_table.getNameWithModel()));
				
				final String ops=getOneToken().mText;
				Token tokenRight=getOneToken();
				if(ops.equals("=")){
					condition=new ExpressionEq(column, makeDataPiece(tokenRight, column));
				}else{
					if(ops.equals("<>")){
						condition=new ExpressionNe(column, makeDataPiece(tokenRight, column));
					}else{
						if(ops.equals("<")){
							condition=new ExpressionLt(column, makeDataPiece(tokenRight, column));
						}else{
							if(ops.equals(">")){
								condition=new ExpressionGt(column, makeDataPiece(tokenRight, column));
							}else{
								if(ops.equals("<=")){
									condition=new ExpressionLe(column, makeDataPiece(tokenRight, column));
								}else{
									if(ops.equals(">=")){
										condition=new ExpressionGe(column, makeDataPiece(tokenRight, column));
									}else
										throwSyntaxError(String.format("Expected an operator instead of '%s'", ops));
								}
							}
						}
					}
				}
			}
		}
		
		return condition;
	}
	
	
	/**
	 * The literal's token type must match the column type exactly: BOOL takes BOOLEAN, LONG takes
	 * LONG, FLOAT takes DOUBLE, and STRING or WSTRING take STRING, so a LONG token is rejected for
	 * a FLOAT column.
	 */
	private ScriptData makeDataPiece(Token i_token, Column i_column) throws LocalSyntaxException
	{
		ScriptData data=null;
		
		boolean ok=false;
		switch(i_column.getValueType()){
			case BOOL:{
				ok=i_token.mType==Token.Type.BOOLEAN;
				data=new ScriptData(i_token.mBooleanValue);
			}break;
			case LONG:{
				ok=i_token.mType==Token.Type.LONG;
				data=new ScriptData(i_token.mLongValue);
			}break;
			case FLOAT:{
				ok=i_token.mType==Token.Type.DOUBLE;
				data=new ScriptData(i_token.mDoubleValue);
			}break;
			case STRING:
			case WSTRING:{
				ok=i_token.mType==Token.Type.STRING;
				data=new ScriptData(i_token.mStringValue);
			}break;
			default:
				throwSyntaxError(String.format("Type of column '%s' is not supported in conditions", i_column.getNameWithModel()));
		}
		
		// The value is built before this check and is discarded when the types differ.
		if(!ok)
			throwSyntaxError(String.format("%s is not compatible with type of column %s", i_token.mText, i_column.getNameWithModel()));
		
		return data;
	}
	
	/**
	 * Finds the back-link column of i_table whose owning table and column names match,
	 * case-insensitively.
	 */
	private Column getBackLink(String i_linkTableName, String i_linkColumnName, Table i_table) throws Exception
	{
		final int linkCount=i_table.getBackLinkColumnCount();
		for(int i=0; i<linkCount; i++){
			Column backLink=i_table.getBackLinkColumn(i);
			if(backLink.getTable().getName().equalsIgnoreCase(i_linkTableName)&&backLink.getName().equalsIgnoreCase(i_linkColumnName))
				return backLink;
		}
		
		throwSyntaxError(String.format("No link <%s.%s> found referencing table <%s>", i_linkTableName, i_linkColumnName, i_table.getNameWithModel()));
		
		// Never reached, since throwSyntaxError always throws; the return is there only for the
		// compiler.
		return null;
	}
	
	private Column getColumn(String i_columnName, Table i_table) throws Exception
	{
		Column column=i_table.tryGetColumn(i_columnName);
		if(column==null)
			throwSyntaxError(String.format("<%s> is not a column of table <%s>", i_columnName, i_table.getNameWithModel()));
		return column;
	}
	
	/**
	 * Used for "#" comments; it stops on the newline without consuming it, leaving it for the next
	 * skipSpaces.
	 */
	private void skipLine() throws IOException 
	{
		int c=mReader.getCurrentChar();
		while(c!=-1&&c!='\n')
			c=mReader.getNextChar();
	}
	private void putTokenBack(Token token) 
	{
		ZDek.CHECK(mBackedToken==null);
		mBackedToken=token;
	}
	/**
	 * Tries, in order, the pushed-back token, end of input (null), a symbol, a string literal, a
	 * number, a "#" comment and finally an operator.
	 */
	private Token getNextToken() throws Exception
	{
		if(mBackedToken!=null){
			Token token=mBackedToken;
			mBackedToken=null;
			return token;
		}
		
		int c=skipSpaces();
		if(c==-1)return null;

		Token token=new Token();

		String r;
		if((r=mLexer.tryGetCSymbol())!=null){
			// TRUE and FALSE, in any case, are boolean literals.
			token.mType=r.equalsIgnoreCase("TRUE")||r.equalsIgnoreCase("FALSE")?Token.Type.BOOLEAN:Token.Type.SYMBOL;
			token.mBooleanValue=r.equalsIgnoreCase("TRUE");
		}else if((r=mLexer.tryGetCString())!=null){
			token.mType=Token.Type.STRING;
			token.mStringValue=mLexer.getTokenStringValue();
		}else if((r=mLexer.tryGetCReal())!=null){
			// Integers become LONG tokens and other numbers DOUBLE tokens, which makeDataPiece
			// matches against column types.
			if(mLexer.isInteger()){
				token.mType=Token.Type.LONG;
				token.mLongValue=mLexer.getTokenIntegerValue();
			}else{
				token.mType=Token.Type.DOUBLE;
				token.mDoubleValue=mLexer.getTokenRealValue();
			}
		}else{
			if(c=='#'){
				skipLine();
				// The comment line is dropped and the token after it is read instead.
				return getNextToken();
			}
			
			// Any other character becomes a one-character OPERATOR token, except "<>", "<=" and
			// ">=", which are one token each.
			mReader.consumeCurrentChar();
			token.mText=Character.toString((char)c);
			int next=mReader.getCurrentChar();
			if((c=='<'&&(next=='>'||next=='='))||(c=='>'&&next=='=')){
				mReader.consumeCurrentChar();
				token.mText+=(char)next;
			}
			token.mType=Token.Type.OPERATOR;
			return token;
		}
		// For symbols, strings and numbers, mText is the raw text returned by the lexer.
		token.mText=r;
		
		return token;
	}
	
	/**
	 * The comparison ignores case, so keywords such as "end" also match.
	 */
	private final void ensureTokenIs(Token i_token, String i_value) throws LocalSyntaxException
	{
		if(!i_token.mText.equalsIgnoreCase(i_value)){
			throwSyntaxError(String.format("Expected <%s>, got <%s>", i_value, i_token.mText));
		}
	}
	
	private void getThisToken(String i_value) throws Exception
	{
		ensureTokenIs(getOneToken(), i_value);
	}
	
	private String getNameToken(String i_name) throws Exception
	{
		Token token=getOneToken();
		checkValidName(token.mText, i_name);
		return token.mText;
	}
	
	/**
	 * A name must begin with a character that can start a C symbol and must not be a ZQL keyword,
	 * so "(" or "1x" are rejected.
	 */
	private void checkValidName(String i_symbol, String i_name) throws LocalSyntaxException
	{
		if(!Lexer.isCSymbolStartCharacter(i_symbol.charAt(0))){
			throwSyntaxError(String.format("A symbol was expected as %s before <%s>", i_name, i_symbol));
		}
		if(ZqlParser.isKeyword(i_symbol)){
			throwSyntaxError(String.format("<%s> is a reserved keyword and cannot be used as %s", i_symbol, i_name));
		}
	}
	
	/**
	 * Unlike getNextToken, end of input here is a syntax error, because a token is required.
	 */
	private Token getOneToken() throws Exception
	{
		Token t=getNextToken();
		if(t==null)throwSyntaxError("Unexpected EOF");
		return t;
	}
	
	private Token getSymbolToken() throws Exception
	{
		Token token=getOneToken();
		if(token.mType!=Token.Type.SYMBOL)
			throwSyntaxError(String.format("Expected a symbol instead of: %s", token.mText));
		return token;
	}
	
	private int skipSpaces() throws IOException
	{
		mLexer.skipSpaces();
		return mReader.getCurrentChar();
	}
	
	
	/**
	 * Used for error recovery; it stops after consuming the matching word, or at end of input.
	 */
	private void skipUntil(String i_word) throws Exception
	{
		Token token;
		while((token=getNextToken())!=null){
			if(token.mText.equalsIgnoreCase(i_word))
				break;
		}
	}
	
	/**
	 * The problem is recorded at the reader's current position, which is just past the offending
	 * token.
	 */
	private void throwSyntaxError(String i_description) throws LocalSyntaxException
	{
		addError(i_description);
		throw new LocalSyntaxException();
	}
	
	private void addError(String i_description)
	{
		mProblems.add(new ParsingProblem(ParsingProblem.Type.ERROR, i_description, mReader.getName(), mReader.getCurrentLine(), mReader.getCurrentIndexInLine()));
	}
	
	private void addError(SyntaxException i_exception)
	{
		mProblems.add(new ParsingProblem(ParsingProblem.Type.ERROR, i_exception.getDescription(), i_exception.getInputName(), i_exception.getLine(), i_exception.getIndexInLine()));
	}
	
	/**
	 * Carries no data; it only unwinds to the nearest recovery point once the problem has been
	 * recorded.
	 */
	private static class LocalSyntaxException extends Exception
	{
		private static final long serialVersionUID = -3523730667986723984L;
	}
	
	private void throwProblems() throws ParsingProblemException
	{
		if(!mProblems.isEmpty()) throw new ParsingProblemException(mProblems);
	}
	
	
	/**
	 * Only the value field matching mType is set; getNextToken never produces the DATE type.
	 */
	private static class Token
	{
		enum Type{SYMBOL, OPERATOR, BOOLEAN, LONG, DOUBLE, STRING, DATE};
		String mText;
		Type mType;
		boolean mBooleanValue;
		long mLongValue;
		double mDoubleValue;
		String mStringValue;
	}
}
