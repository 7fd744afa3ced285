/* Stand-in for ExoPlayer 2 (not served in a form that fits): nothing is streamed, so nothing is measured. */
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
