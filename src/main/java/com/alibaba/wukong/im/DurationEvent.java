/*
 * Measures how long a named event takes, split into named sub-events, and logs the result.
 * Completion needs two things: finish() must have been called, and no sub-event may still be open.
 * Whichever of finish() or the last endSubEvent() happens second computes durationMs, and it logs
 * only in debug or gray running mode. The synchronized methods share openSubEventCount and
 * finished, so calls may come from several threads. For example, startSubEvent("a") then finish()
 * leaves the count at 1 and records nothing, and a later endSubEvent("a") drops it to 0 and sets
 * durationMs.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class DurationEvent extends BaseEvent{

    /**
     * Per-sub-event timing: start is when it last began, value is its measured length in
     * milliseconds, and finished marks it as ended.
     */
    public static class SubEvent{
        public String name;
        public long start = 0;
        public long value = 0;
        public boolean finished =false;
    }

    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public DurationEvent(String moduleName, String name){
        super(moduleName, name);
    }

    public DurationEvent(String name){
        super("DD", name);
    }

    public HashMap<String, SubEvent> subEvents = new HashMap<String, SubEvent>();
    /**
     * Number of sub-events started and not yet ended; completion is possible only when it is 0.
     */
    public int openSubEventCount = 0;
    public boolean finished = false;
    public long durationMs = 0;

    /**
     * Calling this on a sub-event that is still open restarts its clock without changing the
     * count, so each name adds at most 1 to openSubEventCount.
     */
    public synchronized void  startSubEvent(String name){
        SubEvent event = subEvents.get(name);
        if(event == null){
            event = new SubEvent();
            event.name = name;
            subEvents.put(name, event);
            openSubEventCount ++;
        }else{
            // a finished sub event is being reopened
            if(event.finished){
                openSubEventCount ++;
                event.finished = false;
            }
        }
        event.start = System.currentTimeMillis();
        event.value = 0;
    }

    /**
     * Ending an unknown or already-ended name is ignored, so a duplicate end cannot push the count
     * below the number of open sub-events.
     */
    public synchronized void endSubEvent(String name){
        SubEvent event = subEvents.get(name);
        if(event == null || event.finished){
            return;
        }else{
            event.value = System.currentTimeMillis() - event.start;
            event.finished = true;
            openSubEventCount --;
            // durationMs runs from construction to now, not from the finish() call; if a sub-event
            // is reopened and ended after completion, this recomputes it and logs again.
            if(finished && openSubEventCount == 0){
                durationMs = System.currentTimeMillis() - startTime;
                int mode = Doraemon.getRunningMode();
                if(mode == Doraemon.MODE_DEBUG || mode == Doraemon.MODE_GRAY){
                    printLog();
                }
            }
        }
    }

    public synchronized void finish(){
        finished = true;
        if(openSubEventCount == 0){
            durationMs = System.currentTimeMillis() - startTime;
            int mode = Doraemon.getRunningMode();
            if(mode == Doraemon.MODE_DEBUG || mode == Doraemon.MODE_GRAY){
                printLog();
            }
        }
    }

    /**
     * Writes one header line, one line per sub-event in HashMap order (which is unspecified), and
     * a closing line.
     */
    public void printLog(){
        DoraemonLog.d("DurationEvent", "DurationEvent Start  ======>"
                + "  " + "module_name: " +  this.mModuleName + " " + "event_name: " + this.eventName
                + " " + "start:" + dateFormatter.format(new Date(startTime)) + " "
                + "duration:" + durationMs + "\n");
        for (SubEvent sub: subEvents.values()) {
            DoraemonLog.d("DurationEvent", "subevent" + ": " + sub.name + " "+ "start:"
                    + dateFormatter.format(new Date(sub.start)) + " "
                    + "duration:" + sub.value + "\n");
        }
        DoraemonLog.d("DurationEvent", "DurationEvent end  ======>");
    }
}
