/*
 * Mutable value object describing a media item: its type, burn flag, dimensions, sequence and
 * angle. MediaIdEncoding reads it to build file names and URLs.
 */
package com.selrovel.protocol.media;

public class MediaId {

    private MediaType type;
    /**
     * When true, MediaIdEncoding uses the private URL base and the ".tfsprivate" file-name marker.
     */
    private boolean burn = false;
    private int height;
    private int width;
    private long sequence;
    private int angle;

    /**
     * Only the type is fixed at construction. The numeric fields stay 0 until a setter is called.
     */
    public MediaId(MediaType mediaType) {
        this.type = mediaType;
    }

    public MediaType getType() {
        return type;
    }

    public boolean isBurn() {
        return burn;
    }

    public void setBurn(boolean burn) {
        this.burn = burn;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }
}
