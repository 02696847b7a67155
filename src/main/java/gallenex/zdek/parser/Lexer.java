/*
 * Turns characters from an AbstractReader into Java- and C-style tokens: numbers, comments,
 * separators, operators, identifiers, quoted strings and chars, plus SQL strings. Each tryGet
 * method looks at the current char. On a match it returns the token text and leaves the reader
 * just past it; otherwise it returns null without consuming any of the token, though leading
 * whitespace may already have been skipped. Numbers and comments use markPosition and backToMark
 * to rewind when a guess fails. When value computing is on, the parsed integer, real or string
 * value is left in fields for the getters, and getJavaToken tries the recognizers in a fixed order
 * and wraps the result through a replaceable TokenFactory.
 */
package gallenex.zdek.parser;

import java.io.IOException;

public class Lexer {

	public Lexer(AbstractReader input) {
		mInput = input;
		// Whitespace skipping starts on, while value computing stays off until
		// setComputeTokenValue(true) is called.
		mAutoSkipSpace = true;
	}

	public AbstractReader getReader()
	{ return mInput; }
	
	public boolean isAutoSkipSpace()
	{ return mAutoSkipSpace; }

	public void setAutoSkipSpace(boolean value)
	{ mAutoSkipSpace = value; }
	
	public boolean getComputeTokenValue()
	{ return mComputeTokenValue; }
	
	public void setComputeTokenValue(boolean value)
	{ mComputeTokenValue = value; }
	
	/**
	 * Holds the last digit group read by tryGetCInteger, so after a real it is the fraction or
	 * exponent part, e.g. 25 for "1.25"; getJavaToken reads it only for integers.
	 */
	public long getTokenIntegerValue()
	{ return mIntegerValue; }
	
	public double getTokenRealValue()
	{ return mRealValue; }
	
	public String getTokenStringValue()
	{ return mStringValue; }
	
	public static final boolean isAsciiAlphabet(int ch){
		return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z');
	}
	
	public static final boolean isAsciiDigit(int ch){
		return ch >= (int)'0' && ch <= (int)'9';
	}
	
	public static final boolean isWhitespace(char ch) {
		return isWhitespace((int)ch);
	}
	
	/**
	 * Only space, tab, CR and LF count as whitespace here.
	 */
	public static final boolean isWhitespace(int ch){
		return ch == (int)' '
				|| ch == (int)'\t'
				|| ch == (int)'\r'
				|| ch == (int)'\n';			
	}
	
	public static final boolean isCSymbolStartCharacter(int ch)
	{ return isAsciiAlphabet(ch) || ch == (int)'_'; }
	
	public static final boolean isCSymbolCharacter(int ch)
	{ return isAsciiAlphabet(ch) || ch == (int)'_' || isAsciiDigit(ch); }
	
	/** append the char to the builder and move the position past it */
	public final void consume(int cur, StringBuilder sb)
	{
		sb.append((char)cur);
		mInput.consumeCurrentChar();
	}

	/** append the char to the builder, move to the next char and return it */
	public final int consumeAndGetNext(int cur, StringBuilder sb) throws IOException
	{
		sb.append((char)cur);
		// Uses the reader's getNextChar directly, bypassing auto-skip, so whitespace ends the
		// token being built instead of being absorbed into it.
		return mInput.getNextChar();
	}
	
	/** skip all space from current char, 
	 * this may load more char from input to buffer 
	 * */
	public void skipSpaces() throws IOException
	{
		int ch = mInput.getCurrentChar();
		while (isWhitespace(ch))
		{
			ch = mInput.getNextChar();
		}
	}
	
	/** get current char without moving the position,
	 * this may load more char if current position is already EOF */
	public int getCurrentChar() throws IOException
	{
		// Skipping runs before reading, so with auto-skip on the char returned is never
		// whitespace; at end of input it is -1.
		if (mAutoSkipSpace) skipSpaces();
		return mInput.getCurrentChar();
	}
	
