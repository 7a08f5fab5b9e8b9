/*
 * Sends acknowledgements for pushed messages through a ReceiverMessageHandler.AckCallback, and
 * does nothing when the callback is null.
 */
package com.alibaba.wukong.base;

import com.alibaba.wukong.auth.AuthService;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class AckUtils {
    public static void ackSuccess(ReceiverMessageHandler.AckCallback ack) {
        if (ack != null) {
            // A success ack is reported as the failure "not login" while no user is logged in.
            if (AuthService.getInstance().isLogin()) {
                ack.success();
            } else {
                ack.failed("not login");
            }
        }
    }

    public static void ackFailed(ReceiverMessageHandler.AckCallback ack, String err) {
        if (ack != null) {
            ack.failed(err);
        }
    }
}
