/*
 * Shows the player's balance as a button whose background is a bitmap drawn in code. initialize
 * sizes the bitmap, draws a placeholder and starts update, which asks Balance for the value and
 * redraws when the result arrives. The button subscribes to balance update notifications,
 * unsubscribes when detached from its window and subscribes again when reattached. drawImage
 * centres a 3:1 rectangle in the bitmap, scales the base sizes in Styles to its width, and slices
 * it into a text column and a coin image column. A click reports an analytics event and then opens
 * the bank dialog.
 */
package com.ralnevan.ww.android.bank.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.BankAnalyticsManagerFactory;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.notification.SocialServiceNotifications;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.util.MLog;

import java.util.Observer;

@SuppressLint("ViewConstructor")
public class USBalanceButton extends BalanceButton implements View.OnClickListener {

	private final static String TAG = "USBalanceButton";
	/**
	 * Width-to-height ratio of the main rectangle computed by getMainRect.
	 */
	private final static int ASPECT_RATIO = 3;
	/**
	 * Width in pixels at which the base sizes in drawImage apply; everything is scaled by the main
	 * rectangle's width divided by this.
	 */
	private final static int BASE_WIDTH = 148;
	/**
	 * Lower bounds that initialize enforces, e.g. initialize(80, 40) produces a 100x50 button.
	 */
	private final static int MIN_WIDTH = 100;
	private final static int MIN_HEIGHT = 50;
	private final static String BALANCE_NOT_AVAILABLE = "---";

	Rect mRect;
	Bitmap mBitmap;
	/**
	 * Decoded on first use by drawCoinImage and reused on every later redraw.
	 */
	Bitmap mCoinBitmap = null;
	Rect mCoinBitmapRect = null;

	String mCurrencyName;
	/**
	 * Handle returned by addObserver, or null while detached; onAttachedToWindow uses the null to
	 * decide whether to register again.
	 */
	Observer mBalanceObserver;
	/**
	 * Kept after initialize so the same callback can be registered again when the view is
	 * reattached.
	 */
	NotificationCenter.INotificationCenterCallback mBalanceUpdateCallback;
	private Activity contextActivity;

	public USBalanceButton(Activity context) {
		super(context);
		contextActivity = context;
	}

	public USBalanceButton(Activity context, AttributeSet attributes) {
		super(context, attributes);
		contextActivity = context;
	}

	public USBalanceButton(Activity context, AttributeSet attributes, int defaultStyle) {
		super(context, attributes, defaultStyle);
		contextActivity = context;
	}

