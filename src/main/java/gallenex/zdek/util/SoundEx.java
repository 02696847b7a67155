package gallenex.zdek.util;

import java.util.HashMap;

import gallenex.zdek.ZUtil;

/**
 * Encodes a word into a six-character code: 'V' or 'C' for the first character, then up to five
 * digit codes, padded with '0'. The first letter is also coded, so "Robert" gives "C61630" and
 * "Ahmed" gives "V53000".
 */
public class SoundEx
{


    /**
     * SoundEx algorithm will encode the similar words to the same code.
     *
     * <bR>
     * In this implementation, any string is converted to 6 characters code as following.<BR>
     * <li>If first character is vowels code will be started with V otherwise it will start with C
     *    Which C means consenant.
     * <li> Each of the letters will produce appropriate code.
     *    If letter did not produce code then it will be ignored.
     * <li> If total code are less than 6-characters then it will be added Zero until it is reached 6-characters.
     *
     */
    public static final char[] MAP = {
        '0',        // A	Vowels
        '1',        // B
        '2',        // C
        '3',        // D
        '0',        // E	Vowels
        '1',        // F
        '2',        // G
        '0',        // H	Ignore letters
        '0',         // I	Vowels
        '2',        // J
        '2',        // K
        '4',        // L
        '5',        // M
        '5',        // N
        '0',        // O	Vowels
        '1',        // P
        '2',        // Q
        '6',        // R
        '2',        // S
        '3',        // T
        '0',        // U	Vowels
        '1',        // V
        '0',        // W	Ignore letters
        '2',        // X
        '0',        // Y	Ignore letters
        '2'         // Z
    };

    /**
     * Built once when the class loads. encode and translatArbicToEnglish read it on every call.
     */
    public static final HashMap<String, String> smArabicToEnglishMap = createMap();

    /**
     * An empty string returns true. Character 127 still counts as ASCII; any character above 127
     * makes the result false.
     */
    public       static boolean isAsciiString(String word)
    {
        boolean result = true;

        for (int ii = 0; ii < word.length(); )
        {
            if (word.charAt(ii++) > 127)
            {
                result = false;
                break;
            }
        }

        return result;

    }

    /**
     * Only the upper-case vowels count, and Y is not one of them. encode upper-cases the word
     * before calling this.
     */
    public static boolean                                isVowels(char myChar)
    {
        boolean rst = true;
        switch (myChar)
        {
            case 'A':
            case 'E':
            case 'I':
            case 'O':
            case 'U':
                break;
            default:
                rst = false;
        }
        return rst;
    }

    public static String encode(String word)
    {
        String                    cleanup = "";
        StringBuffer              soundexStr;


        if (((word) == null) || word.isEmpty())
        {
           return cleanup;
        }

        // Translation runs before upper-casing and trimming. The mapped letters are already
        // upper-case, and ASCII characters in a mixed word pass through unchanged.
        if (! word.isEmpty() && ! isAsciiString(word))
        {
            // translate Arabic letters to their English sounds
            word = translatArbicToEnglish(word);
        }

        word = word.toUpperCase();
        word=word.trim(); // remove space from beginning end of string


        soundexStr = new StringBuffer();


        // Checked again because translation can drop characters and trimming removes outer spaces,
        // so a non-empty input can shrink.
        if (ZUtil.isVoid(word))
        {
           return "";
        }


        // Any first character other than A, E, I, O or U gives 'C', including digits and
        // punctuation.
        if ( isVowels( word.charAt(0)) )
        {
            soundexStr.append('V');
        }
        else
        {
            soundexStr.append('C');
        }

      char prevWordCode = '?';


      // Stops once six characters exist, so letters after the fifth coded one are ignored.
      for (int ii = 0; (ii < word.length()) && (soundexStr.length() < 6); ++ii)
      {
            char wordChar = (char)word.charAt(ii);

            // Only the text before the first comma is encoded; for "Ali,Omar" only "ALI" is coded.
            if(wordChar==',')
            {
                // no need to continue match and encoding after separator
                break;
            }

            // will handle letters only
            if(wordChar >= 'A' && wordChar <= 'Z')
            {
                // This compares letters, not codes: "BB" yields one '1', but "BP" yields "11".
                // Non-letters do not update prevWordCode, so "B B" also yields one '1'. A vowel in
                // between, as in "BAB", lets both B's count.
                if (wordChar != prevWordCode )
                {
                    prevWordCode = (char) wordChar;

                    char                      char1;
                    int                       int1;

                    int1 = (wordChar - 65) ; // subtract 'A' (numeric 65) to get index of mapping array
                    if ((int1 >= 0) && (int1 < MAP.length))
                    {
                       char1 = MAP[int1];

                       // if didn't produce code, then ignore
                       if(char1 != '0' )
                       {
                            soundexStr.append(char1);
                       }
                    }
                }
            }
        }

        if(soundexStr.length() ==0) // no codes means invalid string (not words)
        {
            return null;
        }

       // A word with no coding letters is still padded, so "AEI" gives "V00000".
       for (int ii = soundexStr.length(); ii < 6; ++ii)
       {
           soundexStr.append('0');
       }



        return soundexStr.toString();
    }

