/*
 * Plays a local video file with ExoPlayer into a SurfaceTexture built on a GL texture the caller
 * supplies, and reports video size, new frames, duration, player state, position jumps and errors
 * to native code through static native methods. initialize(id) creates the player and surface
 * once; openMedia prepares a file and seeks to its start; play, pause, seek, stop and the volume
 * methods then act on that player; uninitialize detaches and releases everything. A decoded frame
 * reaches the texture only when updateExoplayerImage runs after the frame signal. durationSet is
 * shared between openMedia and the event listener.
 */
package com.evsatix.reshoot360;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

public class PlayerAndroid {
    /// class members
    private Context context;
    private Activity activity;
    private SimpleExoPlayer player;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * Cleared by openMedia and set at the first READY state, so onDurationChangedJava fires once
     * per opened file.
     */
    private boolean durationSet;

    /// callbacks
    public static native void onVideoSizeChangedJava(int width, int height);
    /**
     * These callbacks are implemented in native code; being static, the listeners call them
     * without passing this instance.
     */
    public static native void onFrameAvailableJava();
    public static native void onDurationChangedJava(long duration);
    public static native void onPositionDiscontinuityJava();
    public static native void onPlayerStateChangedJava(int state);
    public static native void onPlayerErrorJava();
    public static native void onPlaybackStateChangedJava(boolean playback);

    /// public functions
    public PlayerAndroid() { }
    public PlayerAndroid(Context c, Activity a) {
        context = c;
        activity = a;
    }

    /**
     * id must name an existing GL texture, which the SurfaceTexture wraps; a second call while a
     * player exists does nothing and returns false, as does a failure during creation.
     */
    public boolean initialize(int id) {
        Log.d("Qt", "java PlayerAndroid initialize()");

        boolean result = false;

        try {
            if (player == null) {
                // start creating render
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
                TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
                player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, new DefaultLoadControl());

                // set the rendering surface
                surfaceTexture = new SurfaceTexture(id);
                surface = new Surface(surfaceTexture);
                player.setVideoSurface(surface);

                // Frame arrival goes to native code through this listener, while size changes come
                // through the video listener.
                surfaceTexture.setOnFrameAvailableListener(new PlayerSurfaceTextureListener());
                player.addVideoListener(new PlayerVideoListener());

                // EXACT seeking lands on the requested position rather than the nearest sync
                // frame, at the cost of decoding forward from the preceding key frame.
                player.setSeekParameters(SeekParameters.EXACT);
                player.setPlayWhenReady(false); // start paused
                player.addListener(new PlayerEventListener());

                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean uninitialize() {
        Log.d("Qt", "java PlayerAndroid uninitalize()");

        boolean result = false;

        try {
            if (player != null) {
                // The frame listener is removed and the player detached from the surface before
                // both are released, so no decoded frame or callback targets a released texture.
                if (surfaceTexture != null) {
                    surfaceTexture.setOnFrameAvailableListener(null);
                    player.setVideoSurface(null);
                    surfaceTexture.release();
                    surface.release();
                }

                // All three references are cleared so a later initialize can build a fresh player.
                player.release();
                player = null;
                surfaceTexture = null;
                surface = null;

                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public long getPosition() {
        // -1 signals that no player exists; otherwise the value is the ExoPlayer position in
        // milliseconds.
        long pos = -1;

        try {
            if (player != null) {
                pos = player.getCurrentPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pos;
    }

    /**
     * stop, play, pause and seek use player without a null check; before initialize the resulting
     * exception is caught and printed, so the call has no effect.
     */
    public void stop() {
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play() {
        try {
            // Playback starts once the player reaches READY; the event listener then reports
            // playWhenReady as true.
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        try {
            player.setPlayWhenReady(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pos is in milliseconds; with EXACT seek parameters the frame at that time is shown.
     */
    public void seek(long pos) {
        try {
            player.seekTo(pos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * filename is a local path turned into a file Uri; returns false when no player exists.
     */
    public boolean openMedia(String filename, int startPos) {
        boolean result = false;

        try {
            if (player != null) {
                // initialize media
                Uri filesrc = Uri.fromFile(new File(filename));
                DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "PlayerAndroid"));
                ExtractorMediaSource.Factory mediaSourceFactory = new ExtractorMediaSource.Factory(dataSourceFactory);
                MediaSource videoSource = mediaSourceFactory.createMediaSource(filesrc);
                // Cleared before prepare so the first READY state of this file reports its
                // duration.
                durationSet = false;

                // start fetch data
                player.prepare(videoSource, false, true);
                // prepare resets state from any previous media, so this seek decides where
                // playback starts; startPos is in milliseconds, e.g. 5000 starts at 5 s.
                player.seekTo(startPos); // seek to the start position

                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Latches the newest decoded frame into the GL texture; updateTexImage must run on the thread
     * whose GL context owns that texture.
     */
    public void updateExoplayerImage() {
        try {
            if (surfaceTexture != null) {
                surfaceTexture.updateTexImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVolume(float volume) {
        try {
            player.setVolume(volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0.0 when reading fails, for example before initialize.
     */
    public float getVolume() {
        float volume = 0.0f;

        try {
            volume = player.getVolume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return volume;
    }

    @Override
    protected void finalize() {
    }

    /// private functions and classes

    private class PlayerSurfaceTextureListener implements SurfaceTexture.OnFrameAvailableListener {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Only signals that a frame is queued; the texture changes when updateExoplayerImage
            // runs.
            onFrameAvailableJava();
        }
    }

    private class PlayerVideoListener implements SimpleExoPlayer.VideoListener {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // Rotation and pixel aspect ratio are dropped; only the decoded width and height are
            // forwarded.
            onVideoSizeChangedJava(width, height);
        }

        @Override
        public void onRenderedFirstFrame() {
        }
        
        @Override
		public void onSurfaceSizeChanged(int width, int height) {
        }
    }

    private class PlayerEventListener implements Player.EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Duration is read at the first READY state, once the prepared source knows it; later
            // READY states, such as after a seek, do not repeat it.
            if (playbackState == Player.STATE_READY && !durationSet) {
                durationSet = true;
                onDurationChangedJava(player.getDuration());
            }

            // Every change forwards both the ExoPlayer state constant and playWhenReady, even when
            // only one of them changed.
            onPlayerStateChangedJava(playbackState);
            onPlaybackStateChangedJava(playWhenReady);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // The reason code is not forwarded; native code only learns that the position jumped,
            // for instance after a seek.
            onPositionDiscontinuityJava();
        }

        @Override
		public void onPlayerError(ExoPlaybackException error) {
            // The exception is not passed on; native code receives only the error signal.
            onPlayerErrorJava();
        }
    }
}
