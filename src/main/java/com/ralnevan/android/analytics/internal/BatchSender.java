/*
 * Buffers outgoing analytics lines and forwards them to a destination channel in batches, either
 * when the buffer reaches 32768 characters or when a Timer fires. The timer delay doubles with
 * each scheduling, from 1 second up to a 60-second cap, and resets to 1 second after a send that
 * the server acknowledges with success true. Batches whose send fails are saved in RequestStorage
 * under analytics and replayed one record at a time by retryFailedRequests, which runs before each
 * send. Buffer and timer state are guarded by the instance monitor; sendingRequest marks a
 * size-triggered send in flight and is checked both by that trigger and by the timer.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.AsyncHttpResponseHandler;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.util.RequestRecord;
import com.ralnevan.ww.android.network.util.RequestStorage;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A IStringChannel that accumulates strings and sends them at regular intervals
 *
 */
public class BatchSender implements IPersistentStringChannel
{
    public static final String TAG = "BatchSender";

    /**
     * Receives each batch; its isOpen state decides whether timers are scheduled and whether
     * stored batches are retried.
     */
    IStringChannel destination;

    /**
     * Pending lines, each terminated by CRLF; emptied by getAndResetLoad whenever a batch is
     * taken.
     */
    StringBuilder load = new StringBuilder();

    private static final int SEND_INTERVAL = 1000;
    private static final int ONE_MINUTE = 60000;

    private RequestStorage requestStorage;
    private AsyncHttpResponseHandler responseHandler;
    /**
     * True only while a size-triggered batch is in flight; while it is set, the timer skips
     * sending and reschedules instead.
     */
    AtomicBoolean sendingRequest = new AtomicBoolean(false);

    /**
     * Null means no flush is pending; a fresh Timer is created for each schedule and cancelled
     * before the next one.
     */
    Timer bgThread = null;

    /**
     * Current backoff in milliseconds; 0 makes the next _getNextDelay call start over at
     * SEND_INTERVAL.
     */
    long nextSendDelay = 0;

    /**
     * Constructor
     * 
     * @param dest Destination channel receiving the batched messages when bulk sent
     */

    BatchSender(IStringChannel dest, RequestStorage storage, AsyncHttpResponseHandler responseHandler)
    {
        this.destination = dest;
        this.requestStorage = storage;
        this.responseHandler = responseHandler;
        // Schedules the first flush one second out, provided the destination is already open.
        _rescheduleTimer(_getNextDelay());
    }

    public BatchSender(IStringChannel dest, RequestStorage storage)
    {
        this(dest, storage, null);
    }

    synchronized void ensureTimerCanceled()
    {
        if (bgThread != null)
        {
            MLog.d(TAG, "ensureTimerCanceled: Timer canceled.");
            bgThread.cancel();
            bgThread = null;
        }
    }

    synchronized void ensureTimerIsScheduled()
    {
        if (bgThread == null)
        {
            MLog.d(TAG, "ensureTimerIsScheduled: no timer scheduled - reschedule.");
            _rescheduleTimer(_getNextDelay());
        }
        else
        {
            MLog.d(TAG, "ensureTimerIsScheduled:  timer scheduled - nop.");
        }
    }

    private void _rescheduleTimer(long delay)
    {
        MLog.d(TAG, "#### Enter _rescheduleTimer with a delay of[" + delay / 1000 + "] seconds.");

        // Cancelling first keeps at most one pending Timer per sender.
        ensureTimerCanceled();

        // After the destination closes, no further flush is scheduled; startClosing sends whatever
        // is still buffered.
        if (!destination.isOpen())
        {
            MLog.d(TAG, "_rescheduleTimer: Sender is closing. Don't reschedule anymore.");
        }
        else
        {
            MLog.d(TAG, "#### Rescheduling with a delay of[" + delay / 1000 + "] seconds.");
            bgThread = new Timer();

            class BGTimerTask extends TimerTask
            {
                private BatchSender sender = null;

                BGTimerTask(BatchSender bs)
                {
                    sender = bs;
                }

                public void run()
                {
                    // Locks the sender so taking the buffer cannot interleave with send appending
                    // to it.
                    synchronized (sender)
                    {
                        // Clearing bgThread lets the next send call schedule a new flush with a
                        // longer delay.
                        sender.ensureTimerCanceled();

                        MLog.d(TAG, "#### Sending:" + sender.load);

                        // With an empty buffer nothing is sent, and no timer remains until the
                        // next send call schedules one.
                        if (sender.load.length() > 0)
                        {
                            if (!sendingRequest.get())
                            {
                                // Timer sends pass a no-op handler and leave sendingRequest unset;
                                // the next flush is scheduled by the response callbacks in
                                // sendRequests.
                                sender.sendRequests(getAndResetLoad(), true, new AsyncHttpResponseHandler()
                                {

                                }); 
                            }
                            else
                            {
                                MLog.i(TAG, "#### Can't send events, because we are sending. Try again later.");
                                sender.ensureTimerIsScheduled();
                            }
                        }
                    }
                }
            }

            bgThread.schedule(new BGTimerTask(this), delay);
        }
    }