	/** move current position to next char and return it */
	public int getNextChar() throws IOException
	{
		// The current char is consumed before skipping, so a whitespace char at the current
		// position is dropped rather than returned.
		mInput.consumeCurrentChar();
		if (mAutoSkipSpace) skipSpaces();
		return mInput.getCurrentChar();
	}
	
	/** an iterator version of getCurrentChar/getNextChar
	 * if this is the last begined char, 
	 * the next call to getCurrentChar/getNextChar will attach to char behind this char */
	public void consumeCurrentChar()
	{
		mInput.consumeCurrentChar();
	}
	
	public String getToEOL() throws IOException {
		StringBuilder sb = new StringBuilder();
		int ch = mInput.getCurrentChar();
		// Stops before CR or LF without consuming it, leaving the line terminator for the next
		// read; at a line end the result is empty.
		while (ch != -1 && ch != (int)'\n' && ch != (int)'\r') {
			sb.append((char)ch);
			ch = mInput.getNextChar();
		}
		return sb.toString();
	}
	
	public String tryGetSpaces() throws IOException {
		// Reads the reader directly, so whitespace is collected whether or not auto-skip is on.
		int ch = mInput.getCurrentChar();
		if (!isWhitespace(ch))
			return null;
		StringBuilder sb = new StringBuilder();
		while (isWhitespace(ch))
		{
			sb.append((char)ch);
			ch = mInput.getNextChar();
		}
		return sb.toString();
	}

	/**
	 * This and getNextCharForString advance one char and throw at end of input; line and
	 * indexInLine are the opening delimiter's position, so the error points where the comment or
	 * string began.
	 */
	private final int getNextCharForComment(int line, int indexInLine)
			throws SyntaxException, IOException {
		int nextCh = mInput.getNextChar();
		if (nextCh == -1)
			throw new SyntaxException(mInput.getName(), line, indexInLine,
					"Comment not closed");
		return nextCh;
	}

	private final int getNextCharForString(int line, int indexInLine)
			throws SyntaxException, IOException {
		int nextCh = mInput.getNextChar();
		if (nextCh == -1)
			throw new SyntaxException(mInput.getName(), line, indexInLine,
					"String not closed");
		return nextCh;
	}
	
	
	public String tryGetCSymbol() throws IOException {
		// getCurrentChar skips leading whitespace, then the loop stops at the first non-symbol
		// char: "ab1+c" yields "ab1" with '+' current.
		int ch = getCurrentChar();
		if (!isCSymbolStartCharacter(ch))
			return null;

		StringBuilder sb = new StringBuilder();
		do {
			ch = consumeAndGetNext(ch, sb);
		} while (isCSymbolCharacter(ch));

		return sb.toString();
	}

	public String tryGetJavaName() throws IOException{
		int ch = getCurrentChar();
		if (!isCSymbolStartCharacter(ch))
			return null;

		StringBuilder sb = new StringBuilder();
		do {
			ch = consumeAndGetNext(ch, sb);
		} while (isCSymbolCharacter(ch) || ch == (int)'.');
		return sb.toString();
	}
	
	public String tryGetCComment() throws SyntaxException, IOException {
		if (getCurrentChar() != (int) '/')
			return null;
		// The mark lets a lone '/' be handed back for operator lexing; line and index are taken at
		// the '/' for error reports.
		AbstractReader.Position pos = mInput.markPosition();
		int line = mInput.getCurrentLine();
		int indexInLine = mInput.getCurrentIndexInLine();

		try {
			int nextCh = mInput.getNextChar();
			if (nextCh == (int) '/') {
				// getToEOL starts at the second '/', so the first is prepended; the line
				// terminator stays unread.
				String comment = "/" + getToEOL();
				mInput.releaseMark(pos);
				return comment;
			}
			if (nextCh == (int) '*') {
				StringBuilder sb = new StringBuilder();
				sb.append("/*");
				getNextCharForComment(line, indexInLine);

				while (true) {
					int ch = mInput.getCurrentChar();
					sb.append((char) ch);
					if (ch == (int) '*') {
						nextCh = getNextCharForComment(line, indexInLine);
						if (nextCh == (int) '/') {
							sb.append((char) nextCh);
							mInput.consumeCurrentChar();
							mInput.releaseMark(pos);
							return sb.toString();
						}
					} else {
						getNextCharForComment(line, indexInLine);
					}
				}
			}

			// A '/' followed by anything else is no comment; rewinding makes the '/' current again
			// so it can be read as division.
			mInput.backToMark(pos);
			return null;
		} catch (Exception e) {
			// An unclosed comment also rewinds the reader before the SyntaxException propagates.
			mInput.backToMark(pos);
			throw e;
		}
	}

