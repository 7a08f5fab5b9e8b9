/*
 * Plays audio from local paths, content URIs or network URLs and records AMR audio from the
 * microphone, keeping at most one MediaPlayer and one MediaRecorder alive at a time and posting
 * events to listeners on the UI thread. Network audio is fetched through a Request backed by an
 * AudioCache. A shared receiver writes the downloaded bytes to a reused temporary file and then
 * plays that file through the same local-file path. Public methods check that they run on the main
 * thread. Starting playback stops any recording, and starting a recording stops playback. Two
 * Timers drive playback progress ticks and amplitude sampling, reading the current URL, player,
 * recorder and listeners that the posted callbacks also read and clear.
 */
package com.alibaba.doraemon.impl.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.audio.AudioMagician;
import com.alibaba.doraemon.audio.OnPlayListener;
import com.alibaba.doraemon.audio.OnRecordListener;
import com.alibaba.doraemon.audio.SampleConverter;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.request.ResponseReceiver;
import com.alibaba.doraemon.threadpool.Thread;
import com.alibaba.doraemon.utils.ByteArrayPool;
import com.alibaba.doraemon.utils.CallbackUtils;
import com.alibaba.doraemon.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every piece of playback and recording state lives in instance fields, so one instance drives a
 * single track and a single recording at a time.
 */
@TargetApi(10)
public class AudioMagicianImpl implements AudioMagician {


    /**
     * Non-null only from a successful record() until stopRecord() or an error releases it; while
     * it is set, record() starts nothing new.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Each playback creates a fresh MediaPlayer here; stopPlay and releaseFailedPlayer release it
     * and set the field back to null.
     */
    private MediaPlayer mPlayer = null;

    private final static String TAG = AudioMagicianImpl.class.getSimpleName();
    /**
     * Folder name for recordings, created under the external or internal files directory by
     * createRecordFile.
     */
    private final static String RECORD_DIR = "doraemon_records"; 

    private Context mContext;

    /**
     * Playback progress timer. timerShowPragress creates a new one on each start, and stopProgress
     * cancels it.
     */
    private Timer mTimer; 
    private TimerTask mTimerTask;

    /**
     * URLs whose download is in flight. The list also serves as the lock that guards
     * mDownloadingRequests, so both collections change together and one URL never gets two
     * concurrent requests.
     */
    private final List<String> mDownloadingPool = new ArrayList<String>();
    /**
     * Maps an in-flight URL to its Request, so that playing a URL that is already downloading
     * retags that request instead of starting another.
     */
    private Map<String, Request> mDownloadingRequests = new HashMap<String, Request>();

    private AudioRequestReceiver mResponseReceiver;

    /**
     * URL of the track now playing or downloading for playback; the download receiver drops any
     * result whose cache key no longer matches it.
     */
    private String mCurUrl;
    private OnPlayListener mCurPlayListener;

    /**
     * Output file of the recording in progress. It is handed to the listener on completion or
     * deleted on failure.
     */
    private File mCurRecordFile;
    private OnRecordListener mCurRecordListener;

    /**
     * Path of the temporary file that holds the last downloaded audio. The file is created once,
     * then truncated and rewritten for each later download while holding the lock on this
     * instance.
     */
    private String tmpFilePath;
    private RandomAccessFile mRAFile = null;

    private static final int EVERY_TIME = 150; // 推薦時間150 

    /**
     * Amplitude sampling period in milliseconds, about 15 samples per second (1000 / 66 ≈ 15.2).
     */
    private static final int EVERY_SAMPLE_TIME = 66; 
    private TimerTask mSampleTimerTask;
    private Timer mSampleTimer;
    /**
     * Wall-clock start of the current recording; sample ticks and stopRecord subtract it to get
     * elapsed milliseconds.
     */
    private long mSampleStartTime = 0;

    private int mOutputFormat = MediaRecorder.OutputFormat.AMR_NB; // 音頻錄製的格式 3 
    private int mBitRate = 5525; // 錄製編碼的比特率 5525
    private int mAudioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION; // 6

    /**
     * Every amplitude sampled in the current recording. The sample timer thread appends to it and
     * the main thread copies and clears it, so each access synchronizes on the list itself.
     */
    private LinkedList<Integer> mAllSamples = new LinkedList<Integer>();

    /**
     * Optional mapping applied to each raw getMaxAmplitude value before it is stored and reported.
     */
    private SampleConverter mSampleConverter = null;

