package com.alibaba.wukong.im;

/**
 * The NAVIGATOR artifact.
 */
public class NavigatorImpl {
}
