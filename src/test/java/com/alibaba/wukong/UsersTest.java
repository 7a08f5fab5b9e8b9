/*
 * Tests the user service: profiles by open id and by mobile, nickname and profile updates, aliases
 * set here or arriving by sync, and the refusal of bad input. StubUsers, built on the base class's
 * server and sync helpers, holds the server's profiles and aliases, which the tests read to check
 * what the client sent. start() must run before a test uses service or users: it seeds three
 * profiles, signs in, empties the local user table and cache, and adds an alias listener that
 * feeds aliasesTold.
 */
package com.alibaba.wukong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.bee.DBManager;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.ImContext;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserEntry;
import com.alibaba.wukong.im.UserListener;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.im.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubserver.StubUsers;

/** W6 users and aliases. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest extends ImTestBase {

    /**
     * Server-side profiles and aliases; null until start() runs.
     */
    private StubUsers users;
    private UserService service;
    /**
     * One "openId:alias" entry per user in each alias change the listener is told of.
     */
    private final BlockingQueue<String> aliasesTold = new LinkedBlockingQueue<String>();

    /**
     * Seeds 1001 (the signed-in user), 2001 and 2002, each with a nickname and mobile.
     */
    private void start() throws Exception {
        users = new StubUsers(server, sync);
        users.profile(1001L, "Ann", "13900000000");
        users.profile(2001L, "Bob", "13900000001");
        users.profile(2002L, "Cat", "13900000002");
        launchAndLogin();
        // the database adapter and the user cache outlive a test's Application: start from no users
        DBManager.getInstance().delete(ImContext.getInstance().getDbName(), UserEntry.class, UserEntry.TABLE_NAME,
                null, null);
        IMModule.getInstance().getUserCache().clear();
        service = IMEngine.getIMService(UserService.class);
        // Only alias changes are recorded; added and changed users are ignored.
        service.addUserListener(new UserListener() {
            public void onAdded(List<User> list) {
            }

            public void onChanged(List<User> list) {
            }

            public void onAliasChanged(List<User> list) {
                for (User u : list) {
                    aliasesTold.add(u.openId() + ":" + u.alias());
                }
            }
        });
    }

    /**
     * Fetches one user and blocks on the answer.
     */
    private User user(long openId) throws Exception {
        Answer<User> answer = new Answer<User>();
        service.getUser(answer, openId);
        return answer.result();
    }

    @Test
    public void profilesByOpenIdAndByMobile() throws Exception {
        start();
        assertEquals("Bob", user(2001L).nickname());

        Answer<List<User>> list = new Answer<List<User>>();
        // Both ids are seeded, so both come back.
        service.listUsers(list, Arrays.asList(2001L, 2002L));
        assertEquals(2, list.result().size());

        Answer<User> byMobile = new Answer<User>();
        service.getUser(byMobile, "13900000002");
        assertEquals(2002L, byMobile.result().openId());

        service.listUsers(list, Arrays.asList("13900000001", "13900000009"), true); // the second is new
        List<User> found = list.result();
        assertEquals(2, found.size());
        // The result order is not assumed: the user that isn't 2001 must be the one the server
        // made for "13900000009".
        assertEquals("13900000009", users.get(found.get(0).openId() == 2001L ? found.get(1).openId()
                : found.get(0).openId()).mobile);
    }

    @Test
    public void profileAndNicknameUpdated() throws Exception {
        start();
        Answer<Void> done = new Answer<Void>();
        service.updateNickname(done, "Annie");
        done.result();
        // The new nickname reaches both the server and the session's AuthInfo.
        assertEquals("Annie", users.get(1001L).nick);
        assertEquals("Annie", AuthService.getInstance().latestAuthInfo().getNickname());

        // 86400000 ms is one day after the epoch; the birthday must come back as sent.
        service.updateProfile(done, User.Gender.FEMALE, 86400000L, null, "hello", "Paris");
        done.result();
        assertEquals(Integer.valueOf(User.Gender.FEMALE.typeValue()), users.get(1001L).gender);
        User me = user(1001L);
        assertEquals("Paris", me.city());
        assertEquals("Annie", me.nickname());
        assertEquals(86400000L, me.birthday());
    }

    @Test
    public void aliasSetReadBackAndArrivingBySync() throws Exception {
        start();
        Answer<User> set = new Answer<User>();
        service.updateAlias(set, 2001L, "Bobby");
        User bob = set.result();
        assertEquals("Bobby", bob.alias());
        // For a Latin alias the pinyin is the lower-case "bobby".
        assertEquals("bobby", bob.aliasPinyin());
        assertEquals("Bobby", users.alias(1001L, 2001L).alias);
        assertEquals("2001:Bobby", poll(aliasesTold));

        Answer<List<User>> all = new Answer<List<User>>();
        // Only one alias exists so far, so it is at index 0.
        service.fetchUsersRemark(all);
        assertEquals("Bobby", all.result().get(0).alias());

        users.setAlias(1001L, 2002L, "Kitty"); // set on another device of the user
        String told = poll(aliasesTold);
        // Skips further "2001:Bobby" entries, which may arrive before the synced one.
        while ("2001:Bobby".equals(told)) {
            told = poll(aliasesTold);
        }
        assertEquals("2002:Kitty", told);
        assertEquals("Kitty", user(2002L).alias());
    }

    @Test
    public void refusalsAndAnUnchangedAliasKeptLocal() throws Exception {
        launch();
        Answer<User> answer = new Answer<User>();
        UserService early = IMEngine.getIMService(UserService.class);
        early.getUser(answer, 2001L);
        // Without login the call fails with 101004.
        assertEquals("error 101004", answer.error()); // not signed in

        start();
        // Open id 0 is refused with 101002.
        service.getUser(answer, 0L);
        assertEquals("error 101002", answer.error());
        // An alias of 257 chars is refused too.
        char[] tooLong = new char[257];
        Arrays.fill(tooLong, 'a');
        service.updateAlias(answer, 2001L, new String(tooLong));
        assertEquals("error 101002", answer.error());
        service.getUser(answer, 4242L); // nobody
        assertEquals("error 101002", answer.error());
        Answer<Void> ext = new Answer<Void>();
        // A 4100-char value of 'x'.
        service.updateExtension(ext, "k", new String(new char[4100]).replace('\0', 'x'));
        assertEquals("error 101002", ext.error()); // over the size the server takes
        // None of these refusals reached the server: no profile update arrives within 10 ms.
        assertNull(server.await("/r/UserI/updateUserProfile", 10));

        service.updateAlias(answer, 2001L, "Bobby");
        answer.result();
        // Sets the same alias again; the answer still holds it.
        service.updateAlias(answer, 2001L, "Bobby");
        assertEquals("Bobby", answer.result().alias());
        // Exactly one updateData frame: the repeated, unchanged alias was answered locally.
        assertEquals(1, server.received().stream().filter(f -> "/r/AliasI/updateData".equals(f.uri())).count());
        assertNull(server.await("/r/AliasI/updateData", 2, 10));
    }
}
