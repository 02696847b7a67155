/*
 * String helpers: character tests (letters including the Arabic block, ASCII digits, whitespace),
 * shape checks on strings, and joining sequences into one separated string. Every
 * toSeparatedString overload hands its items, the not-void predicate (AND-ed with a caller
 * predicate in some overloads) and any converter to Iterables.toIterable, then passes the
 * resulting Iterable<String> to toSeparatedStringImpl. That method joins the items with one
 * separator between inner items and a possibly different one before the last. Whitespace tests go
 * through a WhitespaceGetter singleton, and IsNotVoidPredicate builds its predicate once and
 * reuses it.
 */
package gallenex.zdek.util;

import java.util.Arrays;
import java.util.Iterator;

import gallenex.zdek.ZDek;
import gallenex.zdek.ZUtil;

public class StringTools
{
    /**
     * A zero length gives "", and a negative length throws NegativeArraySizeException from the
     * array allocation; for example buildString('-', 3) gives "---".
     */
    public static String buildString(char ch, int length)
    {
        char[] raw = new char[length];
        Arrays.fill(raw, ch);
        String s = new String(raw);
        return s;
    }
    public static boolean equalsNullable(String s1, String s2)
    {
        if (s1 == null)
        {
            return s2 == null;
        }
        else
        {
            ZDek.CHECK(s1 != null);
            return s1.equals(s2);
        }
    }

    public static boolean isLetter(char ch)
    {// Treat any Unicode letter, and all characters in the range 0600-06ff (Arabic), as letters.
        return Character.isLetter(ch) || (ch >= 0x0600 && ch < 0x6ff);
    }

    /**
     * Only the ASCII digits '0' to '9' pass; other Unicode digits such as Arabic-Indic ones return
     * false.
     */
    public static boolean isDigit(char c)
    {
        if (c < '0')
        {
            return false;
        }
        if (c > '9')
        {
            return false;
        }
        return true;
    }
    /**
     * The loop stops at the first non-digit, so the result is true only if it ran to the end. An
     * empty string gives true because index and len are both 0. A sign or decimal point gives
     * false, for example "12a" stops at index 2, which is not 3.
     */
    public static boolean isNaturalNumber(String s)
    {

        int index = 0;
        int len = s.length();
        for ( ; index < len && isDigit(s.charAt(index)); ++index)
        {
            // continue
        }
        return index == len;

    }

    /**
     * The Character is unboxed inside the getter's check, so a null argument throws
     * NullPointerException.
     */
    public static boolean isWhitespace(Character c)
    {
        return WhitespaceGetter.get().isWhitespace(c);
    }

    public static boolean startsWithLetter(String s)
    {
        if (s == null)
        {
            return false;
        }
        if (s.isEmpty())
        {
            return false;
        }
        if (!isLetter(s.charAt(0)))
        {
            return false;
        }
        return true;
    }
    /**
     * Only the final character is checked, so "a1" and "1" both give true.
     */
    public static boolean endsWithNumber(String s)
    {
        if (s == null)
        {
            return false;
        }
        if (s.isEmpty())
        {
            return false;
        }
        if (!(isDigit(s.charAt(s.length() - 1))))
        {
            return false;
        }
        return true;

    }
    /**
     * Scans backwards over ASCII digits and keeps everything before them. For "abc123", indx moves
     * from 5 down to 2, giving substring(0, 3) = "abc". For "123", indx reaches -1 and the result
     * is "". A string with no trailing digits comes back whole.
     */
    public static String stripTrailingNaturalNumber(String s)
    {
        int indx = s.length() - 1;
        while (indx != -1 && isDigit(s.charAt(indx)))
        {
            --indx;
        }
        return s.substring(0, indx + 1);
    }