	@Override
	public void initialize(int width, int height) {

		MLog.v(TAG, "init");
		width = Math.max(width, MIN_WIDTH);
		height = Math.max(height, MIN_HEIGHT);

		mRect = new Rect(0, 0, width, height);
		setFrame(mRect.left, mRect.top, mRect.right, mRect.bottom);
		setAlpha(0xe5);
		// mBitmap must exist before drawButton, because every redraw paints into this same bitmap.
		mBitmap = Bitmap.createBitmap(mRect.width(), mRect.height(), Bitmap.Config.ARGB_8888);

		drawButton(BALANCE_NOT_AVAILABLE);

		update();

		//Layout param
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

		//Registers click event
		setOnClickListener(this);

		// Listen to balance update notifications, replacing the observer of an earlier initialize
		SocialServiceNotifications.BalanceUpdate.removeObserver(mBalanceObserver);
		// Redraws only for BalanceUpdate notifications, by requesting the balance again.
		mBalanceUpdateCallback = new NotificationCenter.INotificationCenterCallback(){
			public void onNotificationReceived(final Notification note) {
				if (note instanceof SocialServiceNotifications.BalanceUpdate) {
					update();//Update the button image
				}
			}
		};
		mBalanceObserver = SocialServiceNotifications.BalanceUpdate.addObserver(mBalanceUpdateCallback);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Shown again after a detach: listen again.
		if (mBalanceObserver == null && mBalanceUpdateCallback != null) {
			// Runs only when a detach removed the observer and initialize has already created the
			// callback.
			mBalanceObserver = SocialServiceNotifications.BalanceUpdate.addObserver(mBalanceUpdateCallback);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Hidden, or its activity destroyed: the center lets go of the button and its activity.
		SocialServiceNotifications.BalanceUpdate.removeObserver(mBalanceObserver);
		// Setting this to null is what lets onAttachedToWindow register the callback again.
		mBalanceObserver = null;
	}

	@Override
	public void update() {

		// The request is asynchronous, and either callback may arrive after initialize has
		// returned.
		Balance.get(new Balance.OnGetBalanceComplete() {

			public void onSuccess(int balance, String currency, String currencyIconURL) {
				MLog.d(TAG, "getBalance is successed! balance=" + balance + ", currency=" + currency + ", currencyIconURL=" + currencyIconURL);
				drawButton(Integer.toString(balance));
			}
			public void onError(com.ralnevan.global.android.lang.Error error) {
				MLog.e(TAG, "getBalance error:" + error.toString());
				// Keep the last shown balance while the network is unavailable
				if (error.getCode() != ErrorMap.NETWORK_UNAVAILABLE.getCode()) {
					// Any error other than network unavailable replaces the shown value with the
					// placeholder.
					drawButton(BALANCE_NOT_AVAILABLE);
				}
			}
		});
	}

	@Override
	public Bitmap getImage() {
		return mBitmap;
	}

	private void drawButton(final String balance) {
		MLog.d(TAG, "draw button");

		// The balance callbacks are not assumed to run on the UI thread, so painting and the
		// background swap are posted through the activity.
		contextActivity.runOnUiThread(new Runnable() {
			public void run() {
			    Canvas canvas = new Canvas(mBitmap);
				drawImage(canvas, balance);
				// A new BitmapDrawable wraps the same mBitmap on every redraw.
				setBackgroundDrawable(new BitmapDrawable(USBalanceButton.this.getContext().getResources(), mBitmap));
			}
		});
	}

	/**
	 * Sizes in pixels at BASE_WIDTH. scale multiplies every area and the corner radius;
	 * outlineWidth is truncated to an int, e.g. 2 * 0.7 = 1.4 becomes 1.
	 */
	class Styles {
		class Area {
			public float fontSize = 0f;
			public float width = 0f;
			public float height = 0f;
			public RectF margin = new RectF();

			public void scale(float ratio) {
				this.fontSize *= ratio;
				this.width *= ratio;
				this.height *= ratio;
				this.margin.top *= ratio;
				this.margin.left *= ratio;
				this.margin.bottom *= ratio;
				this.margin.right *= ratio;
			}
		}

		public float cornerRadius;
		public int   outlineWidth;
		public Area  textArea    = new Area();
		public Area  imageArea   = new Area();
		public Area  currencyArea = new Area();
		public Area  balanceArea = new Area();

		public void scale(float ratio) {
			textArea.scale(ratio);
			imageArea.scale(ratio);
			currencyArea.scale(ratio);
			balanceArea.scale(ratio);
			cornerRadius *= ratio;
			outlineWidth = (int)((float)outlineWidth * ratio);
		}
	}

	private void drawImage(Canvas canvas, String balance) {
		Styles styles = new Styles();
		styles.textArea.width  = 85f;
		styles.textArea.height = 40f;
		styles.textArea.margin.left = 5f;
		styles.textArea.margin.bottom = 2f;
		styles.textArea.margin.right  = 3f;
		styles.textArea.margin.top    = 3f;
		styles.imageArea.width  = 42f;
		styles.imageArea.height = 42f;
		styles.imageArea.margin.top = 3f;
		styles.imageArea.margin.right  = 5f;
		styles.imageArea.margin.bottom = 1f;
		styles.currencyArea.height = 15f;
		styles.currencyArea.margin.bottom = 3f;
		styles.currencyArea.fontSize = 14f;
		styles.balanceArea.fontSize  = 14f;
		styles.cornerRadius = 6f;
		styles.outlineWidth = 2;

		Rect rc  = getMainRect(mRect);
		// Example: a 296x100 bitmap gives a 296x98 main rectangle, so the ratio is 296 / 148 = 2
		// and every base size doubles.
		float ratio = (float)rc.width() / (float)BASE_WIDTH;
		styles.scale(ratio);

		// Split the main rectangle into the text column (left) and the image column (right)
		float width = styles.textArea.margin.left + styles.textArea.width + styles.textArea.margin.right;
		// Text column width is left margin + width + right margin, 5 + 85 + 3 = 93 at base size
		// (186 at ratio 2); the image column takes the rest of the width.
		Rect[] columns = sliceHorizontal(rc, (int)Math.floor(width));
		Rect imageColumn = columns[1];

		// Text area without its margins
		width = styles.textArea.margin.left + styles.textArea.width;
		// Keeps the left margin plus the width and the top margin plus the height, then cuts off
		// the left and top margins, leaving an 85x40 area at base size.
		Rect textRect = sliceHorizontal(columns[0], (int)Math.floor(width))[0];
		textRect = sliceVertical(textRect, (int)Math.floor(styles.textArea.margin.top + styles.textArea.height))[0];
		textRect = sliceHorizontal(textRect, (int)Math.floor(styles.textArea.margin.left))[1];
		textRect = sliceVertical(textRect, (int)Math.floor(styles.textArea.margin.top))[1];

		// Image area without its top margin
		width = styles.imageArea.width;
		// Uses imageArea.width for both sides, so the image area is a square placed below the top
		// margin.
		Rect imageRect = sliceHorizontal(imageColumn, (int)Math.floor(width))[0];
		imageRect = sliceVertical(imageRect, (int)Math.floor(styles.imageArea.margin.top + width))[0];
		imageRect = sliceVertical(imageRect, (int)Math.floor(styles.imageArea.margin.top))[1];

		// Currency name line on top, balance line below it
		Rect[] lines = sliceVertical(textRect, (int)Math.floor(styles.currencyArea.height + styles.currencyArea.margin.bottom));
		// The first line is currency height plus bottom margin (15 + 3 = 18 at base size); the
		// currency text gets its top 15, and the balance gets everything below the line.
		Rect currencyRect = sliceVertical(lines[0], (int)Math.floor(styles.currencyArea.height))[0];
		Rect balanceRect = lines[1];

		dFillRect(canvas, rc,    Color.BLACK);
		dFillRect(canvas, textRect,   Color.RED);
		dFillRect(canvas, imageRect,    Color.BLUE);
		dFillRect(canvas, currencyRect, 0xFFFF6600);
		dFillRect(canvas, balanceRect,    0xFFFFCC00);

		// The background covers all of mRect, while the coin and texts are placed inside the
		// centred main rectangle and drawn over it.
		drawBackground(canvas, mRect, styles.cornerRadius, styles.outlineWidth);
		drawCoinImage(canvas, imageRect);
		drawCurrencyName(canvas, currencyRect, (int)styles.currencyArea.fontSize);
		drawCurrencyAmount(canvas, balanceRect, (int)styles.balanceArea.fontSize, balance);

	}

	/**
	 * Returns the largest 3:1 rectangle centred in rc, using integer division. Example: 296x100 is
	 * too tall (300 > 296), so it becomes 296 wide and 296 / 3 = 98 high, with top (100 - 98) / 2
	 * = 1. Offsets start from 0, which matches mRect's origin.
	 */
	private Rect getMainRect(Rect rc) {
	    int h = rc.height();
	    int w = rc.width();
		int main_h, main_w;
	    if (h * ASPECT_RATIO > w) {
	    	// Too tall: use the full width
	    	main_w = w;
	    	main_h = main_w / ASPECT_RATIO;
	    } else {
	    	// Too wide: use the full height
	        main_h = h;
	        main_w = main_h * ASPECT_RATIO;
	    }
	    Rect dst = new Rect();
	    dst.top     = (h - main_h) / 2;
	    dst.left    = (w - main_w) / 2;
	    dst.bottom  = dst.top + main_h;
	    dst.right   = dst.left + main_w;
	    return dst;
	}

	private void setWidth(Rect r, int w) {
		r.right = r.left + w;
	}

	private void addWidth(Rect r, int w) {
		r.right += w;
	}

	private void setHeight(Rect r, int h) {
		r.bottom = r.top + h;
	}

	private void addHeight(Rect r, int h) {
		r.bottom += h;
	}

	/**
	 * Returns {slice, rest}. A positive width takes the slice from the left edge; a negative width
	 * takes it from the right edge. Example: with left 0 and right 100, width 30 gives [0,30] and
	 * [30,100], and width -30 gives [70,100] and [0,70].
	 */
	private Rect[] sliceHorizontal(Rect src, int width) {
		Rect res = new Rect(src);
		Rect rc = new Rect(src);
		if (width < 0) {
			setWidth(rc, -width); // Set the width of result rectangle
			addWidth(res, width); // Set the  width of rest  rectangle
			rc.offset(res.width(), 0); // Move to the position
		} else {
			setWidth(rc, width); // Set the width of result rectangle
			res.offset(width, 0); // Move to the position
			addWidth(res, -width); // Set the width of rest rectangle
		}
		Rect[] ret = {rc, res};
		return ret;
	}
	/**
	 * Same as sliceHorizontal along the vertical axis: a positive height takes the slice from the
	 * top, a negative height from the bottom.
	 */
	private Rect[] sliceVertical(Rect src, int height) {
		Rect res = new Rect(src);
		Rect rc = new Rect(src);
		if (height < 0) {
			setHeight(rc, -height); // Set the height of result rectangle
			addHeight(res, height); // Set the  height of rest  rectangle
			rc.offset(0, res.height()); // Move to the position
		} else {
			setHeight(rc, height); // Set the height of result rectangle
			res.offset(0, height); // Move to the position
			addHeight(res, -height); // Set the height of rest rectangle
		}
		Rect[] ret = {rc, res};
		return ret;
	}

	private void drawCoinImage(Canvas canvas, Rect imageRect){
		if (mCoinBitmap == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			mCoinBitmap = BitmapFactory.decodeResource(getContext().getResources(), RalnevanResource.getResourceDrawable("ralnevan_coin_white"), options);
			mCoinBitmapRect = new Rect(0, 0, mCoinBitmap.getWidth(), mCoinBitmap.getHeight());
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		// Scales the whole coin bitmap into imageRect, with filtering to smooth the resize.
		canvas.drawBitmap(mCoinBitmap, mCoinBitmapRect, imageRect, paint);
	}

	private void drawCurrencyName(Canvas canvas, Rect currencyRect, int fontSize) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.create("DroidSansJapanese", Typeface.NORMAL));
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
			int x = currencyRect.left;
			// Puts the baseline so that the font's lowest descent touches the bottom of
			// currencyRect.
			int y = currencyRect.bottom - fm.bottom;
			canvas.drawText("MobaCoin", x, y, paint);
	}

