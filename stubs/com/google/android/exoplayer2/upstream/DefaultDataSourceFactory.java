/* Stand-in for ExoPlayer 2 (not served in a form that fits): MediaPlayer reads the file itself. */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