    /** 
     * Calculates the next delay by doubling the current one, up to a maximum of the predefined seconds. 
     */
    private long _getNextDelay()
    {
        // Successive calls return 1000, 2000, 4000, 8000, 16000 and 32000; the next doubling to
        // 64000 is capped to 60000, and the delay stays 60000 after that.
        if (nextSendDelay == 0)
        {
            nextSendDelay = SEND_INTERVAL;
        }
        else
        {
            nextSendDelay *= 2;
            if (nextSendDelay > ONE_MINUTE)
            {
                nextSendDelay = ONE_MINUTE;
            }
        }

        return nextSendDelay;
    }

    /* (non-Javadoc)
     * @see com.ralnevan.android.analytics.internal.IStringChannel#startClosing()
     */
    @Override
    public synchronized void startClosing() throws Exception
    {
        // Flushes whatever is buffered before the destination closes; a failed send stores the
        // batch.
        if (load.length() > 0)
        {
            sendRequests(getAndResetLoad(), true, new AsyncHttpResponseHandler()
            {

            }); 
        }

        MLog.d(TAG, "startClosing: Sender is closing. Don't reschedule anymore.");
        ensureTimerCanceled();
        destination.startClosing();
    }

    /* (non-Javadoc)
     * @see com.ralnevan.android.analytics.internal.IStringChannel#waitUntilClosed(long)
     */
    @Override
    public boolean waitUntilClosed(long timeOutMillis) throws Exception
    {
        return destination.waitUntilClosed(timeOutMillis);
    }

    /* (non-Javadoc)
     * @see com.ralnevan.android.analytics.internal.IStringChannel#isOpen()
     */
    @Override
    public boolean isOpen()
    {
        return destination.isOpen();
    }

    /* (non-Javadoc)
     * @see com.ralnevan.android.analytics.internal.IStringChannel#send(java.lang.String, com.ralnevan.ww.android.network.AsyncHttpResponseHandler)
     */
    @Override
    public synchronized void send(String message, AsyncHttpResponseHandler responseHandler) throws Exception
    {
        // Each send first tries to replay stored failed batches; a successful replay chains into
        // the next stored one.
        retryFailedRequests();
        load.append(message).append("\r\n");

        // Example: once the buffered lines total 32768 characters or more and no size-triggered
        // send is in flight, the whole buffer goes out at once; otherwise the line waits for the
        // timer.
        if (load.length() >= 32768 && !sendingRequest.get())
        {
            MLog.d(TAG, "Sending batch because we reach max size.");
            // Set before sending so that concurrent sends keep buffering; each of the three
            // callbacks clears it.
            sendingRequest.set(true);
            sendRequests(getAndResetLoad(), true, new AsyncHttpResponseHandler()
            {

                @Override
                public void onSuccess(String content)
                {
                    sendingRequest.set(false);
                }

                @Override
                public void onFailure(Throwable error, String content)
                {
                    sendingRequest.set(false);
                }

                @Override
                public void onFinish()
                {
                    sendingRequest.set(false);
                }

            });
        }
        else
        {
            ensureTimerIsScheduled();
        }
    }