    /**
     * Uses isLetter, so a string with only Arabic-block characters also counts as containing a
     * letter.
     */
    public static boolean containsAtLeastOneLetter(String s)
    {
        int index = 0;
        int len = s.length();
        while (index != len)
        {
            char c = s.charAt(index);
            if (isLetter(c))
            {
                return true;
            }
            ++index;
        }
        return false;
    }

    public static String toSeparatedString(Iterable<String> items, String separator)
    {
        Iterable<String> _items = Iterables.toIterable(items, IsNotVoidPredicate.instance());
        return toSeparatedStringImpl(_items, separator, separator);
    }

    public static <T> String toSeparatedString(Iterable<? extends T> items, String separator, Convertor<String, T> converter)
    {
        Iterable<String> _items = Iterables.toIterable(items, IsNotVoidPredicate.instance(), converter);
        return toSeparatedStringImpl(_items, separator, separator);
    }

    public static <T> String toSeparatedString(Iterable<? extends T> items, String separator, Convertor<String, T> converter,
                                               ZPredicate <T> itemsPredicate)
    {
        Iterable<String> _items = Iterables.toIterable(items, IsNotVoidPredicate.instance(), converter, itemsPredicate);
        return toSeparatedStringImpl(_items, separator, separator);
    }

    /**
     * Unlike the overload above, the caller predicate here tests the converted strings, and it is
     * AND-ed with the not-void test into a single string condition.
     */
    public static <T> String toSeparatedString(Iterable<? extends T> items, String separator, ZPredicate<String> itemsPredicate,
                                               Convertor<String, T> converter)
    {
        ZPredicate<String> conditions_ = ZPredicate.Utilities.getAnd(itemsPredicate, IsNotVoidPredicate.instance());
        Iterable<String> filteredItems = Iterables.toIterable(items, conditions_, converter);
        return toSeparatedStringImpl(filteredItems, separator, separator);
    }

    public static String toSeparatedString(Iterable<String> items, String separator, String lastSeparator)
    {
        Iterable<String> _items = Iterables.toIterable(items, IsNotVoidPredicate.instance());
        return toSeparatedStringImpl(_items, separator, lastSeparator);
    }

    public static <T> String toSeparatedString(Iterable<? extends T> inputItems, String separator, String lastSeparator,
                                               Convertor<String, T> converter)
    {
        Iterable<String> items = Iterables.toIterable(inputItems, IsNotVoidPredicate.instance(), converter);
        return toSeparatedStringImpl(items, separator, lastSeparator);
    }

    public static <T> String toSeparatedString(Iterable<T> inputItems, String separator, String lastSeparator, Convertor<String, T> converter,
                                               ZPredicate<T> itemsPredicate)
    {
        Iterable<String> items = Iterables.toIterable(inputItems, IsNotVoidPredicate.instance(), converter, itemsPredicate);
        return toSeparatedStringImpl(items, separator, lastSeparator);
    }

    public static <T> String toSeparatedString(Iterable<T> items, String separator, String lastSeparator,
                                               ZPredicate<String> itemsPredicate,
                                               Convertor<String, T> converter)
    {
        ZPredicate<String> conditions_ = ZPredicate.Utilities.getAnd(itemsPredicate, IsNotVoidPredicate.instance());
        // Passes the always-true predicate as the per-item predicate, so only the string
        // conditions above select the items.
        Iterable<String> filteredItems = Iterables.toIterable(items, conditions_, converter, ZPredicate.Utilities.getTrue());
        return toSeparatedStringImpl(filteredItems, separator, lastSeparator);

    }
    
