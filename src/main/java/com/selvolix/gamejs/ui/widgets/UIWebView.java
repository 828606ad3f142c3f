/*
 * Wraps the platform WebView as a game UI widget with JavaScript enabled, touch and scroll gating,
 * and file downloads. Downloads are queued with the system DownloadManager under a name not yet
 * used in the public Downloads folder. Where direct view alpha is not used, transparency is
 * emulated by drawing through an alpha layer. The chrome client takes over the activity for
 * full-screen video, lets the orientation listener rotate the screen while it plays, and restores
 * the page when playback completes. The constructor casts its context to an Activity, so it must
 * be given one.
 */
package com.selvolix.gamejs.ui.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.selvolix.gamejs.Log;
import com.selvolix.gamejs.NgJNI;
import com.selvolix.gamejs.R;
import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.ui.Commands;

import java.io.File;
import java.util.List;

public class UIWebView extends WebView implements DownloadListener, Touchable 
{
    private static final String TAG = "UIWebView";

    /**
     * Installed as the chrome client in the constructor; it also receives video completion events.
     */
    protected WebChromeClient mWebChromeClient;
    /**
     * When false, drag events are dropped in dispatchTouchEvent and both scroll bars are hidden.
     */
    protected boolean mScrollable = true;

    protected Commands mJSContext;
    protected Context mContext;
    protected Activity mActivity;
    protected VideoOrientation mVideoOrientation;

    /**
     * Holds the clamped 0..1 alpha only on the emulated path, where getCustomAlpha returns it.
     */
    protected float mCustomAlpha = 1.0f;
    /**
     * Level from 0 to 255 read by draw: 255 draws normally, 0 skips drawing, anything between
     * draws through an alpha layer.
     */
    private int mAlpha = 255;
    
    // Direct Alpha calls implemented in HoneyComb+ (except Jelly Bean 4.1)
    private static boolean sDirectAlphaSupport = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN;
    
    /**
     * Guards setLayerType, which exists only from Honeycomb on.
     */
    static boolean sCheckHWAccel = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
    
    public boolean isScrollable()
    {
        return mScrollable;
    }
    
    /**
     * When false, dispatchTouchEvent rejects every touch event.
     */
    private boolean mTouchable = true;
    

    @SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public UIWebView(Context context) {
        super(context);
        
        mContext = context;
        // The activity is needed later to swap content for video and to request screen
        // orientations.
        mActivity = (Activity)mContext;

        setVerticalScrollbarOverlay(true);
        setHorizontalScrollbarOverlay(true);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setNeedInitialFocus(false);

        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(true);
        setDownloadListener(this);
        // Starts in software layer mode on Honeycomb and later; older levels are left unchanged.
        setHardwareAcceralationEnabled(false);
        
        mVideoOrientation = new VideoOrientation(mActivity);
        mWebChromeClient = new UIWebChromeClient();
        setWebChromeClient(mWebChromeClient);


        // Taking focus on press and release lets the page receive focus-dependent input. Returning
        // false leaves the event to the WebView's own handling.
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent ev) {

                switch (ev.getAction()) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:

                    if (!view.hasFocus()) {
                        view.requestFocus();
                    }

                    break;
                }

