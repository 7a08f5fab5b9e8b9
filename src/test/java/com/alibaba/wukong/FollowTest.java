/*
 * Tests the follow service after login against follow handlers on the server. It covers follow and
 * unfollow, followers arriving by sync, two-way relations, fetching everything, refused arguments,
 * and a refetch after an oversized sync notice. start sets up the server's follows before logging
 * in, deletes the follow table rows left by earlier tests, and adds a listener. That listener
 * records each changed relation as "openId:status" in told. awaitTold waits on listener calls, and
 * awaitListed polls the stored lists, because the two can lag each other.
 */
package com.alibaba.wukong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.bee.DBManager;
import com.alibaba.wukong.im.Follow;
import com.alibaba.wukong.im.FollowImpl;
import com.alibaba.wukong.im.FollowListener;
import com.alibaba.wukong.im.FollowService;
import com.alibaba.wukong.im.FollowTableEntry;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.ImContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubserver.StubFollows;
import stubserver.StubUsers;

/** W7 follow. */
@RunWith(RobolectricTestRunner.class)
public class FollowTest extends ImTestBase {

    private StubFollows follows;
    private FollowService service;
    /**
     * Filled from the listener's callbacks and drained by the test through poll.
     */
    private final BlockingQueue<String> told = new LinkedBlockingQueue<String>();

    private void start() throws Exception {
        follows = new StubFollows(server, sync);
        launchAndLogin();
        // the database adapter outlives a test's Application: start from no relations
        DBManager.getInstance().delete(ImContext.getInstance().getDbName(), FollowTableEntry.class,
                FollowTableEntry.TABLE_NAME, null, null);
        service = IMEngine.getIMService(FollowService.class);
        service.addFollowListener(new FollowListener() {
            public void onChanged(List<Follow> list) {
                for (Follow f : list) {
                    told.add(text(f));
                }
            }
        });
    }

    private static String text(Follow f) {
        // Relies on the service handing out FollowImpl instances; gives text such as
        // "2001:FOLLOWING".
        return ((FollowImpl) f).mOpenId + ":" + ((FollowImpl) f).status;
    }

    private List<String> followings() throws Exception {
        return texts(true);
    }

    private List<String> texts(boolean followings) throws Exception {
        Answer<List<Follow>> answer = new Answer<List<Follow>>();
        if (followings) {
            service.listFollowings(0, 0L, 10, answer);
        } else {
            service.listFollows(0, 0L, 10, answer);
        }
        List<String> list = new ArrayList<String>();
        for (Follow f : answer.result()) {
            list.add(text(f));
        }
        return list;
    }

    /** Waits until the listener is told the given change (the sync may repeat earlier ones). */
    private void awaitTold(String change) throws Exception {
        String t;
        // Skips over other changes until the expected one appears. If poll returns null first, the
        // assertion fails showing null.
        do {
            t = poll(told);
        } while (t != null && !t.equals(change));
        assertEquals(change, t);
    }

    @Test
    public void followedListedAndUnfollowed() throws Exception {
        start();
        Answer<Follow> answer = new Answer<Follow>();
        service.follow(0L, 2001L, answer);
        assertEquals("2001:FOLLOWING", text(answer.result()));
        awaitTold("2001:FOLLOWING");
        assertEquals("[2001:FOLLOWING]", followings().toString());

        service.unfollow(0L, 2001L, answer);
        assertEquals("2001:NONE", text(answer.result()));
        awaitTold("2001:NONE");
        assertEquals("[]", followings().toString());
    }

    /** Lists until the list reads as expected: the sync push tells the listeners before it stores. */
    private void awaitListed(boolean followings, String expected) throws Exception {
        // Retries every 20 ms for up to 3 seconds, then asserts whatever the last listing read.
        long end = System.currentTimeMillis() + 3000;
        String list = texts(followings).toString();
        while (!expected.equals(list) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            list = texts(followings).toString();
        }
        assertEquals(expected, list);
    }

    @Test
    public void followersArriveBySyncNewestFirstAndBothWaysIsListedBothWays() throws Exception {
        start();
        follows.change(2001L, 1001L, 0L, true, 1001L); // 2001 follows this user
        awaitTold("2001:FOLLOWER");
        follows.change(2002L, 1001L, 0L, true, 1001L);
        awaitTold("2002:FOLLOWER");
        // Followers are listed newest first, so 2002, which came second, leads.
        awaitListed(false, "[2002:FOLLOWER, 2001:FOLLOWER]");
        assertEquals("[]", followings().toString());

        Answer<Follow> answer = new Answer<Follow>();
        service.follow(0L, 2001L, answer);
        // Following someone who already follows this user makes the relation BOTHWAY_FOLLOW, and
        // it shows in both lists.
        assertEquals("2001:BOTHWAY_FOLLOW", text(answer.result()));
        assertEquals("[2001:BOTHWAY_FOLLOW]", followings().toString());
        assertEquals("[2001:BOTHWAY_FOLLOW, 2002:FOLLOWER]", texts(false).toString());

        Answer<Follow> status = new Answer<Follow>();
        service.getStatus(0L, 2001L, status);
        assertEquals("2001:BOTHWAY_FOLLOW", text(status.result()));
    }

    @Test
    public void fetchAllAndRefusals() throws Exception {
        start();
        follows.change(2002L, 1001L, 0L, true, 1001L);
        follows.change(1001L, 2003L, 0L, true, 1001L); // on another device of this user
        Answer<List<Follow>> all = new Answer<List<Follow>>();
        service.fetchAllFollows(all);
        // One follower and one following make two relations in total.
        assertEquals(2, all.result().size());
        assertTrue(texts(false).contains("2002:FOLLOWER"));

        // A page size of 0 is refused with error 101002.
        service.listFollowings(0, 0L, 0, all);
        assertEquals("error 101002", all.error());
        Answer<Follow> answer = new Answer<Follow>();
        // 1001 is this user, so following oneself is refused.
        service.follow(0L, 1001L, answer); // oneself
        assertEquals("error 101002", answer.error());
    }

    @Test
    public void aTooLongNoticeFetchesFollowsAndAliasesAgain() throws Exception {
        // Created only for its effect on the server; the object is not kept.
        new StubUsers(server, sync);
        start();
        follows.change(2002L, 1001L, 0L, true, 1001L);
        awaitTold("2002:FOLLOWER");

        assertEquals(200, sync.pushTooLong(2).status()); // the sync data ran too far ahead
        // Each refetch call is awaited for up to 5000 ms.
        assertNotNull(server.await("/r/FollowI/listAll", 5000));
        assertNotNull(server.await("/r/AliasI/queryAll", 5000));
        awaitTold("2002:FOLLOWER"); // told again, from the fetched relations
    }
}
