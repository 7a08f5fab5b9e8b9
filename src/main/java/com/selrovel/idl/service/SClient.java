package com.selrovel.idl.service;

/**
 * Marks a remote service interface: its methods become requests to /r/&lt;Name&gt;/&lt;method&gt;.
 */
public interface SClient {
}
