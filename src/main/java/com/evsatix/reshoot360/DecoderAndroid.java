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
import java.util.LinkedList;

/**
 * Decodes the first video track with MediaCodec in asynchronous mode into a SurfaceTexture on a GL
 * texture, or only steps timestamps for a still image.
 */
public class DecoderAndroid
{
	private Context _context;
	private Activity _activity;

	// decoder data
	private MediaCodec _videoDecoder;
	private MediaExtractor _videoExtractor;
	private SurfaceTexture _surfaceTexture;
	private Surface _surface;
	private boolean _isImage;
	private long _timestampStartUs, _timestampEndUs;
	private float _exportFps;
	private long _presentationTimeUs;

	// output PTS optimization
	private LinkedList<Integer> _indexList;
	private LinkedList<Long> _timestampList;
	private boolean _processingFrame;

	private boolean _stopRequested;

	// constructor
	public DecoderAndroid()
	{
		_context = null;
		_activity = null;

		_videoDecoder = null;
		_videoExtractor = null;
		_surfaceTexture = null;
		_surface = null;

		_indexList = null;
		_timestampList = null;
		_processingFrame = false;

		_stopRequested = false;
	}

	public DecoderAndroid(Context context, Activity activity)
	{
		this();
		_context = context;
		_activity = activity;
	}

