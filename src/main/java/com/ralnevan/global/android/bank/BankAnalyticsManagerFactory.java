/*
 * Creates IBankAnalyticsManager instances and keeps one process-wide default factory. Each of the
 * three newManager overloads passes its flags, and the visit id where given, straight to the
 * matching BankAnalyticsManager constructor. getDefaultFactory builds an instance of this class on
 * its first call, unless setDefaultFactory has already installed a replacement. Setting null is
 * refused with an exception.
 */
package com.ralnevan.global.android.bank;

public class BankAnalyticsManagerFactory implements IBankAnalyticsManagerFactory {
    /**
     * Stays null until the first getDefaultFactory or setDefaultFactory call, and is then shared
     * by every caller of getDefaultFactory.
     */
    private static IBankAnalyticsManagerFactory defaultFactory;
    
    @Override
    public IBankAnalyticsManager newManager(final boolean replayEnabled) {
        return new BankAnalyticsManager(replayEnabled);
    }
    
    @Override
    public IBankAnalyticsManager newManager(final boolean authenticated,
                                            final boolean replayEnabled) {
        return new BankAnalyticsManager(authenticated, replayEnabled);
    }
    
    @Override
    public IBankAnalyticsManager newManager(final boolean authenticated,
                                            final String storVisitId,
                                            final boolean replayEnabled) {
        return new BankAnalyticsManager(authenticated, storVisitId, replayEnabled);
    }
    
    public static IBankAnalyticsManagerFactory getDefaultFactory() {
        if (defaultFactory == null) {
            defaultFactory = new BankAnalyticsManagerFactory();
        }
        return defaultFactory;
    }
    
    public static void setDefaultFactory(final IBankAnalyticsManagerFactory newFactory) {
        if (newFactory == null) {
            throw new RuntimeException("Attempt to set analytics factory to null");
        }
        else {
            defaultFactory = newFactory;
        }
    }
}
