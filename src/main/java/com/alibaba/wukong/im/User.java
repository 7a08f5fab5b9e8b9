package com.alibaba.wukong.im;

import java.util.Map;

/**
 * A user's profile, with the alias (remark name), remark sound and remark extension the current
 * user gave them.
 */
public interface User {

    enum Gender {
        UNKNOWN(0),
        MALE(1),
        FEMALE(2);

        private final int value;

        Gender(int value) {
            this.value = value;
        }

        public int typeValue() {
            return value;
        }
    }

    long openId();

    long version();

    String nickname();

    String nicknamePinyin();

    int gender();

    String avatar();

    String remark();

    long birthday();

    String city();

    String countryCode();

    String mobile();

    boolean isActive();

    String extension(String key);

    Map<String, String> extension();

    String alias();

    String aliasPinyin();

    String remarkSound();

    String remarkExtension(String key);

    Map<String, String> remarkExtension();
}
