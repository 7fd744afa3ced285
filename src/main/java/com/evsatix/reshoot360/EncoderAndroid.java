/*
 * Re-encodes frames drawn from GL textures, plus the audio of a source file when one can be
 * copied, into an MPEG-4 file using asynchronous MediaCodec callbacks. The call order is
 * initialize, initialize2, repeated pushFrame calls, then uninitialize: initialize picks a video
 * encoder fed through an input surface, and initialize2 starts it and, for non-image input, builds
 * an extractor, audio decoder and audio encoder limited to a start/end window. Encoder output
 * reaches the muxer through muxVideo and muxAudio, while decoded audio is copied into encoder
 * input by tryEncodeAudio once both sides have a free buffer. The muxer can only start once every
 * track's format is known, so earlier samples wait in index/info queues that setupMuxer drains
 * when it starts.
 */
package com.evsatix.reshoot360;

import android.app.Activity;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

public class EncoderAndroid {
    private Context _context = null;
    private Activity _activity = null;
    private MediaCodec _videoEncoder = null;
    private MediaCodec _audioDecoder = null;
    private MediaCodec _audioEncoder = null;
    private MediaMuxer _muxer = null;
    private String _outputFile;
    private MediaExtractor _audioExtractor = null;
    private String _inputFile;
    /**
     * Surface color format makes the encoder take frames from a Surface created by
     * createInputSurface rather than from byte buffers filled by the caller.
     */
    private static final int OUTPUT_VIDEO_COLOR_FORMAT = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
    private static final int OUTPUT_VIDEO_IFRAME_INTERVAL = 1; // seconds
    /**
     * 128 * 1024 = 131072 bits per second for the re-encoded audio.
     */
    private static final int OUTPUT_AUDIO_BIT_RATE = 128 * 1024;
    private MediaFormat _encoderOutputVideoFormat = null;
    private MediaFormat _encoderOutputAudioFormat = null;
    private InputSurface _inputSurface = null;
    private TextureRender _textureRender = null;
    /**
     * The index lists and the BufferInfo lists below are used in pairs: entry n of an index list
     * and entry n of the matching info list describe the same codec buffer, so they are always
     * added and polled together.
     */
    private LinkedList<Integer> _videoEncoderOutputBufferIndices = null;
    private LinkedList<Integer> _audioDecoderOutputBufferIndices = null;
    /**
     * Encoder input buffers handed over by the audio encoder callback and not yet filled;
     * tryEncodeAudio needs one of these plus a decoded buffer before it can copy anything.
     */
    private LinkedList<Integer> _audioEncoderInputBufferIndices = null;
    private LinkedList<Integer> _audioEncoderOutputBufferIndices = null;
    private LinkedList<MediaCodec.BufferInfo> _videoEncoderOutputBufferInfos = null;
    private LinkedList<MediaCodec.BufferInfo> _audioDecoderOutputBufferInfos = null;
    private LinkedList<MediaCodec.BufferInfo> _audioEncoderOutputBufferInfos = null;
    /**
     * Bytes of the head decoded buffer already copied when that buffer is larger than an encoder
     * input buffer and has to be split over several encoder inputs; it is 0 whenever no split is
     * in progress.
     */
    private int _decoderOutputBufferOffset = 0;
    private boolean _isImage;
    /**
     * Trim window in microseconds; audio samples before the start are skipped and the decoder gets
     * end-of-stream once the extractor passes the end.
     */
    private long _timestampStartUs;
    private long _timestampEndUs;
    /**
     * Track indices returned by MediaMuxer.addTrack; -1 until setupMuxer adds the track, and the
     * format-changed callbacks use a value >= 0 to detect a second format change.
     */
    private int _outputVideoTrack = -1;
    private int _outputAudioTrack = -1;
    /**
     * Set only after the muxer has started; until then muxVideo and muxAudio queue their buffers
     * instead of writing them.
     */
    private boolean _muxing = false;
    /**
     * When true, setupMuxer waits for the audio encoder format as well as the video one before
     * starting the muxer.
     */
    private boolean _encodeAudio = false;

