/* Stand-in for ExoPlayer 2 (not served in a form that fits): the media to play. */
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    Uri getUri();
}
