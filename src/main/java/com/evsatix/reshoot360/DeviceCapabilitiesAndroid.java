/*
 * Checks whether the device can set up an H.264 (AVC) encoder for a given size, bit rate and frame
 * rate, with surface color input and a one-second key frame interval. test builds that format,
 * tries the encoder the platform picks first, then each listed encoder whose supported types
 * match. Each codec is configured and then released, so nothing is ever encoded. The result is
 * true as soon as one configure succeeds.
 */
package com.evsatix.reshoot360;

import android.app.Activity;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import java.util.ArrayList;

public class DeviceCapabilitiesAndroid
{
	private Context _context;
	private Activity _activity;

	// const variables
	private static final int OUTPUT_VIDEO_COLOR_FORMAT = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
	private static final int OUTPUT_VIDEO_IFRAME_INTERVAL = 1; // seconds between key frames

	public DeviceCapabilitiesAndroid()
	{
		_context = null;
		_activity = null;
	}

	public DeviceCapabilitiesAndroid(Context context, Activity activity)
	{
		this();
		_context = context;
		_activity = activity;
	}

	/**
	 * Any exception outside the per-codec try, such as one from building the codec list or the
	 * format, makes the method return false.
	 */
	public boolean test(int width, int height, int bitRate, int frameRate)
	{
		boolean encoderTest = false;
		try
		{
			// create video test format
			MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
			MediaFormat outputVideoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
			outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, OUTPUT_VIDEO_COLOR_FORMAT);
			outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, OUTPUT_VIDEO_IFRAME_INTERVAL);

			// get encoder name list by first try find specified API
			String firstEncoderName = mediaCodecList.findEncoderForFormat(outputVideoFormat);
			// excludeGoogle is true here, so on API 29 and above only vendor codecs are kept, and
			// below that names starting with "omx.google" are dropped. The list may repeat the
			// platform's first choice, which is then tried again.
			ArrayList<String> encodersNames = getEncodersNames(getMimeTypeFor(outputVideoFormat), mediaCodecList, true);
			boolean foundEncoder = false;
			while (!foundEncoder)
			{
				// select encoder
				String encoderName = null;
				// The platform pick is used once by nulling it. After that, names are taken from
				// the front of the list, and an empty list ends the loop with encoderTest still
				// false.
				if (firstEncoderName != null)
				{
					encoderName = firstEncoderName;
					firstEncoderName = null;
				}
				else
				{
					if (encodersNames.isEmpty())
						break;

					encoderName = encodersNames.get(0);
					encodersNames.remove(0);
				}

				MediaCodec encoder = null;
				try
				{
					// try create and configure encoder
					encoder = MediaCodec.createByCodecName(encoderName);
					// Passing no surface and the encode flag only checks that the codec accepts
					// the format; a throw here moves on to the next name.
					encoder.configure(outputVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

					// test OK, every thing is fine
					encoderTest = true;
					foundEncoder = true;

					// The codec is released right after a successful configure because only the
					// outcome matters; it is never started.
					encoder.release();
				}
				catch (Exception e)
				{
					if (encoder != null)
						encoder.release();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return encoderTest;
	}

	private static String getMimeTypeFor(MediaFormat format)
	{
		return format.getString(MediaFormat.KEY_MIME);
	}

	private static ArrayList<String> getEncodersNames(String mimeType, MediaCodecList mcl, boolean excludeGoogle)
	{
		ArrayList<String> names = new ArrayList<String>();

		for (MediaCodecInfo codecInfo : mcl.getCodecInfos())
		{
			if (codecInfo.isEncoder() && (!excludeGoogle || (Build.VERSION.SDK_INT >= 29 ? codecInfo.isVendor() : !codecInfo.getName().toLowerCase().startsWith("omx.google"))))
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
