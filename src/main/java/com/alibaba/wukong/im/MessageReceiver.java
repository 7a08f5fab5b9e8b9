package com.alibaba.wukong.im;

/**
 * A receiver of a message and whether it has read it.
 */
public interface MessageReceiver {

    User user();

    Message.ReadStatus readStatus();
}