                return false;
            }
        });
    }
    
    public void setScrollable(boolean scrollable)
    {
        mScrollable = scrollable;
        setVerticalScrollBarEnabled(scrollable);
        setHorizontalScrollBarEnabled(scrollable);
    }
    
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
        // Press and release still pass when scrolling is off, so taps work but drags do not
        // scroll.
        if (!mTouchable || (!mScrollable && ev.getAction() == MotionEvent.ACTION_MOVE))
        {
            return false;
        }
        
        return super.dispatchTouchEvent(ev);
    }


    /* (non-Javadoc)
	 * @see com.selvolix.gamejs.ui.widgets.Touchable#setTouchable(boolean)
	 */
    @Override
	public void setTouchable(boolean canTouch)
    {
    	mTouchable = canTouch;
    }


    /* (non-Javadoc)
	 * @see com.selvolix.gamejs.ui.widgets.Touchable#track(boolean)
	 */
    @Override
	public void track(boolean track)
    {
    	
    }
    
    
	/**
	 * Passing true selects LAYER_TYPE_NONE (default rendering) and false a software layer. The
	 * drawing cache is then dropped so no bitmap from the previous mode is reused. Below Honeycomb
	 * the call does nothing.
	 */
	public void setHardwareAcceralationEnabled(boolean enabled){
		if (sCheckHWAccel){
			if (enabled){
				this.setLayerType(View.LAYER_TYPE_NONE, null);    	
			}else{
				this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);   
			}
			this.destroyDrawingCache();
		}
	}
    
    
    /**
     * Derives the next candidate name for a download that would clash with an existing file.
     * onDownloadStart calls it repeatedly until a free name is found.
     */
    private String getNewFileName(String fileName)
    {
        String delim = " - ";
        // Fallback name when no usable counter is found: "game.apk" becomes "game - 1.apk" and
        // "manual.pdf" "manual - 1.pdf"; the extension is the text from the last ".", if any.
        int extIndex = fileName.lastIndexOf('.') < 0 ? fileName.length() : fileName.lastIndexOf('.');
        String ext = fileName.substring(extIndex);
        String firstRedown = fileName.substring(0, extIndex) + delim + "1" + ext;
        
        try
        {
            // Names without " - " go straight to the fallback at the end.
            if (fileName.contains(delim))
            {
                int delIndex = fileName.lastIndexOf(delim);
                
                // Everything from the last " - " to the end of the name is swapped for the new
                // suffix.
                String replaceTarget = fileName.substring(delIndex,
                        fileName.length());
                
                try
                {
                    // The counter is the text between the last " - " and the extension, so "game
                    // - 3.apk" yields 3 and returns "game - 4.apk". If the text there is not a
                    // number, "x - beta.apk" gets the fallback "x - beta - 1.apk".
                    int num = Integer.parseInt(fileName.substring(delIndex
                            + delim.length(), extIndex));
                    
                    num++;
                    
                    // The tail " - 3.apk" is replaced by " - 4.apk", giving "game - 4.apk".
                    return fileName.replace(replaceTarget, delim + num + ext);
                }
                catch (NumberFormatException nfe)
                {
                    return firstRedown;
                }
                
            }
        }
        catch (Exception e)
        {
            return firstRedown;
        }
        
        return firstRedown;
    }
    
    /**
     * Shows a wait toast, then on Gingerbread and later enqueues the URL with DownloadManager and
     * opens the system downloads list. On older levels it hands the URL to whatever activity views
     * it. Any failure after the toast is only logged.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype, long contentLength)
    {
        Log.d(TAG + "Test", "onDownloadStart"); 
        
        try
        {
            Toast.makeText(mContext, R.string.downloading_wait_msg, Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG + "Test", "Exception in download toast : " + e.getMessage());
        }
        
        try
        {
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
	        {
	            Log.d(TAG + "Test", "url : " + url + " agent:" + userAgent
	                    + " contentDisposition:" + contentDisposition
	                    + " mimetype:" + mimetype);
	            
	            List<String> pathSegments = Uri.parse(url).getPathSegments();
	            
	            DownloadManager manager = (DownloadManager) mContext
	                    .getSystemService(Context.DOWNLOAD_SERVICE);
	            
	            DownloadManager.Request req = new DownloadManager.Request(
	                    Uri.parse(url));
	        	
	            // The file name is the last path segment. A URL with no path segments makes
	            // get(-1) throw, and the outer catch only logs it.
	            String fileName = pathSegments.get(pathSegments.size() - 1);
	            File path = Environment
	                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	
	            if (!path.exists())
	            {
	                path.mkdirs();
	            }
	            
	            File candidate = new File(path, fileName);
	                        
	            // Keeps renaming until no file in Downloads has the name.
	            while (candidate.exists())
	            {
	                // With "game.apk" and "game - 1.apk" both present, this goes "game.apk" to
	                // "game - 1.apk" to "game - 2.apk".
	                fileName = getNewFileName(fileName);
	                candidate = new File(path, fileName);
	            }
	            // The chosen name is relative to the public Downloads folder checked above.
	            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
	                    fileName);
	            
	            req.setMimeType(mimetype);
	            req.setVisibleInDownloadsUi(true);
	            req.setShowRunningNotification(true);
	            req.setDescription(downloadDescription);
	            
	            manager.enqueue(req);
	
	            // Opening the downloads list lets the user follow the queued download.
	            GameJSActivity.getActivity().startActivity(
	                    new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
	        }
	        else
	        {
	            Log.d(TAG + "Test", url + " " + userAgent + " " + contentDisposition + " " + mimetype);
	            Uri uri = Uri.parse(url);
	            // Before Gingerbread there is no DownloadManager, so the URL is opened with
	            // ACTION_VIEW instead.
	            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	            mContext.startActivity(intent);
	        }
        }
        catch(Exception e)
        {
            Log.d(TAG + "Test", "Exception while download : " + e.getMessage());
        }
    }
    
    /**
     * Description attached to every download request in onDownloadStart.
     */
    protected static final String downloadDescription = "com.selvolix.gamehubmobage";

    public void setJSContext(Commands JSContext) {
        mJSContext = JSContext;
    }

    /**
     * Loads a document given relative to the sandbox root.
     */
    public void loadDocument(String relPath) throws Exception {
        // check for sandbox path
        if (GameJSActivity.getSandboxRoot().length() == 0) {
            throw new Exception("UIWebView cannot get Sandbox Root");
        }

        String sandBoxURL = GameJSActivity.getSandboxRoot();
        String url = sandBoxURL + "/" + relPath;
        NgJNI.getPath(url);
        loadUrl("file://"+url);
    }

    /**
     * Values are clamped, so 1.4 becomes 1.0 and -0.2 becomes 0.0. On the emulated path, 0.5
     * becomes (int) 127.5 = 127, and onSetAlpha stores it for draw.
     */
    @SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setCustomAlpha(float alpha )
    {
        // clamp
        alpha = Math.min( 1.0f, Math.max( 0.0f, alpha ) );
        
        if( sDirectAlphaSupport )
        {
            setAlpha( alpha );
        }
        else
        {
            mCustomAlpha = alpha;

            int iAlpha = (int)(255.0f * alpha);
            
            onSetAlpha( iAlpha );
        }
    }
    
    /**
     * Mirrors setCustomAlpha: the view's own alpha when direct alpha is used, otherwise the stored
     * value.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public float getCustomAlpha()
    {
        if( sDirectAlphaSupport )
        {
            return getAlpha();
        }
        
        return mCustomAlpha;
    }
    
    /**
     * Records the level for draw and invalidates so the next frame uses it. Calls from the
     * framework's own alpha handling update mAlpha the same way.
     */
    @Override
    public boolean onSetAlpha( int alpha )
    {
        mAlpha = alpha;   
        invalidate();
        return super.onSetAlpha( alpha );
    }
       
    @Override
    public void draw( Canvas canvas )
    {
        // to improve performance, check mAlpha
        // call draw directly if 255, or no call if 0
        if( mAlpha != 0 )
        {
            int alphaRestore = 0;
            if( mAlpha != 255 )
            {
               // The layer covers only the current clip bounds. Content drawn into it is
               // composited at mAlpha when restored, so 127 gives about half opacity.
               RectF r = new RectF( canvas.getClipBounds() );
               alphaRestore = canvas.saveLayerAlpha( r, mAlpha, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG );
            }
            
            super.draw( canvas );
            
            // saveLayerAlpha returns the save count to restore. The value stays 0 when no layer
            // was made.
            if( alphaRestore > 0 )
            {
                canvas.restoreToCount( alphaRestore );
            }
        }
    }
    
    /**
     * Logs page console messages and handles full-screen video custom views.
     */
    private class UIWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener {
        protected WebChromeClient.CustomViewCallback mCustomViewCallback;
        protected VideoView mVideoView;
        protected View  mCustomView;
        
        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            Log.d("JSWebViewAdapter.WebChromeClient", message + " -- From line "
                    + lineNumber + " of " + sourceID);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {            

            // The view and callback are kept so onCompletion can remove the view and report it
            // hidden.
            mCustomView = view;
            mCustomViewCallback = callback;

            super.onShowCustomView(view, callback);

            // Only a FrameLayout whose focused child is a VideoView takes over the activity. Other
            // custom views are only recorded.
            if ( view instanceof FrameLayout ){
                FrameLayout frame = (FrameLayout) view;
                if ( frame.getFocusedChild() instanceof VideoView ){
                    // The video frame replaces the whole activity content until playback
                    // completes.
                    mActivity.setContentView(view);
                    mVideoView = (VideoView) frame.getFocusedChild();
                    mVideoView.
                    setOnCompletionListener(this);
                    // Back is consumed while the video has focus, so the video can only be left by
                    // reaching its end.
                    mVideoView.setOnKeyListener(new OnKeyListener()
                    {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event)
                        {
                            boolean caught = false;
                            
                            if( keyCode == KeyEvent.KEYCODE_BACK )
                            {
                                Log.d( TAG, "++++++++++++++++++++++++++++++++++++++++++++Caught back button" );
                                caught = true;
                            }
                            
                            return caught;
                        }
                    } );

                    mVideoView.start();
                    // While the video plays, the screen follows the device's physical orientation.
                    mVideoOrientation.enable();
                }
            }
        }

        /**
         * The orientation listener is disabled first so no rotation is requested after portrait is
         * forced. Playback is stopped and the view removed. The root view is then set back as
         * content, the callback is told the view is gone, and this view is shown again.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            mVideoOrientation.disable();
            mVideoView.stopPlayback();
            mVideoView.setVisibility( View.GONE );
            removeView(mCustomView);
            mActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
            mActivity.setContentView(getRootView());
            mCustomViewCallback.onCustomViewHidden();
            setVisibility(View.VISIBLE);
        }

    }

    /**
     * Maps raw sensor degrees to four screen orientations and asks the activity to rotate when the
     * mapped orientation changes.
     */
    private class VideoOrientation extends OrientationEventListener {
        static final int THRESHOLD = 20;
        static final int THR_PORTRAIT = 0, THR_PORTRAIT_UPSIDEDOWN = 180,
                THR_LANDSCAPE_LEFT = 270, THR_LANDSCAPE_RIGHT = 90;

        /**
         * Starts at 0, portrait, so a first portrait reading requests nothing.
         */
        private int currentOrientation = 0;

        public VideoOrientation(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            int newOrientation = 0;
            // Each band spans about 20 degrees either side of its target. For example, 350 maps to
            // portrait, 265 to 270, 185 to 180, and 95 to 90. Readings in the gaps, such as 130,
            // and unknown readings (-1) keep the current value.
            if ((orientation >= 0 && orientation < THRESHOLD) || orientation > 340) {
                newOrientation = THR_PORTRAIT;
            } else if (orientation > 250 && orientation < 290) {
                newOrientation = THR_LANDSCAPE_LEFT;
            } else if (orientation > 160 && orientation < 200) {
                newOrientation = THR_PORTRAIT_UPSIDEDOWN;
            } else if (orientation > 70 && orientation < 110) {
                newOrientation = THR_LANDSCAPE_RIGHT;
            } else {
                newOrientation = currentOrientation;
            }

            // A request is made only on change, not on every sensor event.
            if (currentOrientation != newOrientation) {
                currentOrientation = newOrientation;
                try {
                    if (currentOrientation == THR_PORTRAIT) {
                        mActivity
                                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if (currentOrientation == THR_LANDSCAPE_RIGHT) {
                        mActivity
                                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else if (currentOrientation == THR_PORTRAIT_UPSIDEDOWN) {
                        mActivity
                                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else {
                        mActivity
                                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                } catch (Exception e) {
                	// If the request fails, portrait is requested instead.
                	Log.d(TAG, e.toString());
                	mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }
    }
    
}