	/** get integer value */
	public String tryGetCInteger() throws SyntaxException, IOException {
		if (mAutoSkipSpace)
			skipSpaces();

		AbstractReader.Position pos = mInput.markPosition();
		// Reset so a failed attempt never keeps the previous token's value; with computing off it
		// stays 0.
		mIntegerValue = 0;
		
		try {
			StringBuilder sb = new StringBuilder();
			boolean isMinus = false;

			int ch = mInput.getCurrentChar();
			// The sign goes into the text; if no digit follows, the rewind below gives it back, so
			// "-x" yields null with '-' still current.
			if (ch == (int) '-') {
				isMinus = true;
				ch = consumeAndGetNext(ch, sb);
			} else if (ch == (int) '+') {
				ch = consumeAndGetNext(ch, sb);
			}

			if (!isAsciiDigit(ch)) {
				mInput.backToMark(pos);
				return null;
			}

			mIntegerBase = 10;

			// A '0' followed by a digit stays decimal, so "017" is 17, not octal; "0x"/"0X"
			// selects base 16 and "0o"/"0O" base 8.
			if (ch == (int) '0') {
				ch = consumeAndGetNext(ch, sb);
				if (isAsciiDigit(ch)) {
					// leading zero of a decimal number, go on in base 10
				} else {
					switch (ch) {
					case (int) 'x':
					case (int) 'X':
						mIntegerBase = 16; // hex
						ch = consumeAndGetNext(ch, sb);
						break;
					case (int) 'o':
					case (int) 'O':
						mIntegerBase = 8; // oct
						ch = consumeAndGetNext(ch, sb);
						break;
					// A lone "0" (e.g. before ';' or '.') succeeds with value 0 and base 10, which
					// lets tryGetCReal go on to read a fraction as in "0.5".
					default:
						// this '0': has gone, just return success
						mInput.releaseMark(pos);
						return sb.toString();
					}
				}
			}

			// now has minus-sign or leading 0 already passed
			// ch is the first valid numbic, base is specified

			int numbicCount = 0;

			while (true) {
				int digital;

				if (isAsciiDigit(ch))
					digital = ch - (int) '0';
				else if (ch >= (int) 'A') {
					// Letters of either case map from 10 up: 'F' gives 15 and 'g' gives 16, which
					// the base check rejects in hex.
					digital = Character.toUpperCase((char) ch) - (int) 'A' + 10;
				} else
					break; // invalid digital

				// A digit at or above the base ends the number without error: "0o78" gives octal 7
				// and leaves '8' current.
				if (digital >= mIntegerBase)
					break; // invalid digital

				++numbicCount;
				if (mComputeTokenValue) {
					// Example "0x1F": 0*16+1 = 1, then 1*16+15 = 31; the long arithmetic is
					// unchecked, so literals beyond its range wrap around.
					mIntegerValue = mIntegerValue * mIntegerBase + digital;
				}

				ch = consumeAndGetNext(ch, sb);
			}

			// Reached only for a prefix with no digits after it, e.g. "0x;", in which case the
			// whole "0x" is given back.
			if (numbicCount == 0) {
				// no valid numbic is found, this leading '0' is wasted
				mInput.backToMark(pos);
				return null;
			}

			if (isMinus && mComputeTokenValue) {
				mIntegerValue = -mIntegerValue;
			}
			
			mInput.releaseMark(pos);
			return sb.toString();
		} catch (Exception e) {
			mInput.backToMark(pos);
			throw e;
		}
	}
	
