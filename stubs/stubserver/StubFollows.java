/*
 * Stand-in for the follow server behind /r/FollowI/* (the real one cannot be had here). It holds who
 * follows whom; follow and unfollow answer the caller's relation with the other user (1 following,
 * 2 follower, 3 both ways, 0 none) and listAll every relation of the caller. A change of a user's relation
 * is added as sync data of type 2503 (the relation as that user sees it) and pushed at once.
 */
package stubserver;

import com.alibaba.wukong.idl.relation.client.FollowIService;
import com.alibaba.wukong.idl.relation.models.FollowModel;
import com.alibaba.wukong.idl.relation.models.FollowPageModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StubFollows {

    public static final int FOLLOW_SYNC_TYPE = 2503;

    private final StubSync sync;
    private final Set<String> edges = new HashSet<String>();
    private long clock = 1000L;

    public StubFollows(StubServer server, StubSync sync) {
        this.sync = sync;
        StubRpc.handle(server, FollowIService.class, "follow", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                return change(me(conn), (Long) args[1], (Long) args[0], true, me(conn));
            }
        });
        StubRpc.handle(server, FollowIService.class, "unfollow", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                return change(me(conn), (Long) args[1], (Long) args[0], false, me(conn));
            }
        });
        StubRpc.handle(server, FollowIService.class, "listAll", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                long me = me(conn);
                FollowPageModel page = new FollowPageModel();
                page.models = new ArrayList<FollowModel>();
                Set<Long> others = new HashSet<Long>();
                synchronized (StubFollows.this) {
                    for (String e : edges) {
                        String[] ab = e.split(">");
                        if (Long.parseLong(ab[0]) == me) {
                            others.add(Long.parseLong(ab[1]));
                        } else if (Long.parseLong(ab[1]) == me) {
                            others.add(Long.parseLong(ab[0]));
                        }
                    }
                    for (Long other : others) {
                        page.models.add(relation(me, other, 0L));
                    }
                }
                page.nextCursor = 0L;
                page.previousCursor = 0L;
                return page;
            }
        });
    }

    /**
     * User `from` follows (or unfollows) `to`; answers the relation as `from` sees it. The relation as the
     * client's user (`viewer`, one of the two) sees it goes into the sync data and is pushed.
     */
    public synchronized FollowModel change(long from, long to, long tag, boolean follow, long viewer)
            throws Exception {
        if (from == to || to <= 0) {
            throw new StubRpc.Failure("101002", "cannot follow that user");
        }
        if (follow) {
            edges.add(from + ">" + to);
        } else {
            edges.remove(from + ">" + to);
        }
        clock++;
        FollowModel mine = relation(from, to, tag);
        final long seq = sync.add(FOLLOW_SYNC_TYPE, viewer == from ? mine : relation(to, from, tag));
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(50);
                    sync.push(seq - 1);
                } catch (Exception ignored) {
                    // the client is gone; it fetches the item by getDiff when it comes back
                }
            }
        }).start();
        return mine;
    }

    private FollowModel relation(long me, long other, long tag) {
        FollowModel m = new FollowModel();
        m.openId = other;
        m.status = (edges.contains(me + ">" + other) ? 1 : 0) + (edges.contains(other + ">" + me) ? 2 : 0);
        m.tag = tag;
        m.lastModify = clock;
        return m;
    }

    private static long me(StubServer.Conn conn) throws StubRpc.Failure {
        if (conn.uid == null) {
            throw new StubRpc.Failure("101004", "not login");
        }
        return Long.parseLong(conn.uid);
    }
}
