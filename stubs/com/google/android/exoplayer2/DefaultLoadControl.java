/* Stand-in for ExoPlayer 2 (not served in a form that fits): holds nothing; MediaPlayer buffers on its own. */
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
