/*
 * Format identifiers with int codes from toInt; UNKNOWN uses -1, apart from the real codes 0 and
 * 1.
 */
package com.ralrero.lib.sp530.constant;

public class ApplicationProtocolEnum {

    public enum FORMAT_IDENTIFIER
    {

        UNKNOWN(-1),
        ZERO(0),
        ONE(1);

        private final int intValue;
        FORMAT_IDENTIFIER(int intValue){
            this.intValue = intValue;
        }
        public int toInt() {return intValue;}
    }
}
