/*
 * Chooses which server URI the client connects to, drawing on candidate addresses fetched over
 * HTTP from a lookup server and on a short persisted history. nextUri returns a fixed URI when the
 * extension supplies one. Otherwise it asks pickVip up to three times and falls back to the
 * default URI. pickVip fills the active list from the history or through refreshFromServer, which
 * fetches on the IoExecutor while holding lock. markSuccess and markFailed reorder the history and
 * count failures, and a URI that fails three times leaves the active list; as a Command the engine
 * also accepts a pushed refresh or URI list.
 */
package com.selrovel.protocol.schedule;

import android.os.SystemClock;
import android.text.TextUtils;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.lang.Callback;
import com.selrovel.protocol.log.LogManager2;
import com.selrovel.protocol.log.LogUploader;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.PerfLogger;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.thread.IoExecutor;
import com.selrovel.protocol.util.DeviceInfo;
import com.selrovel.protocol.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class ScheduleEngine implements CommandHandler.Command {
    static {
        // Lets HttpURLConnection implementations that honor this property send the Host header
        // that fetchVips sets when it connects by resolved IP.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    private URI defaultUri = null;
    private Logger logger = LogManager2.getSdkLogger();
    /**
     * The lookup task holds this for its whole run, so overlapping refreshes execute one at a
     * time, and a later one that finds the list filled returns early.
     */
    final ReentrantLock lock = new ReentrantLock();
    private IoExecutor executor;
    /**
     * Copy-on-write so that the lookup task, which holds lock rather than the object monitor, can
     * add entries while synchronized methods and unsynchronized readers such as doExecute use the
     * list.
     */
    List<Vip> activeVips;
    /**
     * Most preferred first; updateHistory replaces the list object as a whole instead of editing
     * it in place.
     */
    LinkedList<Vip> historyVips;
    /**
     * Failure count per URI; markSuccess resets it to zero, and recordFailure drops the URI from
     * activeVips once its count reaches three.
     */
    Map<URI, AtomicInteger> failureCounts;
    private URI vipServerUri;
    private Extension extension;

    public ScheduleEngine(IoExecutor ioExecutor, Extension extension) {
        this.executor = ioExecutor;
        this.activeVips = new CopyOnWriteArrayList<Vip>();
        this.historyVips = new LinkedList<Vip>();
        this.failureCounts = new ConcurrentHashMap<URI, AtomicInteger>();
        this.extension = extension;
        this.vipServerUri = extension.vipServerUri();
        this.defaultUri = extension.defaultServerURI();
    }

    public synchronized void markSuccess(URI uri) {
        // when extension set fixedServerURI, ignore that uri

        if (extension != null && extension.fixedServerURI() != null && extension.fixedServerURI().equals(uri)) {
            return;
        }

        // move uri to first in historyVips and reset its failure count
        Vip vip = new Vip(uri, 0);
        // Has effect only if uri is already in the history, because updateHistory ignores unknown
        // URIs; the stored entry is replaced by this Vip, whose expiry is 0.
        updateHistory(Arrays.asList(vip), true, false);
        if (failureCounts.containsKey(uri))
            failureCounts.get(uri).set(0);

    }

    public synchronized void markFailed(URI uri) {
        if (uri == null) {
            return;
        }
        // Counts the failure even when the URI is in neither list, so the count keeps running
        // across later calls.
        recordFailure(uri);
        Vip vip = new Vip(uri, 0);
        // indexOf works here because Vip equality compares URIs only, ignoring the zero expiry of
        // this probe.
        int i = historyVips.indexOf(vip);
        if (i >= 0) {
            // move uri to last in historyVips
            updateHistory(Arrays.asList(vip), false, false);
        }
    }

    private void recordFailure(URI uri) {
        AtomicInteger failures = failureCounts.get(uri);
        if (failures == null) {
            failures = new AtomicInteger();
            failureCounts.put(uri, failures);
        }
        int count = failures.incrementAndGet();
        // A failing URI is rotated to the end so the next pick tries another; on the third failure
        // (count 1, 2, then 3) it is removed and not re-added.
        int i = activeVips.indexOf(new Vip(uri, 0));
        if (i >= 0) {
            Vip vip = activeVips.remove(i);
            if (count < 3) {
                activeVips.add(vip);
            }
        }
    }

    /**
     * Not synchronized itself; each pickVip attempt takes the monitor, and a pick can return null
     * after discarding an expired entry, hence the retries before falling back to defaultUri.
     */
    public URI nextUri() {
        if (extension != null && extension.fixedServerURI() != null) {
            return extension.fixedServerURI();
        } else {
            Vip vip = null;
            for (int i = 0; i < 3; i++) {
                vip = pickVip();
                if (vip != null) {
                    break;
                }
            }
            return vip == null ? defaultUri : vip.uri;
        }
    }

    private synchronized Vip pickVip() {
        Vip vip = null;
        // With nothing active, the persisted history is loaded and its head returned directly,
        // even when expired; an expired head starts a background refresh instead of reusing the
        // history.
        if (activeVips.isEmpty()) {
            loadCache();
            if (!historyVips.isEmpty()) {
                vip = historyVips.get(0);
                if (vip.isExpired()) {
                    refreshFromServer(false);
                } else {
                    activeVips.addAll(historyVips);
                }
                return vip;
            } else {
                // No history at all: wait up to WRITE_TIMEOUT for the first lookup, then fall
                // through and read whatever it added.
                refreshFromServer(true);
            }
        } else {
            vip = activeVips.get(0);
        }
        if (vip == null && !activeVips.isEmpty()) {
            vip = activeVips.get(0);
        }
        // An expired head is dropped; null is returned only when other entries remain, so the
        // caller's next attempt picks one of them, while a sole expired entry is still returned.
        if (vip != null && vip.isExpired()) {
            activeVips.remove(vip);
            if (!activeVips.isEmpty()) {
                vip = null;
            }
        }
        // With one entry or none left, a background refresh starts; the lookup task itself skips
        // fetching if the list is non-empty when it runs.
        if (activeVips.size() <= 1) {
            refreshFromServer(false);
        }
        return vip;
    }

    @Override
    public void doExecute(String body, Callback<String> callback) {
        // "refresh" empties the active list and starts a background lookup; "uris a;b" replaces
        // the active list with the parsed URIs, all with expiry 0, and moves them to the front of
        // the history if all are already in it. Any other body changes nothing, and the callback
        // always receives the current active list as text.
        if ("refresh".equals(body)) {
            activeVips.clear();
            refreshFromServer(false);
        } else if (!TextUtils.isEmpty(body) && body.startsWith("uris ")) {
            List<Vip> vips = toVips(Arrays.asList(body.replace("uris ", "").split(";")), 0);

            if (!vips.isEmpty()) {
                activeVips.clear();
                activeVips.addAll(vips);
                updateHistory(vips, true, false);
            }
        }
        callback.apply("Result " + activeVips);
    }

    /** 停止向调度服务器查询，之后只用已有的地址 */
    public synchronized void stop() {
        vipServerUri = null;
    }

    public void refreshCaches() {
        logger.info("[Aladdin] before refresh caches " + activeVips);
        // Clearing first is what lets the lookup task proceed, since it returns early on a
        // non-empty list; the refresh is asynchronous, so the second log line may show the list
        // before the fetch completes.
        activeVips.clear();
        refreshFromServer(false);
        logger.info("[Aladdin] after refresh caches " + activeVips);
    }

    private void refreshFromServer(boolean sync) {
        // Does nothing once stop has cleared vipServerUri.
        if (vipServerUri != null) {
            try {
                final CountDownLatch latch = new CountDownLatch(1);
                executor.execute(new IoExecutor.NamedTask("lookup", 0L, true) {
                    @Override
                    public void run() {
                        try {
                            lock.lock();
                            if (!activeVips.isEmpty()) {
                                return;
                            }
                            logger.info("[Aladdin] url " + vipServerUri);
                            List<Vip> uris = fetchVips(vipServerUri, Config.WRITE_TIMEOUT);
                            logger.info("[Aladdin] result  " + uris);
                            activeVips.addAll(uris);
                            // Released as soon as the results are in activeVips, before the
                            // history is written, so a waiting pickVip can read them.
                            latch.countDown();
                            updateHistory(uris, true, true);
                        } catch (Throwable e) {
                            latch.countDown();
                            logger.logException("[Aladdin] load from server error", e);
                            LogUploader.reportException("Aladdin", e);
                        } finally {
                            lock.unlock();
                        }
                    }
                });
                // Only the synchronous path waits, bounded by WRITE_TIMEOUT; the return value of
                // await is not checked.
                if (sync) {
                    latch.await(Config.WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
                }
            } catch (Exception e) {
                logger.logException("[Aladdin] failed to lookup lws uri", e);
            }
        }
    }

    protected List<Vip> fetchVips(URI vipServer, int timeout) throws Throwable {
        List<Vip> result;
        HttpURLConnection connection = null;
        boolean shouldReport = true;
        String host = null;
        String ip = null;
        long start = SystemClock.elapsedRealtime();
        long connectTime = 0;
        try {
            // With an HTTP DNS resolver present, the host in the URL is replaced by the resolved
            // IP and the original host is sent in the Host header; if no IP comes back, the plain
            // URL is used below.
            if (extension != null && extension.getDNSForHttp() != null) {
                // 如果外部设置了httpDNS
                host = vipServer.getHost();
                ip = extension.getDNSForHttp().lookup(host);
                logger.logError("[Aladdin] use http dns " + host + ", " + ip);
                if (ip != null && ip.length() > 0) {
                    URI dVipServer = URI.create(vipServer.toString().replaceFirst(host, ip));
                    connection = (HttpURLConnection) dVipServer.toURL().openConnection();
                    connection.setRequestProperty("Host", host);
                }
            }
            if (connection == null) { // 如果外部没有设置httpDNS或者没有解析到ip
                connection = (HttpURLConnection) vipServer.toURL().openConnection();
                logger.logError("[Aladdin] use local dns " + vipServer);
            }

            // The same timeout bounds both connecting and each read.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply fails the status check below.
            connection.setInstanceFollowRedirects(false);
            try {
                connection.connect();
            } catch (SocketTimeoutException timeoutException) {
                // A connect timeout, like an HTTP 408 below, is reported to the resolver for that
                // host and IP only when the resolved-IP path was taken.
                if (extension != null && extension.getDNSForHttp() != null && host != null && ip != null) {
                    extension.getDNSForHttp().requestTimeout(host, ip);
                }
                throw timeoutException;
            } finally {
                connectTime = SystemClock.elapsedRealtime();
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                if (code == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                    if (extension != null && extension.getDNSForHttp() != null && host != null && ip != null)
                        extension.getDNSForHttp().requestTimeout(host, ip);
                }
                throw new IllegalStateException("Status code is " + code);
            }
            // Without a valid positive Max-Age, expired stays 0 and every parsed Vip counts as
            // expired at once; a value under an hour is raised, e.g. Max-Age 600 gives now plus
            // 3,600,000 ms. The expiry is stored whenever the header parses, including 0 for
            // non-positive values.
            long expired = 0;
            String maxAge = connection.getHeaderField("Max-Age");
            if (maxAge != null) {
                try {
                    int exp = Integer.valueOf(maxAge);
                    if (exp > 0) {
                        if (exp < 3600) exp = 3600;
                        expired = System.currentTimeMillis() + exp * 1000L;
                    }
                    DeviceInfo.putString("sc_e", "" + expired);
                } catch (NumberFormatException ignored) {

                }
            }
            InputStream inputStream = connection.getInputStream();
            try {
                result = parseVips(inputStream, expired);
            } finally {
                inputStream.close();
            }

        } catch (Throwable t) {
            // Any failure turns off reporting for the perf log entry and is rethrown; the timing
            // is still logged in the finally block.
            shouldReport = false;
            throw t;
        } finally {
            long doneTime = SystemClock.elapsedRealtime();
            PerfLogger.logConnect(connectTime - start, doneTime - start, shouldReport);
            if (connection != null)
                connection.disconnect();
        }
        return result;
    }


    /**
     * Reads one URI per non-blank trimmed line with the platform default charset; a repeated line
     * keeps only its first position.
     */
    private List<Vip> parseVips(InputStream inputStream, long expired) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        List<String> set = new ArrayList<String>();
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (!StringUtils.isEmpty(line) && !set.contains(line)) {
                set.add(line);
            }
        }
        return toVips(new ArrayList<String>(set), expired);
    }

    /**
     * Strings that URI.create rejects are logged and skipped, so one bad entry does not drop the
     * rest; every Vip gets the same expiry.
     */
    private List<Vip> toVips(List<String> list, long expired) {
        List<Vip> l = new ArrayList<Vip>();
        for (String s : list) {
            try {
                if (!StringUtils.isEmpty(s)) {
                    l.add(new Vip(URI.create(s.trim()), expired));
                }
            } catch (Exception e) {
                logger.logException("[Aladdin] URI.create " + s, e);
            }
        }
        return l;
    }

    private synchronized void updateHistory(List<Vip> vips, boolean first, boolean override) {
        if (vips == null || vips.isEmpty()) {
            return;
        }
        // override takes the fetched list as is, without the four-entry cap; otherwise vips only
        // reorder URIs already in history.
        if (override) {
            historyVips = new LinkedList<Vip>(vips);
        } else {
            //update history vips
            LinkedList<Vip> copiedHisList;
            if (historyVips.containsAll(vips)) {
                copiedHisList = new LinkedList<Vip>(historyVips);
            } else {
                //vips not all in history: leave history unchanged
                return;
            }
            // update
            for (Vip vip : vips) {
                int i = copiedHisList.indexOf(vip);

                // remove all duplicate vip
                while (i != -1) {
                    copiedHisList.remove(i);
                    i = copiedHisList.indexOf(vip);
                }

                if (first) {
                    copiedHisList.addFirst(vip);
                } else {
                    copiedHisList.addLast(vip);
                }
            }
            // Keeps the first four entries, so with first unset the URIs just moved to the tail
            // are the ones cut.
            if (copiedHisList.size() > 4) {
                copiedHisList = new LinkedList<Vip>(copiedHisList.subList(0, 4));
            }
            historyVips = copiedHisList;
        }
        // The whole history is saved under "sc_h" as one URI per line, the format parseVips reads
        // back in loadCache.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(outputStream);
        for (Vip vip : historyVips) {
            out.println(vip.uri);
        }
        DeviceInfo.putString("sc_h", new String(outputStream.toByteArray()));
    }

    private void loadCache() {
        try {
            // Loads only when the in-memory history is empty, pairing the saved lines with the
            // saved expiry; any error is swallowed and leaves the history as it was.
            if (historyVips.isEmpty()) {
                String hosts = DeviceInfo.getString("sc_h");
                if (hosts != null) {
                    long expired = DeviceInfo.getLong("sc_e");
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(hosts.getBytes());
                    List<Vip> uris = parseVips(inputStream, expired);
                    historyVips = new LinkedList<Vip>(uris);
                }
            }
        } catch (Throwable t) {

        }
    }

    /**
     * A candidate server address with an absolute expiry in wall-clock milliseconds; equality and
     * hash use the URI alone, which lets indexOf, remove and containsAll find entries whatever
     * their expiry.
     */
    class Vip {
        URI uri;
        long expiredAt;

        Vip(URI uri, long expiredAt) {
            this.uri = uri;
            this.expiredAt = expiredAt;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Vip)) {
                return false;
            }
            final Vip vip = (Vip) o;
            return (uri.equals(vip.uri));
        }

        public boolean isExpired() {
            // An expiry of 0 lies in the past, so such a Vip is expired from creation.
            return expiredAt < System.currentTimeMillis();
        }

        @Override
        public int hashCode() {
            return uri.hashCode();
        }

        @Override
        public String toString() {
            return "Vip{" +
                    "uri=" + uri +
                    ", expiredAt=" + expiredAt +
                    '}';
        }
    }
}
