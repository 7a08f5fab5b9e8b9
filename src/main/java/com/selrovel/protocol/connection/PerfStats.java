/*
 * Collects phase timings for one connection attempt and reports them once through PerfLogger.
 * Callers call begin and end on the public PhaseTimer fields, then setConnected stops the total
 * timer if needed and logs total time, the wait before the socket phase began, socket connect time
 * and wtls time, along with success and reuse.
 */
package com.selrovel.protocol.connection;

import android.os.SystemClock;

import com.selrovel.protocol.log.PerfLogger;

public class PerfStats {

    public PhaseTimer total = new PhaseTimer("total");
    public PhaseTimer socket = new PhaseTimer("socket");
    public PhaseTimer wtls = new PhaseTimer("wtls");
    public PhaseTimer tls = new PhaseTimer("tls");
    public PhaseTimer register = new PhaseTimer("register");

    private boolean success;
    private boolean reuse = false;


    public void setConnected(boolean success){
        this.success = success;
        // A stop time of 0 means total was never ended, so it is ended here to cover the whole
        // attempt.
        if (total.getStopTime() == 0) {
            total.end();
        }
        report();
    }

    public void setReuse(boolean reuse) {
        this.reuse = reuse;
    }

    private void report() {
        long acceptTime = total.elapsed();
        long suspendTime = 0;
        // The wait before the socket phase is its start minus the total start: total begins at
        // 1000 and socket at 1030 gives 30; it stays 0 if either timer never began.
        if (socket.startTime!=0 && total.startTime!=0) {
            suspendTime = socket.startTime - total.startTime;
        }
        long connectTime = socket.elapsed();
        long targetTime = wtls.elapsed();
        PerfLogger.logSession(acceptTime,suspendTime,connectTime,reuse,targetTime,success);
    }



    public class PhaseTimer {

        /**
         * Times come from SystemClock.elapsedRealtime in milliseconds; 0 means the phase was never
         * begun or ended.
         */
        private long startTime;
        private long stopTime;

        private String name;

        PhaseTimer(String name) {
            this.name = name;
        }

        public void begin() {
            startTime = SystemClock.elapsedRealtime();
        }

        public void end() {
            stopTime = SystemClock.elapsedRealtime();
        }

        @Override
        public String toString() {
            return String.format("%s=%s", name, (startTime!=0 && stopTime!=0 ? (stopTime - startTime) : 0));
        }

        public long elapsed(){
            // Returns 0 unless both begin and end were called, so an unfinished phase reports 0
            // instead of a negative or huge value.
            return (startTime!=0 && stopTime!=0 ? (stopTime - startTime) : 0);
        }

        public long getStopTime(){
            return stopTime;
        }
    }
}
