/*
 * Stand-in for the Transaction of an outside analytics SDK: begin and end of a measure are kept in
 * AppMonitor.RECORDED.
 */
package com.alibaba.mtl.appmonitor;

public class Transaction {

    private final String module;
    private final String point;

    Transaction(String module, String point) {
        this.module = module;
        this.point = point;
    }

    public void begin(String measure) {
        AppMonitor.record("transaction.begin", module, point, measure);
    }

    public void end(String measure) {
        AppMonitor.record("transaction.end", module, point, measure);
    }
}