    /**
     * Request tag key carrying the seek position in milliseconds; -1 means play from the start,
     * since doPlayLocalFile seeks only for values of 0 or more.
     */
    private static final int SEEK_TO_TAG = 537986566;

    /**
     * Request tag key marking a pre-download. When it is true, the finished download is only
     * cached and is not played.
     */
    private static final int PRE_DOWN_TAG = 537986823;

    /**
     * Chunk size, in bytes, used when reading a recording file into memory in update2RemoteUrl.
     */
    private static final int BYTE_BUFFER_SIZE = 2048;

    /**
     * Cache client given to every download request, keyed by URL, in both preDownloadAudio and
     * doPlayNetworkFile.
     */
    private AudioCache mAudioCache;

    @SuppressWarnings("deprecation")
    protected AudioMagicianImpl(Context context){
        mContext = context;
        mAudioCache = new AudioCache();
        mResponseReceiver = new AudioRequestReceiver();
        // Registers the AUDIO group on the shared thread artifact and sets its concurrency to one.
        Thread thread = (Thread) Doraemon.getArtifact("THREAD");
        thread.addThread2Group("AUDIO");
        thread.setGroupConcurrents(1);
    }


    /**
     * Tears down any current playback and recording, then plays url from the start. Local paths
     * play at once; remote URLs play only after their download finishes. An empty url is logged
     * and ignored.
     */
    @Override
    public void play(final String url, final OnPlayListener l) {
        if (TextUtils.isEmpty(url)) {
            DoraemonLog.d(TAG, "Url audio playing is null");
            return;
        }
        // The thread check comes after the empty-url return, so an empty url returns quietly even
        // off the main thread.
        CommonUtils.throwExceptionNotMainThread();
        // The old player and recorder are released before the new url and listener are stored.
        stopPlay();
        stopRecord();
        mCurUrl = url;
        mCurPlayListener = l;
        if (isLocalFile(url)) {
            // -1 means no seek.
            doPlayLocalFile(url, - 1);
        } else {
            doPlayNetworkFile(url, - 1);
        }
    }

