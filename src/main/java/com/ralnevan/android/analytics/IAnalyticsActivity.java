package com.ralnevan.android.analytics;

import com.ralnevan.annotations.proguard.PublicAPI;

/** An event reporter tied to a part of the game, which follows that part's lifecycle. */
@PublicAPI
public interface IAnalyticsActivity extends IEventReporter
{

    void onStart();

    void onStop();

    void onPause();

    void onResume();
}
