/*
 * Sends stored PendingRequests over LWP one at a time. enqueue first saves a request with
 * SyncStore and only then queues it. start sets the status to RUNNING, and scheduleNext hands one
 * task to the ConnectionManager executor. The reply handler deletes or updates the stored row,
 * notifies the listener for that operation, then calls scheduleNext again, so only one request is
 * in flight at a time. When the memory queue is empty, the oldest 100 stored rows are reloaded;
 * when none remain, the dispatcher stops itself.
 */
package com.alibaba.wukong.sync;

import android.text.TextUtils;
import android.util.Log;

import com.selrovel.idl.service.ResultError;
import com.selrovel.pack.common.Cast;
import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

public class SyncDispatcher {

    /**
     * STOPPED becomes RUNNING only through start (PAUSED when there is no connection), RUNNING becomes
     * PAUSED through pause, and PAUSED returns to RUNNING through resume; stop forces STOPPED from any
     * state.
     */
    public static enum TaskStatus {
        STOPPED,
        RUNNING,
        PAUSED;
    }

    /**
     * Wraps one PendingRequest; its row stays in tb_sync until onSuccess or onFailure deletes it.
     */
    public static class SyncTask {
        private PendingRequest info;

        public SyncTask(final PendingRequest info) {
            if (null == info) {
                throw new IllegalArgumentException("SyncInfo can not be null");
            }
            this.info = info;
        }

        /**
         * A request whose retry count has reached 2 is neither enqueued nor sent.
         */
        public boolean isRetryLimitReached() {
            return this.info.getRetry() >= 2;
        }

        public void run() {
            // A task at the limit is reported as an UNKNOWN failure, which also deletes its row,
            // without any network call.
            if (isRetryLimitReached()) {
                onFailure("" + Constants.Status.UNKNOWN.code, "unknown error");
                return;
            }

            final String url = this.info.getOperation();
            final Request.Builder request = Request.request(url);

            // This "p" value matches the cast that onSuccess uses to decode the reply payload.
            request.header("dt", "p");
            request.payload(this.info.getPayload());

            final Request forward = request.build();
            forward.setHeaders(this.info.getHeaders());
            forward.setTimeout(this.info.getTimeout());

            // A new message id is made on every run, so a retried request goes out under a new id;
            // the same id tags the request and reply log lines.
            final MessageID newMid = MessageID.newMid();
            forward.setMessageID(newMid);

            Log.v("SyncTaskExecutor", "run task " + newMid.getId());
            LWP.ask(forward, new Reply<Response>() {

                @Override
                public void on(final Response response) {
                    // This cast comes from the response's own dt header and is used only to decode
                    // the error body below.
                    final Cast cast = CastFactory.getCast(response.header("dt"));

                    try {
                        final Constants.Status status = response.status();
                        final byte[] bytes = response.payload();
                        Log.v("SyncTaskExecutor", "task response " + newMid.getId() + " " + status.code);

                        // OK deletes the row and reports success. INTERNAL_SERVER_ERROR reports
                        // the decoded error code and reason. A timeout or broken network keeps the
                        // row while increaseRetry() stays under 2. Any other status fails, with
                        // the body read as UTF-8 text.
                        if (Constants.Status.OK == status) {
                            onSuccess(bytes);
                        } else if (Constants.Status.INTERNAL_SERVER_ERROR == status) {
                            final ResultError error = (ResultError) cast.cast(bytes, ResultError.class);
                            if (null != error) {
                                onFailure(error.code, error.reason);
                            } else {
                                onFailure("" + Constants.Status.UNKNOWN.code, "unknown error");
                            }
                        } else if (((Constants.Status.REQUEST_TIMEOUT == status)
                                || (Constants.Status.NETWORK_BROKEN == status))
                                && (info.increaseRetry() < 2)) {
                            // keep the record for a later retry
                            Log.w("SyncTaskExecutor", "task timeout " + info.getRetry());
                            // Only the retry count is saved, and the task is not put back in the
                            // memory queue; the row is picked up again when the queue empties and
                            // rows are reloaded from the database.
                            SyncStore.update(info);
                        } else {
                            onFailure("" + status.code,
                                    null != bytes ? new String(bytes, "utf-8") : "");
                        }
                    } catch (final Exception e) {
                        // Any exception thrown in the branches above, including from decoding or
                        // from onSuccess, is reported as an UNKNOWN failure.
                        onFailure("" + Constants.Status.UNKNOWN.code, "unknown error");
                    } finally {
                        // Runs after every reply outcome so the chain moves on; it schedules
                        // nothing unless the status is still RUNNING.
                        getInstance().scheduleNext();
                    }
                }
            });
        }

        /**
         * Deletes the row before notifying, then rebuilds the call arguments from the payload
         * using the listener's parameter types. The body is decoded only when present and when the
         * listener expects a non-Void result; otherwise mData stays unset.
         */
        protected void onSuccess(final byte[] responseData) throws Exception {
            SyncStore.delete(this.info);
            final SyncListener<Object> listener =
                    listeners.get(this.info.getOperation());
            if (null != listener) {
                final Object[] args = SyncUtils.castArgs(this.info.getPayload(), listener.getParamsType());
                final Cast cast = CastFactory.getCast("p");

                final SyncResult<Object> result = new SyncResult<Object>();
                result.mSuccess = true;
                result.args = args;
                if ((null != responseData) && (listener.getResultType() != Void.class)) {
                    result.mData = cast.cast(responseData, listener.getResultType());
                }
                result.mExtras = this.info.mExtras;
                listener.onResult(result);
            }
        }

