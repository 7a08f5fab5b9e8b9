/*
 * Value types for connectivity: NetworkType gives each kind of connection a label and maps labels
 * back, and NetworkState pairs a type and name with an availability flag and a failure counter.
 */
package com.selrovel.protocol.network;

import java.util.concurrent.atomic.AtomicInteger;

public class NetworkInfo {

    public static class NetworkState {

        public NetworkType type;
        public String name;
        public boolean available;
        private AtomicInteger counter = new AtomicInteger();

        public NetworkState(NetworkType type, String name) {
            this.type = type;
            this.name = name;
        }

        /**
         * Counts before returning: the first call after clearFailures returns 1.
         */
        public int failureCount() {
            return counter.incrementAndGet();
        }

        public void clearFailures() {
            counter.set(0);
        }

        @Override
        public String toString() {
            return "State{" +
                    "type='" + type.typeName + '\'' +
                    ", name='" + name + '\'' +
                    ", available=" + available +
                    '}';
        }
    }

    public enum NetworkType {

        WIFI("wifi"), _2G("2G"), _3G("3G"), _4G("4G"), OTHER("Other"), NONE("None");

        public String typeName;

        NetworkType(String label) {
            this.typeName = label;
        }

        /**
         * Exact, case-sensitive match; an unknown or null label gives NONE, not an exception.
         */
        public static NetworkType fromLabel(String label) {
            for (NetworkType type : NetworkType.values()) {
                if (type.typeName.equals(label)) {
                    return type;
                }
            }
            return NONE;
        }
    }

}
