package com.velnodex.android.admanagement.sample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Does the host's part for the sample activities under Robolectric: the lifecycle-process
 * provider, and a main looper kept in step with real time while the SDK's threads run.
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
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, LIFECYCLE_AUTHORITY);
        return Robolectric.buildActivity(activityClass).setup();
    }

    /** Stop the activity and wait for ON_STOP, which releases the player and the session. */
    static void stop(ActivityController<?> controller) throws Exception
    {
        controller.pause().stop();
        run(STOP_DELAY_MILLIS);
    }

    /** Run the main looper in step with real time. */
    static void run(long millis) throws Exception
    {
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return false;
            }
        }, millis);
    }

    /**
     * Run the main looper in step with real time until the condition holds.
     *
     * @return whether the condition held within the time.
     */
    static boolean waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception
    {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long last = System.currentTimeMillis();
        long end = last + timeoutMillis;
        while (!condition.call())
        {
            long now = System.currentTimeMillis();
            if (now >= end)
            {
                return false;
            }
            Thread.sleep(10);
            now = System.currentTimeMillis();
            looper.idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        return true;
    }
}
