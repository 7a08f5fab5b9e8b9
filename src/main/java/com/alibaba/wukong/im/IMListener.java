package com.alibaba.wukong.im;

/**
 * The kind of every listener that an app hands to the IM SDK.
 */
public interface IMListener {
}
