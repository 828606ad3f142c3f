/*
 * Handles the Play Store install-referrer broadcast. It saves the raw referrer, stores a
 * URL-decoded copy once, then passes the same intent on to further receivers listed in this
 * receiver's manifest meta-data. The raw copy goes to a file named referrer and is rewritten on
 * each broadcast. The decoded copy goes to INSTALL_REFERRER_FILENAME and is kept from the first
 * write. getInstallReferrer reads that decoded file back for other code.
 */
package com.ralnevan.global.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ralnevan.global.android.util.MLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstallReceiver extends BroadcastReceiver
{

    private static final String TAG = "InstallReceiver";
    /**
     * Private file used for the decoded referrer by setInstallReferrer and getInstallReferrer.
     */
    private static final String INSTALL_REFERRER_FILENAME = "installreferrer";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()))
        {
            MLog.i(TAG, "Install intent was received.");
            // Save the raw referrer to a file
            onInstall(context, intent);
            // Read again here; onInstall does its own read of the same extra.
            String referrer = intent.getStringExtra("referrer");
            if (referrer != null)
            {
                try
                {
                    // Decodes percent escapes and plus signs, e.g. utm_source%3Dplay becomes
                    // utm_source=play; a malformed escape throws IllegalArgumentException and
                    // nothing is stored.
                    String referrerURI = URLDecoder.decode(referrer);
                    setInstallReferrer(context, referrerURI);
                }
                catch (IllegalArgumentException e)
                {
                    MLog.w(TAG, "Referrer could not be decoded");
                }
            }
            else
            {
                MLog.w(TAG, "Referrer not found");
            }

            // Forwarding runs whether or not a referrer was found or decoded.
            forwardIntentToSecondaryReceivers(context.getApplicationContext(), intent);

        }
        else
        {
            MLog.v(TAG, "Intent received but wasn't INSTALL_REFERRER. Ignoring.");
        }
    }

    private static void sendIntentToReceiverWithClassName(String receiverName,
            Context applicationContext, Intent intent)
    {
        // Class.forName and newInstance need the named class on the classpath with an accessible
        // no-argument constructor. Any failure, including one thrown by its onReceive, is caught
        // and logged, so one bad entry doesn't stop the others.
        try
        {
            MLog.i(TAG, String.format("Forwarding intent to %s", receiverName));
            // A class that is not a BroadcastReceiver fails the cast and is logged below
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receiverName).newInstance();
            // Called directly on the new instance with the application context, not through a
            // system broadcast.
            receiver.onReceive(applicationContext, intent);
        }
        catch (ClassNotFoundException e)
        {
            MLog.w(TAG, String.format("Class doesn't exist (ignoring): %s", receiverName));
        }
        catch (Exception e)
        {
            MLog.e(TAG, "Failed to forward intent", e);
        }

    }

    private static void forwardIntentToSecondaryReceivers(Context applicationContext, Intent intent)
    {
        PackageManager packageManager = applicationContext.getPackageManager();
        if (packageManager != null)
        {
            try
            {
                ComponentName componentName = new ComponentName(applicationContext,
                        InstallReceiver.class);
                // GET_META_DATA is needed, otherwise metaData comes back null.
                ActivityInfo receiverInfo = packageManager.getReceiverInfo(componentName,
                        PackageManager.GET_META_DATA);
                if (receiverInfo != null && receiverInfo.metaData != null
                        && receiverInfo.metaData.keySet() != null)
                {
                    Bundle metaData = receiverInfo.metaData;
                    List<String> listOfKeys = new ArrayList<String>(metaData.keySet());
                    
                    // Sort the keys so that the meta-data is iterated in alphabetical order.
                    Collections.sort(listOfKeys);
                    
                    // Example: keys forward.to.b, forward.to.a and other give a then b, with other
                    // skipped; the order is by string, so forward.to.10 comes before forward.to.2.
                    for (String key : listOfKeys)
                    {
                        if (key.startsWith("forward.to."))
                        {
                            // A non-string value yields null here, which Class.forName rejects and
                            // the generic catch logs.
                            String receiverName = metaData.getString(key);
                            sendIntentToReceiverWithClassName(receiverName, applicationContext,
                                    intent);
                        }
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                MLog.e(TAG, "Failed to forward intent. Couldn't get meta data.");
            }
        }
    }

    private void onInstall(Context c, Intent i)
    {
        try
        {
            String referrer = i.getStringExtra("referrer");
            File file = new File(c.getFilesDir().getAbsolutePath() + "/referrer");

            // FileWriter truncates, so each broadcast replaces the earlier raw referrer; a missing
            // extra makes write throw, which the catch below logs.
            FileWriter fw = new FileWriter(file);
            try
            {
                fw.write(referrer);
            }
            finally
            {
                fw.close();
            }
        }
        catch (Exception e)
        {
            MLog.e(TAG, "Couldn't write install referrer to file", e);
        }
    }

    private static void setInstallReferrer(Context context, String referrerURI)
    {
        try
        {
            // Opening is only an existence check; any failure to open, not just a missing file,
            // leads to the write below.
            FileInputStream stream = context
                    .openFileInput(INSTALL_REFERRER_FILENAME);
            MLog.i(TAG, "install referrer already set. Will not override");
            stream.close();
        }
        catch (Exception e)
        {
            MLog.i(TAG, "Referrer file doesn't exist, writing new file");
            try
            {
                FileOutputStream fos = context
                        .openFileOutput(INSTALL_REFERRER_FILENAME,
                                Context.MODE_PRIVATE);
                // Written with the platform default charset, which getInstallReferrer also uses to
                // read it back.
                fos.write(referrerURI.getBytes());
                MLog.i(TAG, "set " + referrerURI + " to " + context.getFilesDir().getPath());
                fos.close();
            }
            catch (Exception ex)
            {
                MLog.e(TAG, "Failed to write install referrer.", ex);
            }
        }

    }

    public static String getInstallReferrer(Context context)
    {

        // Stays null when the file can't be read, which callers see as no referrer.
        String test = null;
        try
        {
            byte[] buffer = readFileBytes(context, INSTALL_REFERRER_FILENAME);
            test = new String(buffer, 0, buffer.length);
            MLog.i(TAG, "get " + test + " from " + context.getFilesDir().getPath());
        }
        catch (Exception e)
        {
            MLog.i(TAG, "Install referrer file not found which may be because the app wasn't installed from google play");
        }
        return test;
    }

    private static byte[] readFileBytes(Context context, String filename)
            throws FileNotFoundException, IOException
    {
        FileInputStream fis = context.openFileInput(filename);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int bytesRead;
        // Reads 512-byte chunks until read returns -1, so files of any length are copied; e.g. a
        // 1,100-byte file takes reads of 512, 512 and 76 bytes.
        byte[] buffer = new byte[512];
        while ((bytesRead = fis.read(buffer)) != -1)
        {
            bos.write(buffer, 0, bytesRead);
        }
        byte[] output = bos.toByteArray();
        fis.close();
        return output;
    }

}
