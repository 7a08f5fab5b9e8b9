/*
 * Stand-in for the control types of an outside analytics SDK.
 */
package com.taobao.statistic;

public enum CT {
    Button
}
