/*
 * Declares hostname lookup and the reporting of a request timeout for a host and address.
 */
package com.selrovel.protocol.http;

public interface DNS {

    String lookup(String hostname);

    void requestTimeout(String hostname, String ip);

}
