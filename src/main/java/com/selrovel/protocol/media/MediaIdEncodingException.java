/*
 * Checked exception that MediaIdEncoding throws when encoding or decoding a media id fails,
 * wrapping the underlying cause.
 */
package com.selrovel.protocol.media;

public class MediaIdEncodingException extends Exception {
    public MediaIdEncodingException(Throwable throwable) {
        super(throwable);
    }

    public MediaIdEncodingException(String message) {
        super(message);
    }

    public MediaIdEncodingException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
