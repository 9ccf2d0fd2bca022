/*
 * A lazily created shared instance offers regex checks on strings and a helper that inserts a
 * separator every few characters. parseAmountWithSeparator uses that helper to group the integer
 * part of a decimal amount with commas. The head and tail padding methods both feed
 * addPaddingKernel and differ only in the start offset and in whether a separator may land at the
 * very end.
 */
package com.ralrero.lib;

public class StringHelper {
    private static final String m_className = "StringHelper";
    private static StringHelper m_inst = null;
    /**
     * Passing true discards the current instance so that the lookup below builds a new one.
     */
    public static StringHelper getInstance(boolean bForceNew) {
        if (bForceNew) {
            m_inst = null;
        }
        return getInstance();
    }
    public static StringHelper getInstance() {
        if (m_inst==null) {
            m_inst = new StringHelper();
        }
        return m_inst;
    }

    private StringHelper () {
        init();
    }

    private void init() {

    }

    /*
	- all char are alpha, no numbers or symbols
	*/
    public boolean isAlphabet (String name) {
        // matches needs the whole string to fit and + needs at least one letter, so an empty
        // string gives false; a null name throws NullPointerException.
        return name.matches("[a-zA-Z]+");
    }

    public boolean isAlphabetOrNumber (String name) {
        String strPattern = "[a-zA-Z0-9]+";
        return name.matches(strPattern);
    }

    /**
     * Example: "1234567.89" splits into "1234567" and "89", the integer part becomes "1,234,567",
     * and the result is "1,234,567.89". Null or empty input comes back unchanged.
     */
    public String parseAmountWithSeparator(String s) {
        if (s != null && !s.equals("")) {
            StringHelper instStringHelper = StringHelper.getInstance();
            String strAmount = "";
            // The dot is escaped because split takes a regular expression.
            String strAmountArray[] = s.split("\\.");
            if (strAmountArray.length > 0) {
                strAmount = strAmount + instStringHelper.addPaddingStartingFromTail(",", strAmountArray[0], 3, false);
            }
            if (strAmountArray.length > 1) {
                strAmount = strAmount + "." + strAmountArray[1];
            }
            return strAmount;
        } else
            return s;
    }

    /**
     * Inserts t every num characters of s.
     * example s = 412233, num = 4:
     * 4122 33  - addPaddingStartingFromHead
     * 41 2233  - addPaddingStartingFromTail, bIncludeAdd2Tail false
     */
    public String addPaddingStartingFromHead( final String t, final String s, final int num) {
        // mod is the length of the short leftover group, so insertion starts at length minus mod
        // and the full groups stay at the front. When the length is an exact multiple of num, mod
        // is 0 and a separator is also added at the end.
        int mod = s.length() % num ;
        boolean bIncludeAdd2Tail = true;
        return addPaddingKernel(t, s, num, mod, bIncludeAdd2Tail);
    }
    public String addPaddingStartingFromTail( final String t, final String s, final int num, boolean bIncludeAdd2Tail) {
        final int mod = 0;
        return addPaddingKernel(t, s, num, mod, bIncludeAdd2Tail);
    }
    private String addPaddingKernel( final String t, final String s, final int num, final int mod, boolean bIncludeAdd2Tail) {
        if ( null == s || num <= 0){
            throw new IllegalArgumentException("StringHelper, IllegalArgumentException");
        }
        // Strings no longer than one group come back unchanged, so they never get a separator.
        if(s.length() <= num){
            return s;
        }
        final StringBuilder retVal = new StringBuilder(s);
        // Walks insertion points from the right towards the start, so an insert never shifts
        // positions still to visit; stopping above 0 keeps a separator off the front. Example,
        // from the tail with "1234567" and num 3: i=7 is skipped, i=4 gives "1234,567", then i=1
        // gives "1,234,567".
        for(int i = retVal.length()-mod; i > 0 ; i-= num ){
            if (!bIncludeAdd2Tail && i == retVal.length()) {
                continue;
            }
            retVal.insert(i, t);
        }
        return retVal.toString();
    }

}
