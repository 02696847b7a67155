/*
 * Converts primitive values, ZDate values and lists of them to and from strings. Each scalar goes
 * through the standard Java toString and parse methods, and each date goes through its comparable
 * string form. The list encoders pass every element through the shared type dispatch in
 * encodeObject and join the results with a separator. The list decoders split on that separator
 * and parse each piece back into a new LinkedList. The one-argument list methods delegate to the
 * two-argument forms with the default separator, so a value encoded with one separator must be
 * decoded with the same one.
 */
package gallenex.zdek;

import java.util.LinkedList;

public class ZFieldEncoder
{
   /**
    * Default separator for every one-argument list method. Decoding passes it to String.split,
    * which reads it as a regular expression, while encoding inserts it literally. A single # has
    * no special regex meaning, so both sides agree.
    */
   private static String mDefaultRegexpSeparator = "#";

   public static String encodeInteger(int value)
   {
      return Integer.toString(value);
   }

   public static int decodeInteger(String value)
   {
      // Throws NumberFormatException for an empty string, a non-numeric string or a value outside
      // the int range, for example "2147483648".
      return Integer.parseInt(value);
   }

   public static String encodeLong(long value)
   {
      return Long.toString(value);
   }

   public static long decodeLong(String value)
   {
      return Long.parseLong(value);
   }

   public static String encodeDouble(double value)
   {
      return Double.toString(value);
   }

   public static double decodeDouble(String value)
   {
      // Reads back the forms written by Double.toString, including exponent forms such as
      // "1.0E10", "NaN" and "Infinity".
      return Double.parseDouble(value);
   }

   public static String encodeFloat(float value)
   {
      return Float.toString(value);
   }

   public static float decodeFloat(String value)
   {
      return Float.parseFloat(value);
   }

   public static String encodeBoolean(boolean value)
   {
      return Boolean.toString(value);
   }

   public static boolean decodeBoolean(String value)
   {
      // Returns true only for "true" in any letter case; every other string, including empty or
      // malformed input, decodes to false rather than failing.
      return Boolean.parseBoolean(value);
   }

   public static String encodeDate(ZDate value)
   {
      return value.toComparableString();
   }

   public static ZDate decodeDate(String value) throws Exception
   {
      // Any failure from ZDate.fromComparableString is passed on uncaught, which is why decodeDate
      // and decodeDateList declare throws Exception.
      return ZDate.fromComparableString(value);
   }

   public static String encodeList(Iterable<Object> value)
   {
      return encodeList(value, mDefaultRegexpSeparator);
   }

   public static String encodeIntegerList(Iterable<Integer> value)
   {
      return encodeIntegerList(value, mDefaultRegexpSeparator);
   }

   public static String encodeLongList(Iterable<Long> value)
   {
      return encodeLongList(value, mDefaultRegexpSeparator);
   }

   public static String encodeDoubleList(Iterable<Double> value)
   {
      return encodeDoubleList(value, mDefaultRegexpSeparator);
   }

   public static String encodeFloatList(Iterable<Float> value)
   {
      return encodeFloatList(value, mDefaultRegexpSeparator);
   }

   public static String encodeBooleanList(Iterable<Boolean> value)
   {
      return encodeBooleanList(value, mDefaultRegexpSeparator);
   }

   public static String encodeDateList(Iterable<ZDate> value)
   {
      return encodeDateList(value, mDefaultRegexpSeparator);
   }

   public static String encodeStringList(Iterable<String> value)
   {
      return encodeStringList(value, mDefaultRegexpSeparator);
   }

   public static LinkedList<Integer> decodeIntegerList(String value)
   {
      return decodeIntegerList(value, mDefaultRegexpSeparator);
   }

   public static LinkedList<Long> decodeLongList(String value)
   {
      return decodeLongList(value, mDefaultRegexpSeparator);
   }

   public static LinkedList<Double> decodeDoubleList(String value)
   {
      return decodeDoubleList(value, mDefaultRegexpSeparator);
   }

   public static LinkedList<Float> decodeFloatList(String value)
   {
      return decodeFloatList(value, mDefaultRegexpSeparator);
   }

   public static LinkedList<Boolean> decodeBooleanList(String value)
   {
      return decodeBooleanList(value, mDefaultRegexpSeparator);
   }

   public static LinkedList<ZDate> decodeDateList(String value) throws Exception
   {
      return decodeDateList(value, mDefaultRegexpSeparator);
   }

   public static LinkedList<String> decodeStringList(String value)
   {
      return decodeStringList(value, mDefaultRegexpSeparator);
   }

   /**
    * Builds the string by concatenation, placing the separator before every element but the first:
    * the elements 1, 2, 3 with "#" give "1#2#3", and an empty iterable gives "". Each element goes
    * through encodeObject, so an element of an unsupported type, or a null element, ends with an
    * AssertionError.
    */
   public static String encodeList(Iterable<Object> value, String separator)
   {
      String result = "";
      String sep = "";
      for (Object objectValue : value)
      {
         result = result + sep + encodeObject(objectValue);
         sep = separator;
      }
      return result;
   }

   public static String encodeIntegerList(Iterable<Integer> value, String separator)
   {
      String result = "";
      String sep = "";
      for (Integer anonIntValue : value)
      {
         result = result + sep + encodeObject(anonIntValue);
         sep = separator;
      }
      return result;
   }

   public static String encodeLongList(Iterable<Long> value, String separator)
   {
      String result = "";
      String sep = "";
      for (Long anonLongValue : value)
      {
         result = result + sep + encodeObject(anonLongValue);
         sep = separator;
      }
      return result;
   }

