package com.alibaba.wukong.settings;

/**
 * One setting of the current account: a value under a module and a key, and where it takes effect.
 */
public interface CloudSetting {

    /** Where a setting takes effect: on the clients, on the server, or both. */
    enum EffectScopeType {
        UNKNOWN(0),
        CLIENT(1),
        SERVER(2),
        ALL(3);

        private final int value;

        EffectScopeType(int value) {
            this.value = value;
        }

        public int toValue() {
            return value;
        }

        public static EffectScopeType fromValue(int value) {
            for (EffectScopeType t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            return UNKNOWN;
        }
    }

    String getValue();
}
