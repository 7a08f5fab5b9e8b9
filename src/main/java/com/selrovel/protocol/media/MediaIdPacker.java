/*
 * Serializes a MediaId into a short byte array that MediaIdUnpacker reads back. The array is an
 * element-count header, then the type value and the sequence, then the burn flag, height, width
 * and angle when present. Each number goes out in its narrowest form. That is either one byte for
 * small values or a marker byte followed by a 1-, 2-, 4- or 8-byte big-endian value, all written
 * through out into this instance's stream.
 */
package com.selrovel.protocol.media;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public class MediaIdPacker {

    protected final ByteArrayOutputStream stream;
    protected final DataOutput out;

    public MediaIdPacker() {
        this.stream = new ByteArrayOutputStream();
        this.out = new DataOutputStream(stream);
    }


    public byte[] pack(MediaId mediaId) throws IOException {
        // Type and sequence make 2 elements. Burn adds 1 only when true, and height and width add
        // 2. A positive angle adds 1 and forces height and width out even when they are 0. A burnt
        // 100x50 id without angle gives 5, which is header byte 0x95.
        int size = 2;
        if (mediaId.isBurn())
            size++;
        if ((mediaId.getHeight() > 0 && mediaId.getWidth() > 0) || mediaId.getAngle() > 0)
            size += 2; //图片高度和宽度
        if (mediaId.getAngle()>0)
            size++; //图片旋转角度
        writeArrayBegin(size);
        writeShort((short) mediaId.getType().getValue());
        writeLong(mediaId.getSequence());
        if (mediaId.isBurn())
            writeBoolean(mediaId.isBurn());
        // size is 4 or more exactly when height and width were counted, matching the test above.
        if (size >= 4) {
            writeInt(mediaId.getHeight());
            writeInt(mediaId.getWidth());
            if (mediaId.getAngle() > 0)
                writeInt(mediaId.getAngle());
        }
        // The stream is never reset and closing a ByteArrayOutputStream does not clear it, so
        // output accumulates across calls; use one packer per id.
        byte[] packedMediaId = stream.toByteArray();
        stream.close();
        return packedMediaId;
    }

    private void writeByte(byte d) throws IOException {
        if (d < -32) {
            writeByteAndByte((byte) -48, d);
        } else {
            out.writeByte(d);
        }
    }

    private void writeShort(short d) throws IOException {
        if (d < -32) {
            if (d < -128) {
                writeByteAndShort((byte) -47, d);
            } else {
                writeByteAndByte((byte) -48, (byte) d);
            }
        } else if (d < 128) {
            writeByte((byte) d);
        } else if (d < 256) {
            writeByteAndByte((byte) -52, (byte) d);
        } else {
            writeByteAndShort((byte) -51, d);
        }
    }

    /**
     * 300 is 256 or more but below 65536, so it goes out as marker -51 (0xcd) and bytes 0x01 0x2C,
     * which the unpacker reads back as an unsigned short.
     */
    private void writeInt(int d) throws IOException {
        if (d < -32) {
            if (d < -32768) {
                writeByteAndInt((byte) -46, d);
            } else if (d < -128) {
                writeByteAndShort((byte) -47, (short) d);
            } else {
                writeByteAndByte((byte) -48, (byte) d);
            }
        } else if (d < 128) {
            writeByte((byte) d);
        } else if (d < 256) {
            writeByteAndByte((byte) -52, (byte) d);
        } else if (d < 65536) {
            writeByteAndShort((byte) -51, (short) d);
        } else {
            writeByteAndInt((byte) -50, d);
        }
    }

    private void writeLong(long d) throws IOException {
        if (d < -32) {
            if (d < -32768) {
                if (d < -2147483648L) {
                    writeByteAndLong((byte) -45, d);
                } else {
                    writeByteAndInt((byte) -46, (int) d);
                }
            } else if (d < -128) {
                writeByteAndShort((byte) -47, (short) d);
            } else {
                writeByteAndByte((byte) -48, (byte) d);
            }
        } else if (d < 128) {
            writeByte((byte) d);
        } else if (d < 65536) {
            if (d < 256) {
                writeByteAndByte((byte) -52, (byte) d);
            } else {
                writeByteAndShort((byte) -51, (short) d);
            }
        } else {
            if (d < 4294967296L) {
                writeByteAndInt((byte) -50, (int) d);
            } else {
                writeByteAndLong((byte) -49, d);
            }
        }
    }

    /**
     * Counts below 16 fit in the header byte as 0x90 plus the count.
     */
    private void writeArrayBegin(int l) throws IOException {
        if (l < 16) {
            out.writeByte(0x90 | l);
        } else if (l < 65536) {
            writeByteAndShort((byte) -36, (short) l);
        } else {
            writeByteAndInt((byte) -35, l);
        }
    }

    /**
     * The unpacker detects burn by 0xC3, the byte that -61 gives.
     */
    private void writeBoolean(boolean d) throws IOException {
        if (d) {
            out.writeByte(-61);
        } else {
            out.writeByte(-62);
        }
    }

    private void writeByteAndByte(byte b, byte v) throws IOException {
        out.write(b);
        out.write(v);
    }

    private void writeByteAndShort(byte b, short v) throws IOException {
        out.write(b);
        out.writeShort(v);
    }

    private void writeByteAndInt(byte b, int v) throws IOException {
        out.write(b);
        out.writeInt(v);
    }

    private void writeByteAndLong(byte b, long v) throws IOException {
        out.write(b);
        out.writeLong(v);
    }

}
