/* Stand-in for ExoPlayer 2 (not served in a form that fits): MediaPlayer reads the file itself. */
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
