/*
 * Converts between a long and a BitSet in which bit i is set exactly when bit i of the long is 1,
 * so the two methods round-trip any long value, negative ones included.
 */
package com.selrovel.protocol.config;

import java.util.BitSet;

/**
 * BitSet utils class
 *
 */
public class BitSetUtils {
    public static BitSet toBitSet(long val) {
        BitSet bitSet=new BitSet();
        int index=0;
        while(val!=0L){
            if(val%2L!=0){
                bitSet.set(index);
            }
            ++index;
            // The unsigned shift fills with zeros, so a negative value also reaches zero within 64
            // steps; for 5 the loop sets bits 0 and 2.
            val>>>=1;
        }
        return bitSet;
    }

    public static long toLong( BitSet bitSet ) {
        long result = 0L;
        for(int i=0; i < bitSet.length(); i++){
            // Bit 63 adds 1L << 63, which is Long.MIN_VALUE, so a set top bit gives back a
            // negative long.
            result += bitSet.get(i) ? (1L << i): 0L;
        }
        return result;
    }
}
