/*
 * Checks that a MediaId packed by MediaIdPacker and read back by MediaIdUnpacker keeps its type,
 * sequence, burn flag, size and rotation angle.
 */
package com.selrovel.protocol.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MediaIdPackTest {

    @Test
    public void packedImageIdUnpacksWhole() throws Exception {
        MediaId id = new MediaId(MediaType.IMAGE_PNG);
        // 123456789012 is above the int maximum of 2147483647, so it checks that the sequence
        // survives as a long.
        id.setSequence(123456789012L);
        id.setBurn(true);
        id.setHeight(480);
        id.setWidth(640);
        MediaId back = new MediaIdUnpacker(new MediaIdPacker().pack(id)).unpack();
        assertEquals(MediaType.IMAGE_PNG, back.getType());
        assertEquals(123456789012L, back.getSequence());
        assertTrue(back.isBurn());
        assertEquals(480, back.getHeight());
        assertEquals(640, back.getWidth());
    }

    @Test
    public void rotatedImageIdUnpacksWithItsAngle() throws Exception {
        MediaId id = new MediaId(MediaType.IMAGE_JPG);
        id.setSequence(77L);
        id.setHeight(480);
        id.setWidth(640);
        // A 180-degree angle leaves width and height as set: 640 by 480 comes back unchanged, not
        // swapped.
        id.setAngle(180);
        MediaId back = new MediaIdUnpacker(new MediaIdPacker().pack(id)).unpack();
        assertEquals(180, back.getAngle());
        assertEquals(480, back.getHeight());
        assertEquals(640, back.getWidth());
    }
}
