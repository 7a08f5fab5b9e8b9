/*
 * Stand-in for the profile and alias servers behind /r/UserI/* and /r/AliasI/* (the real ones cannot be
 * had here). It holds users (profiles by open id, found also by mobile) and, per signed-in user, the
 * aliases (remark name, remark sound, remark extension) given to others. An update of the caller's
 * profile raises its version; an alias update answers the merged alias with its "pinyin" (the alias in
 * lower case here) and adds it as sync data of type 2501, pushed to the client at once.
 */
package stubserver;

import com.alibaba.wukong.idl.user.client.AliasIService;
import com.alibaba.wukong.idl.user.client.UserIService;
import com.alibaba.wukong.idl.user.models.AliasModel;
import com.alibaba.wukong.idl.user.models.ProfileModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubUsers {

    public static final int ALIAS_SYNC_TYPE = 2501;
    private static final int ALIAS = 1;
    private static final int AUDIO = 16;
    private static final int EXTENSION = 256;

    private final StubSync sync;
    private final Map<Long, ProfileModel> profiles = new ConcurrentHashMap<Long, ProfileModel>();
    private final Map<Long, Map<Long, AliasModel>> aliases = new ConcurrentHashMap<Long, Map<Long, AliasModel>>();
    private long nextOpenId = 900000L;

    public StubUsers(StubServer server, StubSync sync) {
        this.sync = sync;
        StubRpc.handle(server, UserIService.class, "getUserProfileByOpenId", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                return found(profiles.get((Long) args[0]));
            }
        });
        StubRpc.handle(server, UserIService.class, "getUserProfilesByOpenIds", new StubRpc.Call() {
            @SuppressWarnings("unchecked")
            public Object answer(StubServer.Conn conn, Object[] args) {
                List<ProfileModel> list = new ArrayList<ProfileModel>();
                for (Long id : (List<Long>) args[0]) {
                    if (profiles.containsKey(id)) {
                        list.add(profiles.get(id));
                    }
                }
                return list;
            }
        });
        StubRpc.handle(server, UserIService.class, "getUserProfileByMobile", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                return found(byMobile((String) args[0]));
            }
        });
        StubRpc.handle(server, UserIService.class, "getUserProfilesByMobiles", new StubRpc.Call() {
            @SuppressWarnings("unchecked")
            public Object answer(StubServer.Conn conn, Object[] args) {
                List<ProfileModel> list = new ArrayList<ProfileModel>();
                for (String mobile : (List<String>) args[1]) {
                    ProfileModel p = byMobile(mobile);
                    if (p == null && Boolean.TRUE.equals(args[2])) {
                        p = profile(newOpenId(), null, mobile);
                    }
                    if (p != null) {
                        list.add(p);
                    }
                }
                return list;
            }
        });
        StubRpc.handle(server, UserIService.class, "updateUserProfile", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                update(me(conn), (ProfileModel) args[0]);
                return null;
            }
        });
        StubRpc.handle(server, AliasIService.class, "updateData", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                return updateAlias(me(conn), (Integer) args[0], (AliasModel) args[1]);
            }
        });
        StubRpc.handle(server, AliasIService.class, "queryAll", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) throws Exception {
                return new ArrayList<AliasModel>(aliasesOf(me(conn)).values());
            }
        });
    }

    /** Adds (or replaces) a user; returns its profile. */
    public synchronized ProfileModel profile(long openId, String nick, String mobile) {
        ProfileModel p = new ProfileModel();
        p.openId = openId;
        p.ver = 1L;
        p.nick = nick;
        p.nickPinyin = nick == null ? null : nick.toLowerCase();
        p.mobile = mobile;
        p.isActive = true;
        profiles.put(openId, p);
        return p;
    }

    public ProfileModel get(long openId) {
        return profiles.get(openId);
    }

    /** Sets an alias as another device of the owner would; the client hears of it by the sync push. */
    public AliasModel setAlias(long owner, long openId, String alias) throws Exception {
        AliasModel change = new AliasModel();
        change.openId = openId;
        change.alias = alias;
        return updateAlias(owner, ALIAS, change);
    }

    public AliasModel alias(long owner, long openId) {
        return aliasesOf(owner).get(openId);
    }

    private synchronized long newOpenId() {
        return nextOpenId++;
    }

    private ProfileModel byMobile(String mobile) {
        for (ProfileModel p : profiles.values()) {
            if (mobile != null && mobile.equals(p.mobile)) {
                return p;
            }
        }
        return null;
    }

    private static ProfileModel found(ProfileModel p) throws StubRpc.Failure {
        if (p == null) {
            throw new StubRpc.Failure("101002", "no such user");
        }
        return p;
    }

    private static long me(StubServer.Conn conn) throws StubRpc.Failure {
        if (conn.uid == null) {
            throw new StubRpc.Failure("101004", "not login");
        }
        return Long.parseLong(conn.uid);
    }

    /** Writes the given fields (those not null) into the caller's profile and raises its version. */
    private synchronized void update(long me, ProfileModel change) throws StubRpc.Failure {
        if (change == null || change.openId == null || change.openId != me) {
            throw new StubRpc.Failure("101002", "only one's own profile");
        }
        ProfileModel p = profiles.get(me);
        if (p == null) {
            p = profile(me, null, null);
        }
        if (change.nick != null) {
            p.nick = change.nick;
            p.nickPinyin = change.nick.toLowerCase();
        }
        p.gender = change.gender != null ? change.gender : p.gender;
        p.avatar = change.avatar != null ? change.avatar : p.avatar;
        p.remark = change.remark != null ? change.remark : p.remark;
        p.dob = change.dob != null ? change.dob : p.dob;
        p.city = change.city != null ? change.city : p.city;
        p.extension = change.extension != null ? change.extension : p.extension;
        p.ver = p.ver == null ? 1L : p.ver + 1;
    }

    private Map<Long, AliasModel> aliasesOf(long owner) {
        Map<Long, AliasModel> map = aliases.get(owner);
        if (map == null) {
            map = new ConcurrentHashMap<Long, AliasModel>();
            aliases.put(owner, map);
        }
        return map;
    }

    /** Merges the parts the update type names (1 alias, 16 sound, 256 extension) and syncs the result. */
    private synchronized AliasModel updateAlias(long me, int type, AliasModel change) throws Exception {
        if (change == null || change.openId == null || !profiles.containsKey(change.openId)) {
            throw new StubRpc.Failure("101002", "no such user");
        }
        AliasModel a = aliasesOf(me).get(change.openId);
        if (a == null) {
            a = new AliasModel();
            a.openId = change.openId;
        }
        if ((type & ALIAS) != 0) {
            a.alias = change.alias;
            a.pinyin = change.alias == null ? null : change.alias.toLowerCase();
        }
        if ((type & AUDIO) != 0) {
            a.audio = change.audio;
        }
        if ((type & EXTENSION) != 0) {
            a.extension = change.extension == null ? null : new HashMap<String, String>(change.extension);
        }
        aliasesOf(me).put(a.openId, a);
        final long seq = sync.add(ALIAS_SYNC_TYPE, a);
        pushLater(seq);
        return a;
    }

    /** Sends the sync item after the answer has gone out. */
    void pushLater(final long seq) {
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
    }
}
