/*
 * Creates IBankAnalyticsManager instances. The overloads differ in which of the persist, x and
 * _replay options they accept.
 */
package com.ralnevan.global.android.bank;

public interface IBankAnalyticsManagerFactory {
    IBankAnalyticsManager newManager(boolean persist, String x, boolean _replay);

    IBankAnalyticsManager newManager(boolean persist, boolean _replay);

    IBankAnalyticsManager newManager(boolean persist);
}
