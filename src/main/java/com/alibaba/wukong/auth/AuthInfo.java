/*
 * Holds the signed-in account's identity and tokens and keeps them in SharedPreferences under six
 * keys. setTokens turns a lifetime in seconds into a wall-clock expiry in milliseconds. save
 * writes every field in one commit; load rebuilds an instance only when an access token was
 * stored; clear empties the whole preferences file.
 */
package com.alibaba.wukong.auth;

import android.content.SharedPreferences;

/**
 * The signed-in account and its tokens, kept in SharedPreferences across restarts.
 */
public class AuthInfo {

    private static final String OPEN_ID = "openId";
    private static final String DOMAIN = "domain";
    private static final String NICKNAME = "nickname";
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String REFRESH_TOKEN = "refreshToken";
    private static final String EXPIRED_TIME = "expiredTime";

    private long openId;
    private String domain;
    private String nickname;
    private String accessToken;
    private String refreshToken;
    private long expiredTime;

    AuthInfo(long openId, String domain, String nickname) {
        this.openId = openId;
        this.domain = domain;
        this.nickname = nickname;
    }

    /** Takes the tokens of a sign-in or refresh; expiresIn is in seconds. */
    void setTokens(String accessToken, String refreshToken, long expiresIn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        // Example: expiresIn 7200 at time T stores T + 7,200,000 ms; zero or a negative value
        // stores 0.
        this.expiredTime = expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : 0;
    }

    public long getOpenId() {
        return openId;
    }

    public String getDomain() {
        return domain;
    }

    public String getNickname() {
        return nickname;
    }

    void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    void save(SharedPreferences prefs) {
        // commit writes synchronously, so the calling thread waits until the values are on disk.
        prefs.edit().putLong(OPEN_ID, openId).putString(DOMAIN, domain).putString(NICKNAME, nickname)
                .putString(ACCESS_TOKEN, accessToken).putString(REFRESH_TOKEN, refreshToken)
                .putLong(EXPIRED_TIME, expiredTime).commit();
    }

    static AuthInfo load(SharedPreferences prefs) {
        // The access token marks a stored session; without it null is returned, even if other keys
        // remain.
        if (prefs.getString(ACCESS_TOKEN, null) == null) {
            return null;
        }
        AuthInfo info = new AuthInfo(prefs.getLong(OPEN_ID, 0), prefs.getString(DOMAIN, null),
                prefs.getString(NICKNAME, null));
        info.accessToken = prefs.getString(ACCESS_TOKEN, null);
        info.refreshToken = prefs.getString(REFRESH_TOKEN, null);
        info.expiredTime = prefs.getLong(EXPIRED_TIME, 0);
        return info;
    }

    static void clear(SharedPreferences prefs) {
        // Removes every key in this preferences file, not just the six that save writes.
        prefs.edit().clear().commit();
    }
}