	private void drawCurrencyAmount(Canvas canvas, Rect balanceRect, int fontSize, String balance) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		paint.setColor(-534000);
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.create("DroidSans-Bold", Typeface.BOLD));
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
			int x = balanceRect.left;
			// fm.top is negative, so subtracting it pushes the baseline down until the font's
			// highest ascent touches the top of balanceRect.
			int y = balanceRect.top - fm.top;
			canvas.drawText(balance, x, y, paint);
	}

	private void dFillRect(Canvas canvas, Rect rect, int color) {
		Paint p = new Paint();
		p.setColor(color);
		p.setAlpha(0x33);
	}

	private void drawBackground(Canvas canvas, Rect rect, float radius, int lineWidth) {

		canvas.drawARGB(0x00, 0x00, 0x00, 0x00);

		int darkColor  = 0xFF2359AF;
		int lightColor = 0xFF1D3760;
		int strokeColor = 0xFF000A15;
		// Vertical two-colour gradient with rounded corners and an outline of lineWidth pixels,
		// filling the given rectangle.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {darkColor, lightColor});
		gd.setCornerRadius(radius);
		gd.setStroke(lineWidth, strokeColor);
		gd.setBounds(rect);
		gd.setAlpha(0xff);
		gd.draw(canvas);
	}

	@Override
	public void onClick(View view) {
		// Each click creates a new manager and starts a visit before reporting, and then the bank
		// dialog opens on the activity passed to the constructor.
		IBankAnalyticsManager mgr = BankAnalyticsManagerFactory.getDefaultFactory().newManager(true, false);
		mgr.startVisit();

		// Reports a click event
		mgr.reportBankBalanceButtonClick();

		//Opens bank.
		Service.openBankDialog(contextActivity);
	}

}