	// initialize function
	public boolean initialize(boolean isImage, float exportFps, String videoInputPath, int textureId, int timestampStart_ms, int timestampEnd_ms)
	{
		boolean foundDecoder = false;
		try
		{
			// save parameters
			_isImage = isImage;
			_exportFps = exportFps;

			// optimization
			_indexList = new LinkedList<Integer>();
			_timestampList = new LinkedList<Long>();

			// compute needed timestamp
			_timestampStartUs = timestampStart_ms * 1000L;
			_timestampEndUs = timestampEnd_ms * 1000L;

			// if image, do not create extractor / decoder, work in static mode (generate and dec timestamps)
			if (_isImage)
			{
				// Image mode keeps no extractor or decoder. The first timestamp is the start, and
				// each updateDecoderImage call adds one frame period.
				_presentationTimeUs = _timestampStartUs;

				return true;
			}

			// create video extractor
			_videoExtractor = new MediaExtractor();
			_videoExtractor.setDataSource(videoInputPath);

			// get and select video track
			int videoTrackIndex = getAndSelectVideoTrackIndex(_videoExtractor);
			if (videoTrackIndex != -1)
			{
				// create video decoder
				MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
				MediaFormat videoInputFormat = _videoExtractor.getTrackFormat(videoTrackIndex);
				// - try to use find decoder for format API
				String firstDecoderName = mediaCodecList.findDecoderForFormat(videoInputFormat);
				// - if not found, get all supported decoder names
				ArrayList<String> decodersNames = getDecodersNames(getMimeTypeFor(videoInputFormat), mediaCodecList, false);
				// - create and cfg decoder with surface
				while (!foundDecoder)
				{
					// select decoder
					String decoderName = null;
					// The findDecoderForFormat result is tried first, then each decoder listing
					// the MIME type in list order. The first name can also appear in the list, so
					// it may be tried twice.
					if (firstDecoderName != null)
					{
						decoderName = firstDecoderName;
						firstDecoderName = null;
					}
					else
					{
						if (decodersNames.isEmpty())
							break;

						decoderName = decodersNames.get(0);
						decodersNames.remove(0);
					}

					try
					{
						// create decoder
						_videoDecoder = MediaCodec.createByCodecName(decoderName);

						// create asynchronous callback decoder
						_videoDecoder.setCallback(new MediaCodecDecoderCallback());

						// create TexView interface and surface on it
						_surfaceTexture = new SurfaceTexture(textureId);
						_surface = new Surface(_surfaceTexture);
						_surfaceTexture.setOnFrameAvailableListener(new DecoderSurfaceTextureListener());

						// configure decoder with specific surface
						_videoDecoder.configure(videoInputFormat, _surface, null, 0);

						// everything seems fine, found the good decoder
						foundDecoder = true;
					}
					catch (Exception e)
					{
						// Everything made for the failed candidate is released, so the next one
						// starts with a fresh SurfaceTexture and Surface on the same textureId.
						foundDecoder = false;

						// something wrong, release all and try next decoder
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
				}

				// SEEK_TO_PREVIOUS_SYNC lands on the key frame at or before the start, so decoding
				// begins on a decodable frame. Frames earlier than the start are dropped in
				// onOutputBufferAvailable.
				if (foundDecoder)
				{
					// select timestamp start
					_videoExtractor.seekTo(_timestampStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

					// start decoder for asynchronous mode
					_videoDecoder.start();
				}
				else
					Log.d("Qt", "java DecoderAndroid initialize() : cannot find a decoder for the input format " + videoInputFormat);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return foundDecoder;
	}

	// uninitialize function
	public boolean uninitialize()
	{
		boolean result = false;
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

			if (_indexList != null)
			{
				_indexList.clear();
				_indexList = null;
			}

			if (_timestampList != null)
			{
				_timestampList.clear();
				_timestampList = null;
			}

			result = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	public boolean checkIfBufferToProcess()
	{
		try
		{
			// With nothing queued, the busy flag clears so the next output renders directly.
			// Otherwise the next queued buffer is rendered and the flag stays true. Returns
			// whether a frame is still in flight.
			if (_indexList.size() == 0)
				_processingFrame = false;
			else
			{
				// manage output timestamp list fill by api callback
				int currentIndex = _indexList.poll();
				_presentationTimeUs = _timestampList.poll();
				_videoDecoder.releaseOutputBuffer(currentIndex, true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return _processingFrame;
	}

	// optimization because onFrameAvailable has no way to pass parameters
	// onFrameAvailable call should be very quick, but openGL rendering can be long
	public void outputBufferAvailable(int currentBufferIndex, long presentationTimeUs)
	{
		try
		{
			// Only one frame is rendered at a time. The first buffer goes straight to the surface,
			// and later ones wait in FIFO order until checkIfBufferToProcess pulls them.
			if (!_processingFrame)
			{
				_processingFrame = true;
				_presentationTimeUs = presentationTimeUs;
				_videoDecoder.releaseOutputBuffer(currentBufferIndex, true);
			}
			else
			{
				// _indexList and _timestampList are always added to and polled together, so equal
				// positions describe the same buffer.
				_indexList.add(currentBufferIndex);
				_timestampList.add(presentationTimeUs);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public long updateDecoderImage()
	{
		try
		{
			if (_isImage)
			{
				// compute 1/framerate in microseconds and add it to get the new static timestamp
				_presentationTimeUs += (long) (1000000f / _exportFps);
			}
			else
			{
				// update surface texture
				_surfaceTexture.updateTexImage();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return _presentationTimeUs;
	}

	public void stopRequested()
	{
		_stopRequested = true;
	}

	private class DecoderSurfaceTextureListener implements SurfaceTexture.OnFrameAvailableListener
	{
		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture)
		{
			try
			{
				onFrameAvailableJava();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private class MediaCodecDecoderCallback extends MediaCodec.Callback
	{
		@Override
		public void onInputBufferAvailable(MediaCodec mediaCodec, int currentBufferIndex)
		{
			try
			{
				// export is stopped, release decoder by sending an EOS
				if (_stopRequested)
				{
					mediaCodec.queueInputBuffer(currentBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					return;
				}

				// retrieve current input buffer from index
				ByteBuffer currentBuffer = mediaCodec.getInputBuffer(currentBufferIndex);

				// fill buffer
				// an EOS is set when all video frames has been correctly extracted or timestamp end has been reached
				boolean eosInputReached = false;
				int sampleSize = 0;
				long presentationTimeUs = 0;
				//
				while (!eosInputReached)
				{
					// get data
					sampleSize = _videoExtractor.readSampleData(currentBuffer, 0);
					presentationTimeUs = _videoExtractor.getSampleTime();

					// test and check EOS : it can be timestamp end, input buffer EOS, or end of frames
					if (presentationTimeUs > _timestampEndUs)
					{
						Log.d("Qt", "INFO DecoderAndroid : video extractor EOS, timestampEnd reached");
						mediaCodec.queueInputBuffer(currentBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						break;
					}

					// EOS managed, check if an error occurs
					if (sampleSize < 0)
					{
						if (!_videoExtractor.advance())
						{
							Log.d("Qt", "INFO DecoderAndroid : video extractor EOS, no more frames to decode");
							mediaCodec.queueInputBuffer(currentBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							break;
						}

						Log.e("Qt", "ERROR DecoderAndroid : cannot read sample data, skip it");
						continue;
					}

					// sample correctly extracted, queue it
					mediaCodec.queueInputBuffer(currentBufferIndex, 0, sampleSize, presentationTimeUs, _videoExtractor.getSampleFlags());

					// advance to next frame
					_videoExtractor.advance();
					break;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onOutputBufferAvailable(MediaCodec mediaCodec, int currentBufferIndex, MediaCodec.BufferInfo bufferInfo)
		{
			try
			{
				// there is an output buffer, get it and send it to the decoder surface
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
				{
					// this should not happen on recent android version, so an error is good
					Log.e("Qt", "ERROR DecoderAndroid : codec config buffer, this should not occur");
					mediaCodec.releaseOutputBuffer(currentBufferIndex, false);
				}
				else if (bufferInfo.size > 0)
				{
					// check start timestamp
					if (bufferInfo.presentationTimeUs >= _timestampStartUs)
					{
						// avoid to call openGL too fast, optimize by waiting the last rendering is finished. Use a boolean value and a list to stock index waiting rendering
						onOutputBufferAvailableJava(currentBufferIndex, bufferInfo.presentationTimeUs);
					}
					else
					{
						// just release buffer, nothing to do
						_videoDecoder.releaseOutputBuffer(currentBufferIndex, false);
					}

					// the last frame can come with the EOS flag
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
						onDecoderEOSJava();
				}
				else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
				{
					Log.d("Qt", "INFO DecoderAndroid : decoder output EOS, decoder has finished the job");
					mediaCodec.releaseOutputBuffer(currentBufferIndex, false);
					onDecoderEOSJava();
				}
				else
				{
					// empty buffer without EOS, report it as an error and just release the buffer
					Log.e("Qt", "ERROR DecoderAndroid : there is an outputbuffer with invalid info size but it is not EOS, this should not occur, info.size=" + bufferInfo.size);
					mediaCodec.releaseOutputBuffer(currentBufferIndex, false);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat)
		{
			Log.d("Qt", "INFO DecoderAndroid : decoder output format changed, " + mediaFormat);
		}

		@Override
		public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e)
		{
			try
			{
				Log.e("Qt", "ERROR DecoderAndroid : there is an error, " + e.getDiagnosticInfo());
				onErrorJava();
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}
		}
	}

	/**
	 * These native methods must be linked before the first callback, or the call throws
	 * UnsatisfiedLinkError.
	 */
	public static native void onErrorJava();

	public static native void onFrameAvailableJava();

	public static native void onOutputBufferAvailableJava(int currentBufferIndex, long presentationTimeUs);

	public static native void onDecoderEOSJava();

	/**
	 * Selects only the first track whose MIME type starts with "video/". Returns -1 if none.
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

	private static boolean isVideoFormat(MediaFormat format)
	{
		return getMimeTypeFor(format).startsWith("video/");
	}

	private static String getMimeTypeFor(MediaFormat format)
	{
		return format.getString(MediaFormat.KEY_MIME);
	}

	private static ArrayList<String> getDecodersNames(String mimeType, MediaCodecList mcl, boolean excludeGoogle)
	{
		ArrayList<String> names = new ArrayList<String>();

		for (MediaCodecInfo codecInfo : mcl.getCodecInfos())
		{
			// With excludeGoogle, API 29+ keeps vendor codecs and older versions drop names
			// starting with "omx.google". The decoder passes false, so all decoders are kept.
			if (!codecInfo.isEncoder() && (!excludeGoogle || (Build.VERSION.SDK_INT >= 29 ? codecInfo.isVendor() : !codecInfo.getName().toLowerCase().startsWith("omx.google"))))
			{
				String[] supportedTypes = codecInfo.getSupportedTypes();
				for (int j = 0; j < supportedTypes.length; ++j)
				{
					if (supportedTypes[j].equalsIgnoreCase(mimeType))
						names.add(codecInfo.getName());
				}
			}
		}

		return names;
	}

	@Override
	protected void finalize()
	{
	}
}
