/*
 * Declares the audio operations. Recording is configured through setters that return an
 * AudioMagician, so calls can be chained, then started with a listener and stopped. Playback is
 * played, sought, paused, resumed or stopped by path. Remote audio can be pre-downloaded, and
 * local entries can be remapped to a remote address.
 */
package com.alibaba.doraemon.audio;

public interface AudioMagician {
    public static final String AUDIO_ARTIFACT = "AUDIO";

    public AudioMagician setAudioSource(int audioSource);

    public AudioMagician setRecordParams(int bitRate, int outputFormat);

    public AudioMagician setSampleConverter(SampleConverter converter);

    public String record(OnRecordListener listener);

    public void stopRecord();

    public void play(String path, OnPlayListener listener);

    public void seekTo(String path, int currentPosition, OnPlayListener listener);

    public void stop(String path);

    public void pause(String path);

    public void resume(String path);

    public void preDownloadAudio(String remoteUrl);

    /**
     * 特殊情况下，需要将本地文件的地址更新为远端音频地址，传入远端音频url，以及待更新的本地地址即可
     */
    public void update2RemoteUrl(String localUrl, String remoteUrl);

    /**
     * 特殊情况下，需要将本地文件的地址更新为远端音频地址
     * 如果已经将源数据发送到服务器，目的客户端又想更新本地缓存文件时，请使用该接口，传入下载好的数据，以及远端音频地址
     */
    public void update2RemoteUrl(byte[] bytes, String remoteUrl);
}
