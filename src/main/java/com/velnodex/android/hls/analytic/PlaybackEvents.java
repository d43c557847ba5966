/*
 * Callbacks through which the player application tells a session of viewer actions: full-screen
 * and mute changes, creative events, click-throughs and icon views.
 */
package com.velnodex.android.hls.analytic;

/**
 * Notifications from the player application to a {@link Session}.
 */
public interface PlaybackEvents
{
    void onFullScreenModeChange(boolean isFullScreen);

    void onLinearEvent(String eventType);

    void onNonLinearEvent(String eventType, String identifier);

    void onLinearClickThrough();

    void onNonlinearClickThrough(String id);

    void onIconClickThrough(int index);

    void onIconView(int index);

    void onVolumeChange(boolean mute);
}
