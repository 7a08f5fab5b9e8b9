/*
 * Stand-in for the sign-in server behind /r/OAuthI/* (the real one cannot be had here). It keeps accounts
 * (open id and secret), the secret tokens of a third party, the codes it "sends" by SMS, and issues access
 * tokens that the StubServer's /reg then accepts, with refresh tokens it swaps for new ones. A wrong secret,
 * signature, token, code or refresh token is refused with a ResultError. expire() and kickOut() end an
 * account's access tokens (and, for a kick-out, its refresh tokens too) and drop the connections.
 */
package stubserver;

import com.alibaba.wukong.idl.auth.client.OAuthIService;
import com.alibaba.wukong.idl.auth.models.AdvancedLoginModel;
import com.alibaba.wukong.idl.auth.models.LoginModel;
import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.alibaba.wukong.idl.auth.models.RefreshTokenModel;
import com.alibaba.wukong.idl.auth.models.SmsRequestModel;
import com.alibaba.wukong.idl.auth.models.TokenLoginModel;
import com.alibaba.wukong.sync.SyncUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StubAuth {

    private final StubServer server;
    private final Map<Long, String> secrets = new ConcurrentHashMap<Long, String>();
    private final Map<String, Long> secretTokens = new ConcurrentHashMap<String, Long>();
    private final Map<String, Long> mobiles = new ConcurrentHashMap<String, Long>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<String, Long>();
    private final Map<String, Long> refreshTokens = new ConcurrentHashMap<String, Long>();
    private final Random random = new Random();

    public StubAuth(StubServer server) {
        this.server = server;
        StubRpc.handle(server, OAuthIService.class, "login", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                LoginModel m = (LoginModel) args[0];
                long openId = m.openId == null ? 0 : m.openId;
                if (!secrets.containsKey(openId) && Boolean.TRUE.equals(m.withRegister)) {
                    secrets.put(openId, m.openSecret);
                }
                if (m.openSecret == null || !m.openSecret.equals(secrets.get(openId))) {
                    throw new StubRpc.Failure("101003", "wrong open id or secret");
                }
                return issue(openId);
            }
        });
        StubRpc.handle(server, OAuthIService.class, "alogin", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                AdvancedLoginModel m = (AdvancedLoginModel) args[0];
                String secret = secrets.get(m.openId);
                if (secret == null || !sign(secret, m.nonce, m.timestamp).equals(m.signature)) {
                    throw new StubRpc.Failure("101003", "bad signature");
                }
                return issue(m.openId);
            }
        });
        StubRpc.handle(server, OAuthIService.class, "loginWithToken", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                Long openId = secretTokens.get(String.valueOf(((TokenLoginModel) args[0]).secretToken));
                if (openId == null) {
                    throw new StubRpc.Failure("101003", "unknown secret token");
                }
                return issue(openId);
            }
        });
        StubRpc.handle(server, OAuthIService.class, "sendLoginSms", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                String mobile = ((SmsRequestModel) args[0]).mobile;
                if (!mobiles.containsKey(String.valueOf(mobile))) {
                    throw new StubRpc.Failure("101002", "unknown mobile");
                }
                smsCodes.put(mobile, String.valueOf(100000 + random.nextInt(900000)));
                return null;
            }
        });
        StubRpc.handle(server, OAuthIService.class, "loginBySms", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                SmsRequestModel m = (SmsRequestModel) args[0];
                String code = smsCodes.get(String.valueOf(m.mobile));
                if (code == null || !code.equals(m.code)) {
                    throw new StubRpc.Failure("101003", "wrong code");
                }
                smsCodes.remove(m.mobile);
                return issue(mobiles.get(m.mobile));
            }
        });
        StubRpc.handle(server, OAuthIService.class, "refreshToken", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                Long openId = refreshTokens.remove(String.valueOf(((RefreshTokenModel) args[0]).refreshToken));
                if (openId == null) {
                    throw new StubRpc.Failure("401", "refresh token refused");
                }
                return issue(openId);
            }
        });
    }

    public void account(long openId, String secret) {
        secrets.put(openId, secret);
    }

    public void secretToken(String token, long openId) {
        secretTokens.put(token, openId);
    }

    public void mobile(String mobile, long openId) {
        mobiles.put(mobile, openId);
    }

    /** The code last "sent" to the mobile number. */
    public String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** The signature an app's server makes for alogin. */
    public static String sign(String secret, String nonce, Long timestamp) {
        return SyncUtils.md5Hex((secret + nonce + timestamp).getBytes(StandardCharsets.UTF_8));
    }

    /** The account's access tokens stop working (its refresh tokens still do); its connections drop. */
    public void expire(long openId) {
        revoke(accessTokens, openId, true);
        server.dropConnections();
    }

    /** The account's session ends on the server: no token nor refresh token works; its connections drop. */
    public void kickOut(long openId) {
        revoke(accessTokens, openId, true);
        revoke(refreshTokens, openId, false);
        server.dropConnections();
    }

    private void revoke(Map<String, Long> tokens, long openId, boolean access) {
        for (Map.Entry<String, Long> e : tokens.entrySet()) {
            if (e.getValue() == openId) {
                tokens.remove(e.getKey());
                if (access) {
                    server.revokeToken(e.getKey());
                }
            }
        }
    }

    private OAuthModel issue(long openId) {
        OAuthModel model = new OAuthModel();
        model.openId = openId;
        model.accessToken = server.issueToken(String.valueOf(openId));
        model.refreshToken = UUID.randomUUID().toString();
        model.expertIn = 7200L;
        accessTokens.put(model.accessToken, openId);
        refreshTokens.put(model.refreshToken, openId);
        return model;
    }
}