	public boolean isInteger()
	{ return mIsInteger; }

	public String tryGetCReal() throws SyntaxException, IOException
	{
		// tryGetCInteger reads the sign and integer part and sets mIntegerBase, which decides
		// whether a fraction or exponent may follow.
		String intStr = tryGetCInteger();
		if (intStr == null) return null;
		mIsInteger = true;
		
		// Hex and octal come back as they are, e.g. "0x10" gives integer 16 and real 16.0; a
		// following '.' is left for the next token.
		if (mIntegerBase != 10) {
			mRealValue = mIntegerValue;
			return intStr; // not decimal integer, no follow digital/symbol
		}
		
		AbstractReader.Position pos = mInput.markPosition();
		
		try {
			StringBuilder sb = new StringBuilder(intStr);
			int ch = mInput.getCurrentChar();

			// A '.' makes the token real even without digits after it: "3." parses to 3.0.
			if (ch == (int)'.') {
				// decimal point
				mIsInteger = false;
				ch = consumeAndGetNext(ch, sb);
				if (isAsciiDigit(ch)) {
					// The fraction digits go through tryGetCInteger, which overwrites
					// mIntegerValue; only the text matters, since the real value is reparsed from
					// sb below.
					String s = tryGetCInteger();
					sb.append(s);
					ch = mInput.getCurrentChar();
				}
			}
			if (ch == (int)'e' || ch == (int)'E') {
				// exponent
				boolean wasInteger = mIsInteger;
				long intValue = mIntegerValue;
				mIsInteger = false;
				AbstractReader.Position expPos = mInput.markPosition();
				ch = consumeAndGetNext(ch, sb);
				String s = null;
				if (ch == (int)'+' || ch == (int)'-'
					|| isAsciiDigit(ch)) {
					s = tryGetCInteger();
				}
				if (s != null) {
					mInput.releaseMark(expPos);
					sb.append(s);
				} else {
					// not numbic follows, leave the 'e' unread
					mInput.backToMark(expPos);
					// Only the 'e' was appended to sb here; a sign read by the failed attempt went
					// into tryGetCInteger's own builder.
					sb.setLength(sb.length() - 1);
					mIsInteger = wasInteger;
					mIntegerValue = intValue;
				}
			}
			
			String str = sb.toString();
			// The value is parsed from the collected text, so "1.25e2" gives 125.0, and a plain
			// decimal integer also gets its real value, e.g. 12.0.
			if (this.mComputeTokenValue)
				mRealValue = Double.parseDouble(str);
			
			mInput.releaseMark(pos);
			return str;
		} catch (Exception e) {
			mInput.backToMark(pos);
			throw e;
		}
	}
	
	public String tryGetCString() throws SyntaxException, IOException {
		int ch = getCurrentChar();
		if (ch != (int)'"') return null;

		// The opening quote's position is kept for the "String not closed" error.
		int line = mInput.getCurrentLine();
		int indexInLine = mInput.getCurrentIndexInLine();
		StringBuilder sb = new StringBuilder();

		StringBuilder value = null;
		if (mComputeTokenValue)
			value = new StringBuilder();

		while (true) {
			sb.append((char) ch);

			ch = getNextCharForString(line, indexInLine);

			switch (ch) {
			case (int)'"': // end of string
				// Appends the closing quote to the text and moves past it, leaving the following
				// char current.
				ch = consumeAndGetNext(ch, sb);
				if (mComputeTokenValue)
					mStringValue = value.toString();
				return sb.toString();
			case (int)'\\': // escape sequence
				sb.append((char)ch);
				// The escaped char goes into the value as written, so \n gives 'n' and \" gives a
				// quote; the next pass adds it to the text, and an escaped quote never ends the
				// string.
				ch = getNextCharForString(line, indexInLine);
				if (mComputeTokenValue)
					value.append((char)ch);				
				break;
			default:
				if (mComputeTokenValue)
					value.append((char)ch);
				break;
			}
		}
	}

