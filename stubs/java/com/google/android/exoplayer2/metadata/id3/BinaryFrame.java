/* Stand-in for ExoPlayer 2 (2.7/2.8-era API), which is not served at that version: only what the sample app calls. */
package com.google.android.exoplayer2.metadata.id3;

/** An ID3 frame of a type with no special meaning: its id and its raw payload. */
public final class BinaryFrame extends Id3Frame
{
    /** The frame payload, including any leading text encoding byte. */
    public final byte[] data;

    public BinaryFrame(String id, byte[] data)
    {
        super(id);
        this.data = data;
    }
}
