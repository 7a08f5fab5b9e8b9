package com.alibaba.wukong.im;

/**
 * The stream of one audio message: state 0 while the recording runs, 1 once finished, 2 once
 * cancelled. Either end commits the running upload, at once or as soon as the upload is attached.
 */
public class AudioStreamControllerImpl implements AudioStreamController {
    private int mState = 0;
    private UploadCommitter mCommitter;

    public synchronized int getState() {
        return mState;
    }

    public void setController(UploadCommitter committer) {
        synchronized (this) {
            mCommitter = committer;
            if (mState == 0 || committer == null) {
                return;
            }
        }
        committer.commit();
    }

    @Override
    public void finish() {
        end(1);
    }

    @Override
    public void cancel() {
        end(2);
    }

    private void end(int state) {
        UploadCommitter committer;
        synchronized (this) {
            if (mState != 0) {
                return;
            }
            mState = state;
            committer = mCommitter;
        }
        if (committer != null) {
            committer.commit();
        }
    }
}
