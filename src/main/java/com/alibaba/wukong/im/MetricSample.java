package com.alibaba.wukong.im;

/**
 * Metric sample point
 */
public class MetricSample {
    int count;
    double total;
}