    public static <T> String toSeparatedString(Iterable<T> items, String separator, String lastSeparator,
                                               ZPredicate<String> itemsPredicate,
                                               Convertor<String, T> converter, ZPredicate<T> subItemsPredicate)
    {
        ZPredicate<String> conditions_ = ZPredicate.Utilities.getAnd(itemsPredicate, IsNotVoidPredicate.instance());
        Iterable<String> filteredItems = Iterables.toIterable(items, conditions_, converter, subItemsPredicate);
        return toSeparatedStringImpl(filteredItems, separator, lastSeparator);

    }
    /**
     * Wraps the array as an Iterable first, then converts it the same way as the Iterable
     * overloads.
     */
    public static <T> String toSeparatedString(T[] items, String separator, Convertor<String, T> converter)
    {
        Iterable<String> _items = Iterables.toIterable(Iterables.toIterable(items),
                                                       IsNotVoidPredicate.instance(),
                                                       converter);
        return toSeparatedStringImpl(_items, separator, separator);
    }

    /**
     * Example: items "a", "b", "c" with separator ", " and lastSeparator " and " give "a, b and
     * c". No items give "", and a single item comes back unchanged with no separator. Two items
     * are joined with lastSeparator only.
     */
    private static String toSeparatedStringImpl(Iterable<String> items, String separator, String lastSeparator)
    {
        Iterator<String> itemsIt = items.iterator();
        if (!itemsIt.hasNext())
        {
            return "";
        }
        String first = itemsIt.next();
        // The first item is checked to be not void, which holds because every caller filters with
        // IsNotVoidPredicate.
        ZDek.CHECK( !ZUtil.isVoid(first));
        if (!itemsIt.hasNext())
        {
            return first;
        }
        String result = first;
        // Reading one item ahead with hasNext lets the loop know when next is the final item and
        // pick lastSeparator for it.
        for (;;)
        {
            String next = itemsIt.next();
            if (!itemsIt.hasNext())
            {
                result += lastSeparator + next;
                break;
            }
            result += separator + next;
        }
        return result;
    }

    private static class WhitespaceGetterBase implements WhitespaceGetterInterface

    {
        public boolean isWhitespace(Character c)
        {
            switch (c)
            {
                case '\t' :
                case '\n' :
                case '\f' :
                case '\r' :
                case ' ' :
                return true;
                default :
                return false;
            }
        }
    }

    private interface WhitespaceGetterInterface
    {
        boolean isWhitespace(Character c);
    }

    private static class WhitespaceGetter extends WhitespaceGetterBase
    {
        private static WhitespaceGetter smSingleton = null;
        public static WhitespaceGetter get()
        {
            if (smSingleton == null)
            {
                smSingleton = new WhitespaceGetter();
            }
            return smSingleton;
        }

        private WhitespaceGetter()
        {

        }
        @Override
        public boolean isWhitespace(Character c)
        {
            return Character.isWhitespace(c);
        }
    }

    public static class IsNotVoidPredicate
    {
        /**
         * Created lazily on the first instance() call and shared by every toSeparatedString
         * overload.
         */
        private static ZPredicate<String> sInstance = null;
        public static ZPredicate<String> instance()
        {
            if (sInstance == null)
            {
                sInstance = new ZPredicate<String>()
                {
                    public boolean test(String s)
                    {
                        return !ZUtil.isVoid(s);
                    }
                };
            }
            return sInstance;
        }
    }

    public static final String EMPTY_STRING = "";
    public static final String SPACE_STRING = " ";
    public static final String COLON_STRING = ":";
    public static final String COMMA_STRING = ",";
    public static final String COMMA_SPACE_STRING = ", ";
    public static final String SEMICOLON_STRING = ";";
    public static final String LINE_FEED_STRING = "\n";
    
    public static final String CARRIAGE_RETURN_STRING = "\r";
    public static final String UNDERSCORE_STRING = "_";        
    
    /**
     * Single-char counterparts of some of the String constants above, for code that compares or
     * appends a char.
     */
    public static final char CARRIAGE_RETURN = '\r';
    public static final char DOT = '.';
    public static final char COLON = ':';
    public static final char EQUALS_SIGN = '=';
    public static final char LINE_FEED = '\n';
    public static final char PERCENTAGE = '%';
    public static final char PIPE = '|';
    public static final char SPACE = ' ';
    public static final char UNDERSCORE = '_';
}
