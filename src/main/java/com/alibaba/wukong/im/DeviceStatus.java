/*
 * Describes one device's pushed state through an interface, where StatusType turns the integer
 * code into an enum and the raw status() and time() sit beside it.
 */
package com.alibaba.wukong.im;

/**
 * The state of one of the account's devices, as the server pushes it.
 */
public interface DeviceStatus {

    enum StatusType {
        UNKNOWN(0), ONLINE(1), OFFLINE(2);

        private final int value;

        StatusType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any code other than 0, 1 or 2 falls back to UNKNOWN, so fromValue never returns null.
         */
        public static StatusType fromValue(int value) {
            for (StatusType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    int deviceType();

    StatusType type();

    int status();

    long time();
}