	/**
	 * Uses the same scan as tryGetCString with single quotes; the count of chars between the
	 * quotes is not checked, so 'ab' is accepted with value "ab".
	 */
	public String tryGetCChar() throws SyntaxException, IOException {
		int ch = getCurrentChar();
		if (ch != (int)'\'') return null;
		
		int line = mInput.getCurrentLine();
		int indexInLine = mInput.getCurrentIndexInLine();
		StringBuilder sb = new StringBuilder();
		StringBuilder value = null;
		if (mComputeTokenValue)
			value = new StringBuilder();

		while (true) {
			sb.append((char) ch);

			ch = getNextCharForString(line, indexInLine);

			switch (ch) {
			case (int)'\'': // end of string
				ch = consumeAndGetNext(ch, sb);
				if (mComputeTokenValue)
					mStringValue = value.toString();
				return sb.toString();
			case (int)'\\': // escape sequence
				sb.append((char)ch);
				ch = getNextCharForString(line, indexInLine);
				if (mComputeTokenValue)
					value.append((char) ch);
				break;
			default:
				if (mComputeTokenValue)
					value.append((char)ch);
				break;
			}
		}
	}

	public String tryGetJavaOperator() throws IOException
	{
		// Whitespace is skipped only before the first char; the second is read straight from the
		// reader, so "+ =" gives "+" and leaves " =" for later.
		int ch = getCurrentChar();
		int ch2;
		switch (ch)
		{
		case -1:
			return null;	// EOF
		case (int)'+':
		case (int)'-':
		case (int)'|':
			consumeCurrentChar();
			ch2 = mInput.getCurrentChar();
			// +,++,+=
			// -,--,-=
			// |,||,|=
			if (ch2 == ch || ch2 == (int)'=')
			{
				// Matching is longest-first on two chars, so "+++" gives "++" and then "+".
				consumeCurrentChar();
				StringBuilder sb = new StringBuilder(); 
				sb.append((char)ch);
				sb.append((char)ch2);
				return sb.toString();
			}
			else
				return Character.toString((char)ch);
		case (int)'=':
		case (int)'!':
		case (int)'*':
		// In getJavaToken a '/' reaches here only after tryGetCComment has found no comment
		// starting there.
		case (int)'/':
		case (int)'%':
		case (int)'^':
			// =,==
			// !,!=
			// *,*=
			// /,/=
			consumeCurrentChar();
			ch2 = mInput.getCurrentChar();
			if (ch2 == (int)'=')
			{	
				consumeCurrentChar();
				StringBuilder sb = new StringBuilder();
				sb.append((char)ch);
				sb.append((char)ch2);
				return sb.toString();
			}
			else
			{
				return Character.toString((char)ch);
			}
		case (int)'&':
			// &, &&, &=
			consumeCurrentChar();
			ch2 = mInput.getCurrentChar();
			if (ch2 == ch || ch2 == (int)'=')
			{
				consumeCurrentChar();
				StringBuilder sb = new StringBuilder();
				sb.append((char)ch);
				sb.append((char)ch2);
				return sb.toString();
			}
			else
			{
				return Character.toString((char)ch);
			}
		case (int)'?':
		case (int)':':
		case (int)'~':
			consumeCurrentChar();
			return Character.toString((char)ch);
		case (int)'<':
			consumeCurrentChar();
			switch (mInput.getCurrentChar())
			{
			case (int)'<':
				// <<,<<=
				consumeCurrentChar();
				if (mInput.getCurrentChar() == (int)'=')
				{
					consumeCurrentChar();
					return "<<=";
				}
				else
					return "<<";
			case (int)'=':
				// <=
				consumeCurrentChar();
				return "<=";
			default:
				// <
				return "<";
			}
		case (int)'>':
			consumeCurrentChar();
			switch (mInput.getCurrentChar())
			{
			case (int)'=':
				// >=
				consumeCurrentChar();
				return ">=";
			case (int)'>':
				// >>,>>=,>>>
				consumeCurrentChar();
				ch2 = mInput.getCurrentChar();
				// ">>>=" is not one token: after ">>>" the '=' is left for the next call.
				if (ch2 == (int)'>' || ch2 == (int)'=')
				{
					consumeCurrentChar();
					StringBuilder sb = new StringBuilder(">>");
					sb.append((char)ch2);
					return sb.toString();
				}
				else
					return ">>";
			default:
				return ">";
			}
		default:
			return null;	// NOT an operator
		}
	}
	