   public static String encodeDoubleList(Iterable<Double> value, String separator)
   {
      String result = "";
      String sep = "";
      for (Double anonDoubleValue : value)
      {
         result = result + sep + encodeObject(anonDoubleValue);
         sep = separator;
      }
      return result;
   }

   public static String encodeFloatList(Iterable<Float> value, String separator)
   {
      String result = "";
      String sep = "";
      for (Float anonFloatValue : value)
      {
         result = result + sep + encodeObject(anonFloatValue);
         sep = separator;
      }
      return result;
   }

   public static String encodeBooleanList(Iterable<Boolean> value, String separator)
   {
      String result = "";
      String sep = "";
      for (Boolean anonBooleanValue : value)
      {
         result = result + sep + encodeObject(anonBooleanValue);
         sep = separator;
      }
      return result;
   }

   public static String encodeDateList(Iterable<ZDate> value, String separator)
   {
      String result = "";
      String sep = "";
      for (ZDate anonDateValue : value)
      {
         result = result + sep + encodeObject(anonDateValue);
         sep = separator;
      }
      return result;
   }

   public static String encodeStringList(Iterable<String> value, String separator)
   {
      String result = "";
      String sep = "";
      for (String anonStringValue : value)
      {
         // Strings are copied as they are, so a string that contains the separator, or an empty
         // string, does not come back as the same element after decodeStringList; for example,
         // "a#b" decodes as two elements.
         result = result + sep + encodeObject(anonStringValue);
         sep = separator;
      }
      return result;
   }

   /**
    * Splits with the separator as a regular expression and parses each piece in order, so "1#2#3"
    * gives [1, 2, 3]. A piece that is not a valid int, such as the empty piece in "1##2", throws
    * NumberFormatException and no list is returned.
    */
   public static LinkedList<Integer> decodeIntegerList(String value, String separator)
   {
      LinkedList<Integer> result = new LinkedList<Integer>();
      // An empty input must map to an empty list, because "".split returns one empty piece, which
      // would otherwise be parsed and throw.
      if (value.isEmpty() == false)
      {
         String[] rawResult = value.split(separator);
         for (String rawResultItem : rawResult)
         {
            result.addLast(new Integer(decodeInteger(rawResultItem)));
         }
      }
      return result;
   }

   public static LinkedList<Long> decodeLongList(String value, String separator)
   {
      LinkedList<Long> result = new LinkedList<Long>();
      if (value.isEmpty() == false)
      {
         String[] rawResult = value.split(separator);
         for (String rawResultItem : rawResult)
         {
            result.addLast(new Long(decodeLong(rawResultItem)));
         }
      }
      return result;
   }

   public static LinkedList<Double> decodeDoubleList(String value, String separator)
   {
      LinkedList<Double> result = new LinkedList<Double>();
      if (value.isEmpty() == false)
      {
         String[] rawResult = value.split(separator);
         for (String rawResultItem : rawResult)
         {
            result.addLast(new Double(decodeDouble(rawResultItem)));
         }
      }
      return result;
   }

   public static LinkedList<Float> decodeFloatList(String value, String separator)
   {
      LinkedList<Float> result = new LinkedList<Float>();
      if (value.isEmpty() == false)
      {
         String[] rawResult = value.split(separator);
         for (String rawResultItem : rawResult)
         {
            result.addLast(new Float(decodeFloat(rawResultItem)));
         }
      }
      return result;
   }

   public static LinkedList<Boolean> decodeBooleanList(String value, String separator)
   {
      LinkedList<Boolean> result = new LinkedList<Boolean>();
      if (value.isEmpty() == false)
      {
         String[] rawResult = value.split(separator);
         for (String rawResultItem : rawResult)
         {
            result.addLast(new Boolean(decodeBoolean(rawResultItem)));
         }
      }
      return result;
   }

   public static LinkedList<ZDate> decodeDateList(String value, String separator) throws Exception
   {
      LinkedList<ZDate> result = new LinkedList<ZDate>();
      if (value.isEmpty() == false)
      {
         String[] rawResult = value.split(separator);
         for (String rawResultItem : rawResult)
         {
            // Each piece is parsed by decodeDate, so the first piece that ZDate rejects stops the
            // loop and its exception reaches the caller.
            result.addLast(decodeDate(rawResultItem));
         }
      }
      return result;
   }

   public static LinkedList<String> decodeStringList(String value, String separator)
   {
      LinkedList<String> result = new LinkedList<String>();
      if (value.isEmpty() == false)
      {
         // String.split drops trailing empty pieces, so "a#b#" decodes to [a, b], while "#b" keeps
         // its leading empty piece and decodes to ["", b].
         String[] rawResult = value.split(separator);
         for (String rawResultItem : rawResult)
         {
            result.addLast(new String(rawResultItem));
         }
      }
      return result;
   }

   // --------------- Private implementation -------------------
   private static String encodeObject(Object value)
   {
      // Chooses the encoder from the runtime class of the element, checking Integer, Long, Double,
      // Float, Boolean, ZDate and String in that order; a String is returned unchanged. A null
      // element matches no instanceof test and reaches the error branch.
      if (value instanceof Integer)
      {
         return encodeInteger((Integer)value);
      }
      else if (value instanceof Long)
      {
         return encodeLong((Long)value);
      }
      else if (value instanceof Double)
      {
         return encodeDouble((Double)value);
      }
      else if (value instanceof Float)
      {
         return encodeFloat((Float)value);
      }
      else if (value instanceof Boolean)
      {
         return encodeBoolean((Boolean)value);
      }
      else if (value instanceof ZDate)
      {
         return encodeDate((ZDate)value);
      }
      else if (value instanceof String)
      {
         return (String)value;
      }
      else
      {
         // The type should be convertible to one of the supported type!
         throw new AssertionError(Messages.getString("ZFieldEncoder.17"));
      }
   }

}
