/*
 * Lists the media kinds a MediaId can have, each with the integer that MediaIdPacker writes as the
 * first packed element; getMediaType turns that integer back into a constant. The names matter
 * too. MediaIdManager tests them for the "IMAGE" prefix, looks up "IMAGE_" plus a URL suffix with
 * valueOf, and matches file extensions against the text after the underscore.
 */
package com.selrovel.protocol.media;

public enum MediaType {

    /**
     * These numbers are stored in packed ids, so changing one makes already packed ids decode to a
     * different type. A new constant needs an unused number and a matching case in getMediaType.
     */
    IMAGE_JPG(0), IMAGE_GIF(1), IMAGE_PNG(2), IMAGE_BMP(3),
    AUDIO_AMR(4), AUDIO_MP3(5), VIDEO_MP4(6), AUDIO_WAV(7),
    NORMAL_FILE(8),
    OFFICE_DOC(9), OFFICE_DOCX(10), OFFICE_XLS(11),
    OFFICE_XLSX(12), OFFICE_PPT(13), OFFICE_PPTX(14),
    NORMAL_ZIP(15), NORMAL_PDF(16), NORMAL_RAR(17), NORMAL_PSD(18), NORMAL_AI(19),
    NORMAL_TXT(20),
    VIDEO_AVI(21), VIDEO_RMVB(22), VIDEO_RM(23),
    VIDEO_MPG(24), VIDEO_WMV(25), VIDEO_MKV(26), VIDEO_VOB(27),
    NORMAL_TFSPRIVATE(28),
    IMAGE_WEBP(29);

    /**
     * Always set by the constructor; the 0 initializer is overwritten.
     */
    private int value = 0;

    MediaType(int type) {
        this.value = type;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Maps a packed number back to its constant, so 1 gives IMAGE_GIF and 29 gives IMAGE_WEBP. Any
     * other number, such as 30 or -1, throws MediaIdEncodingException, which MediaIdUnpacker lets
     * propagate.
     */
    public static MediaType getMediaType(int id) throws MediaIdEncodingException {
        MediaType mediaType;
        switch (id) {
            case 0:
                mediaType = IMAGE_JPG;
                break;
            case 1:
                mediaType = IMAGE_GIF;
                break;
            case 2:
                mediaType = IMAGE_PNG;
                break;
            case 3:
                mediaType = IMAGE_BMP;
                break;
            case 4:
                mediaType = AUDIO_AMR;
                break;
            case 5:
                mediaType = AUDIO_MP3;
                break;
            case 6:
                mediaType = VIDEO_MP4;
                break;
            case 7:
                mediaType = AUDIO_WAV;
                break;
            case 8:
                mediaType = NORMAL_FILE;
                break;
            case 9:
                mediaType = OFFICE_DOC;
                break;
            case 10:
                mediaType = OFFICE_DOCX;
                break;
            case 11:
                mediaType = OFFICE_XLS;
                break;
            case 12:
                mediaType = OFFICE_XLSX;
                break;
            case 13:
                mediaType = OFFICE_PPT;
                break;
            case 14:
                mediaType = OFFICE_PPTX;
                break;
            case 15:
                mediaType = NORMAL_ZIP;
                break;
            case 16:
                mediaType = NORMAL_PDF;
                break;
            case 17:
                mediaType = NORMAL_RAR;
                break;
            case 18:
                mediaType = NORMAL_PSD;
                break;
            case 19:
                mediaType = NORMAL_AI;
                break;
            case 20:
                mediaType = NORMAL_TXT;
                break;
            case 21:
                mediaType = VIDEO_AVI;
                break;
            case 22:
                mediaType = VIDEO_RMVB;
                break;
            case 23:
                mediaType = VIDEO_RM;
                break;
            case 24:
                mediaType = VIDEO_MPG;
                break;
            case 25:
                mediaType = VIDEO_WMV;
                break;
            case 26:
                mediaType = VIDEO_MKV;
                break;
            case 27:
                mediaType = VIDEO_VOB;
                break;
            case 28:
                mediaType = NORMAL_TFSPRIVATE;
                break;
            case 29:
                mediaType = IMAGE_WEBP;
                break;
            default:
                throw new MediaIdEncodingException("Unsupported media type: " + id);
        }
        return mediaType;
    }
}
