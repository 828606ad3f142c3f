/*
 * Wraps an Android short toast placed at the top centre of the screen. It can be made from a
 * string resource or from literal text, and both paths go through the String constructor; the
 * static factories create it and show() displays it.
 */
package com.ralnevan.ww.android.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.ralnevan.global.android.util.MLog;

public class MBToast
{
    Toast toast;
    MBToast( Context context, int resourceId )
    {
        // Turns the resource into text so both constructors share one setup path.
        this( context, context.getString( resourceId ) );
    }

    protected MBToast( Context context, String message )
    {
        MLog.v( "MBToast", "Creating toast: " + message );
        toast = Toast.makeText( context, message, Toast.LENGTH_SHORT );
        toast.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0 );
    }

    public void show()
    {
        toast.show();
    }

    public static MBToast makeText(Context context, int resourceId)
    {
        return new MBToast(context, resourceId);
    }

    /**
     * Behaves the same as makeText(Context, String): the message is shown exactly as given.
     */
    public static MBToast makeUntranslatedText(Context context, String message)
    {
        return new MBToast(context, message);
    }

    public static MBToast makeText(Context context, String message)
    {
        return new MBToast(context, message);
    }
}