    public EncoderAndroid() {

    }

    public EncoderAndroid(Context context, Activity activity) {
        _context = context;
        _activity = activity;
    }

    /**
     * Returns true once a video encoder has been configured and its input surface created; nothing
     * is started here, initialize2 does that. The muxer file is created first, so a failure after
     * that point still leaves a muxer for uninitialize to release.
     */
    public boolean initialize(boolean isImage, String inputFile, String outputFile, String specifiedOutputMimeType, int outputFrameWidth, int outputFrameHeight, int outputBitRate, int outputFrameRate, int timestampStartMs, int timestampEndMs, boolean useGoogleVideoEncoder) {
        boolean success = false;

        try {
            _isImage = isImage;

            _videoEncoderOutputBufferIndices = new LinkedList<Integer>();
            _audioDecoderOutputBufferIndices = new LinkedList<Integer>();
            _audioEncoderInputBufferIndices = new LinkedList<Integer>();
            _audioEncoderOutputBufferIndices = new LinkedList<Integer>();
            _videoEncoderOutputBufferInfos = new LinkedList<MediaCodec.BufferInfo>();
            _audioDecoderOutputBufferInfos = new LinkedList<MediaCodec.BufferInfo>();
            _audioEncoderOutputBufferInfos = new LinkedList<MediaCodec.BufferInfo>();

            _outputFile = outputFile;
            _inputFile = inputFile;
            // Multiplying by 1000L widens to long before the multiplication, so a long clip cannot
            // overflow int: 3,000,000 ms becomes 3,000,000,000 us, which is larger than
            // Integer.MAX_VALUE.
            _timestampStartUs = timestampStartMs * 1000L; // millisecond to microseconds
            _timestampEndUs = timestampEndMs * 1000L; // millisecond to microseconds
            _muxer = createMuxer();

            MediaCodecList regularMediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

            // video encoder
            MediaFormat outputVideoFormat = MediaFormat.createVideoFormat(specifiedOutputMimeType, outputFrameWidth, outputFrameHeight);
            outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, OUTPUT_VIDEO_COLOR_FORMAT);
            outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, outputBitRate);
            outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, outputFrameRate);
            outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, OUTPUT_VIDEO_IFRAME_INTERVAL);
            // The list's own pick is tried first; the full list of encoders for the same MIME type
            // is kept as fallbacks in case configuring the first choice throws.
            String videoEncoderName = regularMediaCodecList.findEncoderForFormat(outputVideoFormat);
            ArrayList<String> allEncoderNamesForSpecifiedOutputMimeType = getEncodersNames(getMimeTypeFor(outputVideoFormat), regularMediaCodecList, false);
            // The fixed codec name replaces the list's pick, and clearing the fallbacks means a
            // failure to configure it ends the search with no encoder.
            if(useGoogleVideoEncoder) {
                videoEncoderName = "OMX.google.h264.encoder";
                allEncoderNamesForSpecifiedOutputMimeType.clear();
            }

            boolean encoderConfigured = false;
            while (!encoderConfigured) {
                // A name already chosen is tried as is; otherwise the head of the fallback list is
                // taken and removed, so each fallback is tried once; with none left the loop ends
                // with encoderConfigured false.
                if (videoEncoderName != null) {
                } else if (!allEncoderNamesForSpecifiedOutputMimeType.isEmpty()) {
                    videoEncoderName = allEncoderNamesForSpecifiedOutputMimeType.get(0);
                    allEncoderNamesForSpecifiedOutputMimeType.remove(0);
                } else {
                    break;
                } // there is an encoder for the specified format/mimetype

                try {
                    // Any exception from creating or configuring the codec, or from creating its
                    // surface, lands in the catch below, which undoes the partial setup and clears
                    // the name so the next pass takes a fallback.
                    _videoEncoder = MediaCodec.createByCodecName(videoEncoderName);
                    _videoEncoder.setCallback(new MediaCodecEncoderCallback());
                    _videoEncoder.configure(outputVideoFormat, null /* surface */, null /* crypto */, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    // The MediaCodec API requires createInputSurface to be called after configure
                    // and before start.
                    _inputSurface = new InputSurface(_videoEncoder.createInputSurface());
                    encoderConfigured = true;
                    success = true;
                } catch (Exception e) {
                    // can fail if video size not supported

                    if (_videoEncoder != null) {
                        _videoEncoder.release();
                        _videoEncoder = null;
                    }
                    if (_inputSurface != null) {
                        _inputSurface.makeUnCurrent();
                        _inputSurface.release();
                        _inputSurface = null;
                    }

                    videoEncoderName = null;
                    continue;
                }
            }

            // Reached only through the break above, when neither the first choice nor any fallback
            // could be configured.
            if (!encoderConfigured) {
                Log.e("Qt", "ERROR java EncoderAndroid initialize() : cannot find a encoder for the ouput format " + specifiedOutputMimeType);
                success = false;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Must follow a successful initialize, since it uses the surface and encoder created there.
     * Returns true once video is running, even when no audio can be copied; in that case
     * _encodeAudio stays false and the output holds only video.
     */
    public boolean initialize2() {


        boolean success = false;

        try {
            // The surface is made current before the renderer is created and set up, so the
            // renderer's setup and the later pushFrame drawing act on the encoder's surface.
            _inputSurface.makeCurrent();
            _textureRender = new TextureRender();
            _textureRender.surfaceCreated();

            _videoEncoder.start();

            // Image input has no audio to copy, so no extractor or audio codecs are created and
            // the muxer waits only for the video format.
            if(_isImage) return true;

            _audioExtractor = new MediaExtractor();
            _audioExtractor.setDataSource(_inputFile);

            // The selected track is the only one the extractor will return samples from; -1 means
            // the file has no audio track.
            int idx = getAndSelectAudioTrackIndex(_audioExtractor);
            if (idx != -1) {
                MediaCodecList allMediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                MediaFormat inputAudioFormat = _audioExtractor.getTrackFormat(idx);

                String audioDecoderName = allMediaCodecList.findDecoderForFormat(inputAudioFormat);
                // If no decoder accepts the format as given, the lookup is repeated with the
                // bit-rate keys removed, and the stripped format is also the one the decoder is
                // configured with.
                if(audioDecoderName == null) {
                    inputAudioFormat.removeKey("max-bitrate");
                    inputAudioFormat.removeKey(MediaFormat.KEY_BIT_RATE);
                    audioDecoderName = allMediaCodecList.findDecoderForFormat(inputAudioFormat);
                }

                // The output keeps the input's MIME type, sample rate and channel count; if the
                // track lacks any of these keys or a duration, getInteger or getLong throws and
                // the outer catch makes initialize2 return false.
                MediaFormat outputAudioFormat = MediaFormat.createAudioFormat(inputAudioFormat.getString(MediaFormat.KEY_MIME), inputAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), inputAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                outputAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, OUTPUT_AUDIO_BIT_RATE);
                outputAudioFormat.setLong(MediaFormat.KEY_DURATION, inputAudioFormat.getLong(MediaFormat.KEY_DURATION));
                String audioEncoderName = allMediaCodecList.findEncoderForFormat(outputAudioFormat);
                if(audioDecoderName != null && audioEncoderName != null) {
                    // Set before the codecs exist, so setupMuxer will not start the muxer without
                    // an audio track once audio encoding is chosen.
                    _encodeAudio = true;

                    _audioDecoder = MediaCodec.createByCodecName(audioDecoderName);
                    _audioDecoder.setCallback(new MediaCodecAudioDecoderCallback());
                    _audioDecoder.configure(inputAudioFormat, null /* surface */, null /* crypto */, 0 /* flags */);
                    _audioDecoder.start();

                    // Seeking to the sync sample at or before the start gives the decoder a point
                    // it can begin from; samples between that point and the start are skipped by
                    // the decoder's input callback.
                    _audioExtractor.seekTo(_timestampStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

                    _audioEncoder = MediaCodec.createByCodecName(audioEncoderName);
                    _audioEncoder.setCallback(new MediaCodecAudioEncoderCallback());
                    _audioEncoder.configure(outputAudioFormat, null /* surface */, null /* crypto */, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    _audioEncoder.start();
                }
                else {
                    Log.e("Qt", "ERROR java EncoderAndroid initialize() : cannot find a audio decoder encoder for the input format "+inputAudioFormat + " audioDecoderName=" + audioDecoderName + " audioEncoderName=" + audioEncoderName);
                }

            } else {
                Log.d("Qt", "WARNING java EncoderAndroid initialize() : no audio track");
            }

            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;

    }

    /**
     * Returns false if any step throws, in which case the steps after it are skipped. The codecs
     * are stopped before the muxer is closed so that no output callback writes samples into a
     * released muxer.
     */
    public boolean uninitialize() {
        boolean success = false;

        try {

            if (_videoEncoder != null) {
                _videoEncoder.stop();
                _videoEncoder.release();
                _videoEncoder = null;
            }

            if(_audioDecoder != null) {
                _audioDecoder.stop();
                _audioDecoder.release();
                _audioDecoder = null;
            }

            if(_audioEncoder != null) {
                _audioEncoder.stop();
                _audioEncoder.release();
                _audioEncoder = null;
            }

            if (_muxer != null) {
                stopMuxer();
            }

            if(_audioExtractor != null) {
                _audioExtractor.release();
                _audioExtractor = null;
            }

            // The renderer is only dropped here; no release call is made on it.
            if (_textureRender != null) {
                _textureRender = null;
            }

            // The surface is released after the video encoder that consumed it has been stopped.
            if (_inputSurface != null) {
                _inputSurface.makeUnCurrent();
                _inputSurface.release();
                _inputSurface = null;
            }

            if(_videoEncoderOutputBufferIndices != null) {
                _videoEncoderOutputBufferIndices.clear();
                _videoEncoderOutputBufferIndices = null;
            }

            if(_audioDecoderOutputBufferIndices != null) {
                _audioDecoderOutputBufferIndices.clear();
                _audioDecoderOutputBufferIndices = null;
            }

            if(_audioEncoderInputBufferIndices != null) {
                _audioEncoderInputBufferIndices.clear();
                _audioEncoderInputBufferIndices = null;
            }

            if(_audioEncoderOutputBufferIndices != null) {
                _audioEncoderOutputBufferIndices.clear();
                _audioEncoderOutputBufferIndices = null;
            }

            if(_videoEncoderOutputBufferInfos != null) {
                _videoEncoderOutputBufferInfos.clear();
                _videoEncoderOutputBufferInfos = null;
            }

            if(_audioDecoderOutputBufferInfos != null) {
                _audioDecoderOutputBufferInfos.clear();
                _audioDecoderOutputBufferInfos = null;
            }

            if(_audioEncoderOutputBufferInfos != null) {
                _audioEncoderOutputBufferInfos.clear();
                _audioEncoderOutputBufferInfos = null;
            }

            success = true;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return  success;
    }

    /**
     * Draws the given texture into the encoder's input surface and submits it as one frame; needs
     * initialize2 to have run. The timestamp is scaled by 1000, so 40 ms is passed on as 40000;
     * exceptions are printed and the frame is dropped.
     */
    public void pushFrame(int frameTextureId, long frameTimestampMs) {
        try {
            _textureRender.mTextureID = frameTextureId;
            _textureRender.drawFrame();
            _inputSurface.setPresentationTime(frameTimestampMs * 1000);
            _inputSurface.swapBuffers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MediaMuxer.stop is called only when the muxer was started, since setupMuxer may never have
     * run; release runs in finally either way, so the muxer is released even if stop throws.
     */
    public void stopMuxer() {
        try {
            try {
                if (_muxing) {
                    _muxer.stop();
                }
            } finally {
                _muxer.release();
                _muxer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies one decoded audio buffer, or the next slice of it, into one free encoder input
     * buffer; it does nothing unless one of each is queued, and each audio callback calls it so
     * whichever buffer arrives last triggers the copy.
     */
    private void tryEncodeAudio() {
        if (_audioEncoderInputBufferIndices.size() == 0)
            return;
        if (_audioDecoderOutputBufferIndices.size() == 0)
            return;

        int decoderOutputBufferIndex = _audioDecoderOutputBufferIndices.poll();
        int encoderInputBufferIndex = _audioEncoderInputBufferIndices.poll();

        MediaCodec.BufferInfo decoderBufferInfo = _audioDecoderOutputBufferInfos.poll();

        // This encoder input index has already been polled and is not put back on this path.
        if(decoderBufferInfo.size < 0) {
            Log.e("Qt", "ERROR EncoderAndroid tryEncodeAudio : decoderBufferInfo.size < 0, this should not occur");
            _audioDecoder.releaseOutputBuffer(decoderOutputBufferIndex, false);
            return;
        }

        ByteBuffer encoderInputBuffer = _audioEncoder.getInputBuffer(encoderInputBufferIndex);

        int from = decoderBufferInfo.offset;
        int to = decoderBufferInfo.size;
        int encoderMax = encoderInputBuffer.limit();

        // A decoded buffer larger than the encoder buffer is split: it goes back to the queue head
        // and only the next slice of at most encoderMax bytes, starting at the running offset, is
        // copied now. Example with size 5000 and encoderMax 4096: the first call copies 0..4096,
        // the second 4096..5000 after the cap below.
        if (encoderMax < decoderBufferInfo.size) {
            _audioDecoderOutputBufferIndices.addFirst(decoderOutputBufferIndex); // put it back in queue
            _audioDecoderOutputBufferInfos.addFirst(decoderBufferInfo); // put it back in queue
            from += _decoderOutputBufferOffset;
            to = from + encoderMax;
            if (to > decoderBufferInfo.size) {
                to = decoderBufferInfo.size;
            }
        }

        // duplicate gives an independent position and limit over the same bytes, so narrowing it
        // to the slice does not disturb the codec's own buffer.
        ByteBuffer decoderOutputBuffer = _audioDecoder.getOutputBuffer(decoderOutputBufferIndex).duplicate(); // don't use original position and limit
        ((Buffer) decoderOutputBuffer).position(from);
        ((Buffer) decoderOutputBuffer).limit(to);
        ((Buffer) encoderInputBuffer).position(0);
        encoderInputBuffer.put(decoderOutputBuffer);

        if (encoderMax < decoderBufferInfo.size) {
            // Every slice carries the source buffer's presentation time and flags, so both slices
            // in the 5000-byte example share one timestamp.
            _audioEncoder.queueInputBuffer(encoderInputBufferIndex, 0, to - from, decoderBufferInfo.presentationTimeUs, decoderBufferInfo.flags);
            _decoderOutputBufferOffset += encoderMax;
            // In the 5000-byte example the offset goes 0, 4096, 8192; at 8192 (>= 5000) the
            // decoded buffer is released, both queue heads that were put back are removed, and the
            // offset returns to 0 for the next buffer.
            if (_decoderOutputBufferOffset >= decoderBufferInfo.size) {
                _audioDecoder.releaseOutputBuffer(decoderOutputBufferIndex, false);
                _audioDecoderOutputBufferIndices.removeFirst(); // remove it from queue
                _audioDecoderOutputBufferInfos.removeFirst(); // remove it from queue
                _decoderOutputBufferOffset = 0;
            }
        }
        else {
            // The whole buffer fits, so it is queued in one piece and the decoded buffer is
            // released at once.
            _audioEncoder.queueInputBuffer(encoderInputBufferIndex, 0, decoderBufferInfo.size, decoderBufferInfo.presentationTimeUs, decoderBufferInfo.flags);
            _audioDecoder.releaseOutputBuffer(decoderOutputBufferIndex, false);
        }
    }

    private MediaMuxer createMuxer() throws IOException {
        return new MediaMuxer(_outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Starts the muxer only once: it needs the video encoder's output format and, when audio is
     * being encoded, the audio encoder's too, so it is called from both format-changed callbacks
     * and returns early until the second one arrives.
     */
    private void setupMuxer() {
        if(_muxing)return;
        if(_encoderOutputVideoFormat == null) return;
        if(_encodeAudio && _encoderOutputAudioFormat == null) return;

        // video muxer
        _outputVideoTrack = _muxer.addTrack(_encoderOutputVideoFormat);

        if(_encodeAudio) {
            _outputAudioTrack = _muxer.addTrack(_encoderOutputAudioFormat);
        }

        // MediaMuxer rejects addTrack after start, so every track has to be added before this
        // call.
        _muxer.start();

        _muxing = true;

        // Samples that arrived before the muxer started are written now, all queued video before
        // any queued audio; muxVideo and muxAudio see _muxing as true and write instead of
        // queueing again.
        MediaCodec.BufferInfo bufferInfo = null;
        while ((bufferInfo = _videoEncoderOutputBufferInfos.poll()) != null) {
            muxVideo(_videoEncoderOutputBufferIndices.poll(), bufferInfo);
        }

        while ((bufferInfo = _audioEncoderOutputBufferInfos.poll()) != null) {
            muxAudio(_audioEncoderOutputBufferIndices.poll(), bufferInfo);
        }

    }

    /**
     * Before the muxer starts, the buffer is kept unreleased in the queues so that setupMuxer can
     * write it later.
     */
    private void muxVideo(int bufferIndex, MediaCodec.BufferInfo bufferInfo) {
        if(!_muxing) {
            // if we receive output format changed before the audio output format changed
            // we must be sure that it is written at the beginning of the muxer
            _videoEncoderOutputBufferIndices.add(bufferIndex);
            _videoEncoderOutputBufferInfos.add(bufferInfo);

            return;
        }

        ByteBuffer buffer = _videoEncoder.getOutputBuffer(bufferIndex);
        // Empty buffers are not written but are still released and still counted by the
        // notification below.
        if (bufferInfo.size != 0){ // put
            _muxer.writeSampleData(_outputVideoTrack, buffer, bufferInfo);
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.e("Qt", "ERROR EncoderAndroid muxVideo should never occur here!");
        }

        _videoEncoder.releaseOutputBuffer(bufferIndex, false);

        // Tells the native side that one video output buffer has been handled, written or empty.
        EncoderAndroid.onFrameWrittenToDiskJava();
    }

    private void muxAudio(int bufferIndex, MediaCodec.BufferInfo bufferInfo) {
        if(!_muxing) {
            // if we receive output format changed before the audio output format changed
            // we must be sure that it is written at the beginning of the muxer
            _audioEncoderOutputBufferIndices.add(bufferIndex);
            _audioEncoderOutputBufferInfos.add(bufferInfo);

            return;
        }

        ByteBuffer buffer = _audioEncoder.getOutputBuffer(bufferIndex);

        // Codec config data is dropped rather than written as a sample; this check runs only while
        // muxing, so a queued config buffer is dropped here when setupMuxer drains the queue.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            _audioEncoder.releaseOutputBuffer(bufferIndex, false);
            return;
        }

        if (bufferInfo.size != 0){ // put
            _muxer.writeSampleData(_outputAudioTrack, buffer, bufferInfo);
        }

        _audioEncoder.releaseOutputBuffer(bufferIndex, false);
    }

    private static boolean isAudioFormat(MediaFormat format) {
        return getMimeTypeFor(format).startsWith("audio/");
    }

    private static String getMimeTypeFor(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * Selects and returns the first audio track with one or two channels; if there is none, the
     * first audio track of any other channel count is selected and returned, and -1 means no audio
     * track at all. For tracks [video, 6-channel audio, stereo audio] the result is 2; for [video,
     * 6-channel audio] it is 1.
     */
    private int getAndSelectAudioTrackIndex(MediaExtractor mediaExtractor) {
        int defaultAudioTrackIndex = -1;
        for (int index = 0; index < mediaExtractor.getTrackCount(); ++index) {
            MediaFormat mediaFormat = mediaExtractor.getTrackFormat(index);
            if (isAudioFormat(mediaFormat)) {
                int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                if (channelCount == 1 || channelCount == 2) {
                    mediaExtractor.selectTrack(index);
                    return index;
                } else if (defaultAudioTrackIndex == -1) {
                    defaultAudioTrackIndex = index;
                }
            }
        }

        if (defaultAudioTrackIndex > -1) {
            mediaExtractor.selectTrack(defaultAudioTrackIndex);
        }

        return defaultAudioTrackIndex;
    }

    /**
     * Implemented in native code: onErrorJava is called when the video encoder reports an error,
     * and onFrameWrittenToDiskJava after each video output buffer is handled while muxing.
     */
    public static native void onErrorJava();
    public static native void onFrameWrittenToDiskJava();

    @Override
    protected void finalize() {
    }

    /**
     * Lists every encoder that supports mimeType, compared without case. With
     * hardwareEncodersOnly, Android Q and later keeps only codecs that report isVendor, and older
     * versions skip names beginning with "omx.google"; initialize passes false, so no filtering
     * happens there.
     */
    private static ArrayList<String> getEncodersNames(String mimeType, MediaCodecList mediaCodecList, boolean hardwareEncodersOnly) {
        ArrayList<String> encodersNames = new ArrayList<String>();

        MediaCodecInfo[] allMediaCodecInfo = mediaCodecList.getCodecInfos();
        for(int i=0; i<allMediaCodecInfo.length; i++) {
            if(allMediaCodecInfo[i].isEncoder()) {
                if(hardwareEncodersOnly) {
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                        if(!allMediaCodecInfo[i].isVendor())
                            continue;
                    }
                    else {
                        if(allMediaCodecInfo[i].getName().toLowerCase().startsWith("omx.google"))
                            continue;
                    }
                }

                String[] supportedTypes = allMediaCodecInfo[i].getSupportedTypes();
                for(int j=0; j<supportedTypes.length; j++) {
                    if(supportedTypes[j].equalsIgnoreCase(mimeType)) {
                        encodersNames.add(allMediaCodecInfo[i].getName());
                    }
                }
            }
        }

        return encodersNames;
    }

    /**
     * Handles the video encoder's output: config buffers are dropped, the output format starts the
     * muxer, and errors go to the native side.
     */
    private class MediaCodecEncoderCallback extends MediaCodec.Callback {
        public MediaCodecEncoderCallback() { }

        /**
         * The video encoder takes its input from the surface, so it never hands out input buffers
         * to fill.
         */
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) { }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int bufferIndex, MediaCodec.BufferInfo bufferInfo) {
            try {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // nothing to do with codec config
                    _videoEncoder.releaseOutputBuffer(bufferIndex, false);
                    return;
                }
                muxVideo(bufferIndex, bufferInfo);
            } catch(Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            try {
                if(_outputVideoTrack >= 0) {
                    Log.e("Qt", "ERROR EncoderAndroid : encoder format changed, should not ! " + format);
                }
                // The format the codec reports carries the data the muxer needs for the video
                // track, which is why setupMuxer has to wait for it.
                _encoderOutputVideoFormat = codec.getOutputFormat();
                setupMuxer();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            try {
                Log.e("Qt", "ERROR EncoderAndroid : there is an error, " + e.getDiagnosticInfo());
                EncoderAndroid.onErrorJava();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Feeds extractor samples inside the trim window to the audio decoder and passes decoded
     * buffers on to tryEncodeAudio.
     */
    private class MediaCodecAudioDecoderCallback extends MediaCodec.Callback {
        public MediaCodecAudioDecoderCallback() { }

        /**
         * Past the end timestamp, an empty end-of-stream buffer is queued. Samples before the
         * start, left by the seek, are passed over by advancing without reading them, and the
         * buffer goes to the next sample.
         */
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int bufferIndex) {
            try {
                ByteBuffer buffer = codec.getInputBuffer(bufferIndex);
                // At the end of the data getSampleTime returns -1, which never exceeds the end
                // time; in that case the start check below fails, advance returns false, and the
                // end-of-stream buffer is queued there instead.
                if (_audioExtractor.getSampleTime() > _timestampEndUs) {
                    codec.queueInputBuffer(bufferIndex, 0, 0, 0 /* timestampUs */, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    return;
                }

                boolean queued = false;
                if (_audioExtractor.getSampleTime() >= _timestampStartUs) { // could have move before start timestamp using seekTo, so data is not valid
                    int sampleSize = _audioExtractor.readSampleData(buffer, 0);
                    long presentationTimeUs = _audioExtractor.getSampleTime();
                    if (sampleSize >= 0) {
                        codec.queueInputBuffer(bufferIndex, 0, sampleSize, presentationTimeUs, _audioExtractor.getSampleFlags());
                        queued = true;
                    }
                }
                if (!_audioExtractor.advance()) {
                    // a buffer that took the last sample is queued already; the next one takes the EOS
                    if (!queued) {
                        Log.d("Qt", "INFO Decoder AUDIO : audio extractor EOS");
                        codec.queueInputBuffer(bufferIndex, 0, 0, 0 /* timestampUs */, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                } else if (!queued) {
                    // nothing was queued, so the same buffer takes the next sample
                    onInputBufferAvailable(codec, bufferIndex);
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Decoded buffers are queued for tryEncodeAudio; config buffers, empty end-of-stream
         * buffers and negative sizes are released without reaching the encoder, so the audio
         * encoder is never sent an end-of-stream flag from here.
         */
        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int bufferIndex, MediaCodec.BufferInfo bufferInfo) {
            try {

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log.e("Qt", "ERROR Decoder AUDIO : codec config buffer, this should not occur");
                    codec.releaseOutputBuffer(bufferIndex, false);
                    return;
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d("Qt", "INFO Decoder AUDIO: decoder output EOS ");
                    if (bufferInfo.size == 0) {
                        codec.releaseOutputBuffer(bufferIndex, false);
                        return;
                    }
                    // the last samples can come with the EOS: encode them, and still give the encoder no EOS
                    bufferInfo.flags &= ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }

                if(bufferInfo.size < 0) {
                    Log.e("Qt", "ERROR Decoder AUDIO : info.size < 0, this should not occur");
                    codec.releaseOutputBuffer(bufferIndex, false);
                    return;
                }

                _audioDecoderOutputBufferIndices.add(bufferIndex);
                _audioDecoderOutputBufferInfos.add(bufferInfo);

                tryEncodeAudio();
            } catch(Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Log.d("Qt", "INFO Decoder AUDIO : decoder output format changed, "  + format);
        }

        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            try {
                Log.e("Qt", "ERROR Decoder AUDIO : there is an error, " + e.getDiagnosticInfo());
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Collects free audio encoder input buffers for tryEncodeAudio and sends encoded output to
     * muxAudio.
     */
    private class MediaCodecAudioEncoderCallback extends MediaCodec.Callback {
        public MediaCodecAudioEncoderCallback() { }

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int bufferIndex) {
            try {
                _audioEncoderInputBufferIndices.add(bufferIndex);

                tryEncodeAudio();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int bufferIndex, MediaCodec.BufferInfo bufferInfo) {
            try {
                muxAudio(bufferIndex, bufferInfo);
            } catch(Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            try {
                if(_outputAudioTrack >= 0) {
                    Log.e("Qt", "ERROR Encoder Audio : encoder format changed, should not ! " + format);
                }
                // Storing the audio format can be the step that lets setupMuxer start the muxer,
                // when the video format is already known.
                _encoderOutputAudioFormat = codec.getOutputFormat();
                setupMuxer();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            try {
                Log.e("Qt", "ERROR Encoder Audio : there is an error, " + e.getDiagnosticInfo());
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
