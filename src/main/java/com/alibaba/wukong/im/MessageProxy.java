package com.alibaba.wukong.im;

/**
 * Lets an app make the message objects the SDK fills.
 */
public interface MessageProxy {

    MessageImpl newInstance();
}
