package com.selrovel.protocol.network;

import java.util.concurrent.atomic.AtomicInteger;

public class NetworkStates {

    public static class NetworkState {

        public NetworkType type;
        public String name;
        public boolean connected;
        private AtomicInteger counter = new AtomicInteger();

        public NetworkState(NetworkType type, String name) {
            this.type = type;
            this.name = name;
        }

        public int increment() {
            return counter.incrementAndGet();
        }

        public void reset() {
            counter.set(0);
        }

        @Override
        public String toString() {
            return "State{" +
                    "type='" + type.label + '\'' +
                    ", name='" + name + '\'' +
                    ", connected=" + connected +
                    '}';
        }
    }

    public enum NetworkType {

        WIFI("wifi"), _2G("2G"), _3G("3G"), _4G("4G"), OTHER("Other"), NONE("None");

        public String label;

        NetworkType(String label) {
            this.label = label;
        }

        public static NetworkType fromLabel(String label) {
            for (NetworkType type : NetworkType.values()) {
                if (type.label.equals(label)) {
                    return type;
                }
            }
            return NONE;
        }
    }

}
