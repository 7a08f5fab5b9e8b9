/*
 * Stand-in for a model class of an outside analytics SDK: a named measure.
 */
package com.alibaba.mtl.appmonitor.model;

public class Measure {

    private final String name;

    public Measure(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
