/* Stand-in for ExoPlayer 2 (not served in a form that fits): plays the MediaSource's file on
 * Android's own MediaPlayer and tells its listeners what the MediaPlayer does. */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer {
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();

        void onSurfaceSizeChanged(int width, int height);
    }

    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private final List<VideoListener> videoListeners = new ArrayList<>();
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private boolean prepared;
    /** a seek asked before the player is prepared, in milliseconds, or -1 */
    private long pendingSeekMs = -1;
    /**
     * Seeks default to the previous sync frame in this stub, while ExoPlayer's default seek
     * parameters are exact.
     */
    private int seekMode = MediaPlayer.SEEK_PREVIOUS_SYNC;
    private float volume = 1.0f;

    SimpleExoPlayer(Context context) {
        this.context = context;
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (pendingSeekMs >= 0) {
                seekTo(pendingSeekMs);
                pendingSeekMs = -1;
            }
            if (playWhenReady) {
                mp.start();
            }
            setState(Player.STATE_READY);
        });
        mediaPlayer.setOnCompletionListener(mp -> setState(Player.STATE_ENDED));
        mediaPlayer.setOnSeekCompleteListener(mp -> {
            for (Player.EventListener listener : listeners) {
                listener.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_SEEK);
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            for (VideoListener listener : videoListeners) {
                // Rotation and pixel ratio are always reported as 0 and 1.0 here, whatever the
                // media holds.
                listener.onVideoSizeChanged(width, height, 0, 1.0f);
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            fail(new IOException("MediaPlayer error " + what + ", " + extra));
            return true;
        });
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void setVideoSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    public void setSeekParameters(SeekParameters seekParameters) {
        seekMode = seekParameters.seekMode;
    }

    /**
     * resetPosition and resetState are ignored and the MediaPlayer is always reset, unlike
     * ExoPlayer, which keeps the position when resetPosition is false.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        mediaPlayer.reset();
        prepared = false;
        try {
            mediaPlayer.setDataSource(context, mediaSource.getUri());
            mediaPlayer.prepareAsync();
            setState(Player.STATE_BUFFERING);
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && playWhenReady) {
            mediaPlayer.start();
        } else if (prepared) {
            mediaPlayer.pause();
        }
        setState(state);
    }

    public void seekTo(long positionMs) {
        if (prepared) {
            mediaPlayer.seekTo(positionMs, seekMode);
        } else {
            pendingSeekMs = positionMs;
        }
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : Math.max(pendingSeekMs, 0);
    }

    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    public void setVolume(float volume) {
        this.volume = volume;
        mediaPlayer.setVolume(volume, volume);
    }

    public float getVolume() {
        return volume;
    }

    public void stop() {
        mediaPlayer.reset();
        prepared = false;
        pendingSeekMs = -1;
        setState(Player.STATE_IDLE);
    }

    public void release() {
        mediaPlayer.release();
        listeners.clear();
        videoListeners.clear();
    }

    private void setState(int state) {
        this.state = state;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void fail(Exception cause) {
        prepared = false;
        // An error sets STATE_IDLE without calling onPlayerStateChanged, whereas ExoPlayer also
        // reports the move to idle to its listeners.
        state = Player.STATE_IDLE;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(new ExoPlaybackException(cause));
        }
    }
}
