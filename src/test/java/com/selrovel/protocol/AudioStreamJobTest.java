/*
 * After startAuthed from LwpTestBase, records through the AUDIO artifact while an uploader streams
 * the growing file in 1000-byte fragments. The test waits for the pre request, appends 2500 bytes
 * and waits for two frag requests, then appends 700 more. It then stops the recording, finishes
 * the controller, downloads the committed media and compares it with the file's 3200 bytes.
 */
package com.selrovel.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.audio.AudioMagician;
import com.alibaba.wukong.im.AudioStreamControllerImpl;
import com.alibaba.wukong.im.UploadCommitter;
import com.selrovel.protocol.media.MediaIdManager;
import com.selrovel.protocol.upload.Uploader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import stubserver.StubUploads;

/**
 * A voice recording streams to the server while it is made and is committed through its
 * AudioStreamController; the test writes the recording file as the microphone would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioStreamJobTest extends LwpTestBase {

    private StubUploads uploads;

    @After
    public void tearDownUploads() {
        uploads.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRecordingStreamsThroughItsController() throws Exception {
        startAuthed();
        uploads = new StubUploads(server);
        uploads.fragSize = 1000;
        // Both media domains point at the upload stub, so transferToHttpUrl later resolves the
        // uploaded key against it.
        MediaIdManager.setDefaultDomain(uploads.mediaUrl(), uploads.mediaUrl());
        Doraemon.init(app);
        AudioMagician audio = (AudioMagician) Doraemon.getArtifact(AudioMagician.AUDIO_ARTIFACT);
        // record(null) returns the recording file's path; the file is created empty so the
        // uploader has something to watch before bytes are appended.
        File file = new File(audio.record(null));
        file.createNewFile();

        UploadJobsTest.Outcome outcome = new UploadJobsTest.Outcome();
        AudioStreamControllerImpl controller = new AudioStreamControllerImpl();
        controller.setController(new UploadCommitter(
                Uploader.uploadFile(null, 30000, true, UploadJobsTest.extra(file), outcome), outcome));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertNotNull(server.await("/up/pre", 5000));
        Thread.sleep(500);
        UploadJobsTest.append(file, 2500);
        // With fragSize 1000, 2500 bytes make two full fragments with 500 left over, hence two
        // frag requests.
        assertNotNull(server.await("/up/frag", 2, 5000));

        // 700 more bytes bring the leftover to 1200 and the file to 3200 bytes.
        UploadJobsTest.append(file, 700);
        Thread.sleep(300); // the file's last change is seen before the recording ends
        audio.stopRecord();
        controller.finish();
        // State 1 is the value this test expects from getState after finish on a committed stream.
        assertEquals(1, controller.getState());
        // outcome.next() yields the key map the finished upload reported. Its "up-uri" entry
        // becomes an HTTP URL, and the download from it must match the whole file byte for byte.
        Map<String, String> keys = (Map<String, String>) outcome.next();
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                UploadJobsTest.download(MediaIdManager.transferToHttpUrl(keys.get("up-uri"))));
    }
}
