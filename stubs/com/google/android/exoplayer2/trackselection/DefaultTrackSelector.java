/* Stand-in for ExoPlayer 2 (not served in a form that fits): MediaPlayer selects its own tracks. */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
    public DefaultTrackSelector(TrackSelection.Factory trackSelectionFactory) {
    }
}