        /**
         * Also deletes the row, so a failure is final; the listener gets the code and reason along
         * with the rebuilt arguments and extras.
         */
        protected void onFailure(final String code, final String reason) {
            Log.v("SyncTaskExecutor", "task failed " + code + " " + reason);
            SyncStore.delete(this.info);
            final SyncListener<Object> listener =
                    listeners.get(this.info.getOperation());
            if (null != listener) {
                final Object[] args = SyncUtils.castArgs(this.info.getPayload(), listener.getParamsType());
                final SyncResult<Object> result = new SyncResult<Object>();
                result.mSuccess = false;
                result.args = args;
                result.mErrorCode = code;
                result.mErrorDesc = reason;
                result.mExtras = this.info.mExtras;
                listener.onResult(result);
            }
        }
    }


    /**
     * One listener per operation string, shared by all tasks and looked up when a reply arrives.
     */
    private static final ConcurrentMap<String, SyncListener<Object>> listeners =
            new ConcurrentHashMap<String, SyncListener<Object>>();
    /**
     * Holds tasks whose rows are already stored; stop clears it but keeps the rows, so the next
     * start reloads them.
     */
    static final BlockingQueue<SyncTask> taskQueue =
            new LinkedBlockingQueue<SyncTask>();
    /**
     * Volatile because it is also read on executor and reply threads.
     */
    static volatile TaskStatus status = TaskStatus.STOPPED;

    /**
     * True from the moment scheduleNext posts work until the chain ends; guarded by this.
     */
    private boolean active;

    private SyncDispatcher() {
    }

    public static SyncDispatcher getInstance() {
        return InstanceHolder.INSTANCE;
    }


    /**
     * Returns true only when the task is non-null, under the retry limit and inserted with a
     * positive row id. Queuing does not start processing; start or resume must be called.
     */
    public boolean enqueue(final SyncTask task) {
        Log.v("SyncTaskExecutor", "enqueue task");

        boolean result = false;

        if ((null != task) && !task.isRetryLimitReached()) {
            synchronized (taskQueue) {
                if (SyncStore.insert(task.info) > 0) {
                    taskQueue.offer(task);
                    result = true;
                } else {
                    Log.v("SyncTaskExecutor", "enqueue task failed");
                }
            }
        } else {
            Log.w("SyncTaskExecutor", "task is invalid");
        }

        return result;
    }

    public void start() {
        Log.v("SyncTaskExecutor", "start task");

        synchronized (this) {
            // Calling start while PAUSED only logs; resume is the way out of that state.
            if (status == TaskStatus.STOPPED && !ConnectionManager.getInstance().isConnected()) {
                // without a connection it waits for the resume that the connection brings
                status = TaskStatus.PAUSED;
            } else if (status == TaskStatus.STOPPED) {
                status = TaskStatus.RUNNING;
                if (!active) {
                    scheduleNext();
                }
            } else {
                Log.d("SyncTaskExecutor", "task status " + status.name());
            }
        }
    }

    public void stop() {
        Log.v("SyncTaskExecutor", "stop task");

        synchronized (this) {
            status = TaskStatus.STOPPED;
            taskQueue.clear();
            active = false;
        }
    }

    /**
     * Only RUNNING becomes PAUSED. The task already in flight still finishes, and its reply's call
     * to scheduleNext then sees PAUSED and ends the chain.
     */
    public void pause() {
        Log.v("SyncTaskExecutor", "pause task");

        synchronized (this) {
            if (status == TaskStatus.RUNNING) {
                status = TaskStatus.PAUSED;
            }
        }
    }

    public void resume() {
        Log.v("SyncTaskExecutor", "resume task");

        synchronized (this) {
            // Has no effect unless the status is PAUSED.
            if (status != TaskStatus.PAUSED) {
                return;
            }
            status = TaskStatus.RUNNING;
            if (!active) {
                scheduleNext();
            }
        }
    }

    /**
     * Posts one unit of work to the executor: poll the memory queue, refill it from the database
     * when empty, then run the task.
     */
    private void scheduleNext() {
        Log.v("SyncTaskExecutor", "next task");

        synchronized (this) {
            if (status != TaskStatus.RUNNING) {
                Log.i("SyncTaskExecutor", "task not running & quit");
                active = false;
                return;
            }
            active = true;
        }

        ConnectionManager.getInstance().getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                SyncTask task;
                synchronized (taskQueue) {
                    task = taskQueue.poll();
                    if (null == task) {
                        // Reloads at most 100 rows, oldest first; when nothing is left the dispatcher
                        // stops, so new work needs start again.
                        final List<PendingRequest> infoList = SyncStore.query(100);

                        if ((null == infoList) || infoList.isEmpty()) {
                            Log.i("SyncTaskExecutor", "no more task");
                            stop();
                            return;
                        }

                        for (final PendingRequest info : infoList) {
                            if (null != info) {
                                taskQueue.offer(new SyncTask(info));
                            }
                        }

                        // Checked again because a reloaded list could hold only null entries.
                        task = taskQueue.poll();
                        if (null == task) {
                            Log.i("SyncTaskExecutor", "no more task");
                            stop();
                            return;
                        }
                    }
                }

                task.run();
            }
        });
    }

    /**
     * An empty operation or a null listener is ignored; a second listener for the same operation
     * replaces the first.
     */
    public void registerListener(final String operation, final SyncListener<Object> listener) {
        if (!TextUtils.isEmpty(operation) && (listener != null)) {
            listeners.put(operation, listener);
        }
    }

    /**
     * The holder class creates the single instance when getInstance is first called.
     */
    static class InstanceHolder {
        static SyncDispatcher INSTANCE = new SyncDispatcher();
    }
}
