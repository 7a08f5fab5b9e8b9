/*
 * Checks how MediaIdManager maps media ids to URLs and back. Public ids are placed under the
 * public domain and burned ids under the private domain with ".tfsprivate". Each URL ends with
 * _width_height and the extension. A GIF's thumbnail URL names a JPEG with the same sequence. URLs
 * that do not hold a media id come back unchanged. Each test first sets the static default domains
 * itself.
 */
package com.selrovel.protocol.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaIdUrlTest {

    /**
     * Both domains are only compared as strings; nothing is fetched from them.
     */
    static final String PUBLIC = "http://127.0.0.1:1/pub/";
    static final String PRIVATE = "http://127.0.0.1:1/pri/";

    /**
     * Builds ids with sequence 77 and a 64 by 48 size, so every expected URL ends in _64_48.
     */
    static MediaId image(MediaType type, boolean burn) {
        MediaId id = new MediaId(type);
        id.setSequence(77L);
        id.setWidth(64);
        id.setHeight(48);
        id.setBurn(burn);
        return id;
    }

    @Test
    public void imageUrlsCarrySizeAndDomainAndGifThumbsAreJpegs() throws Exception {
        MediaIdManager.setDefaultDomain(PUBLIC, PRIVATE);
        String png = MediaIdManager.transferToMediaIdFrom(image(MediaType.IMAGE_PNG, false));
        // The URL is the domain followed by the id without its first character, then _64_48 and
        // the type's extension.
        assertEquals(PUBLIC + png.substring(1) + "_64_48.png", MediaIdManager.transferToHttpUrl(png));
        // The "s=120x120&webp" spec adds ".120x120.png_.webp" after the sized name.
        assertEquals(png.substring(1) + "_64_48.120x120.png_.webp", MediaIdManager.transferToTfsFile(png, "s=120x120&webp"));

        String secret = MediaIdManager.transferToMediaIdFrom(image(MediaType.IMAGE_JPG, true));
        // A burned id goes under the private domain with ".tfsprivate" before its size.
        assertEquals(PRIVATE + secret.substring(1) + ".tfsprivate_64_48.jpg", MediaIdManager.transferToHttpUrl(secret));

        String gif = MediaIdManager.transferToMediaIdFrom(image(MediaType.IMAGE_GIF, false));
        String thumbUrl = MediaIdManager.getGifThumbHttpUrl(gif, null, false);
        assertTrue(thumbUrl.endsWith("_64_48.jpg"));
        // The thumbnail URL parses back to a JPG id with the same sequence 77.
        MediaId thumb = MediaIdManager.transferToMediaIdObj(MediaIdManager.transferToMediaIdFromUrl(thumbUrl));
        assertEquals(MediaType.IMAGE_JPG, thumb.getType());
        assertEquals(77L, thumb.getSequence());
    }

    @Test
    public void burntImageWithoutSizeGetsAPrivateUrlOfSizeZero() throws Exception {
        MediaIdManager.setDefaultDomain(PUBLIC, PRIVATE);
        MediaId id = new MediaId(MediaType.IMAGE_JPG);
        id.setSequence(77L);
        id.setBurn(true);
        String secret = MediaIdManager.transferToMediaIdFrom(id);
        // With no size set, the size part is _0_0.
        assertEquals(PRIVATE + secret.substring(1) + ".tfsprivate_0_0.jpg", MediaIdManager.transferToHttpUrl(secret));
    }

    @Test
    public void urlsThatNameNoMediaIdStayAsTheyAre() {
        MediaIdManager.setDefaultDomain(PUBLIC, PRIVATE);
        // The second URL uses the public domain and a size suffix, but "holiday" is not a media
        // id, so it is left as it is.
        for (String url : new String[]{"http://127.0.0.1:1/a.b/readme", "http://127.0.0.1:1/pub/holiday_64_48.png",
                "http://127.0.0.1:1/pub/notes.txt"}) {
            assertEquals(url, MediaIdManager.transferToMediaIdFromUrl(url));
        }
    }
}
