/*
 * Tests the SDK's start and the sign-in session against a stub server whose auth side each test
 * scripts through the base class's auth and server objects. A test starts with launch or
 * launchAndLogin, then drives AuthService and checks both the SDK's singletons and the frames the
 * server received, above all the /reg frame each connection sends with its token header. The
 * refresh tests swap the refresh handler through server.handle, which returns the handler it
 * replaces; the new handler falls back on that one, so a test can cut or hold a refresh and still
 * answer it. A session ends by logout or kick-out, and the test waits for the matching event
 * before signing in again.
 */
package com.alibaba.wukong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.sync.ConnectionManager;
import com.alibaba.wukong.sync.SyncService;
import com.alibaba.wukong.utils.PrefsTools;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.protocol.LwpBootstrap;
import com.selrovel.protocol.upload.ErrorMsg;
import com.selrovel.protocol.upload.Uploader;
import com.selrovel.protocol.upload.UploaderExtra;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubAuth;
import stubserver.StubServer;

/** W1 the SDK's start, W2 login and session. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest extends ImTestBase {

    @Test
    public void startJoinsThePartsAndHandsOutServices() throws Exception {
        // Launch without login: the services are handed out and the shared helpers exist, but
        // there is no session and so no account database name yet.
        launch();
        // The service lookup must return the very singleton, not a copy made per call.
        assertSame(SyncService.getInstance(), IMEngine.getIMService(SyncService.class));
        assertNotNull(PrefsTools.getInstance().getDefaultPreferences());
        assertNotNull(Doraemon.getArtifact("THREAD"));
        assertFalse(AuthService.getInstance().isLogin());
        assertNull(ImContext.getInstance().getDbName());
    }

    @Test
    public void loginGivesTheAccountDatabaseAndSurvivesARestart() throws Exception {
        AuthInfo info = launchAndLogin();
        assertEquals(1001L, info.getOpenId());
        assertEquals("Ann", ImContext.getInstance().getNickname());
        assertEquals(1001L, ImContext.getInstance().getUid());
        // the IM data and the sync queue share the account's database
        assertEquals(Utils.md5("1001@d") + ".db", ImContext.getInstance().getDbName());
        assertEquals(ImContext.getInstance().getDbName(), ConnectionManager.getInstance().getDbName());

        // Stopping the connection layer and launching again acts as a restart, so the session
        // below must come from stored state and not from the login call.
        LwpBootstrap.getInstance().stop();
        launch();
        AuthInfo kept = AuthService.getInstance().latestAuthInfo();
        // Checks identity: the restored AuthInfo must be a new object read back, not the one login
        // returned.
        assertNotSame(info, kept);
        assertEquals(1001L, kept.getOpenId());
        assertEquals("d", kept.getDomain());
        // The /reg awaited here carries the token from the original login, so the restored session
        // connects without signing in again.
        assertEquals(info.getAccessToken(), server.await("/reg", 1, 5000).header("token"));
    }

    /**
     * Passes only when the two references differ; equal but distinct objects pass.
     */
    private static void assertNotSame(Object a, Object b) {
        assertTrue(a != b);
    }

    @Test
    public void eachSignInFormAndAWrongOneRefused() throws Exception {
        launch();
        auth.account(1001L, "s1");
        AuthService service = AuthService.getInstance();

        // The same Answer is passed to every sign-in call in this test.
        Answer<AuthInfo> answer = new Answer<AuthInfo>();
        // The account was set up with secret s1, so "wrong" is refused with 101003 and no session
        // starts.
        service.login(null, "d", 1001L, "wrong", false, null, answer);
        assertEquals("error 101003", answer.error());
        assertFalse(service.isLogin());

        // The signature comes from StubAuth.sign over the account's secret and the same "n1" and
        // 7L that login sends, which the server checks.
        service.login("d", 1001L, "n1", 7L, StubAuth.sign("s1", "n1", 7L), null, answer);
        assertEquals(1001L, answer.result().getOpenId());
        // Each sign-in form needs the last session to end first.
        switchAccount();

        // Registers the token "third-party" for uid 1002 on the auth side, so loginWithToken maps
        // to that account.
        auth.secretToken("third-party", 1002L);
        service.loginWithToken("d", "third-party", null, answer);
        assertEquals(1002L, answer.result().getOpenId());
        switchAccount();

        auth.mobile("13800000000", 1003L);
        Answer<Void> sent = new Answer<Void>();
        service.sendLoginSms(null, "d", "13800000000", sent);
        // Waits for the send to finish before the stub's code for that number is looked up.
        sent.result();
        service.loginBySms(null, "d", "13800000000", auth.smsCode("13800000000"), null, answer);
        assertEquals(1003L, answer.result().getOpenId());
        assertTrue(service.isLogin());
        switchAccount();

        service.login(null, "d", 1004L, "new", true, null, answer); // registers
        assertEquals(1004L, answer.result().getOpenId());
    }

    /** Another account signs in after the session of this one ends. */
    private void switchAccount() throws Exception {
        AuthService.getInstance().logout();
        // Waits for the LOGOUT event, so the old session has ended before ready() and the next
        // login.
        await("LOGOUT");
        ready();
    }

    @Test
    public void aRefusedTokenIsRefreshed() throws Exception {
        AuthInfo info = launchAndLogin();
        String old = info.getAccessToken();
        // From here the server refuses uid 1001's current token.
        auth.expire(1001L);

        // The refusal drops the connection; the reconnect after it must use a refreshed token.
        await("disconnected");
        await("connected");
        String fresh = AuthService.getInstance().latestAuthInfo().getAccessToken();
        assertNotEquals(old, fresh);
        assertTrue(AuthService.getInstance().isLogin());
        // Tokens of each /reg in the order the server got them, so the old token is expected twice
        // before the new one.
        List<String> tokens = new ArrayList<String>();
        for (StubServer.Frame f : server.received()) {
            if ("/reg".equals(f.uri())) {
                tokens.add(f.header("token"));
            }
        }
        assertEquals(Arrays.asList(old, old, fresh), tokens.subList(0, 3)); // login, 401, refreshed
    }

    @Test
    public void aRefreshCutOffByTheConnectionIsTriedAgain() throws Exception {
        String old = launchAndLogin().getAccessToken();
        final AtomicBoolean cut = new AtomicBoolean();
        final AtomicReference<StubServer.Handler> refresh = new AtomicReference<StubServer.Handler>();
        // The first refresh request closes its connection with no reply; every later one goes to
        // the handler replaced here.
        refresh.set(server.handle("/r/OAuthI/refreshToken", new StubServer.Handler() {
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) throws Exception {
                // compareAndSet makes the cut happen exactly once, even if two requests arrive
                // together.
                if (cut.compareAndSet(false, true)) {
                    conn.close();
                    return null;
                }
                return refresh.get().handle(conn, request);
            }
        }));
        auth.expire(1001L);
        String token = old;
        for (int n = 2; old.equals(token); n++) { // each connection's /reg until one comes with a new token
            // n starts at 2 because /reg 1 was the login; each pass waits up to 8 s for the next
            // /reg and stops at the first token that differs from the old one.
            StubServer.Frame reg = server.await("/reg", n, 8000);
            assertNotNull(reg);
            token = reg.header("token");
        }
        // The cut must really have happened, so the new token came from a refresh tried again.
        assertTrue(cut.get());
        assertTrue(AuthService.getInstance().isLogin());
        assertEquals(AuthService.getInstance().latestAuthInfo().getAccessToken(), token);
    }

    @Test
    public void a401WhileARefreshIsOnItsWaySendsNoSecondOne() throws Exception {
        String old = launchAndLogin().getAccessToken();
        final BlockingQueue<StubServer.Frame> held = new LinkedBlockingQueue<StubServer.Frame>();
        final AtomicReference<StubServer.Conn> heldOn = new AtomicReference<StubServer.Conn>();
        // Records each refresh request and the connection of the first, and sends no reply, so the
        // refresh stays pending until the test answers it.
        StubServer.Handler refresh = server.handle("/r/OAuthI/refreshToken", new StubServer.Handler() {
            public StubServer.Frame handle(StubServer.Conn conn, StubServer.Frame request) {
                heldOn.compareAndSet(null, conn);
                held.add(request);
                return null; // answered below
            }
        });
        auth.expire(1001L);
        StubServer.Frame first = poll(held);
        assertNotNull(first);
        // a file sent meanwhile opens a second connection, whose /reg gets the second 401
        UploaderExtra extra = new UploaderExtra();
        // A 10-byte file of zeros in the app's cache gives the upload something to send.
        extra.setFilePath(Files.write(new File(app.getCacheDir(), "f").toPath(), new byte[10]).toString());
        final BlockingQueue<ErrorMsg.EStatus> ended = new LinkedBlockingQueue<ErrorMsg.EStatus>();
        Uploader.uploadFile(null, 30000, false, extra, new Uploader.OnFileUploadListener() {
            public void onSuccess(Map<String, String> keys) {
            }

            public void onFailed(UploaderExtra uploadInfo, ErrorMsg.EStatus error) {
                ended.add(error); // the stand-in here takes no files
            }

            public void onUploadProcess(UploaderExtra uploaderExtra, int index, int len) {
            }
        });
        // The third /reg, with subscribe "false", belongs to the upload's connection.
        assertEquals("false", server.await("/reg", 3, 8000).header("subscribe"));
        // No second refresh request within 2 s, although that connection got a 401 too.
        assertNull(poll(held, 2000));

        // Answers the held request now: the replaced handler builds the reply and it is sent on
        // the connection the request came on.
        heldOn.get().send(refresh.handle(heldOn.get(), first));
        String token = old;
        // n starts at 4, past the three /reg frames already seen.
        for (int n = 4; old.equals(token); n++) {
            StubServer.Frame reg = server.await("/reg", n, 8000);
            assertNotNull(reg);
            token = reg.header("token");
        }
        assertTrue(AuthService.getInstance().isLogin());
        assertEquals(AuthService.getInstance().latestAuthInfo().getAccessToken(), token);
        // the connections sign in again with it, the first one at the latest when it comes back; then the file goes
        server.dropConnections();
        // onSuccess adds nothing to the queue, so only a failure of the upload ends this wait.
        assertNotNull(poll(ended));
    }

    @Test
    public void kickOutAndLogoutEndTheSession() throws Exception {
        launchAndLogin();
        auth.kickOut(1001L);
        // Waits for the KICKOUT event before checking that the session is gone.
        await("KICKOUT");
        assertFalse(AuthService.getInstance().isLogin());
        // With no session there is no account database to update.
        assertNull(ImContext.getInstance().updateDatabase());

        // Signs the same account in again so logout can be tested on a live session.
        launchAndLoginAgain();
        AuthService.getInstance().logout();
        await("LOGOUT");
        // Logout clears the stored auth info, and the restart below must not bring it back.
        assertNull(AuthService.getInstance().latestAuthInfo());
        LwpBootstrap.getInstance().stop();
        launch();
        assertNull(AuthService.getInstance().latestAuthInfo());
    }

    private void launchAndLoginAgain() throws Exception {
        Answer<AuthInfo> answer = new Answer<AuthInfo>();
        // Password login for 1001 with secret s1, then wait for the LOGIN event so the session is
        // fully up.
        AuthService.getInstance().login(null, "d", 1001L, "s1", false, null, answer);
        answer.result();
        await("LOGIN");
    }
}
