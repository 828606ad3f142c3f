/*
 * Loads images from URLs into ImageViews on a pool of four worker threads, with a two-level memory
 * cache: an access-ordered map holding up to 40 bitmaps strongly, whose evicted entries move to
 * soft references. download serves cache hits directly. On a miss it puts a DownloadedDrawable on
 * the view that weakly references a new BitmapDownloaderTask, so a later request for that view can
 * find and cancel it. Workers fetch, decode and cache the bitmap, then post it through the task's
 * Handler to the thread that called execute. Each download call restarts a 60-second timer that
 * empties both caches.
 */
package com.ralnevan.ww.android.network.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.ralnevan.global.android.util.MLog;
import com.ralnevan.global.android.widget.ImageFilter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * 指定URLの画像をダウンロードして取得するUtilityクラスです。
 */
public class ImageDownloader
{
    /**
     * ImageDownloaderクラスに対するデフォルトログタグ
     */
    private static final String LOG_TAG = "ImageDownloader";

    /** ダウンロード失敗時のリトライを行う最大回数 */
    private static final int MAX_DOWNLOAD_RETRIES = 5;

    /** ダウンロードが完了した際に取得したBitmapをImageViewに設定するメッセージ用 */
    private static final int DOWNLOAD_COMPLETE = 0;

    /** ダウンロードに失敗してリトライを行う際のメッセージ用 */
    private static final int DOWNLOAD_RETRY = 1;

    /** 強参照で保持するキャッシュのCapacity */
    private static final int HARD_CACHE_CAPACITY = 40;

    // 最近使用されていない画像を消すまでの時間
    private static final int DELAY_BEFORE_PURGE = 60 * 1000;

    /** 最大同時接続数 */
    private static final int MAX_CONCURRENT_DOWNLOADS = 4;

