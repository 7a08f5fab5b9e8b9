package com.selrovel.protocol.core;

public interface Constants {

    enum Status {
        OK(200),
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
