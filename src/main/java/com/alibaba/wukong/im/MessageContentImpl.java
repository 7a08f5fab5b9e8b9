package com.alibaba.wukong.im;

/**
 * The content kinds whose media a send uploads first: ContentWrapper's image, audio and file
 * contents are MediaContent, and their url turns from a local path into the uploaded file's URL.
 */
public class MessageContentImpl {

    private MessageContentImpl() {
    }

    public abstract static class MediaContent extends ContentWrapper {
        private static final long serialVersionUID = 1L;

        public String url;

        protected MediaContent(int type, String url) {
            super(type);
            this.url = url;
        }

        public String url() {
            return url;
        }
    }
}
