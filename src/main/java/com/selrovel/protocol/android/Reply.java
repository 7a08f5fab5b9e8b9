/*
 * Callback for one answer; LWP.ask calls it itself with a status-600 response when no agent is
 * installed.
 */
package com.selrovel.protocol.android;

public interface Reply<T> {

    void on(T msg);
}
