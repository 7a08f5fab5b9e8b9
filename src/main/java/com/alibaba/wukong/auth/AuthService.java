/*
 * Runs the session lifecycle as a process-wide singleton. Each sign-in form builds a request model
 * and sends it through OAuthIService with a LoginHandler, which turns the OAuth answer into an
 * AuthInfo and passes it to authenticate; only when the connection accepts the token is the
 * account saved and LOGIN broadcast. AuthExtension is the connection layer's view of the session:
 * it supplies the token, sends it again when asked, and starts a refresh on a 401. refreshToken,
 * refreshEnded and clear share mAuthInfo, mRefreshing and mRefreshAgain under the instance lock.
 * init must run first, because it sets the context and preferences that the other methods use.
 */
package com.alibaba.wukong.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.idl.auth.client.OAuthIService;
import com.alibaba.wukong.idl.auth.models.AdvancedLoginModel;
import com.alibaba.wukong.idl.auth.models.LoginModel;
import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.alibaba.wukong.idl.auth.models.RefreshTokenModel;
import com.alibaba.wukong.idl.auth.models.SmsRequestModel;
import com.alibaba.wukong.idl.auth.models.TokenLoginModel;
import com.alibaba.wukong.sync.SyncService;
import com.alibaba.wukong.sync.SyncUtils;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.idl.NoAuth;
import com.selrovel.idl.client.BaseRequestHandler;
import com.selrovel.idl.client.ServiceFactory;
import com.selrovel.idl.service.ResultError;
import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.util.DeviceInfo;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sign-in and session: each sign-in form of OAuthIService, the account kept across restarts, the
 * connection's token (sent again when asked, refreshed on 401), logout and kick-out, and the
 * LOGIN/LOGOUT/KICKOUT broadcasts.
 */
public class AuthService {

    public static final String ACTION_LOGIN = "com.alibaba.wukong.auth.LOGIN";
    public static final String ACTION_LOGOUT = "com.alibaba.wukong.auth.LOGOUT";
    public static final String ACTION_KICKOUT = "com.alibaba.wukong.auth.KICKOUT";