	/** @return Java separator, NULL if not a separator */
	public String tryGetJavaSeparator() throws IOException
	{
		int ch = getCurrentChar();
		switch (ch)
		{
		case (int)'(':
		case (int)')':
		case (int)'{':
		case (int)'}':
		case (int)'[':
		case (int)']':
		case (int)';':
		case (int)',':
		// '.' is a separator even before digits, because tryGetCInteger needs a digit or sign
		// first: ".5" lexes as "." then integer 5.
		case (int)'.':
		case (int)'@':
			consumeCurrentChar();
			return Character.toString((char)ch);
		default:
			return null;
		}		
	}
	
	public String tryGetSqlString() throws SyntaxException, IOException
	{
		int ch = getCurrentChar();
		if (ch != (int)'\'')
			return null;
		
		int line = mInput.getCurrentLine();
		int indexInLine = mInput.getCurrentIndexInLine();
		StringBuilder sb = new StringBuilder();
		StringBuilder value = null;
		if (mComputeTokenValue)
			value = new StringBuilder();

		while (true) {
			sb.append((char)ch);
			
			ch = getNextCharForString(line, indexInLine);
			
			switch (ch) {
			case (int)'\'': // end of string or escape sequence
				sb.append((char)ch);
				// A second quote right after is an escaped quote: 'it''s' gives value it's, and
				// the next pass appends that quote to the text; otherwise the string has ended and
				// the char after the closing quote is already current.
				ch = mInput.getNextChar();
				if (ch == (int)'\'') {
					if (mComputeTokenValue)
						value.append('\'');
					break;
				} else {
					if (mComputeTokenValue)
						mStringValue = value.toString();
					return sb.toString();
				}
			default:
				if (mComputeTokenValue)
					value.append((char)ch);
				break;
			}
			
		}
	}
	
	
	/**
	 * Default factory, building Token objects from the same arguments.
	 */
	private static class MyTokenFactory implements TokenFactory
	{
		public Token createToken(TokenType type, String text) {
			return new Token(type, text);
		}
		public Token createToken(TokenType type, String text,
				String stringValue) {
			return new Token(type, text, stringValue);
		}
		public Token createToken(TokenType type, String text, long integerValue) {
			return new Token(type, text, integerValue);
		}
		public Token createToken(TokenType type, String text, double realValue) {
			return new Token(type, text, realValue);
		}		
	}
	
	/**
	 * Passing null makes the next createToken fall back to the default factory.
	 */
	public void setTokenFactory(TokenFactory factory)
	{
		mTokenFactory = factory;
	}
	
	private void initializeTokenFactory()
	{
		// Lazy creation builds the default only if no factory was set before the first token is
		// made.
		if (mTokenFactory == null)
			mTokenFactory = new MyTokenFactory();
	}
	
	public Token createToken(Lexer.TokenType type, String text)
	{
		initializeTokenFactory();
		return mTokenFactory.createToken(type, text);
	}
	
	public Token createToken(Lexer.TokenType type, String text, String stringValue)
	{
		initializeTokenFactory();
		return mTokenFactory.createToken(type, text, stringValue);
	}
	
	public Token createToken(Lexer.TokenType type, String text, long integerValue)
	{
		initializeTokenFactory();
		return mTokenFactory.createToken(type, text, integerValue);
	}
	