    /* Soundex Coding Scheme:
        B,F,P,V = 1
        C,G,J,K,Q,S,X,Z = 2
        D,T = 3
        L = 4
        M,N = 5
        R = 6

        Omit vowels, H, W, and Y.
    */


    public static String                  translatArbicToEnglish(String word)
    {
        // Characters below 127 pass through. Every other character is looked up and appended only
        // when ZUtil.isVoid does not reject the mapped text. Two-letter sounds such as "TH" then
        // code as T alone, since H maps to '0'.
        String str = "";

        char[] charWord = word.toCharArray();
        StringBuilder result = new StringBuilder();

        for (int ii = 0; ii < word.length(); ++ii)
        {
            if (charWord[ii]< 127) // english codes from 0 - 127
            {
                result.append(charWord[ii]);
            }
            else
            {
                String temp = smArabicToEnglishMap.get(String. valueOf (charWord[ii]));
                if (!ZUtil.isVoid( temp))
                {
                    result.append(temp);
                }
            }
        }

        str = result.toString();

        return str;
    }

    /**
     * Returns a new map on every call. The static field keeps the one built at class load.
     */
    public static HashMap<String,String>    createMap()
    {
        HashMap<String,String> smArabicToEnglishMap = new HashMap< String, String>();

        // ARABIC_ENGLISH_MAP --> english sound
        smArabicToEnglishMap.put("أ","A")  ;
        smArabicToEnglishMap.put("ا","A")  ;
        smArabicToEnglishMap.put("آ","A")  ;
        smArabicToEnglishMap.put("إ","E")  ;

        smArabicToEnglishMap.put("ب","B")  ;
        smArabicToEnglishMap.put("ت","T")  ;
        smArabicToEnglishMap.put("ث","TH") ;
        smArabicToEnglishMap.put("ج","J")  ;
        smArabicToEnglishMap.put("ح","H")  ;

        smArabicToEnglishMap.put("خ","KH") ;
        smArabicToEnglishMap.put("د","D")  ;
        smArabicToEnglishMap.put("ذ","Z")  ;
        smArabicToEnglishMap.put("ر","R")  ;
        smArabicToEnglishMap.put("ز","Z")  ;

        smArabicToEnglishMap.put("س","S")  ;
        smArabicToEnglishMap.put("ش","SH") ;
        smArabicToEnglishMap.put("ص","S")  ;
        smArabicToEnglishMap.put("ض","D")  ;
        smArabicToEnglishMap.put("ط","T")  ;

        smArabicToEnglishMap.put("ظ","Z")  ;
        smArabicToEnglishMap.put("ع","A")  ;
        smArabicToEnglishMap.put("غ","GH") ;
        smArabicToEnglishMap.put("ف","F")  ;
        smArabicToEnglishMap.put("ق","Q")  ;
        smArabicToEnglishMap.put("ك","K")  ;
        smArabicToEnglishMap.put("ل","L")  ;
        smArabicToEnglishMap.put("م","M")  ;
        smArabicToEnglishMap.put("ن","N")  ;

        smArabicToEnglishMap.put("ه","H")  ;
        smArabicToEnglishMap.put("و","W")  ;
        smArabicToEnglishMap.put("ي","Y")  ;
        smArabicToEnglishMap.put("ى","Y")  ;

        smArabicToEnglishMap.put("ء","A")  ;
        smArabicToEnglishMap.put("ئ","E")  ;
        smArabicToEnglishMap.put("ؤ","E")  ;

        return smArabicToEnglishMap;
    }

    /*
     * This private method normalizes various alphabet forms into the "normalized" value only
     * */
    private static String stringNormalization(String str)
    {

        char[] chrWord = str.toCharArray();
        StringBuilder sSearchKey = new StringBuilder ();
        sSearchKey.setLength(0);

        // for remaining letters
        for (int ii = 1; ii < str.length(); ++ii)
        {
            switch (chrWord[ii])
            {
                // alef forms: replace with plain alef \u0627
                case '\u0622' :
                case '\u0623' :
                case '\u0625' :
                case '\u0627' :
                {
                    sSearchKey.append('\u0627');
                    break;
                }
                // waw with hamza: replace with waw \u0648
                case '\u0624' :
                {
                    sSearchKey.append('\u0648');
                    break;
                }
                // teh marbuta: replace with heh \u0647
                case '\u0629' :
                {
                    sSearchKey.append('\u0647');
                    break;
                }
                // alef maksura: replace with yeh \u064A
                case '\u0649' :
                {
                    sSearchKey.append('\u064a');
                    break;
                }
                default :
                {
                    sSearchKey.append(chrWord[ii]);
                    break;
                }
            }
        }
        return sSearchKey.toString();
    }



}