    /**
     * Null until init runs; broadcast and the request models' app-key lookups depend on it.
     */
    public Context mContext;
    private SharedPreferences mPrefs;
    /**
     * Volatile so that isLogin, latestAuthInfo and the extension's token(), which read without the
     * lock, see the account that authenticate or clear last put in place.
     */
    private volatile AuthInfo mAuthInfo;
    private Extension mExtension;
    /**
     * The account whose refresh request is in flight, or null. It is compared by identity, so an
     * AuthInfo from a later sign-in never matches an earlier refresh.
     */
    private AuthInfo mRefreshing;
    /**
     * Set when a 401 arrives while the same account's refresh is still in flight; refreshEnded
     * reads it and returns it.
     */
    private boolean mRefreshAgain;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        static final AuthService INSTANCE = new AuthService();
    }

    public static AuthService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private AuthService() {
    }

    /** Takes the account kept by an earlier run; returns the Extension that the connection layer starts with. */
    public synchronized Extension init(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences("wk_auth", Context.MODE_PRIVATE);
        // When load gives null, the service stays signed out until a login succeeds.
        mAuthInfo = AuthInfo.load(mPrefs);
        mExtension = new AuthExtension(context);
        return mExtension;
    }

    public AuthInfo latestAuthInfo() {
        return mAuthInfo;
    }

    public boolean isLogin() {
        AuthInfo info = mAuthInfo;
        // Requires a non-zero open id as well as a token, so a stored account whose open id is 0
        // counts as signed out.
        return info != null && info.getOpenId() != 0 && info.getAccessToken() != null;
    }

    public synchronized void setNickname(String nickname) {
        AuthInfo info = mAuthInfo;
        if (info != null) {
            // Changes the shared AuthInfo in place, and save rewrites all of its fields, tokens
            // included.
            info.setNickname(nickname);
            info.save(mPrefs);
        }
    }

    /** Signs in with the app's open id and its secret; withRegister creates the account if new. */
    public void login(String org, String domain, long openId, String openSecret, boolean withRegister,
                      String nickname, Callback<AuthInfo> callback) {
        LoginModel model = new LoginModel();
        model.org = org;
        model.domain = domain;
        // The key and secret come from WKManager and are null until WKManager.init has run.
        model.appKey = WKManager.getAppKey(mContext);
        model.appSecret = WKManager.getAppSecret();
        model.openId = openId;
        model.openSecret = openSecret;
        model.deviceId = DeviceInfo.getDeviceId();
        model.withRegister = withRegister;
        // LoginHandler uses the openId given here only when the server's answer has none.
        ServiceFactory.get(OAuthIService.class).login(model, new LoginHandler(openId, domain, nickname, callback));
    }

    /** Signs in with a nonce, time and signature made by the app's own server. */
    public void login(String domain, long openId, String nonce, long timestamp, String signature, String nickname,
                      Callback<AuthInfo> callback) {
        AdvancedLoginModel model = new AdvancedLoginModel();
        model.domain = domain;
        model.appKey = WKManager.getAppKey(mContext);
        model.openId = openId;
        model.nonce = nonce;
        model.timestamp = timestamp;
        model.signature = signature;
        model.deviceId = DeviceInfo.getDeviceId();
        ServiceFactory.get(OAuthIService.class).alogin(model, new LoginHandler(openId, domain, nickname, callback));
    }

    /** Signs in with a secret token that a third party gave the app. */
    public void loginWithToken(String domain, String secretToken, String nickname, Callback<AuthInfo> callback) {
        TokenLoginModel model = new TokenLoginModel();
        model.domain = domain;
        model.appKey = WKManager.getAppKey(mContext);
        model.deviceId = DeviceInfo.getDeviceId();
        model.secretToken = secretToken;
        // The open id is 0 here, so the account id must come from the server's answer; if the
        // answer has none, isLogin stays false after sign-in.
        ServiceFactory.get(OAuthIService.class).loginWithToken(model,
                new LoginHandler(0, domain, nickname, callback));
    }

    /** Asks the server to send a sign-in code to the mobile number. */
    public void sendLoginSms(String org, String domain, String mobile, final Callback<Void> callback) {
        // Uses the same model as loginBySms, but with a null code.
        ServiceFactory.get(OAuthIService.class).sendLoginSms(smsModel(org, domain, mobile, null),
                new BaseRequestHandler<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        CallbackUtils.onSuccess(callback, null);
                    }

                    @Override
                    public void caught(ResultError error, Throwable e) {
                        CallbackUtils.onException(callback, error.code, error.reason);
                    }
                });
    }

    /** Signs in with the code sent to the mobile number. */
    public void loginBySms(String org, String domain, String mobile, String code, String nickname,
                           Callback<AuthInfo> callback) {
        ServiceFactory.get(OAuthIService.class).loginBySms(smsModel(org, domain, mobile, code),
                new LoginHandler(0, domain, nickname, callback));
    }

    private SmsRequestModel smsModel(String org, String domain, String mobile, String code) {
        SmsRequestModel model = new SmsRequestModel();
        model.org = org;
        model.domain = domain;
        model.appKey = WKManager.getAppKey(mContext);
        model.appSecret = WKManager.getAppSecret();
        model.mobile = mobile;
        model.code = code;
        model.deviceId = DeviceInfo.getDeviceId();
        return model;
    }

    /** Ends the session: the account is forgotten, the connection drops its token. */
    public void logout() {
        // clear returns false when no account is held, so a second logout calls neither LWP nor
        // broadcast.
        if (clear()) {
            LWP.logout();
            broadcast(ACTION_LOGOUT);
        }
    }

    /**
     * Synchronized with refreshEnded and the refresh bookkeeping, so for each account exactly one
     * caller gets true.
     */
    private synchronized boolean clear() {
        if (mAuthInfo == null) {
            return false;
        }
        mAuthInfo = null;
        AuthInfo.clear(mPrefs);
        return true;
    }

    private void broadcast(String action) {
        // A local broadcast: only receivers in this process get the action, and the intent carries
        // no extras.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(action));
    }

    /** Authenticates the connection with a new account's token; keeps the account when that succeeds. */
    private void authenticate(final AuthInfo info, final Callback<AuthInfo> callback) {
        // The new account is put in place before the token is sent, so the extension's token()
        // already returns it; if the connection rejects it, the previous account is restored.
        final AuthInfo previous = mAuthInfo;
        mAuthInfo = info;
        LWP.changeToken(info.getAccessToken(), new Reply<Response>() {
            @Override
            public void on(Response response) {
                // The account is saved only on status 200, so a token the connection rejects is
                // never stored.
                if (response.startLine() == 200) {
                    synchronized (AuthService.this) {
                        info.save(mPrefs);
                    }
                    broadcast(ACTION_LOGIN);
                    CallbackUtils.onSuccess(callback, info);
                } else {
                    // The error code is the status as a string; for example status 403 gives
                    // "403".
                    mAuthInfo = previous;
                    CallbackUtils.onException(callback, String.valueOf(response.startLine()), "token auth failed");
                }
            }
        });
    }

    /**
     * The 401 of the connection: a new token from the refresh token; the session ends when the server refuses it.
     * A refresh token is taken once, so a 401 that comes while a refresh is on its way sends none again: it is
     * tried again only if that one fails on the connection.
     */
    private void refreshToken() {
        final AuthInfo info;
        synchronized (this) {
            info = mAuthInfo;
            // Example: the first 401 finds mRefreshing null, stores info and sends a request; a
            // second 401 before the reply finds info == mRefreshing, sets mRefreshAgain and
            // returns without sending.
            mRefreshAgain = info != null && info == mRefreshing;
            if (info == null || mRefreshAgain) {
                return;
            }
            mRefreshing = info;
        }
        final RefreshTokenModel model = new RefreshTokenModel();
        // The refresh token sent is kept in the model, so caught can later tell whether the
        // account's tokens changed in the meantime.
        model.refreshToken = info.getRefreshToken();
        model.appKey = WKManager.getAppKey(mContext);
        model.deviceId = DeviceInfo.getDeviceId();
        ServiceFactory.get(OAuthIService.class).refreshToken(model, new BaseRequestHandler<OAuthModel>() {
            @Override
            public void onSuccess(OAuthModel result) {
                synchronized (AuthService.this) {
                    refreshEnded(info);
                    // A logout or a new sign-in during the request replaced mAuthInfo, so these
                    // tokens belong to a dropped account and are discarded.
                    if (mAuthInfo != info) {
                        return;
                    }
                    info.setTokens(result.accessToken, result.refreshToken, Utils.longValue(result.expertIn));
                    info.save(mPrefs);
                }
                // Sent outside the lock and with no reply handler, so nothing here checks whether
                // the new token is accepted.
                LWP.changeToken(info.getAccessToken(), null);
            }

            @Override
            public void caught(ResultError error, Throwable e) {
                // A timeout or broken network says nothing about the refresh token, so the session
                // is kept.
                if (String.valueOf(Constants.Status.REQUEST_TIMEOUT.code).equals(error.code)
                        || String.valueOf(Constants.Status.NETWORK_BROKEN.code).equals(error.code)) {
                    // Tries again at once only if another 401 came in while this refresh was in
                    // flight; otherwise the next 401 from the connection starts the next try.
                    if (refreshEnded(info)) {
                        refreshToken();
                    }
                    return; // the connection failed, not the token: its next /reg's 401 refreshes again
                }
                refreshEnded(info);
                // Kicks out only when the account is unchanged, its refresh token is still the one
                // sent, and clear actually removed it; if any check fails, a newer session exists
                // or logout already ran.
                if (mAuthInfo == info && TextUtils.equals(model.refreshToken, info.getRefreshToken()) && clear()) {
                    LWP.logout();
                    broadcast(ACTION_KICKOUT);
                }
            }
        });
    }

    /** Ends the account's refresh; tells whether a 401 came while it was on its way. */
    private synchronized boolean refreshEnded(AuthInfo info) {
        // A reply for an account that is no longer refreshing returns false and leaves the current
        // state alone.
        if (mRefreshing != info) {
            return false;
        }
        mRefreshing = null;
        return mRefreshAgain;
    }

    /** Turns the OAuth answer of a sign-in into the account, then authenticates the connection with it. */
    private class LoginHandler extends BaseRequestHandler<OAuthModel> {
        private final long openId;
        private final String domain;
        private final String nickname;
        private final Callback<AuthInfo> callback;

        LoginHandler(long openId, String domain, String nickname, Callback<AuthInfo> callback) {
            this.openId = openId;
            this.domain = domain;
            this.nickname = nickname;
            this.callback = callback;
        }

        @Override
        public void onSuccess(OAuthModel result) {
            // A reply without an access token is reported as an error with a fixed code, and no
            // account is created.
            if (result == null || result.accessToken == null) {
                CallbackUtils.onException(callback, "101001", "UNKNOWN_ERR no token");
                return;
            }
            // Example: with the caller's openId 42, a server openId of null or 0 gives 42, and a
            // server openId of 77 gives 77.
            long id = result.openId != null && result.openId != 0 ? result.openId : openId;
            AuthInfo info = new AuthInfo(id, domain, nickname);
            info.setTokens(result.accessToken, result.refreshToken, Utils.longValue(result.expertIn));
            authenticate(info, callback);
        }

        @Override
        public void caught(ResultError error, Throwable e) {
            CallbackUtils.onException(callback, error.code, error.reason);
        }
    }

    /** The connection layer's side of the session: address, cache headers, the sign-in calls sent before a token, token. */
    private class AuthExtension extends Extension {

        AuthExtension(Context context) {
            super(context);
        }

        @Override
        public URI fixedServerURI() {
            // Read on every call, so it follows the URI from the latest WKManager.init.
            return WKManager.getServerUri();
        }

        @Override
        public Map<String, String> cacheHeaders() {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("app-key", WKManager.getAppKey(mContext));
            headers.put("ua", WKManager.getUserAgent(mContext));
            return headers;
        }

        @Override
        public List<String> noAuthUris() {
            List<String> uris = new ArrayList<String>();
            // Each public OAuthIService method marked NoAuth, inherited ones included, is listed
            // by its service path, so those calls can be sent before any token exists.
            for (Method m : OAuthIService.class.getMethods()) {
                if (m.isAnnotationPresent(NoAuth.class)) {
                    uris.add(SyncUtils.buildServicePath(OAuthIService.class, m.getName()));
                }
            }
            return uris;
        }

        @Override
        public String token() {
            AuthInfo info = mAuthInfo;
            return info == null ? null : info.getAccessToken();
        }

        @Override
        public String appSecret() {
            return WKManager.getAppSecret();
        }

        @Override
        public void tokenRequired() {
            // Without a valid session nothing is sent, and the connection stays unauthenticated.
            if (isLogin()) {
                LWP.changeToken(token(), null);
            }
        }

        @Override
        public void tokenInvalid() {
            // Every 401 goes through refreshToken, which keeps at most one refresh request in
            // flight per account.
            refreshToken();
        }

        @Override
        public void tokenAuthResult(AuthResult result) {
            // Only a successful token authentication starts a fetch of the sync state and
            // differences; any other result does nothing here.
            if (result == AuthResult.OK) {
                SyncService.getInstance().getStateAndDiff();
            }
        }
    }
}
