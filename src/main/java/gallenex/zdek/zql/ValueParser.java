/*
 * Static helpers that read literal values from a Lexer and write Java values back as SQL literal
 * text. Each type follows one pattern: tryGet returns the token text or null on mismatch;
 * get(Lexer) turns that null into a SyntaxException and reads the typed value from the lexer's
 * token; get(String) wraps the text in a Reader and Lexer with token values turned on. The getSql
 * methods produce text that the matching get methods accept again.
 */
package gallenex.zdek.zql;

import java.io.IOException;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.ZDate;
import gallenex.zdek.parser.Lexer;
import gallenex.zdek.parser.Reader;
import gallenex.zdek.parser.StringInputCharStream;
import gallenex.zdek.parser.SyntaxException;

public class ValueParser {
  public static String tryGetBool(Lexer p_lexer) throws SyntaxException, IOException {
    // Integer values also work for bool
    return p_lexer.tryGetCInteger();
  }

  public static boolean getBool(Lexer p_lexer) throws SyntaxException, IOException {
    if (tryGetBool(p_lexer) == null) {
      throw new SyntaxException(p_lexer.getReader(), "Expected an SQL bool"); //$NON-NLS-1$
    }

    // Any nonzero integer counts as true, so "2" gives true and "0" gives false.
    return p_lexer.getTokenIntegerValue() != 0;
  }

  public static boolean getBool(String p_string) throws SyntaxException {
    try (Reader l_reader = new Reader(new StringInputCharStream(p_string))) {
      Lexer l_lexer = new Lexer(l_reader);
      l_lexer.setComputeTokenValue(true);

      try {
        return getBool(l_lexer);
      } catch (IOException e) {
        // An IOException is turned into an AssertionError, so callers of the String overloads only
        // have to handle SyntaxException for bad input.
        throw new AssertionError();
      }
    }
  }

