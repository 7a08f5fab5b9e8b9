/*
 * Stand-in for a model class of an outside analytics SDK; the code only passes it on.
 */
package com.alibaba.mtl.appmonitor.model;

public class MeasureValueSet {
}
