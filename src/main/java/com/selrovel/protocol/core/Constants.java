package com.selrovel.protocol.core;

public interface Constants {

    /** The status codes of the protocol: HTTP's (HttpClient hands them on as they come), and its own 600 */
    enum Status {
        OK(200),
        CREATED(201), ACCEPTED(202), NO_CONTENT(204), PARTIAL_CONTENT(206),
        MOVED_PERMANENTLY(301), FOUND(302), SEE_OTHER(303), NOT_MODIFIED(304), TEMPORARY_REDIRECT(307),
        PERMANENT_REDIRECT(308),
        FORBIDDEN(403), NOT_FOUND(404), METHOD_NOT_ALLOWED(405), NOT_ACCEPTABLE(406), CONFLICT(409), GONE(410),
        LENGTH_REQUIRED(411), PRECONDITION_FAILED(412), PAYLOAD_TOO_LARGE(413), UNSUPPORTED_MEDIA_TYPE(415),
        TOO_MANY_REQUESTS(429),
        NOT_IMPLEMENTED(501), BAD_GATEWAY(502), GATEWAY_TIMEOUT(504),
        BAD_REQUEST(400),
        UNAUTHORIZED(401),
        REQUEST_TIMEOUT(408),
        REQUEST_CANCELLED(499),
        INTERNAL_SERVER_ERROR(500),
        TRY_LATER(503),
        NETWORK_BROKEN(600),
        UNKNOWN(-1);

        public final int code;

        Status(int code) {
            this.code = code;
        }

        public static Status valueOf(int code) {
            for (Status status : values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }
}
