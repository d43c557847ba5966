package com.velnodex.android.admanagement.sample;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import com.velnodex.testing.Streams;
import com.velnodex.util.YoLog;

import java.io.File;

/**
 * Starts one of the sample's launcher activities as Android would, against the ad-server
 * stand-in, and prints the app's log, with its lifecycle messages, and what the screen shows:
 * mvn -B -q test -Dtest=Launch -Dactivity=PlayerNonLinear [-Dseconds=40] [-Dcsm.data=folder]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void launch() throws Exception
    {
        String name = System.getProperty("activity", "PlayerNonLinear");
        long seconds = Long.getLong("seconds", 40);
        // Started before the activity so its first requests are answered, and stopped only after
        // the activity.
        AdServer server = AdServer.startAsProxy(new File(System.getProperty("csm.data", AdServer.DEFAULT_DATA)));
        ShadowLog.stream = System.out;
        // ORed in, so flags already set are kept.
        YoLog.DEBUG_FLAGS |= YoLog.DEBUG_LIFECYCLE;
        // Resolved in this test's package, so -Dactivity=PlayerNonLinear loads
        // sample.PlayerNonLinear. A class that is not an Activity fails in asSubclass.
        Class<? extends Activity> activity = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Host.start(activity);
        // The watchers are attached before the clock runs, so every later text is printed.
        show(controller.get(), R.id.text, "status");
        show(controller.get(), R.id.duration, "timeline duration");
        // The default of 40 seconds runs 40000 ms.
        Streams.run(seconds * 1000);
        System.out.println("[launch] stopping " + name);
        Host.stop(controller);
        server.stop();
    }

    /** Print the text the view shows, if visible, and each text it shows from now on. */
    private static void show(Activity activity, int id, final String label)
    {
        TextView view = activity.findViewById(id);
        // A hidden or empty view prints nothing now, only on later changes.
        if (view.getVisibility() == View.VISIBLE && view.length() > 0)
        {
            System.out.println("[screen] " + label + ": " + view.getText());
        }
        view.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count)
            {
                System.out.println("[screen] " + label + ": " + text);
            }

            @Override
            public void afterTextChanged(Editable text)
            {
            }
        });
    }
}
