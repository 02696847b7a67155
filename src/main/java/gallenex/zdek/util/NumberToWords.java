/*
 * Spells a decimal string as English or Arabic words followed by currency names. The English path
 * parses the integer part into an int and spells it recursively through convert. The Arabic path
 * works on the digit characters directly, picking a helper by the integer part's length; larger
 * helpers are built from the smaller ones. Both paths read two fraction digits as the minor unit
 * and join the parts with addCurrencySymbol, which puts the currency name after the words and a
 * connective before the minor part.
 */
package gallenex.zdek.util;

import gallenex.zdek.ZUtil;

/*Program to convert a number as String to its English wording and Arabic wording*/
public class NumberToWords {

    /**
     * Connectives put before the minor-currency words by addCurrencySymbol; EMPTY_STR is passed
     * for the major part so it gets no prefix.
     */
    public final static String AND_EN = " and ";
    public final static String AND_AR = " و ";
    public final static String EMPTY_STR = "";

    /**
     * Indexed directly by value, so words exist for 0 to 19; tens has blanks at 0 and 1 because
     * values under 20 never reach it.
     */
    private static final String[] units = {"Zero", "One", "Two", "Three",
        "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten", "Eleven",
        "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen",
        "Eighteen", "Nineteen"};
    private static final String[] tens = {"", "", "Twenty", "Thirty", "Forty",
        "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"};

    /**
     * Spells n by splitting off millions, thousands, hundreds and tens and recursing on each
     * quotient and remainder, so n must be non-negative to index the word tables. Example: 1301
     * gives convert(1), " Thousand ", then convert(301), and 301 gives "Three Hundred and "
     * followed by convert(1).
     */
    private static String convert(Integer n) {
        if (n < 20) {
            return units[n];
        } else if (n < 100) {
            return tens[n / 10] + (((n % 10) > 0) ? ((" ") + convert(n % 10)) : "");
        } else if (n < 1000) {
            return units[n / 100] + " Hundred" + ((n % 100 > 0) ? (" and " + convert(n % 100)) : "");
        } else if (n < 1000000) {
            return convert(n / 1000)
                    + " Thousand " + ((n % 1000 > 0) ? (" ") + convert(n % 1000) : "");
        } else {
            return convert(n / 1000000)
                    + " Million " + ((n % 1000000 > 0) ? (" ") + convert(n % 1000000) : "");
        }
    }

