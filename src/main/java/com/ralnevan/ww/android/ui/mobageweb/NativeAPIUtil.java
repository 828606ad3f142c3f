package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils;
import com.ralnevan.global.android.util.MLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

class NativeAPIUtil {

	private static final String TAG = "NativeAPIUtil";
	
	/**
	 * Loads a subsampled copy of the file, then scales it to cover width x height and center-crops
	 * it to that size. Returns null when the file cannot be decoded. Sizes below 1 are raised to
	 * 1.
	 */
	public static Bitmap scaleAndCropBitmap( String imageFilePath, int width, int height )
	{
		if( width < 1 )
			width = 1;
		
		if( height < 1 )
			height = 1;
		
		Bitmap bitmap = loadScaledBitmapFromFile( imageFilePath, width, height );
		Bitmap scaledCroppedBitmap = null;
		
		if( bitmap != null )
		{
			// The decoded intermediate is recycled right after use, unless it is itself the
			// returned bitmap.
			scaledCroppedBitmap = scaleAndCropBitmap( bitmap, width, height );
			if( scaledCroppedBitmap != bitmap )
				bitmap.recycle();
		}
		
		return scaledCroppedBitmap;
	}
	
	public static Bitmap scaleAndCropBitmap( Bitmap bitmapOriginal, int width, int height )
	{
		Bitmap bitmapScaled     = scaleBitmap( bitmapOriginal, width, height);
		Bitmap bitmapTargeted   = cropBitmap(  bitmapScaled,   width, height, 0.5f, 0.5f );
		
		// scaleBitmap and cropBitmap may hand back the same object they were given, for example
		// when the size does not change. Recycling it then would destroy the caller's original or
		// the result, so only a distinct intermediate is recycled.
		if( bitmapScaled != bitmapOriginal && bitmapScaled != bitmapTargeted )
			bitmapScaled.recycle();
		
		return bitmapTargeted;
	}
	 
	public static Bitmap loadScaledBitmapFromFile(String photoPath, int targetW, int targetH ) {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    
	    // prevent crashes
	    
		if( targetW < 1 )
			targetW = 1;
		
		if( targetH < 1 )
			targetH = 1;
	    
	    // Get the dimensions of the bitmap
	    bmOptions.inJustDecodeBounds = true;
	    
	    // With inJustDecodeBounds set, this pass allocates no pixels and only fills outWidth and
	    // outHeight.
	    BitmapFactory.decodeFile(photoPath, bmOptions);
	    int photoW = bmOptions.outWidth;
	    int photoH = bmOptions.outHeight;

	    // Determine how much to scale down the image
	    int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

	    // Decode the image file into a Bitmap sized to fill the view
	    bmOptions.inJustDecodeBounds = false;
	    // The sample factor is the smaller of the two integer ratios, so the decoded image stays
	    // at least as large as the target on one side. Example: a 4000x3000 photo with a 500x500
	    // target gives min(8, 6) = 6. A factor of 0, from a photo smaller than the target, decodes
	    // at full size.
	    bmOptions.inSampleSize = scaleFactor;
	    bmOptions.inPurgeable = true;

	    return BitmapFactory.decodeFile(photoPath, bmOptions);
	}
	
	public static Bitmap loadScaledBitmapFromUri( Activity activity, Uri imageUri, int targetW, int targetH ) throws FileNotFoundException {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    
	    // prevent crashes
	    
		if( targetW < 1 )
			targetW = 1;
		
		if( targetH < 1 )
			targetH = 1;
	    
	    // Get the dimensions of the bitmap
	    bmOptions.inJustDecodeBounds = true;

	    InputStream imageInputStream = activity.getContentResolver().openInputStream(imageUri);
	    
	    BitmapFactory.decodeStream( imageInputStream, null, bmOptions);
	    RalnevanWebViewUtils.closeStream( TAG, imageInputStream );
	    int photoW = bmOptions.outWidth;
	    int photoH = bmOptions.outHeight;

	    // Determine how much to scale down the image
	    int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

	    // Decode the image file into a Bitmap sized to fill the view
	    bmOptions.inJustDecodeBounds = false;
	    bmOptions.inSampleSize = scaleFactor;
	    bmOptions.inPurgeable = true;

	    // The first stream was consumed by the bounds-only pass, so a fresh stream is opened for
	    // the real decode.
	    imageInputStream = activity.getContentResolver().openInputStream(imageUri);
	    
	    Bitmap bitmap = BitmapFactory.decodeStream( imageInputStream, null, bmOptions );
	    RalnevanWebViewUtils.closeStream( TAG, imageInputStream );
	    return bitmap;
	}
	
	
	/**
	 * Crops the bitmap to at most the requested size; the crop percentages (clamped to 0..1)
	 * position the crop window within the original.
	 */
	public static Bitmap cropBitmap( Bitmap bitmapOriginal, int requestedWidth, int requestedHeight, float cropXPercent, float cropYPercent )
	{
		if( requestedWidth < 1 )
			requestedWidth = 1;
		
		if( requestedHeight < 1 )
			requestedHeight = 1;
		
		// Clamping keeps the crop window inside the bitmap. 0 aligns it to the left or top edge, 1
		// to the right or bottom edge.
		cropXPercent = Math.min( 1.0f, Math.max( 0.0f, cropXPercent ));
		
		cropYPercent = Math.min( 1.0f, Math.max( 0.0f, cropYPercent ));
		
		int originalWidth 	= bitmapOriginal.getWidth();
		
		int originalHeight 	= bitmapOriginal.getHeight();
		
		// The crop never exceeds the bitmap, so a smaller bitmap is returned uncropped on that
		// axis.
		int cropWidth		= Math.min( requestedWidth, originalWidth );
		
		int cropHeight		= Math.min( requestedHeight, originalHeight );
		
		int widthDiff		= originalWidth - cropWidth;
		
		int heightDiff		= originalHeight - cropHeight;
		
		// The offset is a fraction of the spare pixels. Example: an 800-wide bitmap cropped to 600
		// leaves 200 spare, and 0.5 gives startX 100, which centers the crop.
		int startX			= (int) ( widthDiff * cropXPercent );
		
		int startY			= (int) ( heightDiff * cropYPercent );
		
		return Bitmap.createBitmap(bitmapOriginal, startX, startY, cropWidth, cropHeight );
	}
	
