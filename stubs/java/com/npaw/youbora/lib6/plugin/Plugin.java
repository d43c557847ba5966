/* Stand-in for the Youbora lib6 analytics library, which is not served: only what the sample app and VelnodexAdapter call. */
package com.npaw.youbora.lib6.plugin;

import android.content.Context;

import com.npaw.youbora.lib6.adapter.AdAdapter;
import com.npaw.youbora.lib6.exoplayer2.Exoplayer2Adapter;

/** Holds its options and the content and ads adapters that report to it. */
public class Plugin
{
    private final Options mOptions;
    private final Context mContext;
    private Exoplayer2Adapter mAdapter;
    private AdAdapter<?> mAdsAdapter;

    public Plugin(Options options, Context context)
    {
        mOptions = options;
        mContext = context;
    }

    public void setAdapter(Exoplayer2Adapter adapter)
    {
        mAdapter = adapter;
    }

    public void setAdsAdapter(AdAdapter<?> adsAdapter)
    {
        mAdsAdapter = adsAdapter;
    }
}