    /**
     * Throws NumberFormatException when Double.parseDouble rejects the string or when the integer
     * part does not fit Integer.parseInt. Integer.parseInt also rejects an empty integer part such
     * as in ".5".
     */
    public static String convertNumberToEnglishWords(String number, 
        String majorCurrencySign, String minorCurrencySign) throws NumberFormatException {

        /* validates the number format */
        Double.parseDouble(number);
        if (number.contains(".")) {
            Integer integ = Integer.parseInt(number.substring(0, number.indexOf('.')));;

            // The fraction is brought to exactly two digits: "5" becomes "50" and "803" is cut to
            // "80", so ".5" reads as fifty minor units.
            String subString = number.substring(number.indexOf('.') + 1);
            Integer decimalPart = 0;
            if(subString.length() == 1) 
               subString=subString+"0";
            else if(subString.length() > 2)
                subString = subString.substring(0, 2);
            // A leading zero is dropped before parsing, so "05" becomes "5". "00" is kept and
            // parses to 0, which convert spells as "Zero".
            if(subString.charAt(0)=='0'){
                if(subString.charAt(1)!='0')
                    subString = subString.substring(1, 2);
            }
            decimalPart = Integer.parseInt(subString);
            // Example: "1301.803" passes convert(1301) with the major sign and no prefix, then
            // convert(80), "Eighty", with the minor sign and " and ".
            return addCurrencySymbol(convert(integ), majorCurrencySign, EMPTY_STR) + addCurrencySymbol(convert(decimalPart), minorCurrencySign, AND_EN);

        } else {
            return addCurrencySymbol(convert(Integer.parseInt(number)), majorCurrencySign, EMPTY_STR);
        }

    }
    /**
     * Builds andSign, the words, a space and the currency name. When ZUtil.isVoid judges the words
     * void, they are returned unchanged with neither connective nor currency.
     */
    public static String addCurrencySymbol(String number, String currencySign, String andSign){
        if(!ZUtil.isVoid(number))
            return andSign+number+" "+currencySign;
        else 
            return number;
    }
    /**
     * Unlike the English path, the fraction is not cut here, but convertTwoDigits reads only its
     * first two characters. The integer part must be one to six plain digits: any other length
     * yields an empty string, and a non-digit such as a minus sign makes getIntVal throw.
     */
    public static String convertNumberToArabicWords(String number, 
        String majorCurrencySign, String minorCurrencySign) throws NumberFormatException {
        /* validates the number format */
        Double.parseDouble(number);
        if (number.contains(".")) {
            String integ = number.substring(0, number.indexOf('.'));
            String decimal = number.substring(number.indexOf('.') + 1);
            // As in English, a one-digit fraction is read as tens: "5" is "50".
            if (decimal.length() == 1)
                decimal += "0";
            
            // The digit count picks the helper, so leading zeros change the path: "0012" goes to
            // convertFourDigits, whose default case returns an empty string for a leading 0.
            switch (integ.length()) {
                case 6:
                      return addCurrencySymbol(convertSixDigits(integ),majorCurrencySign,EMPTY_STR)+
                              addCurrencySymbol(convertTwoDigits(decimal),minorCurrencySign,AND_AR);
                       
                    
                case 5:
                     return addCurrencySymbol(convertFiveDigits(integ),majorCurrencySign,EMPTY_STR)+
                              addCurrencySymbol(convertTwoDigits(decimal),minorCurrencySign,AND_AR);
                       
                case 4:
                    return addCurrencySymbol(convertFourDigits(integ),majorCurrencySign,EMPTY_STR)+
                            addCurrencySymbol(convertTwoDigits(decimal),minorCurrencySign,AND_AR);
                case 3:
                    return addCurrencySymbol(convertThreeDigits(integ),majorCurrencySign,EMPTY_STR)+
                            addCurrencySymbol(convertTwoDigits(decimal),minorCurrencySign,AND_AR);
                case 2:
                    return addCurrencySymbol(convertTwoDigits(integ),majorCurrencySign,EMPTY_STR)+
                            addCurrencySymbol(convertTwoDigits(decimal),minorCurrencySign,AND_AR);
                case 1:
                    return addCurrencySymbol(convertOneDigits(integ),majorCurrencySign,EMPTY_STR)+
                            addCurrencySymbol(convertTwoDigits(decimal),minorCurrencySign,AND_AR);
                default:
                    return "";
            }
        }
        else {
            // Same length dispatch as above, without a minor-currency part.
            switch (number.length()) {
                case 6:
                    return addCurrencySymbol(convertSixDigits(number),majorCurrencySign,EMPTY_STR);
                case 5:
                    return addCurrencySymbol(convertFiveDigits(number),majorCurrencySign,EMPTY_STR);
                case 4:
                    return addCurrencySymbol(convertFourDigits(number),majorCurrencySign,EMPTY_STR);
                case 3:
                    return addCurrencySymbol(convertThreeDigits(number),majorCurrencySign,EMPTY_STR);
                case 2:
                    return addCurrencySymbol(convertTwoDigits(number),majorCurrencySign,EMPTY_STR);
                case 1:
                    return addCurrencySymbol(convertOneDigits(number),majorCurrencySign,EMPTY_STR);
                default:
                    return "";
            }
        }
    }

    /*
     * *************************** helper functions
     */
    private static String convertOneDigits(String digit) {
        // Maps a digit value 1 to 9 to its Arabic word. 0 and any other value give an empty
        // string, which callers test to detect a zero digit.
        String str = "";
        switch (Integer.parseInt(digit)) {
            case 1:
                str = "واحد";
                break;
            case 2:
                str = "إثنان";
                break;
            case 3:
                str = "ثلاثه";
                break;
            case 4:
                str = "أربعه";
                break;
            case 5:
                str = "خمسه";
                break;
            case 6:
                str = ("سته");
                break;
            case 7:
                str = "سبعه";
                break;
            case 8:
                str = "ثمانيه";
                break;
            case 9:
                str = "تسعه";
                break;
            default:
                str = "";
                break;
        } // end switch
        return str;
    }//end convertOneDigits

