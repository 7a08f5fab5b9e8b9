/*
 * Rebuilds a MediaId from bytes made by MediaIdPacker. The array header gives the element count,
 * followed by the type and sequence. Counts above 2 add the burn flag, height, width and angle.
 * parseDigit decodes each number from its marker byte and the bytes after it. unpack closes the
 * stream before it returns normally.
 */
package com.selrovel.protocol.media;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class MediaIdUnpacker {

    private final DataInputStream in;

    public MediaIdUnpacker(byte[] bytes) {
        this.in = new DataInputStream(new ByteArrayInputStream(bytes));
    }

    public MediaId unpack() throws IOException, MediaIdEncodingException {
        int b = getByte();
        final int count;
        // A first byte outside 0x90 to 0x9F gives count 0, and a count of 0 or above 6 is
        // rejected; empty input throws EOFException from getByte.
        if ((b & 0xf0) == 0x90) {
            count = b & 0x0f;
        } else {
            count = 0;
        }
        if (count <= 0 || count > 6) {
            throw new MediaIdEncodingException("count: " + count);
        }
        short type = (short) parseDigit(readByte());
        MediaId mediaId = new MediaId(MediaType.getMediaType(type));
        long sequence = parseDigit(readByte());
        mediaId.setSequence(sequence);
        if (count > 2) {
            // burn flag, or height when not burnt
            final int byteFlag = readByte() & 0xff;
            final int height, width;
            // 0xC3 is writeBoolean's true byte; a count of 3 with it means burn with no size.
            if (byteFlag == 0xC3) {
                mediaId.setBurn(true);
                if (count <= 3) {
                    close();
                    return mediaId;
                }
                height = (int) parseDigit(readByte());
                width = (int) parseDigit(readByte());
            } else {
                height = (int)parseDigit(byteFlag);
                width = (int) parseDigit(readByte());
            }
            mediaId.setHeight(height);
            mediaId.setWidth(width);
            // If no angle was packed, the input is exhausted and readByte gives -1. parseDigit
            // returns that as is, so angle stays unset.
            int angle = (int) parseDigit(readByte());
            if(angle > -1){
                mediaId.setAngle(angle);
            }
        }
        close();
        return mediaId;
    }

    private long parseDigit(final int headByte) throws IOException {
        final long digit;
        // A top bit of 0, or top three bits all 1, marks a number in itself: 0x05 is 5, and 0xF6
        // is -10 because the byte is sign-extended. Markers 0xcc to 0xcf precede unsigned values,
        // and 0xd0 to 0xd3 precede signed ones.
        if ((headByte & 0x80) == 0 || (headByte & 0xe0) == 0xe0) {
            // Fixnum
            digit = headByte;
        } else {
            switch (headByte & 0xff) {
                case 0xcc:
                    digit = getByte() & (long)0xff;
                    break;
                case 0xcd:
                    digit = getShort() & (long)0xffff;
                    break;
                case 0xce:
                    digit = getInt() & 0xffffffffL;
                    break;
                case 0xcf:
                    digit = getLong();
                    break;
                case 0xd0:
                    digit = getByte();
                    break;
                case 0xd1:
                    digit = getShort();
                    break;
                case 0xd2:
                    digit = getInt();
                    break;
                case 0xd3:
                    digit = getLong();
                    break;
                default:
                    throw new IOException("Invalid byte: " + headByte);
            }
        }
        return digit;
    }

    /**
     * Unlike getByte, returns -1 at end of input instead of throwing.
     */
    private byte readByte() throws IOException {
        int n = in.read();
        return n < 0 ? -1 : (byte) n;
    }

    private byte getByte() throws IOException {
        return in.readByte();
    }

    private short getShort() throws IOException {
        return in.readShort();
    }

    private int getInt() throws IOException {
        return in.readInt();
    }

    private long getLong() throws IOException {
        return in.readLong();
    }

    public void close() throws IOException {
        in.close();
    }
}
