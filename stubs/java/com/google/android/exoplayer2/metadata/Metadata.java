/* Stand-in for ExoPlayer 2 (2.7/2.8-era API), which is not served at that version: only what the sample app calls. */
package com.google.android.exoplayer2.metadata;

import java.util.List;

/** The metadata entries found at one point of the stream. */
public final class Metadata
{
    /** One metadata entry. */
    public interface Entry
    {
    }

    private final Entry[] mEntries;

    public Metadata(List<? extends Entry> entries)
    {
        mEntries = entries.toArray(new Entry[0]);
    }

    public int length()
    {
        return mEntries.length;
    }

    public Entry get(int index)
    {
        return mEntries[index];
    }
}
