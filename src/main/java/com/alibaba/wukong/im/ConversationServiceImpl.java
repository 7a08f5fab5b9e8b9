package com.alibaba.wukong.im;

/**
 * The conversation service. Only the member the start's database check calls is here so far; the
 * conversation area (issue 11) writes the service itself.
 */
public class ConversationServiceImpl {

    /** A database found broken and deleted: the conversations are to be read again. */
    static void resetLoadedState() {
    }
}
