/*
 * Empty interface declaring no methods; implementing it adds no behavior.
 */
package com.alibaba.wukong.im;

public interface EventMarker {
}