	/**
	 * Scales the bitmap so that it covers the requested size while keeping its aspect ratio.
	 */
	public static Bitmap scaleBitmap( Bitmap bitmapOriginal, int requestedWidth, int requestedHeight )
	{
		if( requestedWidth < 1 )
			requestedWidth = 1;
		
		if( requestedHeight < 1 )
			requestedHeight = 1;
		
		int originalWidth   = bitmapOriginal.getWidth();
		int originalHeight  = bitmapOriginal.getHeight();
		int scaledWidth     = originalWidth;
		int scaledHeight    = originalHeight;
		
		// scaled bitmap now has the requested, best-fit sizes
		float scaleFactor = Math.min( originalWidth / ((float)requestedWidth), originalHeight / ((float)requestedHeight));
		
		scaledWidth = (int)(scaledWidth / scaleFactor);
		scaledHeight = (int)(scaledHeight / scaleFactor);
		
		return Bitmap.createScaledBitmap(bitmapOriginal, scaledWidth, scaledHeight, false);
	}
	
	public static String encodeBitmapToBase64String( Bitmap bitmap )
	{
		String base64String = null;
		
		if( bitmap == null )
			return base64String;
		
		// The buffer is presized to the raw pixel byte count, which the JPEG output normally stays
		// under.
		ByteArrayOutputStream bos = new ByteArrayOutputStream( bitmap.getRowBytes() * bitmap.getHeight() );    
		
		// quality is a value from 0 to 100
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
		
		// The data-URI prefix lets the result be used directly as an image source in web content.
		// A null bitmap yields null instead.
		base64String = "data:image/jpeg;base64,";
		base64String += Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
		
		return base64String;
	}
	
	public static boolean isIntentAvailable(Context context, Intent intent) {
	    final PackageManager packageManager = context.getPackageManager();
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    // This returns true when at least one activity can handle the intent with the default
	    // category.
	    return list.size() > 0;
	}
	
	/**
	 * 
	 * Create a temporary file in the EXTERNAL_STORAGE's PICTURES directory of the given filePrefix (e.g. "IMG_") and the
	 * given file extension/type (e.g. ".jpg").
	 * 
	 * @param filePrefix
	 * @param fileExtension
	 * 
	 * @return temporary file object or null if failed.
	 * 
	 * Note: you might want to call {@link File#deleteOnExit()} on that File to delete the file if the app
	 * exits.
	 * 
	 */
	public static File createTempFileOnExternalStorage( Context context, String filePrefix, String fileExtension )
	{
	    File    expectedParentDir       = null;
	    File    expectedTempFile        = null;
	    String  externalStorageState    = Environment.getExternalStorageState();
	    
	    // Get the app-specific pictures directory on external storage

	    if( Environment.MEDIA_MOUNTED.equals(externalStorageState))
	    {
	    	expectedParentDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	    	
	    	if( expectedParentDir != null )
	    	{
	    		// mkdirs returns false when the directory already exists, so only a still-missing
	    		// directory counts as a failure.
	    		if( expectedParentDir.mkdirs() == false && expectedParentDir.exists() == false )
	    		{
	    			MLog.d( TAG, "Failed to create directory " + expectedParentDir.getPath() + " on external storage" );
	    		}
	    	}
	    }
	    else
	    {
	    	MLog.v( TAG, "External storage is not mounted r/w" );
	    }
	    
	    try
	    {
	    	// If storage is unmounted or the directory is null, a null parent makes createTempFile
	    	// fall back to the default temp directory. Any IOException yields null.
	    	expectedTempFile = File.createTempFile(filePrefix, fileExtension, expectedParentDir);
	    }
	    catch( IOException e )
	    {
	    	MLog.e( TAG, "Unable to create temp file in " + expectedParentDir );
	    }
	    
	    return expectedTempFile;
	}
	
}
