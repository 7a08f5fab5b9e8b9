/*
 * Fixed catalogue of upload failure statuses, each a numeric code with a readable reason, handed
 * to upload listeners. EStatus has a package-private constructor, so code outside this package can
 * only use these seven values.
 */
package com.selrovel.protocol.upload;

/**
 * 上传失败的原因
 */
public class ErrorMsg {

    /**
     * Codes run 1 to 7 in declaration order, each distinct.
     */
    public static final EStatus UPLOAD_PARAMETER_EMPTY = new EStatus(1, "upload parameter empty");
    public static final EStatus FILE_SIZE_ZERO = new EStatus(2, "file not exist or size zero");
    public static final EStatus FILE_READ_ERROR = new EStatus(3, "file read error");
    public static final EStatus UNKNOWN_ERROR = new EStatus(4, "unknown error");
    public static final EStatus UPLOAD_TIMEOUT = new EStatus(5, "upload timeout");
    public static final EStatus UPLOAD_SERVER_ERROR = new EStatus(6, "upload server error");
    public static final EStatus CLIENT_INTERRUPT = new EStatus(7, "client interrupt");

    public static class EStatus {
        private final int code;
        private final String reason;

        EStatus(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        public int code() {
            return code;
        }

        public String reason() {
            return reason;
        }

        @Override
        public String toString() {
            // Example: FILE_READ_ERROR prints as EStatus{3, file read error}.
            return "EStatus{" + code + ", " + reason + "}";
        }
    }
}