    /**
     * Acts only when url equals the current url and the player is playing; otherwise it does
     * nothing. It stops the progress ticks and posts state code 3.
     */
    @Override
    public void pause(String url) {
        CommonUtils.throwExceptionNotMainThread();
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(mCurUrl) || url.compareTo(mCurUrl) != 0) {
            return;
        }
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            stopProgress();
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurPlayListener != null) {
                        mCurPlayListener.onPlayStateListener(mCurUrl, 3);
                    }
                }
            });
        }
    }

    /**
     * Restarts a non-playing player for the current url, starts a new progress timer and posts
     * state code 5. A url mismatch or a missing player makes this a no-op.
     */
    @Override
    public void resume(String url) {
        CommonUtils.throwExceptionNotMainThread();
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(mCurUrl) || url.compareTo(mCurUrl) != 0) {
            return;
        }
        if (mPlayer != null && !mPlayer.isPlaying()) {
            mPlayer.start();
            timerShowPragress();
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurPlayListener != null) {
                        mCurPlayListener.onPlayStateListener(mCurUrl, 5);
                    }
                }
            });
        }
    }

    /**
     * If url is the current track and a player exists, seeks in place and keeps playing. Otherwise
     * it starts url from scratch at time milliseconds, in the same way as play.
     */
    @Override
    public void seekTo(String url, int time, OnPlayListener l) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        CommonUtils.throwExceptionNotMainThread();
        if (!TextUtils.isEmpty(mCurUrl) && url.compareTo(mCurUrl) == 0 && mPlayer != null) {
            // While playing, the progress timer is cancelled before the seek and recreated after
            // it, so only one tick timer runs.
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                stopProgress();
                mPlayer.seekTo(time);
                timerShowPragress();
                mPlayer.start();
            } else {
                // A paused player is started by the seek as well, so seekTo always leaves the
                // track playing.
                mPlayer.seekTo(time);
                timerShowPragress();
                mPlayer.start();
            }
        } else { 
            stopPlay();
            stopRecord();
            mCurUrl = url;
            mCurPlayListener = l;
            if (isLocalFile(url)) {
                doPlayLocalFile(url, time);
            } else {
                doPlayNetworkFile(url, time);
            }
        }
    }

    /**
     * Starts a low-priority cached download for a remote url without playing it. Local urls, and
     * urls that are already downloading, are skipped.
     */
    @Override
    public void preDownloadAudio(String url) {
        if (TextUtils.isEmpty(url) || isLocalFile(url)) {
            return;
        }
        CommonUtils.throwExceptionNotMainThread();
        synchronized (mDownloadingPool) {
            // The pool and the map are filled together under the pool lock, so a later
            // doPlayNetworkFile for this url finds the request and can turn it into a playing
            // download.
            if (!mDownloadingPool.contains(url)) {
                Request request = (Request) Doraemon.getArtifact("REQUEST");
                mDownloadingPool.add(url);
                mDownloadingRequests.put(url, request);
                // A seek tag of -1 and a pre-download tag of true make the receiver only free the
                // pool entry, unless doPlayNetworkFile rewrites these tags before the download
                // finishes.
                request.setCacheKey(url)
                .setCacheClient(mAudioCache)
                .setRequestUrl(url)
                .setPriority(Priority.LOW)
                .setTag(SEEK_TO_TAG, -1)
                .setTag(PRE_DOWN_TAG, true)
                .setResponseReceiver(mResponseReceiver);
                request.start();
            }
        }
    }


    /**
     * Stops playback only when url is the current one; stopPlay then posts state code 2.
     */
    @Override
    public void stop(final String url) {
        CommonUtils.throwExceptionNotMainThread();
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(mCurUrl) || url.compareTo(mCurUrl) != 0) {
            return;
        }
        stopPlay();
    }


    /**
     * Starts an AMR recording into a new file and returns its path. It returns null when setup
     * fails or when a recording is already running. Runtime failures reach the listener with code
     * 3 and IO failures with code 1, and the listener is cleared after either.
     */
    @Override
    public String record(OnRecordListener l){
        String result = null;
        CommonUtils.throwExceptionNotMainThread();
        String path = null;
        stopPlay();
        try {
            if (mRecorder == null) {
                // The listener is replaced only when a new recording starts. A call made during a
                // recording keeps the old listener and returns null.
                mCurRecordListener = l;
                mRecorder = new MediaRecorder();
                // MediaRecorder needs the source set before the output format, and the format
                // before the encoder, all before setOutputFile and prepare; this sequence follows
                // that order.
                mRecorder.setAudioSource(mAudioSource);
                mRecorder.setAudioEncodingBitRate(mBitRate);
                mRecorder.setOutputFormat(mOutputFormat);
                // The encoder is fixed to AMR_NB whatever mOutputFormat is, and createRecordFile
                // always names the file with a .amr suffix.
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                // On a recorder error, this stops and releases the recorder, stops sampling, drops
                // the collected samples and reports code 3 with what and extra. It then clears the
                // listener, so no second report reaches it.
                mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mr, final int what, final int extra) {
                        DoraemonLog.w(TAG, "MediaRecorder error type:" + what + " extra-code:" + extra);
                        mr.stop();
                        mr.release();
                        mRecorder = null;
                        stopSample();
                        synchronized (mAllSamples) {
                            mAllSamples.clear();
                        }
                        CallbackUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mCurRecordListener != null) {
                                    mCurRecordListener.onRecordErrorListener(3,
                                            "MediaRecorder.OnErrorListener what=" + what + " extra=" + extra);
                                    mCurRecordListener = null;
                                }
                            }
                        });
                    }
                });
                mCurRecordFile = createRecordFile();
                mRecorder.setOutputFile(mCurRecordFile.getAbsolutePath());
                mRecorder.prepare();
                mRecorder.start();
                // The sample timer fires at once and then every EVERY_SAMPLE_TIME ms; each tick
                // reads mRecorder, so sampling stops adding values once the recorder is cleared.
                triggerTimerSample();
                mSampleStartTime = System.currentTimeMillis();
                if (mCurRecordFile != null) {
                    path = mCurRecordFile.getAbsolutePath();
                }
                final String finalPath = path;
                CallbackUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCurRecordListener != null) {
                            mCurRecordListener.onRecordStart(finalPath);
                        }
                    }
                });
            }
            result = path;
        } catch (final RuntimeException e) {
            stopSample();
            synchronized (mAllSamples) {
                mAllSamples.clear();
            }
            if (mRecorder != null) {
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }
            if (mCurRecordFile != null) {
                mCurRecordFile.delete();
                mCurRecordFile = null;
            }
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurRecordListener != null) {
                        mCurRecordListener.onRecordErrorListener(3,
                                "RuntimeException: " + getStackTraceAsString(e));
                        mCurRecordListener = null;
                    }
                }
            });
            if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                e.printStackTrace();
            }
        } catch (final IOException e) {
            stopSample();
            synchronized (mAllSamples) {
                mAllSamples.clear();
            }
            if (mRecorder != null) {
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }
            if (mCurRecordFile != null) {
                mCurRecordFile.delete();
                mCurRecordFile = null;
            }
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurRecordListener != null) {
                        mCurRecordListener.onRecordErrorListener(1,
                                "RuntimeException: " + getStackTraceAsString(e));
                        mCurRecordListener = null;
                    }
                }
            });
            if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Stops sampling and the recorder, then posts the file path, a copy of all samples and the
     * elapsed milliseconds to the listener. The finally block releases the recorder and clears the
     * sample list on every path.
     */
    @Override
    public void stopRecord() { 
        CommonUtils.throwExceptionNotMainThread();
        try {
            stopSample();
            if (mRecorder != null) {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // for example right after start; that lands in the catch below.
                mRecorder.stop();
                final long duration = System.currentTimeMillis() - mSampleStartTime;
                // A snapshot is needed because the finally block clears mAllSamples, possibly
                // before the posted runnable runs. The capacity of 1200 fits about 79 seconds of
                // samples (1200 × 66 ms = 79.2 s); longer recordings just grow the list.
                final ArrayList<Integer> allSamples = new ArrayList<Integer>(1200);
                synchronized (mAllSamples) {
                    allSamples.addAll(mAllSamples);
                }
                CallbackUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCurRecordListener != null && mCurRecordFile != null) {
                            mCurRecordListener.onRecordCompleted(mCurRecordFile.getAbsolutePath(), allSamples, duration);
                            mCurRecordListener = null;
                            mCurRecordFile = null;
                        }
                    }
                });
            }
        } catch (final RuntimeException e) {
            if (mCurRecordFile != null) {
                mCurRecordFile.delete();
                mCurRecordFile = null;
            }
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurRecordListener != null) {
                        mCurRecordListener.onRecordErrorListener(3,
                                "RuntimeException: " + getStackTraceAsString(e));
                        mCurRecordListener = null;
                    }
                }
            });
            if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                e.printStackTrace();
            }
        } finally {
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
            synchronized (mAllSamples) {
                mAllSamples.clear();
            }
        }
    }

    /**
     * The new bit rate and output format are read only by record(), so they take effect on the
     * next recording, not the one in progress.
     */
    @Override
    public AudioMagician setRecordParams(int bitRate, int outputFormat) {
        CommonUtils.throwExceptionNotMainThread();
        mBitRate = bitRate;
        mOutputFormat = outputFormat;
        return this;
    }

    /**
     * Read only by record(), so the new source applies to the next recording.
     */
    @Override
    public AudioMagician setAudioSource(int audioSource) {
        CommonUtils.throwExceptionNotMainThread();
        mAudioSource = audioSource;
        return this;
    }

    /**
     * The converter is read on the sample timer thread at every tick, so a change applies to the
     * samples taken after it.
     */
    @Override
    public AudioMagician setSampleConverter(SampleConverter converter) {
        CommonUtils.throwExceptionNotMainThread();
        mSampleConverter = converter;
        return this;
    }

    private boolean isLocalFile(String url) {
        Uri uri = Uri.parse(url);
        String schema = uri.getScheme();
        return TextUtils.isEmpty(schema) ||
                schema.compareTo("file") == 0 || schema.compareTo("content") == 0;
    }

    /**
     * Builds a new MediaPlayer on a file descriptor for path, prepares it synchronously, seeks
     * when timeMillis is 0 or more, and starts it along with the progress timer. Argument,
     * security and state failures release the player and report code 2; IO failures report code 1.
     */
    private void doPlayLocalFile(final String path, final int timeMillis) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        FileInputStream fis = null;
        try {
            mPlayer = new MediaPlayer();
            mPlayer.reset();
            Uri uri = Uri.parse(path);
            String scheme = uri.getScheme();
            if ("content".equals(scheme)) {
                fis = new ParcelFileDescriptor.AutoCloseInputStream(
                        mContext.getContentResolver().openFileDescriptor(uri, "r"));
            } else {
                fis = new FileInputStream("file".equals(scheme) ? uri.getPath() : path);
            }
            if (fis.getFD() != null) {
                // MediaPlayer takes its own duplicate of a descriptor passed to setDataSource,
                // which is why the finally block can close fis while playback goes on.
                mPlayer.setDataSource(fis.getFD());
                // Posts state code 1 once the player reports it is prepared.
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        CallbackUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mCurPlayListener != null) {
                                    mCurPlayListener.onPlayStateListener(mCurUrl, 1);
                                }
                            }
                        });
                    }
                });
                // On completion, posts state code 6 and clears the listener and url on the UI
                // thread, then cancels progress and releases the player through stopPlay.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        CallbackUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mCurPlayListener != null) {
                                    mCurPlayListener.onPlayStateListener(mCurUrl, 6);
                                    mCurPlayListener = null;
                                }
                                mCurUrl = null;
                            }
                        });
                        stopProgress();
                        stopPlay();

                    }
                });
                // Reports code 3 with what and extra, clears the listener and url, then cancels
                // progress and releases the player.
                mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, final int what, final int extra) {
                        DoraemonLog.w(TAG, "MediaPlayer error type:" + what + " extra-code:" + extra);
                        CallbackUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mCurPlayListener != null) {
                                    mCurPlayListener.onPlayErrorListener(mCurUrl,
                                            3, "MediaPlayer.OnErrorListener what=" + what + " extra=" + extra);
                                    mCurPlayListener = null;
                                }
                                mCurUrl = null;
                            }
                        });
                        stopProgress();
                        stopPlay();
                        return false;
                    }

                });
                // prepare() blocks until the source is ready. The seek has to follow it because
                // seekTo needs a prepared player.
                mPlayer.prepare();
                if (timeMillis >= 0) {
                    mPlayer.seekTo(timeMillis);
                }
                timerShowPragress();
                mPlayer.start();
            } else {
                // With no descriptor available, code 5 is reported and the unstarted player is
                // dropped.
                CallbackUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCurPlayListener != null) {
                            mCurPlayListener.onPlayErrorListener(mCurUrl,
                                    5, path + " is not existed!");
                            mCurPlayListener = null;
                        }
                        mCurUrl = null;
                    }
                });
                mPlayer = null;
            }
        } catch (final IllegalArgumentException e) {
            // Each catch first releases the half-built player and cancels progress, so no native
            // player stays open after a failed setup.
            releaseFailedPlayer();
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurPlayListener != null) {
                        mCurPlayListener.onPlayErrorListener(mCurUrl,
                                2, "INTERNAL_ERROR: " + getStackTraceAsString(e));
                        mCurPlayListener = null;
                    }
                    mCurUrl = null;
                }
            });
            mPlayer = null;
            if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                e.printStackTrace();
            }
        } catch (final SecurityException e) {
            releaseFailedPlayer();
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurPlayListener != null) {
                        mCurPlayListener.onPlayErrorListener(mCurUrl,
                                2, "INTERNAL_ERROR: " + getStackTraceAsString(e));
                        mCurPlayListener = null;
                    }
                    mCurUrl = null;
                }
            });
            mPlayer = null;
            if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                e.printStackTrace();
            }
        } catch (final IllegalStateException e) {
            releaseFailedPlayer();
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurPlayListener != null) {
                        mCurPlayListener.onPlayErrorListener(mCurUrl,
                                2, "INTERNAL_ERROR: " + getStackTraceAsString(e));
                        mCurPlayListener = null;
                    }
                    mCurUrl = null;
                }
            });
            mPlayer = null;
            if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                e.printStackTrace();
            }
        } catch (final IOException e) {
            releaseFailedPlayer();
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurPlayListener != null) {
                        mCurPlayListener.onPlayErrorListener(mCurUrl,
                                1, "IO_ACCESS_ERROR: " + getStackTraceAsString(e));
                        mCurPlayListener = null;
                    }
                    mCurUrl = null;
                }
            });
            mPlayer = null;
            if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                e.printStackTrace();
            }
        } finally {
            // The stream is closed on every path. The player, if one was set up, holds its own
            // duplicate descriptor.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts or reuses a download for url. If one is already in flight, its tags are rewritten to
     * play from timeMillis instead of only caching, and no second request is made.
     */
    private void doPlayNetworkFile(String url, final int timeMillis) {
        Request request = (Request) Doraemon.getArtifact("REQUEST");
        synchronized (mDownloadingPool) {
            if (mDownloadingPool.contains(url)) {
                request = mDownloadingRequests.get(url);
                if (request != null) {
                    // This turns a pending pre-download into a playing download: the receiver will
                    // now play it and seek to timeMillis.
                    request.setTag(SEEK_TO_TAG, timeMillis);
                    request.setTag(PRE_DOWN_TAG, false);
                }
                return;
            } else {
                mDownloadingPool.add(url);
                mDownloadingRequests.put(url, request);
            }
        }
        // The request is configured and started outside the lock; the pool entry added above
        // already keeps a second caller from starting a duplicate.
        request.setCacheKey(url)
        .setCacheClient(mAudioCache)
        .setRequestUrl(url)
        .setPriority(Priority.LOW)
        .setTag(SEEK_TO_TAG, timeMillis)
        .setTag(PRE_DOWN_TAG, false)
        .setResponseReceiver(mResponseReceiver);
        request.start();
    }

    /**
     * Stops and releases any player, cancels the progress ticks and posts state code 2. mCurUrl
     * and the listener are cleared only inside the posted runnable.
     */
    private void stopPlay() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            stopProgress();
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurPlayListener != null) {
                        mCurPlayListener.onPlayStateListener(mCurUrl, 2);
                        mCurPlayListener = null;
                    }
                    mCurUrl = null;
                }
            });
            mPlayer = null;
        }
    }

    /**
     * Releases a player whose setup failed. Unlike stopPlay, it does not call stop() and posts no
     * state callback.
     */
    private void releaseFailedPlayer() {
        stopProgress();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Runs at once and then every EVERY_TIME ms on a background Timer thread; each tick only posts
     * the real work to the UI thread.
     */
    private void timerShowPragress() {
        mTimer = new java.util.Timer("VoicePlayer");
        mTimerTask = new TimerTask(){
            public void run() {
                showPlayPragress();
            }
        };
        mTimer.schedule(mTimerTask, 0, EVERY_TIME);
    }

    /**
     * Progress is reported only while playing with a positive duration and position, so a tick at
     * position 0 reports nothing. The try keeps an IllegalStateException from a player in a bad
     * state from ending the tick.
     */
    private void showPlayPragress() {
        CallbackUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mCurPlayListener != null && mPlayer != null && mPlayer.isPlaying() &&
                            mPlayer.getDuration() > 0 && mPlayer.getCurrentPosition() > 0) {
                        mCurPlayListener.onProgressListener(mCurUrl, mPlayer.getCurrentPosition(), mPlayer.getDuration());
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Cancels both the timer and its task and nulls them; with nothing scheduled, it does nothing.
     */
    public void stopProgress() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * Each tick on the VoiceRecorderSample thread stores one amplitude and then posts the latest
     * window of samples to the listener.
     */
    private void triggerTimerSample() {
        mSampleTimer = new Timer("VoiceRecorderSample");
        mSampleTimerTask = new TimerTask() {
            public void run() {
                doUpdateSample();
                notifySampleResult();
            }
        };
        mSampleTimer.schedule(mSampleTimerTask, 0, EVERY_SAMPLE_TIME);
    }

    /**
     * getMaxAmplitude returns the peak since its previous call, so each stored value covers
     * roughly one 66 ms tick. The catch absorbs failures when the recorder is no longer usable.
     */
    private void doUpdateSample() {
        if (mRecorder != null) {
            try {
                int sample = mRecorder.getMaxAmplitude();
                if (mSampleConverter != null) {
                    sample = mSampleConverter.convertTo(sample);
                }
                synchronized (mAllSamples) {
                    mAllSamples.add(sample);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends at most the last 50 samples. With 120 stored, entries 70 through 119 are copied, about
     * the last 3.3 seconds (50 × 66 ms). The copy is made under the lock, so the UI runnable works
     * on its own list.
     */
    private void notifySampleResult() {
        final LinkedList<Integer> instantSamples = new LinkedList<Integer>();
        try {
            synchronized (mAllSamples) {
                if (mAllSamples.size() <= 50) {
                    instantSamples.addAll(mAllSamples);
                } else {
                    int total = mAllSamples.size();
                    instantSamples.addAll(mAllSamples.subList(total - 50, total));
                }
            }
            final long samplDuration = System.currentTimeMillis() - mSampleStartTime;
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurRecordListener != null) {
                        mCurRecordListener.notifySampleResult(samplDuration, instantSamples);
                    }
                }
            });
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the sampling timer and task; calling it with nothing scheduled does nothing.
     */
    private void stopSample() {
        if (mSampleTimer != null) {
            mSampleTimer.cancel();
            mSampleTimer = null;
        }
        if (mSampleTimerTask != null) {
            mSampleTimerTask.cancel();
            mSampleTimerTask = null;
        }
    }

    /**
     * Chooses the recordings folder. It uses the app's external files directory when storage is
     * mounted, the external storage root when that path is empty or the API level is below 8, and
     * the internal files directory when external storage is unmounted or the folder cannot be
     * made. The file is named record plus the current milliseconds plus .amr.
     */
    private File createRecordFile() {
        File recordHome = null;
        String curPath = null;
        boolean available = false;
        String recordState = Environment.getExternalStorageState();
        if (recordState != null && recordState.equals(Environment.MEDIA_MOUNTED)) {
            available = true;
            if (Build.VERSION.SDK_INT >= 8) {
                File dir = mContext.getExternalFilesDir("");
                if (dir != null) {
                    curPath = dir.getAbsolutePath();
                    if (TextUtils.isEmpty(curPath)) {
                        curPath = Environment.getExternalStorageDirectory()
                                .getAbsolutePath();
                    }
                }
            } else {
                curPath = Environment.getExternalStorageDirectory()
                        .getAbsolutePath();
            }
            recordHome = new File(curPath, RECORD_DIR);
            // If mkdirs fails, external storage is treated as unavailable, so the internal
            // fallback below is used.
            if (!recordHome.isDirectory() && !recordHome.mkdirs()) {
                available = false;
            }
        }
        if (!available) {
            curPath = mContext.getFilesDir().getAbsolutePath();
            recordHome = new File(curPath, RECORD_DIR);
            if (!recordHome.isDirectory()) {
                recordHome.mkdirs();
            }
        }
        return new File(recordHome, "record" + System.currentTimeMillis() + ".amr");
    }

    /**
     * Shared receiver for every audio download, both pre-downloads and playing downloads. It tells
     * them apart only by cache key and the two tags.
     */
    class AudioRequestReceiver implements ResponseReceiver {

        @Override
        public void onProgressChange(Request request, long totalSize, long downloadSize) {
        }

        /**
         * Frees the URL's pool entry first, so a later play of the same URL issues a new request.
         * Pre-downloads and results for a URL that is no longer current stop here. A successful
         * body is written to the temp file and played; a failure reports code 4.
         */
        @Override
        public void onRequestFinsh(final Request request, final Response response) {
            final String urlKey = request.getCacheKey();
            // Both tags are unboxed directly. Each request built in this class sets both, so the
            // casts find values.
            final int time = (Integer) request.getTag(SEEK_TO_TAG);
            final boolean isPreDownload = (Boolean) request.getTag(PRE_DOWN_TAG);
            synchronized (mDownloadingPool) {
                mDownloadingPool.remove(urlKey);
                mDownloadingRequests.remove(urlKey);
            }
            if (isPreDownload) {
                return;
            }
            if (mCurUrl == null || mCurUrl.compareTo(urlKey) != 0) {
                return;
            }
            if (response.isSuccess() && response.getResponseBody() != null) {
                final byte[] bytes = response.getResponseBody().toBytes();
                CallbackUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCurPlayListener != null) {
                            mCurPlayListener.onRequestFinsh(mCurUrl, bytes.length);
                        }
                    }
                });
                // All downloads share the temp file, so writing to it is serialized on this
                // instance. The data is synced to disk before playback is posted, so the player
                // reads the whole body.
                synchronized (AudioMagicianImpl.this) {
                    try {
                        if (mRAFile == null) {
                            // The temp file is made in the system temp directory with the
                            // doraemon_audio prefix; its path is kept for later playback.
                            File tmpFile = File.createTempFile("doraemon_audio", "amr");
                            mRAFile = new RandomAccessFile(tmpFile, "rw");
                            mRAFile.write(bytes);
                            mRAFile.getFD().sync();
                            tmpFilePath = tmpFile.getAbsolutePath();
                        } else {
                            // Truncating before the write removes any leftover tail from a longer
                            // previous download.
                            mRAFile.setLength(0l);
                            mRAFile.write(bytes);
                            mRAFile.getFD().sync();
                        }
                        CallbackUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Rechecked on the UI thread because another track may have become
                                // current while the file was being written.
                                if (mCurUrl == null || mCurUrl.compareTo(urlKey) != 0) {
                                    return;
                                }
                                // Plays the temp file through the local path, seeking to the
                                // position taken from the tag.
                                doPlayLocalFile(tmpFilePath, time);
                            }
                        });
                    } catch (final IOException e) {
                        CallbackUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mCurPlayListener != null) {
                                    mCurPlayListener.onPlayErrorListener(mCurUrl,
                                            1, "IO_ACCESS_ERROR: " + getStackTraceAsString(e));
                                    mCurPlayListener = null;
                                }
                                mCurUrl = null;
                            }
                        });
                        if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // For a failed or empty response, reports code 4 with the response's error
                // description and clears the listener and url.
                CallbackUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCurPlayListener != null) {
                            mCurPlayListener.onPlayErrorListener(mCurUrl,
                                    4, "DOWNLOAD_RECORD_ERROR: " + response.getErrorDescription());
                            mCurPlayListener = null;
                        }
                        mCurUrl = null;
                    }
                });
                if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                    DoraemonLog.e(TAG, "request url " + mCurUrl + " failed :" + response.getErrorDescription());
                }
            }
        }

        /**
         * Fires for every request, including pre-downloads, and passes the current url to the
         * current play listener rather than the request's own url.
         */
        @Override
        public void onRequestStarted(Request request) {
            CallbackUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurPlayListener != null) {
                        mCurPlayListener.onRequestStart(mCurUrl);
                    }
                }
            });
        }

    }


    /**
     * Stores bytes in the audio cache artifact under url on a background thread from the TAG
     * group, with the group's concurrency set to one. Null bytes or an empty url are ignored.
     */
    @Override
    public void update2RemoteUrl(final byte[] bytes, final String url) {
        if (bytes == null || TextUtils.isEmpty(url)) {
            return;
        }
        Thread t = (Thread) Doraemon.getArtifact("THREAD");
        t.addThread2Group(TAG);
        t.setGroupConcurrents(1);
        t.start(new Runnable() {
            @Override
            public void run() {
                Cache cache = (Cache) Doraemon.getArtifact(AudioCache.AUDIOCACHE_ARTIFACT);
                cache.write(url, bytes, null);
            }
        });
    }

    /**
     * On a background thread, reads the whole file into memory in 2048-byte chunks using a pooled
     * buffer, writes it to the audio cache under url, and then deletes the file.
     */
    @Override
    public void update2RemoteUrl(final String filePath, final String url) {
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(url)) {
            return;
        }
        Thread t = (Thread) Doraemon.getArtifact("THREAD");
        t.addThread2Group(TAG);
        t.setGroupConcurrents(1);
        t.start(new Runnable() {
            @Override
            public void run() {
                Cache cache = (Cache) Doraemon.getArtifact(AudioCache.AUDIOCACHE_ARTIFACT);
                FileInputStream fis = null;
                ByteArrayOutputStream baos = null;
                byte[] buffer = null;
                File file = new File(filePath);
                try {
                    fis = new FileInputStream(file);
                    baos = new ByteArrayOutputStream();
                    buffer = ByteArrayPool.getBuf(BYTE_BUFFER_SIZE);
                    int len = 0;
                    // read returns -1 at end of file; any shorter count is written as it is, so a
                    // 5000-byte file arrives as 2048 + 2048 + 904 bytes.
                    while ((len = fis.read(buffer, 0, BYTE_BUFFER_SIZE)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    cache.write(url, baos.toByteArray(), null);
                    // The file is deleted only after the cache write; an IOException skips the
                    // deletion and leaves the file in place.
                    file.delete();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The pooled buffer is returned, and both streams are closed, on every path
                    // through the try.
                    ByteArrayPool.returnBuf(buffer);
                    try {
                        if (fis != null)
                            fis.close();
                        if (baos != null)
                            baos.close();
                    } catch (IOException e) {
                        DoraemonLog.e(TAG, CommonUtils.getStackMsg(e));
                    }
                }
            }
        });
    }

    /**
     * Renders the full stack trace as text for the messages passed to error callbacks.
     */
    private String getStackTraceAsString(Throwable t) {
        StringWriter stringWriter = new StringWriter();
        t.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

}
