/*
 * Abstracts how the billing service is reached: bindService connects through the given
 * ServiceConnection, and makeService turns an IBinder into the service interface.
 */
package com.ralnevan.global.android.bank.iab;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.io.Serializable;

public interface IInAppBillingServiceFactory extends Serializable {
    boolean bindService(Context context, ServiceConnection si);
    IInAppBillingService makeService(IBinder binder);
}
