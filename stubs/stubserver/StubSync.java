/*
 * Stand-in for the data sync server behind /r/Sync/* (the real one cannot be had here). It holds a log of
 * typed data items, each with the next seq and pts; getState answers the position the client last acked
 * (0 at first), getDiff the items after the caller's seq (at most `page` a call, hasMore when there are
 * others), ackDiff records the position acked. push() sends the items after a seq as the sync push "/s/sync".
 */
package stubserver;

import com.alibaba.wukong.idl.sync.client.SyncService;
import com.alibaba.wukong.idl.sync.models.SyncDataModel;
import com.alibaba.wukong.idl.sync.models.SyncExtraTypeModel;
import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.selrovel.pack.common.CastFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class StubSync {

    private final StubServer server;
    private final List<SyncDataModel> log = new ArrayList<SyncDataModel>();
    public final BlockingQueue<SyncInfoModel> acks = new LinkedBlockingQueue<SyncInfoModel>();
    private volatile SyncInfoModel acked = new SyncInfoModel();
    public volatile int page = 100;

    public StubSync(StubServer server) {
        this.server = server;
        StubRpc.handle(server, SyncService.class, "getState", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) {
                return acked;
            }
        });
        StubRpc.handle(server, SyncService.class, "getDiff", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) {
                SyncInfoModel from = (SyncInfoModel) args[0];
                return after(from.seq == null ? 0 : from.seq, page);
            }
        });
        StubRpc.handle(server, SyncService.class, "ackDiff", new StubRpc.Call() {
            public Object answer(StubServer.Conn conn, Object[] args) {
                acked = (SyncInfoModel) args[0];
                acks.add(acked);
                return null;
            }
        });
    }

    /** Adds an item of the given data type; returns its seq. */
    public synchronized long add(int type, Object model) throws Exception {
        SyncDataModel data = new SyncDataModel();
        data.objectType = type;
        data.data = CastFactory.getCast("p").cast(model, true);
        log.add(data);
        return log.size();
    }

    /** The items after seq, at most max of them. */
    public synchronized SyncPushPackageModel after(long seq, int max) {
        SyncPushPackageModel pkg = new SyncPushPackageModel();
        long end = Math.min(log.size(), seq + max);
        pkg.startSeq = Math.min(seq + 1, end);
        pkg.endSeq = end;
        pkg.maxPts = end;
        pkg.timestamp = System.currentTimeMillis();
        pkg.hasMore = end < log.size();
        pkg.data = new ArrayList<SyncDataModel>(log.subList((int) Math.min(seq, end), (int) end));
        return pkg;
    }

    /** Pushes the items after seq as one package; returns the client's ack. */
    public StubServer.Frame push(long seq) throws Exception {
        SyncPushModel push = new SyncPushModel();
        push.syncPushPackage = after(seq, Integer.MAX_VALUE);
        return StubRpc.push(server, "/s/sync", push);
    }

    /** Pushes the "too long" notice of the given extra type. */
    public StubServer.Frame pushTooLong(int type) throws Exception {
        SyncPushModel push = new SyncPushModel();
        push.syncExtraType = new SyncExtraTypeModel();
        push.syncExtraType.type = type;
        return StubRpc.push(server, "/s/sync", push);
    }
}
