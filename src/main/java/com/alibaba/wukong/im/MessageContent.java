/*
 * Defines the serializable body of each message kind. Each sub-interface adds the fields of one
 * kind on top of the shared type() code, so a reader checks type() before casting to the matching
 * interface. A multi-part body nests further bodies as a list, and a custom body carries a kind
 * code of its own beside type().
 */
package com.alibaba.wukong.im;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The body of a message. type() is 1 text, 2 image, 3 audio, 4 file, 5 image with audio, 102 link,
 * -1 none; toString() is the form kept in the database.
 */
public interface MessageContent extends Serializable {

    int type();

    interface TextContent extends MessageContent {
        String text();

        String templateId();

        List<String> templateData();
    }

    interface ImageContent extends MessageContent {
        String url();

        long size();

        int picType();

        int getOrientation();
    }

    interface AudioContent extends MessageContent {
        String url();

        long duration();

        List<Integer> volumns();
    }

    interface FileContent extends MessageContent {
        String url();

        long size();

        String fileName();

        String fileType();
    }

    interface LinkedContent extends MessageContent {
        String url();

        long size();

        String title();

        String text();

        String picUrl();

        Map<String, String> extension();
    }

    /**
     * contents() holds bodies of any kind, because its element type is MessageContent itself, so
     * one part can in turn be another multi-part body.
     */
    interface MultiMessageContent extends MessageContent {
        List<MessageContent> contents();
    }

    /**
     * customType() is a separate number from type(), so a custom body carries its own kind code
     * alongside the shared one.
     */
    interface CustomMessageContent extends MessageContent {
        int customType();

        String url();

        long size();

        Map<String, String> extension();
    }
}