    /**
     * Sends one batch and interprets the response: only a JSON body with success true counts as
     * success; anything else reaches handler as onFailure. When storeEventsIfRequestFails is set,
     * transport failures and thrown exceptions append the batch to storage; replays pass false so
     * a replayed record is not stored again.
     */
    void sendRequests(final String content, final boolean storeEventsIfRequestFails, final AsyncHttpResponseHandler handler)
    {
        try
        {
            MLog.d(TAG, "sendRequests:" + content);
            destination.send(content, new AsyncHttpResponseHandler()
            {
                @Override
                public void onStart()
                {
                    MLog.i(TAG, "Start sendRequests...");
                }

                @Override
                public void onSuccess(String strResponse)
                {
                    MLog.i(TAG, strResponse);
                    // Execute post send handler (tests)
                    if (responseHandler != null)
                    {
                        responseHandler.onSuccess(strResponse);
                    }

                    try
                    {
                        // Example: {"success":true} resets the backoff to 1 second;
                        // {"success":false}, a body without success, or a null body falls through
                        // to the BAD_REQUEST failure.
                        if (strResponse != null && new JSONObject(strResponse).optBoolean("success", false))
                        {
                            handler.onSuccess(strResponse);

                            synchronized (BatchSender.this)
                            {
                                // Resetting to 0 makes _getNextDelay return SEND_INTERVAL, so the
                                // next flush is scheduled one second out.
                                nextSendDelay = 0;
                                _rescheduleTimer(_getNextDelay());
                            }
                            return;
                        }
                    }
                    catch (JSONException e)
                    {
                        MLog.e(TAG, "JSON result cannot be parsed", e);
                        // A parse error reports failure here and schedules the next flush, so the
                        // handler sees onFailure once.
                        synchronized (BatchSender.this)
                        {
                            _rescheduleTimer(_getNextDelay());
                        }
                        handler.onFailure(
                                new com.ralnevan.global.android.lang.Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE,
                                        e),
                                strResponse);
                        return;
                    }

                    MLog.e(TAG, "Analytics server did not signal successful reporting. Request:" + content + " Response: " + strResponse);
                    synchronized (BatchSender.this)
                    {
                        _rescheduleTimer(_getNextDelay());
                    }

                    handler.onFailure(new com.ralnevan.global.android.lang.Error(ErrorMap.BAD_REQUEST), strResponse);
                }

                @Override
                public void onFailure(Throwable error, String response)
                {
                    // Logs at most the first 128 characters of the batch.
                    MLog.e(TAG, "Could not send event. Error response content: " + content.substring(0, Math.min(content.length(), 128)), error);

                    if (storeEventsIfRequestFails)
                    {
                        requestStorage.appendToOrInsertRecordPayload("analytics", content, 32768);
                    }

                    synchronized (BatchSender.this)
                    {
                        _rescheduleTimer(_getNextDelay());
                    }

                    handler.onFailure(error, response);

                    // Execute post send handler (tests)
                    if (responseHandler != null)
                    {
                        responseHandler.onFailure(error, response);
                    }
                }

                @Override
                public void onFailure(Throwable error, String response, HttpRequest request)
                {
                    // Delegates so that both failure variants store and reschedule the same way.
                    this.onFailure(error, response);
                }

                @Override
                public void onFinish()
                {
                    MLog.d(TAG, "OnFinish");
                    handler.onFinish();

                    // Execute post send handler (tests)
                    if (responseHandler != null)
                    {
                        responseHandler.onFinish();
                    }
                }
            });
        }
        catch (Exception e)
        {
            MLog.e(TAG, "Exception occurred when sending request", e);
            // A synchronous throw from destination.send is handled like a failed response, except
            // that the timer is not rescheduled.
            if (storeEventsIfRequestFails)
            {
                requestStorage.appendToOrInsertRecordPayload("analytics", content, 32768);
            }
            handler.onFailure(e, null);
        }
    }

    @Override
    public void retryFailedRequests()
    {
        retryFailedRequests(null);
    }

    /**
     * Replays stored records one at a time while holding the storage read lock. Each success
     * deletes its record, releases the lock and recurses to the next record; the first failure
     * releases the lock and stops until a later send. When no records remain, the test handler and
     * retryhandler receive onFinish.
     */
    public void retryFailedRequests(final AsyncHttpResponseHandler retryhandler)
    {
        // If another retry holds the lock, or the destination is closed (it drops a batch without
        // any callback, so the lock would never be released), this call does nothing.
        if (!destination.isOpen() || !requestStorage.tryAcquireReadLock())
        {
            MLog.d(TAG, "retryFailedRequests failed to aquire read lock");
        }
        else
        {
            try
            {
                final RequestRecord request = requestStorage.getRequest();
                if (request == null)
                {
                    MLog.i(TAG, "No requests to resend");
                    requestStorage.releaseReadLock();
                    try
                    {
                        // Execute post send handler (tests)
                        if (responseHandler != null)
                        {
                            responseHandler.onFinish();
                        }
                        if (retryhandler != null)
                        {
                            retryhandler.onFinish();
                        }
                    }
                    catch (Throwable errr)
                    {
                        MLog.e(TAG, "exception in test response handler onFinish ignored! ", errr);
                    }
                }
                else
                {
                    MLog.i(TAG, "Retry sending failed requests.");
                    sendRequests(request.getSerializedPayload(), false, new AsyncHttpResponseHandler()
                    {

                        @Override
                        public void onSuccess(String content)
                        {
                            MLog.i(TAG, "Successfully sent previously failed request [" + content + "]");
                            try
                            {
                                requestStorage.deleteRequest(request.getId());
                            }
                            catch (Exception e)
                            {
                                MLog.e(TAG, "Error deleting request from DB", e);
                            }
                            finally
                            {
                                // Released in finally so that a failed delete still frees the lock
                                // for the recursive call that follows.
                                requestStorage.releaseReadLock();
                            }
                            retryFailedRequests(retryhandler);
                        }

                        @Override
                        public void onFailure(Throwable error, String content)
                        {
                            MLog.e(TAG, "Failed to send previously failed request [" + error.getMessage()
                                    + "] - Content: [" + content + "]");
                            requestStorage.releaseReadLock();
                        }

                        @Override
                        public void onFinish()
                        {
                        }

                    });
                }
            }
            catch (Throwable ee)
            {
                requestStorage.releaseReadLock();
                // Any other throw releases the lock and is rethrown unchecked, so send passes it
                // on to its caller.
                throw new RuntimeException(ee);
            }
        }
    }

    /**
     * Synchronized so the buffer is read and cleared as one step; lines appended afterwards go
     * into the next batch.
     */
    private synchronized String getAndResetLoad()
    {
        String content = load.toString();
        load.setLength(0);
        return content;
    }
}
