/* Stand-in for ExoPlayer 2 (not served in a form that fits): the MediaPlayer seek mode that a seek uses. */
package com.google.android.exoplayer2;

import android.media.MediaPlayer;

public final class SeekParameters {
    public static final SeekParameters EXACT = new SeekParameters(MediaPlayer.SEEK_CLOSEST);

    final int seekMode;

    private SeekParameters(int seekMode) {
        this.seekMode = seekMode;
    }
}
