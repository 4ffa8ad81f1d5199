/*
 * Static text helpers for list indexing and display. sortKey reduces a string's first character to
 * one index key: A to Z uppercased, a Hangul syllable to its initial consonant, anything else '#'.
 * isSameSortKey compares two such keys, formatDuration renders seconds as minutes:seconds through
 * one shared Formatter, and isInteger tests whether a string parses as an int.
 */
package com.belnefen.utils;

import java.util.Formatter;
import java.util.Locale;

public final class StringUtils {

    /**
     * Scratch state shared by every formatDuration call; the Formatter appends into formatBuffer,
     * so the buffer must be cleared before each use.
     */
    static final Object[] formatArgs = new Object[5];
    static StringBuilder formatBuffer = new StringBuilder();
    static Formatter formatter = new Formatter(formatBuffer, Locale.getDefault());

    /**
     * Only the first character decides the key, and it needs a non-empty string because charAt(0)
     * throws on an empty one.
     */
    public static char sortKey(String key) {
        char sortkey = '#';
        int i = key.charAt(0);
        // Only ASCII letters count here; digits and accented Latin letters end up as '#'.
        boolean isEnglish = i >= 97 && i <= 122 || i >= 65 && i <= 90;
        if (isEnglish) {
            // Lowercase is shifted by 32 to uppercase, e.g. 'b' (98) becomes 'B' (66).
            if (i >= 97 && i <= 122) {
                i -= 32;
            }
            sortkey = (char)i;
        } else {
            Character.UnicodeBlock uniblock = Character.UnicodeBlock.of((char)i);
            boolean isKorean = Character.UnicodeBlock.HANGUL_SYLLABLES.equals(uniblock) ||
                               Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO.equals(uniblock) ||
                               Character.UnicodeBlock.HANGUL_JAMO.equals(uniblock);
            // Only syllables from U+AC00 upward give a quotient of 0 to 18; jamo code points lie
            // below it, give a negative quotient and fall to '#'. Example: '나' is U+B098, 45208 -
            // 44032 = 1176, and 1176 / 588 = 2, so ㄴ. Paired cases such as 0 and 1 fold a doubled
            // initial into its plain consonant.
            if (isKorean) {
                // Map a Hangul syllable to its initial consonant (588 syllables per initial)
                switch ((i - 44032) / 588) {
                    case 0:
                    case 1:
                        sortkey = '\u3131'; // 'ㄱ'
                        break;

                    case 2:
                        sortkey = '\u3134'; // 'ㄴ'
                        break;

                    case 3:
                    case 4:
                        sortkey = '\u3137'; // 'ㄷ'
                        break;

                    case 5:
                        sortkey = '\u3139'; // 'ㄹ'
                        break;

                    case 6:
                        sortkey = '\u3141'; // 'ㅁ'
                        break;

                    case 7:
                    case 8:
                        sortkey = '\u3142'; // 'ㅂ'
                        break;

                    case 9:
                    case 10:
                        sortkey = '\u3145'; // 'ㅅ'
                        break;

                    case 11:
                        sortkey = '\u3147'; // 'ㅇ'
                        break;

                    case 12:
                    case 13:
                        sortkey = '\u3148'; // 'ㅈ'
                        break;

                    case 14:
                        sortkey = '\u314A'; // 'ㅊ'
                        break;

                    case 15:
                        sortkey = '\u314B'; // 'ㅋ'
                        break;

                    case 16:
                        sortkey = '\u314C'; // 'ㅌ'
                        break;

                    case 17:
                        sortkey = '\u314D'; // 'ㅍ'
                        break;

                    case 18:
                        sortkey = '\u314E'; // 'ㅎ'
                        break;

                    default:
                        sortkey = '#';
                        break;
                }
            }
        }
        return sortkey;
    }

    public static boolean isSameSortKey(String str1, String str2) {
        return sortKey(str1) == sortKey(str2);
    }

    /**
     * Total minutes are not wrapped into hours: 3725 seconds gives argument 2 = 62 and argument 5
     * = 5, so "62:05".
     */
    public static String formatDuration(long secs) {
        formatBuffer.setLength(0);
        formatArgs[0] = secs / 3600L;
        formatArgs[1] = secs / 60L;
        formatArgs[2] = (secs / 60L) % 60L;
        formatArgs[3] = secs;
        formatArgs[4] = secs % 60L;
        return formatter.format("%2$d:%5$02d", formatArgs).toString();
    }

    /**
     * Null, blank, decimal and out-of-int-range text all make parseInt throw
     * NumberFormatException, which gives false.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
}