    /**
     * Spells a two-character string, reading only its first two characters. A leading 0 reduces to
     * the single digit, and "00" gives an empty string.
     */
    private static String convertTwoDigits(String digit) {
        String str = "";
        String one = "00";
        if (digit.charAt(0) == '0')
        {
            if (digit.charAt(1) != '0') {
                one = String.valueOf(digit.charAt(1));
                str = convertOneDigits(one);
            }
        } else {
            switch (getIntVal(digit.charAt(0))) {
                case 1:

                    // The teens: 10, 11 and 12 have fixed words, while 13 to 19 are the unit word
                    // followed by the word for ten.
                    if (getIntVal(digit.charAt(1)) == 1) {
                        return "إحدى عشر";

                    }
                    if (getIntVal(digit.charAt(1)) == 2) {
                        return "إثنى عشر";

                    }
                    if (getIntVal(digit.charAt(1)) == 0) {
                        return "عشره";
                    }
                    one = String.valueOf(digit.charAt(1));
                    return (convertOneDigits(one) + " عشر");
                case 2:
                    one = "عشرون";
                    break;
                case 3:
                    one = "ثلاثون";
                    break;
                case 4:
                    one = "أربعون";
                    break;
                case 5:
                    one = "خمسون";
                    break;
                case 6:
                    one = "ستون";
                    break;
                case 7:
                    one = "سبعون";
                    break;
                case 8:
                    one = "ثمانون";
                    break;
                case 9:
                    one = "تسعون";
                    break;
                default:
                    one = "";
                    break;
            } // end switch

            // The units word goes before the tens word, joined by " و ". So "25" yields the word
            // for five, then " و ", then the word for twenty; a zero units digit leaves only the
            // tens word.
            if (convertOneDigits(String.valueOf(digit.charAt(1))).length() == 0) {
                str = one;
            } else {
                str = convertOneDigits(String.valueOf(digit.charAt(1))) + " و " + one;
            }
        }
        return str;
    }// end convertTwoDigits 

    /**
     * Spells a three-character string. Hundreds 1 and 2 have their own words, and 3 to 9 are the
     * digit word plus the hundred word. The last two digits follow after " و " unless both are
     * zero.
     */
    private static String convertThreeDigits(String digit) {
        String str = "";
        String two = "00";
        switch (getIntVal(digit.charAt(0))) {
            case 1:
                if (getIntVal(digit.charAt(1)) == 0) {
                    if (getIntVal(digit.charAt(2)) == 0) {
                        return ("مائه");
                    }
                    return ("مائه و " + convertOneDigits(String.valueOf(digit.charAt(2))));
                } else {
                    return ("مائه و " + convertTwoDigits(digit.substring(1, 3)));
                }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if (getIntVal(digit.charAt(1)) == 0) {
                    if (getIntVal(digit.charAt(2)) == 0) {
                        return (convertOneDigits(String.valueOf(digit.charAt(0))) + " مائه");
                    } else {
                        return (convertOneDigits(String.valueOf(digit.charAt(0))) + " مائه و "
                                + convertOneDigits(String.valueOf(digit.charAt(2))));
                    }
                } else {
                    return (convertOneDigits(String.valueOf(digit.charAt(0))) + " مائه و "
                            + convertTwoDigits(digit.substring(1, 3)));
                }
            case 2:
                if (getIntVal(digit.charAt(1)) == 0) {
                    if (getIntVal(digit.charAt(2)) == 0) {
                        return ("مائتين");
                    }
                    return ("مائتين و " + convertOneDigits(String.valueOf(digit.charAt(2))));
                } else {
                    return ("مائتين و " + convertTwoDigits(digit.substring(1, 3)));
                }
            // A leading zero spells only the last two digits, and "000" gives an empty string.
            // convertFiveDigits and convertSixDigits use that empty result to detect a round
            // thousand.
            case 0:
                if (digit.charAt(1) == '0') { // last two digits == 00
                    if (digit.charAt(2) == '0') // === 000
                    {
                        str = "";
                    } else {
                        two = "0" + (digit.charAt(2));
                        str = convertOneDigits(String.valueOf(digit.charAt(2)));
                    }
                } else {
                    two = digit.substring(1, 3);
                    str = convertTwoDigits(two);
                }
                break;
            default:
                str = "";
                break;
        } // end switch
        return str;
    }// end convertThreeDigits

