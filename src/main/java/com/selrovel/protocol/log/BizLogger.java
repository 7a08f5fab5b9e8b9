/*
 * Counts positive error codes in a static map. Once 100 counts have built up across all codes, it
 * swaps in a fresh map and reports the old counts as one JSON object through
 * LogUploader.reportError under the tag "failure". flush can also be called directly, as
 * LogManager's flush task does, to report whatever has accumulated.
 */
package com.selrovel.protocol.log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class BizLogger {

    private static Map<Integer,AtomicInteger> errorCounts = new HashMap<Integer, AtomicInteger>();
    private static AtomicInteger totalCount = new AtomicInteger();
    private static int flushThreshold = 100; //最多缓存100调数据

    public static void logErrCode(int errorCode) {
        // Zero and negative codes are dropped without being counted.
        if (errorCode > 0) {
            if (!errorCounts.containsKey(errorCode)) {
                errorCounts.put(errorCode, new AtomicInteger());
            }
            AtomicInteger pre = errorCounts.get(errorCode);
            if (pre != null) {
                pre.incrementAndGet();
                totalCount.incrementAndGet();
                // With a threshold of 100, the hundredth counted code triggers flush, whatever
                // that code is; flush then resets totalCount to 0.
                if (totalCount.get() >= flushThreshold) {
                    flush();
                }
            }
        }
    }

    public static void flush() {
        // The map is swapped before it is read, so counts logged during serialization go into the
        // new map. Keys and values become strings: {404:3} is sent as {"404":"3"}. Any failure is
        // swallowed and that batch of counts is lost.
        Map<Integer,AtomicInteger> mapping = errorCounts;
        errorCounts = new HashMap<Integer, AtomicInteger>();
        totalCount.set(0);
        try {
            Map<String, String> jMapping = new HashMap<String, String>();
            for(Map.Entry<Integer, AtomicInteger> entry: mapping.entrySet()){
                int key = entry.getKey();
                int value = entry.getValue().get();
                jMapping.put(Integer.toString(key), Integer.toString(value));
            }
            String msg = new JSONObject(jMapping).toString();
            LogUploader.reportError("failure", msg);
        } catch (Throwable e) {
            //ignore
        }
  }
}