  public static String getSqlBool(boolean p_value) {
    // Bools are written as 1 or 0, which getBool reads back as integers.
    return p_value ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  public static String tryGetLong(Lexer p_lexer) throws SyntaxException, IOException {
    return p_lexer.tryGetCInteger();
  }

  public static long getLong(Lexer p_lexer) throws SyntaxException, IOException {
    if (tryGetLong(p_lexer) == null) {
      throw new SyntaxException(p_lexer.getReader(), "Expected an SQL long"); //$NON-NLS-1$
    }

    return p_lexer.getTokenIntegerValue();
  }

  public static long getLong(String p_string) throws SyntaxException {
    try (Reader l_reader = new Reader(new StringInputCharStream(p_string))) {
      Lexer l_lexer = new Lexer(l_reader);
      l_lexer.setComputeTokenValue(true);

      try {
        return getLong(l_lexer);
      } catch (IOException e) {
        throw new AssertionError();
      }
    }
  }

  public static String getSqlLong(long p_value) {
    return Long.toString(p_value);
  }

  public static String tryGetFloat(Lexer p_lexer) throws SyntaxException, IOException {
    return p_lexer.tryGetCReal();
  }

  public static double getFloat(Lexer p_lexer) throws SyntaxException, IOException {
    if (tryGetFloat(p_lexer) == null) {
      throw new SyntaxException(p_lexer.getReader(), "Expected an SQL float"); //$NON-NLS-1$
    }

    return p_lexer.getTokenRealValue();
  }

  public static double getFloat(String p_string) throws SyntaxException {
    try (Reader l_reader = new Reader(new StringInputCharStream(p_string))) {
      Lexer l_lexer = new Lexer(l_reader);
      l_lexer.setComputeTokenValue(true);

      try {
        return getFloat(l_lexer);
      } catch (IOException e) {
        throw new AssertionError();
      }
    }
  }

  public static String getSqlFloat(double p_value) {
    return Double.toString(p_value);
  }

  public static String tryGetString(Lexer p_lexer) throws SyntaxException, IOException {
    return p_lexer.tryGetSqlString();
  }

  public static String getString(Lexer p_lexer) throws SyntaxException, IOException {
    // An optional leading N marks a wide-string literal; it is skipped, so N'abc' and 'abc' parse
    // to the same value.
    if (p_lexer.getCurrentChar() == 'N') {
      p_lexer.consumeCurrentChar();
    }

    if (tryGetString(p_lexer) == null) {
      throw new SyntaxException(p_lexer.getReader(), "Expected an SQL string"); //$NON-NLS-1$
    }

    return p_lexer.getTokenStringValue();
  }

  public static String getString(String p_string) throws SyntaxException {
    try (Reader l_reader = new Reader(new StringInputCharStream(p_string))) {
      Lexer l_lexer = new Lexer(l_reader);
      l_lexer.setComputeTokenValue(true);

      try {
        return getString(l_lexer);
      } catch (IOException e) {
        throw new AssertionError();
      }
    }
  }

  /**
   * Wide strings are parsed exactly like plain strings once the N prefix is skipped.
   */
  public static String getWString(Lexer p_lexer) throws SyntaxException, IOException {
    return getString(p_lexer);
  }

  public static String getWString(String p_string) throws SyntaxException {
    return getString(p_string);
  }

  public static String getSqlString(String p_string, boolean p_wstring) {
    StringBuilder l_stringBuilder = new StringBuilder();

    if (p_wstring) {
      l_stringBuilder.append('N');
    }
    l_stringBuilder.append('\'');
    // Each single quote is doubled inside the quotes, so it's becomes 'it''s', or N'it''s' when
    // p_wstring is true.
    for (int p_index = 0; p_index < p_string.length(); p_index++) {
      char p_char = p_string.charAt(p_index);

      if (p_char == '\'') {
        l_stringBuilder.append(p_char); // Duplicate simple quote
      }
      l_stringBuilder.append(p_char);
    }
    l_stringBuilder.append('\'');
    return l_stringBuilder.toString();
  }

  public static String getSqlString(String p_string) {
    return getSqlString(p_string, false);
  }

  public static String getSqlWString(String p_string) {
    return getSqlString(p_string, true);
  }

  public static ZDate tryGetDate(Lexer p_lexer) throws SyntaxException, IOException {
    try (FunctionContext p_context = new FunctionContext(FunctionContext.Layer.MEMORY, FunctionContext.TimeScale.MICROSECOND)) {
      String l_string = tryGetString(p_lexer);
      if (l_string == null) {
        return null;
      }

      ZDate l_dateValue;
      try {
        // A date literal is a quoted string in ZDate comparable form; if that text does not parse,
        // null is returned and getDate reports it as a SyntaxException.
        l_dateValue = ZDate.fromComparableString(p_lexer.getTokenStringValue());
      } catch (Exception e) {
        return null;
      }

      return l_dateValue;
    }
  }

  public static ZDate getDate(Lexer p_lexer) throws SyntaxException, IOException {
    ZDate l_date = tryGetDate(p_lexer);
    if (l_date == null) {
      throw new SyntaxException(p_lexer.getReader(), "Expected an SQL date"); //$NON-NLS-1$
    }

    return l_date;
  }

  public static ZDate getDate(String p_string) throws SyntaxException {
    try (Reader l_reader = new Reader(new StringInputCharStream(p_string))) {
      Lexer l_lexer = new Lexer(l_reader);
      l_lexer.setComputeTokenValue(true);

      try {
        return getDate(l_lexer);
      } catch (IOException e) {
        throw new AssertionError();
      }
    }
  }

  public static String getSqlDate(ZDate p_dateValue) {
    // Dates are written as a quoted comparable string, the same form tryGetDate reads back.
    return getSqlString(p_dateValue.toComparableString());
  }

  public static String getSqlRef(int p_ref) {
    // A reference of 0 is written as NULL; any other value is written as its number, so 42 gives
    // 42.
    if (p_ref == 0) {
      return "NULL"; //$NON-NLS-1$
    } else {
      return getSqlLong(p_ref);
    }
  }
}
