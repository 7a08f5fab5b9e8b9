/*
 * Queues each Response given to the Reply so a test can wait for it with next, which returns null
 * if none arrives within 5 s.
 */
package com.selrovel.protocol;

import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Response;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Collects the responses a Reply is given. */
class Replies implements Reply<Response> {

    final BlockingQueue<Response> responses = new LinkedBlockingQueue<Response>();

    @Override
    public void on(Response msg) {
        responses.add(msg);
    }

    Response next() throws InterruptedException {
        return responses.poll(5, TimeUnit.SECONDS);
    }
}