    /**
     * Spells a four-character string. Thousands 1 and 2 have their own words, and 3 to 9 use the
     * digit word with the plural thousands word. The remainder goes to convertOneDigits,
     * convertTwoDigits or convertThreeDigits depending on where its first non-zero digit lies.
     */
    private static String convertFourDigits(String digit) {

        String str = "";
        switch (getIntVal(digit.charAt(0))) {
            case 1:
                if (getIntVal(digit.charAt(1)) == 0) {

                    if (getIntVal(digit.charAt(2)) == 0) {
                        if (getIntVal(digit.charAt(3)) == 0) {
                            return ("ألف");

                        }
                        return ("ألف و " + convertOneDigits(String.valueOf(digit.charAt(3))));
                    } else {
                        return ("ألف و " + convertTwoDigits(digit.substring(2, 4)));
                    }
                } else {
                    return ("ألف و " + convertThreeDigits(digit.substring(1, 4)));
                }
            case 2:
                if (getIntVal(digit.charAt(1)) == 0) {
                    if (getIntVal(digit.charAt(2)) == 0) {
                        if (getIntVal(digit.charAt(3)) == 0) {

                            return ("ألفين");

                        }
                        return ("ألفين و " + convertOneDigits(String.valueOf(digit.charAt(3))));
                    } else {
                        return ("ألفين و " + convertTwoDigits(digit.substring(2, 4)));
                    }
                } else {
                    return ("ألفين و " + convertThreeDigits(digit.substring(1, 4)));
                }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if (getIntVal(digit.charAt(1)) == 0) {
                    if (getIntVal(digit.charAt(2)) == 0) {
                        if (getIntVal(digit.charAt(3)) == 0) {
                            return (convertOneDigits(String.valueOf(digit.charAt(0))) + " ألاف");
                        }
                        return (convertOneDigits(String.valueOf(digit.charAt(0))) + " ألاف و "
                                + convertOneDigits(String.valueOf(digit.charAt(3))));
                    } else {
                        return (convertOneDigits(String.valueOf(digit.charAt(0))) + " ألاف و "
                                + convertTwoDigits(digit.substring(2, 4)));
                    }
                } else {
                    return (convertOneDigits(String.valueOf(digit.charAt(0))) + " ألاف و "
                            + convertThreeDigits(digit.substring(1, 4)));
                }
            // A leading 0 lands here and yields an empty string.
            default:
                str = "";

        } // end switch
        return str;
    }// end convertFourDigits

    /**
     * Reads the first two digits as the count of thousands and the last three as the remainder. An
     * empty remainder from convertThreeDigits means zero and drops the connective; for example,
     * "25000" gives convertTwoDigits("25") plus the thousand word.
     */
    private static String convertFiveDigits(String digit) {

        String str = "";
        if (convertThreeDigits(digit.substring(2, 5)).length() == 0) // last three digits are zero
        {
            str = convertTwoDigits(digit.substring(0, 2)) + " ألف ";
        } else
        {
            str = convertTwoDigits(digit.substring(0, 2)) + " ألفا  و " + convertThreeDigits(digit.substring(2, 5));
        }
        return str;
    } // end convertFiveDigits

    /**
     * Uses the same split as convertFiveDigits with a three-digit count: "301205" joins
     * convertThreeDigits("301") and convertThreeDigits("205").
     */
    private static String convertSixDigits(String digit) {

        String str = "";
        if (convertThreeDigits(digit.substring(3, 6)).length() == 0) // last three digits are zero
        {
            str = convertThreeDigits(digit.substring(0, 3)) + " ألف ";
        } else
        {
            str = convertThreeDigits(digit.substring(0, 3)) + " ألفا  و " + convertThreeDigits(digit.substring(3, 6));
        }
        return str;
    } // end convertSixDigits

    /**
     * Converts one digit character to its value; a non-digit character makes Integer.parseInt
     * throw NumberFormatException.
     */
    private static int getIntVal(char c) {
        return Integer.parseInt(String.valueOf(c));
    }//end getIntVal

    /**
     * Prints both spellings of one amount. The Arabic one goes through convertFourDigits("1301"),
     * and the English one cuts the fraction 803 to 80.
     */
    public static void main(String[] args) {
        System.out.println(convertNumberToArabicWords("1301.803", "ج.م", "ق"));
        System.out.println(convertNumberToEnglishWords("1301.803", "L.E", "pt"));
    }// end main

}