	public Token createToken(Lexer.TokenType type, String text, double realValue)
	{
		initializeTokenFactory();
		return mTokenFactory.createToken(type, text, realValue);
	}
	
	/** get the next Java token, null if no more token */
	public Token getJavaToken() throws SyntaxException, IOException{
		// Numbers are tried first, so a sign just before a digit joins the number: "a-1" gives
		// symbol "a" then integer "-1", not operator "-".
		String token = this.tryGetCReal();
		if (token != null)
		{
			if (this.isInteger())
				return createToken(TokenType.INTEGER, token, getTokenIntegerValue());
			else
				return createToken(TokenType.REAL, token, getTokenRealValue());
		}
		token = tryGetCComment();
		if (token != null)
			return createToken(TokenType.COMMENT, token);
		token = tryGetJavaSeparator();
		if (token != null)
			return createToken(TokenType.SEPARATOR, token);
		token = tryGetJavaOperator();
		if (token != null)
			return createToken(TokenType.OPERATOR, token);
		token = this.tryGetCSymbol();
		if (token != null)
			return createToken(TokenType.SYMBOL, token);
		token = this.tryGetCString();
		if (token != null)
			return createToken(TokenType.STRING, token, mStringValue);
		token = this.tryGetCChar();
		if (token != null)
			return createToken(TokenType.CHAR, token, mStringValue);
		
		// When every recognizer declines, end of input gives null and any other char is a syntax
		// error at its position.
		int ch = getCurrentChar();
		if (ch == -1) return null;
		
		throw new SyntaxException(mInput.getName(), 
				mInput.getCurrentLine(),
				mInput.getCurrentIndexInLine(),
				"Invalid token");
	}
	
	public static interface TokenFactory {
		public Token createToken(TokenType type, String text);
		public Token createToken(TokenType type, String text, String stringValue);
		public Token createToken(TokenType type, String text, long integerValue);
		public Token createToken(TokenType type, String text, double realValue);
	}
	
	/**
	 * a token-like piece: its type, its text,
	 * and the string, integer or real value of a constant
	 */
	public static class Token {
		public Token(TokenType type, String text) {
			mType = type;
			mText = text;
		}
		public Token(TokenType type, String text, String stringValue) {
			mType = type;
			mText = text;
			mStringValue = stringValue;
		}
		public Token(TokenType type, String text, long integerValue) {
			mType = type;
			mText = text;
			mIntegerValue = integerValue;
		}
		public Token(TokenType type, String text, double realValue) {
			mType = type;
			mText = text;
			mRealValue = realValue;
		}
		/**
		 * Only the type is final; text and values are public and mutable, and value fields not set
		 * by the chosen constructor keep their defaults of null, 0 or 0.0.
		 */
		public final TokenType mType;
		public String mText;
		public String mStringValue;
		public long mIntegerValue;
		public double mRealValue;
	}
	
	public static enum TokenType
	{
		OTHER,
		SEPARATOR,
		OPERATOR,
		SYMBOL,
		INTEGER,
		REAL,
		CHAR,
		STRING,
		COMMENT,
	}
	
	private AbstractReader mInput;
	private boolean mAutoSkipSpace;
	
	/**
	 * When off, the tryGet methods still return token text but compute no values, and mStringValue
	 * is not updated.
	 */
	private boolean mComputeTokenValue = false;
	/**
	 * Results of the last successful tryGet call, read by the getters and by getJavaToken.
	 */
	private String mStringValue;
	private long mIntegerValue;
	private double mRealValue;
	/**
	 * Set by tryGetCReal: true unless a '.' or a valid exponent was read.
	 */
	private boolean mIsInteger;
	/**
	 * Base chosen by the last tryGetCInteger (10, 16 or 8); tryGetCReal reads it to decide whether
	 * a fraction or exponent may follow.
	 */
	private int mIntegerBase;
	private TokenFactory mTokenFactory;
}