    /** 参照中(対象)のBitmapを強参照で保持 LRU(Least Recently Used)の方式 */
    private static final HashMap<String, Bitmap> sHardBitmapCache =
        new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY, 0.75f, true)
        {
            private static final long serialVersionUID = -7190622541619388252L;

            // LinkedHashMap calls this after each put; once a put makes the size 41, the least
            // recently accessed entry moves into sSoftBitmapCache and is dropped here, leaving 40.
            @Override
            protected boolean removeEldestEntry(
                java.util.Map.Entry<String, Bitmap> eldest)
            {
                if (size() > HARD_CACHE_CAPACITY)
                {
                    // Entires push-out of hard reference cache are transferred
                    sSoftBitmapCache.put(eldest.getKey(),
                        new SoftReference<Bitmap>(eldest.getValue()));

                    return true;
                }
                else
                {
                    return false;
                }
            }
        };

    /** 低優先度(使用してなさそうな)Bitmapは消す**/
    private static final ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache =
        new ConcurrentHashMap<String, SoftReference<Bitmap>>(
            HARD_CACHE_CAPACITY);

    /** ImageViewにセットするdrawableで下記を管理する */
    static class DownloadedDrawable extends BitmapDrawable
    {
        /**
         * Weak, so the drawable on the view does not by itself keep the task reachable.
         */
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask,
            Bitmap defaultImage)
        {
            super(defaultImage);
            bitmapDownloaderTaskReference =
                new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        /** ダウンロード中のTaskを返却する */
        public BitmapDownloaderTask getBitmapDownloaderTask()
        {
            // Null once the task has been collected, in which case the view counts as having no
            // download.
            return bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * 管理(保持)されているHashMapを始末するハンドラ
     */
    private static final Handler purgeHandler = new Handler();

    /**
     * 管理(保持)されているHashMapを始末するハンドラのRunnable
     */
    private static final Runnable purger = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on the Looper of the thread that loaded this class, because purgeHandler is
            // made in a static initializer with the no-argument Handler constructor.
            clearCache();
        }
    };

    /**
     * 外部からの非同期リクエストを{@link #MAX_CONCURRENT_DOWNLOADS}件まで IO処理専用Threadを切り替えて実行させるスレッドプールのインスタンス
     */
    static ExecutorService downloadThreadpool = null;

    /**
     * ImageViewに渡されたURLの画像をダウンロード(取得)し、Viewに対して描画します。
     */
    public void download(String url, ImageView imageView,
        Bitmap defaultImage, ImageFilter filter)
    {
        // A null cookie means no cookie header is added.
        download(url, imageView, null, defaultImage, filter);
    }

    /**
     * Cookie指定付きダウンロード
     */
    public void download(String url, ImageView imageView, String cookie,
        Bitmap defaultImage, ImageFilter filter)
    {
        // キャッシュ破棄タイマーをリセット
        resetPurgeTimer();

        // キャッシュに該当URLの画像があれば、View一度描画
        Bitmap bitmap = getBitmapFromCache(url);

        // Every call, hit or miss, has already pushed the cache purge back by 60 seconds.
        if (bitmap == null)
        {
            forceDownload(url, imageView, cookie, defaultImage, filter);

        }
        else
        {
            // On a hit, a download still running on this view for a different URL is cancelled so
            // it cannot later replace the cached image; one for the same URL is left running.
            cancelPotentialDownload(url, imageView);

            // 描画しようとしているImageViewに該当Url以外のタスクない場合可視化 （キャッシュ時はインディケータ表示しない）
            if (filter != null)
            {
                // The filter runs on each display; both caches keep the unfiltered bitmap.
                bitmap = filter.apply(bitmap);
            }

            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * キャッシュにない場合画像取得処理のscheduler メインスレッドから呼び出されるこの関数は画像準備をするだけで
     * ダウンロード処理に関してはスレッドプールが担当する
     */
    private void forceDownload(String url, ImageView imageView,
        String cookie, Bitmap defaultImage, ImageFilter filter)
    {
        // A null URL clears the view and starts nothing.
        if (url == null)
        {
            MLog.e(LOG_TAG, "Url is null!");
            imageView.setImageDrawable(null);

            return;
        }

        // The DownloadedDrawable is set before execute, so a second request for this view made
        // before the download ends finds the task. If a task for the same URL is already attached,
        // nothing new starts.
        if (cancelPotentialDownload(url, imageView))
        {
            BitmapDownloaderTask task =
                new BitmapDownloaderTask(imageView, filter);
            DownloadedDrawable downloadedDrawable =
                new DownloadedDrawable(task, defaultImage);
            imageView.setImageDrawable(downloadedDrawable);
            task.execute(url, cookie);
        }
    }

    /** 管理しているBitmapのhashmapをクリア */
    public static void clearCache()
    {
        // The hard map is a plain LinkedHashMap also written by worker threads, so each access
        // locks it; the soft map is concurrent and takes no lock.
        synchronized (sHardBitmapCache)
        {
            sHardBitmapCache.clear();
        }
        sSoftBitmapCache.clear();
    }

    /** Timerのリセット delayed messageをスケジュール */
    private void resetPurgeTimer()
    {
        // Removing first leaves at most one pending purge, so the caches empty 60 seconds after
        // the latest download call.
        purgeHandler.removeCallbacks(purger);
        purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
    }

    /**
     * 現在ダウンロード中のタスクを始末する(ダウンロード中止)
     */
    private static boolean cancelPotentialDownload(String url, ImageView imageView)
    {
        // Returns true when the caller should start a download: the view has no task, or its task
        // was for another URL and is now cancelled. For example, a view loading "a" that is asked
        // for "b" cancels and returns true; asked for "a" again, it returns false.
        BitmapDownloaderTask bitmapDownloaderTask =
            getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null)
        {
            String bitmapUrl = bitmapDownloaderTask.url;

            if ((bitmapUrl == null) || (!bitmapUrl.equals(url)))
            {
                bitmapDownloaderTask.cancel();
            }
            else
            {
                // The same URL is already being downloaded.
                // 同じURLが源ImageViewに対して既にダウンロードされていました。
                return false;
            }
        }

        return true;
    }

    /**
     * ダウンロード中のTaskを返却する
     * 
     * @param imageView
     *            ダウンロード中のView
     * @return ダウンロード中のImageViewに宛てられたタスク
     */
    private static BitmapDownloaderTask getBitmapDownloaderTask(
        ImageView imageView)
    {
        // Null for a null view, a drawable not set by forceDownload, or a task already collected.
        if (imageView != null)
        {
            Drawable drawable = imageView.getDrawable();

            if (drawable instanceof DownloadedDrawable)
            {
                DownloadedDrawable downloadedDrawable =
                    (DownloadedDrawable) drawable;

                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }

        return null;
    }

    /**
     * Bitmapキャッシュ機構 管理しているBitmapHashMapから、URLがMatchするものを返却する。 呼び出しもとでnullチェックが必須
     */
    private Bitmap getBitmapFromCache(String url)
    {
        // 参照中(対象)のものからまず検索
        synchronized (sHardBitmapCache)
        {
            final Bitmap bitmap = sHardBitmapCache.get(url);

            if (bitmap != null)
            {
                // 該当 url の最新を保持
                sHardBitmapCache.remove(url);
                sHardBitmapCache.put(url, bitmap);

                return bitmap;
            }
        }

        // 低優先度のものから検索
        final SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(url);

        // A soft-reference hit is returned without being moved back into the hard cache.
        if (bitmapReference != null)
        {
            final Bitmap bitmap = bitmapReference.get();

            // The referent is null once the collector has cleared it; the stale entry is then
            // removed.
            if (bitmap != null)
            {
                // 管理しているリストから、かつ現在メモリにあるならそのまま返す
                return bitmap;
            }
            else
            {
                // なければSoft参照のリストから除去
                sSoftBitmapCache.remove(url);
            }
        }

        return null;
    }

    /**
     * タスクを実際に担うthreadクラス。 forceDownloadからbitmapDownloaderTaskとして生成される。
     */
    class BitmapDownloaderTask implements Runnable
    {
        /**
         * URL given to execute; it stays the cache key and the retry URL even when download
         * follows a redirect to another URL.
         */
        private String url;

        /**
         * Request Object Used for this download
         */
        HttpGet getRequest;

        /**
         * Written by cancel on the caller's thread and read by the worker, hence volatile.
         */
        volatile boolean cancelled;

        private String cookie;

        /**
         * Replaced by each execute and bound to the Looper of the thread that called it.
         */
        private Handler handler = null;

        Future<?> task;

        private final WeakReference<ImageView> imageViewReference;

        private final ImageFilter filter;

        /**
         * Counts retries across every attempt of this task and is never reset.
         */
        int retries = 0;


        public BitmapDownloaderTask(ImageView imageView, ImageFilter imageFilter)
        {
            this.getRequest = null;
            this.cancelled = false;
            this.cookie = null;
            this.task = null;

            imageViewReference = new WeakReference<ImageView>(imageView);
            this.filter = imageFilter;
        }

        /**
         * スレッドプールに登録して非同期でダウンロードを開始する
         */
        public void execute(final String url, final String cookie)
        {
            // One static pool shared by all downloader instances, made by the first execute.
            if (downloadThreadpool == null)
            {
                downloadThreadpool = Executors.newFixedThreadPool(MAX_CONCURRENT_DOWNLOADS);
            }

            // 完了とリトライのためのハンドラ
            handler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    // msg.arg1 picks the action; this task sends both kinds only to its own
                    // handler.
                    switch (msg.arg1)
                    {
                        case DOWNLOAD_COMPLETE:
                            setImageViewBitmap((Bitmap) msg.obj);

                            break;

                        // retries++ < 5 passes for counts 0 to 4, so there are at most five
                        // re-executions; a later retry message does nothing and the view keeps its
                        // default image.
                        case DOWNLOAD_RETRY:

                            // まだリトライ
                            if (retries++ < MAX_DOWNLOAD_RETRIES)
                            {
                                execute(BitmapDownloaderTask.this.url, BitmapDownloaderTask.this.cookie);
                            }

                            break;
                    }
                }
            };

            // 非同期処理
            this.cookie = cookie;
            // url and cookie are set before submit, whose hand-off makes them visible to the
            // worker thread.
            this.url = url;
            task = downloadThreadpool.submit(this);
        }

        /**
         * スレッド生成
         */
        public void run()
        {
            // Runs on a pool thread.
            download(url);
        }

        /**
         * URLからのダウンロードを行う コールバックとして、Handlerからの一連 setImageViewBitmapの流れであるため
         * ここではSetImageViewを行わない
         */
        void download(String url)
        {
            // A fresh client for each attempt, shut down in the finally below.
            final DefaultHttpClient client = new DefaultHttpClient();
            this.getRequest = new HttpGet(url);

            if (cookie != null)
            {
                // The cookie goes only to the host it was given for, also after a redirect.
                final String cookieHost = Uri.parse(this.url).getHost();
                // cookieHost comes from this.url, not the url parameter, so a nested call for a
                // redirect still compares against the first host; each request is checked by the
                // target host in its context, ignoring case.
                client.addRequestInterceptor(new HttpRequestInterceptor()
                {
                    public void process(HttpRequest request, HttpContext context)
                    {
                        HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                        if (target.getHostName().equalsIgnoreCase(cookieHost))
                        {
                            request.setHeader("cookie", cookie);
                        }
                    }
                });
            }

            try
            {
                final HttpResponse response = client.execute(getRequest);
                final int statusCode =
                    response.getStatusLine().getStatusCode();

                // リダイレクト先のBitmapを取りに行く
                if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
                {
                    final String warnString = "Redirected url: ";
                    MLog.w(LOG_TAG,
                        warnString + response.getHeaders("Location")[0].getValue());
                    // A 302 is followed by a nested call with the first Location header on this
                    // same task; once it returns, this call sees a status other than 200 and
                    // returns.
                    download(response.getHeaders("Location")[0].getValue());
                }

                // Any other status ends the attempt with no retry and no result.
                if (statusCode != HttpStatus.SC_OK)
                {
                    final String errString = "Error ";
                    final String wrString = " while retrieving bitmap from ";
                    MLog.w(LOG_TAG, errString + statusCode + wrString
                        + url);

                    return;
                }

                // キャンセルされてたら返す
                if (cancelled)
                {
                    MLog.d(LOG_TAG, "Request cancelled");

                    return;
                }

                // cancelled is checked here, after the status has arrived and before the body is
                // read.
                final HttpEntity entity = response.getEntity();

                if (entity != null)
                {
                    InputStream inputStream = null;
                    Bitmap bmp = null;

                    try
                    {

                        inputStream = entity.getContent();
                        // decodeStream gives null for data it cannot decode; onPostExecute turns
                        // that into a retry.
                        bmp = BitmapFactory.decodeStream(inputStream);
                    }
                    catch (IOException e)
                    {
                        final String eString = "Couldn't get entity content";
                        MLog.e(LOG_TAG, eString, e);
                        // Failed reads trigger a single retry here; onPostExecute is skipped.
                        retry();
                        return;
                    }
                    finally
                    {
                        if (inputStream != null)
                        {
                            // Also runs on the retry path, so the stream is closed and the entity
                            // consumed before download returns.
                            inputStream.close();
                        }

                        entity.consumeContent();
                    }

                    // Called on the pool thread, which is why onPostExecute hands the bitmap to
                    // the Handler instead of touching the view.
                    onPostExecute(bmp);
                }
            }
            catch (IOException e)
            {
                final String eString = "I/O error while retrieving bitmap from ";
                MLog.w(LOG_TAG, eString + url);

                // A cancelled task gets no retry.
                if (!cancelled)
                {
                    getRequest.abort();
                    retry();
                }
            }
            finally
            {
                // Each nested redirect call shuts down its own client the same way.
                client.getConnectionManager().shutdown();
            }
        }

        /**
         * ダウンロードが完了後の処理 捨てる捨てない(キャンセル)、 再度ダウンロード、ImageViewへのセット処理する分岐
         */
        protected void onPostExecute(Bitmap bitmap)
        {
            // A cancelled task recycles the decoded bitmap and caches nothing.
            if (isCancelled())
            {
                if (bitmap != null)
                {
                    bitmap.recycle();
                }

                return;
            }

            // ダウンロード結果がnullか、結果が不正な場合
            if (bitmap == null)
            {
                retry();
                return;
            }

            // 参照中(対象)のものを強参照
            synchronized (sHardBitmapCache)
            {
                // Cached unfiltered under the URL given to execute, before the view check, so a
                // later request hits the cache even if this view has moved on.
                sHardBitmapCache.put(url, bitmap);

            }
            if (imageViewReference != null)
            {
                ImageView imageView = imageViewReference.get();
                BitmapDownloaderTask bitmapDownloaderTask =
                    getBitmapDownloaderTask(imageView);

                // The bitmap is posted only if the view still exists and its drawable still points
                // at this task; a view reused for another URL only gains the cache entry.
                if (this == bitmapDownloaderTask)
                {
                    if (filter != null)
                    {
                        bitmap = filter.apply(bitmap);
                    }

                    // The filtered bitmap goes to the Handler's thread, which passes it to
                    // setImageViewBitmap.
                    Message msg = new Message();
                    msg.arg1 = DOWNLOAD_COMPLETE;
                    msg.obj = bitmap;
                    handler.sendMessage(msg);
                }
            }
        }

        /**
         * Setting Bitmaps of ImageView
         */
        private void setImageViewBitmap(Bitmap bmp)
        {
            // Runs on the Handler's thread, the one that called execute.
            if (bmp == null)
            {
                final String warnStr =
                    "Bitmap was null when assigning - retrying";
                MLog.w(LOG_TAG, warnStr);
                retry();
            }
            else if (imageViewReference != null)
            {
                ImageView imageView = imageViewReference.get();

                if (imageView == null)
                {
                    final String warnStr = "View is null";
                    MLog.w(LOG_TAG, warnStr);

                    return;
                }

                imageView.setImageBitmap(bmp);
            }
        }

        /* タスクのキャンセル */
        public synchronized void cancel()
        {
            // The abort runs on a new thread, so cancel returns without waiting for it.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getRequest != null)
                    {
                        getRequest.abort();
                    }
                }
            }).start();

            // false means a download already running is not interrupted, only one not yet started
            // is dropped; the cancelled flag then stops a running one from using its result.
            task.cancel(false);

            cancelled = true;
        }

        private boolean isCancelled()
        {
            return cancelled;
        }

        /* ダウンロードのリトライ */
        private void retry()
        {
            // Posts a retry message; the Handler's thread then calls execute again with the same
            // url and cookie, counted against the limit of five. It is called from the worker
            // thread, and Handler.sendMessage accepts calls from any thread.
            final String retStr = "Trying again";
            MLog.w(LOG_TAG, retStr);

            // 再取得
            Message msg = new Message();
            msg.arg1 = DOWNLOAD_RETRY;
            handler.sendMessage(msg);
        }
    }
}
