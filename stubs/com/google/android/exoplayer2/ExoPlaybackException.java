/* Stand-in for ExoPlayer 2 (not served in a form that fits): the error the player reports. */
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
