/*
 * Drives the AUDIO artifact through recording, playback of local paths, file URLs and URLs served
 * by a FileServer over the temporary folder, pausing, stopping and failures. An Events object
 * collects every listener callback as text, and await pumps the main looper until an expected
 * entry appears, since callbacks arrive as the fake clock advances. Play states show up as
 * numbers: 1 on start, 3 on pause, 5 on resume, 2 on stop and 6 when a sound plays to its end.
 * Downloads land in the AUDIOCACHE artifact, and server.hits tells whether a play went to the
 * network.
 */
package com.alibaba.doraemon.impl.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.audio.AudioMagician;
import com.alibaba.doraemon.audio.OnPlayListener;
import com.alibaba.doraemon.audio.OnRecordListener;
import com.alibaba.doraemon.audio.SampleConverter;
import com.alibaba.doraemon.cache.Cache;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import stubserver.FileServer;

/**
 * The AUDIO artifact records and plays with Robolectric's MediaRecorder and MediaPlayer standing
 * in for the microphone and the speaker; each sound the player is given lasts one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioMagicianTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FileServer server;
    private AudioMagician audio;

    /** Every event a listener was told, in order, as "name arg...". */
    static class Events implements OnPlayListener, OnRecordListener {
        /**
         * Callbacks can come from other threads while has iterates, so the list is copy-on-write
         * and samples is volatile.
         */
        final List<String> seen = new CopyOnWriteArrayList<String>();
        volatile List<Integer> samples;

        public void onPlayStateListener(String url, int state) { seen.add("state " + state); }
        public void onPlayErrorListener(String url, int code, String msg) { seen.add("error " + code); }
        public void onProgressListener(String url, int pos, int duration) { seen.add("progress"); }
        public void onRequestStart(String url) { seen.add("request"); }
        public void onRequestFinsh(String url, int length) { seen.add("downloaded " + length); }
        public void onRecordStart(String path) { seen.add("start " + path); }
        public void notifySampleResult(long duration, List<Integer> samples) { seen.add("volume " + samples); }
        public void onRecordErrorListener(int code, String msg) { seen.add("error " + code); }

        public void onRecordCompleted(String path, List<Integer> samples, long duration) {
            this.samples = samples;
            seen.add("end " + path);
        }

        /**
         * Matches by prefix, so "volume [1" accepts any sample list that starts with 1.
         */
        boolean has(String event) {
            for (String s : seen) {
                if (s.startsWith(event)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Before
    public void setUp() throws Exception {
        Doraemon.init(RuntimeEnvironment.getApplication());
        audio = (AudioMagician) Doraemon.getArtifact(AudioMagician.AUDIO_ARTIFACT);
        server = new FileServer(folder.getRoot());
        // The fake player also prepares each source with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Runs the main looper, a little of the device clock at a time, until the event is seen. */
    static void await(Events events, String event) throws InterruptedException {
        // At most 500 rounds, each sleeping 10 ms of real time for worker threads and advancing
        // the looper 20 ms: up to 10 s of device time, ten times a sound's length.
        for (int i = 0; i < 500 && !events.has(event); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(event + " not in " + events.seen, events.has(event));
    }

    File voice(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        // These 12 bytes are the length the download test expects in "downloaded 12".
        Files.write(file.toPath(), "#!AMR\n voice".getBytes());
        return file;
    }

    @Test
    public void recordsToAFileTellingStartVolumeAndEnd() throws Exception {
        Events events = new Events();
        audio.setSampleConverter(new SampleConverter() {
            @Override
            public int convertTo(int amplitude) {
                // Maps amplitudes 0 to 99 to 1 and, for example, 250 to 3; the checks on "volume
                // [1" and the first sample rely on early amplitudes being under 100.
                return amplitude / 100 + 1;
            }
        });
        // onRecordStart has run by the time record returns, since the first-event check below does
        // not pump the looper.
        String path = audio.record(events);

        ShadowMediaRecorder recorder = shadowOf(latestRecorder());
        assertEquals(path, recorder.getOutputPath());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, recorder.getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertTrue(path.endsWith(".amr") && new File(path).getParentFile().getName().equals("doraemon_records"));
        assertEquals("start " + path, events.seen.get(0));
        await(events, "volume [1");

        audio.stopRecord();
        await(events, "end " + path);
        assertFalse(events.samples.isEmpty());
        assertEquals(1, (int) events.samples.get(0));
        // stopRecord releases the recorder rather than only stopping it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    private MediaRecorder latestRecorder() throws Exception {
        // Reads AudioMagicianImpl's private mRecorder by reflection, so renaming that field breaks
        // this test.
        java.lang.reflect.Field field = AudioMagicianImpl.class.getDeclaredField("mRecorder");
        field.setAccessible(true);
        return (MediaRecorder) field.get(audio);
    }

    @Test
    public void playsAFileTellingStartProgressAndEnd() throws Exception {
        Events events = new Events();
        String path = voice("voice.amr").getPath();
        audio.play(path, events);
        await(events, "state 6");
        // The start state is the first event, before any progress.
        assertEquals("state 1", events.seen.get(0));
        assertTrue(events.seen.toString(), events.has("progress"));
    }

    @Test
    public void playsAFileUrlOfALocalVoice() throws Exception {
        Events events = new Events();
        audio.play("file://" + voice("voice.amr").getPath(), events);
        await(events, "state 6");
        assertEquals("state 1", events.seen.get(0));
    }

    @Test
    public void playsAUrlKeptInTheAudioCache() throws Exception {
        voice("remote.amr");
        String url = server.url("remote.amr");
        Events events = new Events();
        audio.play(url, events);
        await(events, "state 6");
        // A remote URL is fetched first: request, then the 12 downloaded bytes, then play starts.
        assertEquals("request", events.seen.get(0));
        assertTrue(events.seen.toString(), events.has("downloaded 12") && events.has("state 1"));
        assertTrue(((Cache) Doraemon.getArtifact("AUDIOCACHE")).has(url));

        // played again from the cache: the server is not asked twice
        Events again = new Events();
        audio.play(url, again);
        await(again, "state 6");
        // The second play finds the URL in the cache, so the server counts only the first request.
        assertEquals(1, server.hits());
    }

    @Test
    public void pauseResumeAndStopTellTheirStatesAndRecordingStopsThePlay() throws Exception {
        Events events = new Events();
        String path = voice("voice.amr").getPath();
        audio.play(path, events);
        await(events, "state 1");
        audio.pause(path);
        audio.resume(path);
        // Stopping a URL that is not playing reports nothing, which the exact list below checks.
        audio.stop(server.url("other.amr"));
        audio.stop(path);
        await(events, "state 2");
        assertEquals("[state 1, state 3, state 5, state 2]", events.seen.toString());

        Events played = new Events();
        audio.play(path, played);
        // Starting a recording stops the current play, reported as state 2.
        audio.record(new Events());
        await(played, "state 2");
        audio.stopRecord();
    }

    @Test
    public void failuresReachThePlayListenerWithTheirCodes() throws Exception {
        Events missing = new Events();
        audio.play(new File(folder.getRoot(), "none.amr").getPath(), missing);
        // A local path with no file reports error 1.
        await(missing, "error 1");

        Events notFound = new Events();
        String url = server.url("none.amr");
        audio.play(url, notFound);
        // A URL the server does not have reports error 4, and nothing is cached under it.
        await(notFound, "error 4");
        assertFalse(((Cache) Doraemon.getArtifact("AUDIOCACHE")).has(url));

        final ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The fake player fails 300 ms into the one-second sound; this reaches the listener as
        // error 3 and no state 6 follows.
        breaking.scheduleErrorAtOffset(300, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(source -> breaking);
        Events broken = new Events();
        audio.play(voice("broken.amr").getPath(), broken);
        await(broken, "error 3");
        assertFalse(broken.has("state 6"));
    }

    @Test
    public void aSentFileKeptUnderItsRemoteUrlPlaysWithoutADownload() throws Exception {
        File sent = voice("sent.amr");
        String url = server.url("sent.amr");
        // The loop waits up to 5 s for the local file to disappear, which happens off the test
        // thread.
        audio.update2RemoteUrl(sent.getPath(), url);
        for (int i = 0; i < 500 && sent.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(sent.exists());

        Events events = new Events();
        audio.play(url, events);
        await(events, "state 6");
        // Zero server hits: the play was served from what was kept under the URL.
        assertEquals(0, server.hits());
    }
}
