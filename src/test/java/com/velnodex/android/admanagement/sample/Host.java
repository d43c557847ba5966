package com.velnodex.android.admanagement.sample;

import android.app.Activity;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.velnodex.testing.Streams;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part for the sample activities under Robolectric: the lifecycle-process
 * provider, starting and stopping an activity.
 */
final class Host
{
    private static final String LIFECYCLE_AUTHORITY = "com.velnodex.android.admanagement.sample.lifecycle-process";

    /** ProcessLifecycleOwner dispatches ON_STOP this long after the last activity stops */
    static final long STOP_DELAY_MILLIS = 1000;

    private Host() {}

    /**
     * Attach the process lifecycle to this test's application, then create, start and resume the
     * activity, which starts its player and session on ON_START.
     */
    static <T extends Activity> ActivityController<T> start(Class<T> activityClass)
    {
        // Must come before the activity is built and runs once per test. SampleAppTest builds
        // later activities directly.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, LIFECYCLE_AUTHORITY);
        // setup creates, starts and resumes the activity and makes it visible.
        return Robolectric.buildActivity(activityClass).setup();
    }

    /** Stop the activity and wait for ON_STOP, which releases the player and the session. */
    static void stop(ActivityController<?> controller) throws Exception
    {
        controller.pause().stop();
        // ON_STOP is delayed, so the clock is run for STOP_DELAY_MILLIS after stopping.
        Streams.run(STOP_DELAY_MILLIS);
    }
}
