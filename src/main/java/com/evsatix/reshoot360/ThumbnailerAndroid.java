/*
 * Decodes one video frame at a requested time into an OpenGL texture so it can be shown as a
 * thumbnail. createThumb calls initialize, which opens the file with MediaExtractor, selects the
 * first video track and configures a MediaCodec decoder that renders into a Surface wrapping a
 * SurfaceTexture on the caller's texture ID. createThumb then seeks, queues samples and releases
 * one decoded buffer for rendering, and the frame listener reports the track size through the
 * native onFrameAvailableJava. updateDecoderImage copies the latest frame into the texture. The
 * decoder, extractor, texture and surface fields are shared by all methods; initialize overwrites
 * them without releasing, so uninitialize must run before the next createThumb.
 */
package com.evsatix.reshoot360;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ThumbnailerAndroid
{
    private Context _context = null;
    private Activity _activity = null;
    /**
     * Requested position in microseconds, set by createThumb before seeking.
     */
    private long _timestampUs;
    /**
     * Track dimensions from the video format, passed unchanged to the native callback for every
     * frame.
     */
    private int _width;
    private int _height;
    /**
     * Created by initialize and released and nulled by uninitialize; null whenever nothing is
     * initialized.
     */
    private MediaCodec _videoDecoder = null;
    private MediaExtractor _videoExtractor = null;
    private SurfaceTexture _surfaceTexture = null;
    private Surface _surface = null;

    public ThumbnailerAndroid()
    {
    }

    public ThumbnailerAndroid(Context context, Activity activity)
    {
        _context = context;
        _activity = activity;
    }

    /**
     * Returns true only when a video track exists and a decoder was configured and started.
     * Extractor errors such as an unreadable path are printed and give false, and fields set
     * before the failure stay set until uninitialize.
     */
    public boolean initialize(String videoPath, int textureID)
    {
        boolean initialized = false;

        try
        {
            _videoExtractor = new MediaExtractor();
            _videoExtractor.setDataSource(videoPath);

            // -1 means the file has no video track; initialize then returns false with the
            // extractor still allocated.
            int trackVideo = getAndSelectVideoTrackIndex(_videoExtractor);
            if (trackVideo != -1)
            {
                MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                MediaFormat inputVideoFormat = _videoExtractor.getTrackFormat(trackVideo);
                _width = inputVideoFormat.getInteger(MediaFormat.KEY_WIDTH);
                _height = inputVideoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                // May return null when no codec claims the exact format; the loop then starts
                // directly from the fallback list.
                String decoderName = mediaCodecList.findDecoderForFormat(inputVideoFormat);

                String videoMime = getMimeTypeFor(inputVideoFormat);
                // With excludeGoogle false the list keeps vendor decoders plus
                // omx.google.h264.decoder only, so the default decoder can appear in it and be
                // tried twice.
                ArrayList<String> decodersNames = getDecodersNames(videoMime, mediaCodecList, false);
                boolean decoderInitialized = false;

                // try the default decoder first, then each listed decoder once
                do
                {
                    // Example: the default fails and the list is [A, B], so the attempts are
                    // default, A, B, and an empty list ends the loop with decoderInitialized
                    // false.
                    if (decoderName == null)
                    {
                        if (decodersNames.isEmpty())
                        {
                            break;
                        }
                        else
                        {
                            decoderName = decodersNames.get(0);
                            decodersNames.remove(0);
                        }
                    }

                    try
                    {
                        _videoDecoder = MediaCodec.createByCodecName(decoderName);
                        // Each attempt builds a fresh SurfaceTexture and Surface on the same
                        // texture ID, because a failed attempt releases them.
                        _surfaceTexture = new SurfaceTexture(textureID);
                        _surface = new Surface(_surfaceTexture);
                        _surfaceTexture.setOnFrameAvailableListener(new DecoderSurfaceTextureListener());
                        _videoDecoder.configure(inputVideoFormat, _surface, null, 0);
                        decoderInitialized = true;
                    }
                    catch (Exception e)
                    {
                        // Releases everything built by the failed attempt so the next attempt
                        // starts from null fields.
                        if (_videoDecoder != null)
                        {
                            _videoDecoder.stop();
                            _videoDecoder.release();
                            _videoDecoder = null;
                        }

                        if (_surfaceTexture != null)
                        {
                            _surfaceTexture.release();
                            _surfaceTexture = null;
                        }

                        if (_surface != null)
                        {
                            _surface.release();
                            _surface = null;
                        }
                    }

                    // Cleared so the next iteration takes the next listed name instead of retrying
                    // this one.
                    decoderName = null;

                } while (!decoderInitialized);

                if (decoderInitialized)
                {
                    // Started only after a successful configure; input buffers can be dequeued
                    // only after start.
                    _videoDecoder.start();
                }
                else
                {
                    Log.d("Qt", "java ThumbnailerAndroid initialize() : cannot find a decoder for the input format "+inputVideoFormat);
                }

                initialized = decoderInitialized;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return initialized;
    }

    public boolean uninitialize()
    {
        boolean uninitialized = false;

        try
        {
            if (_videoDecoder != null)
            {
                _videoDecoder.stop();
                _videoDecoder.release();
                _videoDecoder = null;
            }

            if (_videoExtractor != null)
            {
                _videoExtractor.release();
                _videoExtractor = null;
            }

            if (_surfaceTexture != null)
            {
                _surfaceTexture.release();
                _surfaceTexture = null;
            }

            if (_surface != null)
            {
                _surface.release();
                _surface = null;
            }

            uninitialized = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return uninitialized;
    }

    public boolean createThumb(String videoPath, int textureID, int timestampMs)
    {
        boolean created = false;

        try
        {
            boolean initialized = initialize(videoPath, textureID);
            if (initialized)
            {
                // The long cast comes before the multiply to avoid int overflow, e.g. 3,000,000 ms
                // times 1000 is 3e9, above the int maximum.
                _timestampUs = (long)timestampMs * 1000L;

                // Goes to the sync sample closest to the time, so the decoded frame is a keyframe
                // and may not sit exactly at the requested time.
                _videoExtractor.seekTo(_timestampUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                long sampleTime = _videoExtractor.getSampleTime();
                // A timeout of -1 blocks until the decoder frees an input buffer.
                int index = _videoDecoder.dequeueInputBuffer(-1);
                ByteBuffer inputBuffer = _videoDecoder.getInputBuffer(index);
                // A negative size means no sample at this position, e.g. a seek past the last
                // sample, and the thumbnail fails.
                int sampleSize = _videoExtractor.readSampleData(inputBuffer, 0);

                if (sampleSize >= 0)
                {
                    // These two decoders are fed the sync sample and the next three samples with
                    // their own flags, or END_OF_STREAM where the samples run out. Every other
                    // decoder gets the single sample marked END_OF_STREAM.
                    if (_videoDecoder.getName().equalsIgnoreCase("OMX.google.h264.decoder")
                        || _videoDecoder.getName().equalsIgnoreCase("OMX.google.hevc.decoder"))
                    {
                        _videoDecoder.queueInputBuffer(index, 0, sampleSize, sampleTime, _videoExtractor.getSampleFlags());
                        // Each of up to three further samples keeps its own flags; only when the
                        // samples run out is an empty END_OF_STREAM buffer queued and the loop
                        // left.
                        for (int i=0; i < 3; i++)
                        {
                            _videoExtractor.advance();
                            sampleTime = _videoExtractor.getSampleTime();
                            index = _videoDecoder.dequeueInputBuffer(-1);
                            inputBuffer = _videoDecoder.getInputBuffer(index);
                            sampleSize = _videoExtractor.readSampleData(inputBuffer, 0);

                            if (sampleSize < 0)
                            {
                                Log.d("Qt", "java ThumbnailerAndroid createThumb() : no more samples, end of stream");
                                _videoDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                break;
                            }

                            _videoDecoder.queueInputBuffer(index, 0, sampleSize, sampleTime, _videoExtractor.getSampleFlags());
                        }
                    }
                    else // other decoders
                    {
                        _videoDecoder.queueInputBuffer(index, 0, sampleSize, sampleTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }

                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    // Waits 200 ms per call, with up to five retries, so about 1.2 s at most;
                    // negative results such as format-changed or try-again all count as failures.
                    index = _videoDecoder.dequeueOutputBuffer(info, 200000);
                    int consecutiveFailed = 0;
                    while (index < 0 && consecutiveFailed < 5)
                    {
                        index = _videoDecoder.dequeueOutputBuffer(info, 200000);
                        ++consecutiveFailed;
                    }

                    if (index >= 0)
                    {
                        _videoDecoder.getOutputBuffer(index);
                        // Rendering to the Surface is what makes the SurfaceTexture fire
                        // onFrameAvailable; created means a buffer was sent, not that the texture
                        // already holds it.
                        _videoDecoder.releaseOutputBuffer(index, true);
                        created = true;
                    }
                }
                else
                {
                    Log.d("Qt", "java ThumbnailerAndroid createThumb() : sample data is invalid ");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return created;
    }

    /**
     * Latches the newest decoded frame into the texture; SurfaceTexture requires this on the
     * thread where the GL context owning the texture ID is current. If nothing is initialized, the
     * resulting exception is printed.
     */
    public void updateDecoderImage()
    {
        try
        {
            _surfaceTexture.updateTexImage();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only the first video track is selected, so the extractor yields samples from that track
     * alone.
     */
    private int getAndSelectVideoTrackIndex(MediaExtractor extractor)
    {
        for (int index = 0; index < extractor.getTrackCount(); ++index)
        {
            if (isVideoFormat(extractor.getTrackFormat(index)))
            {
                extractor.selectTrack(index);
                return index;
            }
        }

        return -1;
    }

    /** Test whether the format represents an input video format.
     */
    private static boolean isVideoFormat(MediaFormat format)
    {
        return getMimeTypeFor(format).startsWith("video/");
    }

    private static String getMimeTypeFor(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * Gets list of decoders installed on the device given a MIME format.
     */
    private static ArrayList<String> getDecodersNames(String mime, MediaCodecList mediaCodecList, boolean excludeGoogle)
    {
        ArrayList<String> decodersNames = new ArrayList<>();
        MediaCodecInfo[] codecsInfo = mediaCodecList.getCodecInfos();

        for (int codecIndex = 0; codecIndex < codecsInfo.length; ++codecIndex)
        {
            if (!codecsInfo[codecIndex].isEncoder())
            {
                boolean canBeAdded = true;
                if (excludeGoogle)
                {
                    // From API 29 non-vendor codecs are dropped using isVendor; on older releases
                    // codecs whose lowercased name starts with omx.google are dropped.
                    if ((Build.VERSION.SDK_INT >= 29) ? !codecsInfo[codecIndex].isVendor() : codecsInfo[codecIndex].getName().toLowerCase().startsWith("omx.google"))
                    {
                        canBeAdded = false;
                    }
                }
                else
                {
                    // Lowercased so the omx.google prefix test ignores case.
                    String codecName = codecsInfo[codecIndex].getName().toLowerCase();
                    //skip google software decoders excepted h264
                    if (codecName.startsWith("omx.google") && !codecName.equalsIgnoreCase("omx.google.h264.decoder"))
                    {
                        canBeAdded = false;
                    }
                }

                if (canBeAdded)
                {
                    String[] types = codecsInfo[codecIndex].getSupportedTypes();
                    for (int j = 0; j < types.length; ++j)
                    {
                        if (types[j].equalsIgnoreCase(mime))
                        {
                            decodersNames.add(codecsInfo[codecIndex].getName());
                        }
                    }
                }
            }
        }

        return decodersNames;
    }

    /**
     * Implemented in the app's native library and called from the frame listener with the stored
     * track size.
     */
    public static native void onFrameAvailableJava(int width, int height);

    /**
     * Created per decoder attempt in initialize; catches exceptions so none propagate into the
     * SurfaceTexture callback.
     */
    private class DecoderSurfaceTextureListener implements SurfaceTexture.OnFrameAvailableListener
    {
        @Override
        public void onFrameAvailable(final SurfaceTexture surfaceTexture)
        {
            try
            {
                ThumbnailerAndroid.onFrameAvailableJava(_width, _height);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases nothing; the decoder, extractor, texture and surface are freed only by
     * uninitialize.
     */
    @Override
    protected void finalize()
    {
    }
}
