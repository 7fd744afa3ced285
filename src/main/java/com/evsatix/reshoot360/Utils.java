package com.evsatix.reshoot360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.adobe.internal.xmp.XMPIterator;
import com.adobe.internal.xmp.properties.XMPPropertyInfo;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.avi.AviDirectory;
import com.drew.metadata.mov.QuickTimeDirectory;
import com.drew.metadata.mov.media.QuickTimeVideoDirectory;
import com.drew.metadata.mp4.Mp4Directory;
import com.drew.metadata.mp4.media.Mp4VideoDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import java.io.File;

/**
 * The two static fields are shared by every instance, so constructing any Utils with arguments
 * replaces the context and activity used by all helpers. The no-argument constructor leaves
 * whatever was stored last.
 */
public class Utils {

    /** singelton principal context */
    public static Context   _context  = null;
    public static Activity  _activity = null;

    public Utils() {
    }

    /**
     * store the context and activity used by the helpers
     *
     * @param context to open file
     * @param activity to open file
     */
    public Utils(Context context, Activity activity) {
        // Must run before any helper is called. Otherwise the helpers hit null fields, the
        // exception is caught and they report failure.
        _context  = context;
        _activity = activity;
    }

    /**
     * view file outside app
     *
     * @param filename path + filename
     * @return boolean ok / error
     */
    public boolean viewFile(String filename) {

        // Starts true and turns false only in the catch, so the method returns true once
        // startActivity returned and false if any step threw.
        boolean success = true;

        try {
            File    recordingFile = new File(filename);
            // The authority must match the FileProvider declared for this package. A file outside
            // its configured paths makes getUriForFile throw, and the method returns false.
            Uri     videoURI      = FileProvider.getUriForFile(_context, "com.evsatix.reshoot360.fileprovider", recordingFile);
            String  mimeType      = _activity.getContentResolver().getType(videoURI);

            Intent intent = ShareCompat.IntentBuilder.from(_activity).getIntent();

            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(videoURI, mimeType);
            // The viewing app receives a content URI, so without these grants it cannot open the
            // file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            _context.startActivity(intent);

        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }

        return success;
    }

    /**
     * open native file browser and filter files
     *
     * @return boolean ok / error
     */
    public boolean browseFiles() {

        boolean success = false;

        try {
            String[] mimetypes = { "image/*", "video/*" };

            Intent intent = ShareCompat.IntentBuilder.from(_activity).getIntent();

            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The wildcard type is narrowed by EXTRA_MIME_TYPES to images and videos only.
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

            // The picked document comes back through the activity's onActivityResult with request
            // code 1222.
            _activity.startActivityForResult(intent, 1222);

            success = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Tell native OS that file has been edited
     *
     * @param filename path + filename
     * @return boolean ok / error
     */
    public boolean galleryUpdateFile(String filename) {

        boolean success = false;

        try {
            File file = new File(filename);
            Uri    uri   = Uri.fromFile(file);

            // The broadcast is sent whether or not the file exists; true only means it was sent.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            _context.sendBroadcast(intent);

            success = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * check if image is a spherical 360 image by looking for GPano:ProjectionType
     * @param filename the file to check
     * @return boolean ok / error
     */
    public boolean isSphericalImage(String filename) {

        boolean isSpherical = false;

        try {
            Metadata metadata = ImageMetadataReader.readMetadata(new File(filename));

            isSpherical = isSpherical(metadata);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSpherical;
    }

    /**
     * Open App Settings
     */
    public void openAppSettings() {

        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + "com.evsatix.reshoot360"));

            _context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get video metadata
     * @param filename the video file path
     * @return a ready to serialize string containing the metadata
     */
    public String getVideoMetadata(String filename) {

        String metadata = "";

        try {
            // A missing tag makes the getters throw, which leaves the empty string as the result.
            Metadata info = ImageMetadataReader.readMetadata(new File(filename));

            int width = 0;
            int height = 0;
            int duration = 0;
            float framerate = 0;

            Directory dirContainer = info.getFirstDirectoryOfType(Mp4Directory.class);

            if (dirContainer != null) {

                // The ratio of the two values is scaled by 1000 and truncated by the int cast. If
                // the time scale reads 0, the double division gives Infinity or NaN, which the
                // cast turns into Integer.MAX_VALUE or 0.
                duration = (int)((dirContainer.getDouble(Mp4Directory.TAG_DURATION) / dirContainer.getDouble(Mp4Directory.TAG_TIME_SCALE)) * 1000);    // in milliseconds

                Directory dirVideo = info.getFirstDirectoryOfType(Mp4VideoDirectory.class);
                if (dirVideo != null) {
                    width     = dirVideo.getInt(Mp4VideoDirectory.TAG_WIDTH);
                    height    = dirVideo.getInt(Mp4VideoDirectory.TAG_HEIGHT);
                    framerate = dirVideo.getFloat(Mp4VideoDirectory.TAG_FRAME_RATE);
                } else {
                    Log.d("Qt", "java Utils getVideoMetadata() : subdirectory Mp4VideoDirectory is null");
                }
            }

            // QuickTime is tried only when no MP4 directory exists, and AVI only when neither
            // does. dirContainer ends up non-null exactly when one of the three was found.
            if (dirContainer == null) {
                dirContainer = info.getFirstDirectoryOfType(QuickTimeDirectory.class);
                if (dirContainer != null) {

                    duration = (int)((dirContainer.getDouble(QuickTimeDirectory.TAG_DURATION) / dirContainer.getDouble(QuickTimeDirectory.TAG_TIME_SCALE)) * 1000);    // in milliseconds

                    Directory dirVideo = info.getFirstDirectoryOfType(QuickTimeVideoDirectory.class);
                    if (dirVideo != null) {
                        width     = dirVideo.getInt(QuickTimeVideoDirectory.TAG_WIDTH);
                        height    = dirVideo.getInt(QuickTimeVideoDirectory.TAG_HEIGHT);
                        framerate = dirVideo.getFloat(QuickTimeVideoDirectory.TAG_FRAME_RATE);
                    } else {
                        Log.d("Qt", "java Utils getVideoMetadata() : subdirectory QuickTimeVideoDirectory is null");
                    }
                }
            }

            if (dirContainer == null) {
                dirContainer = info.getFirstDirectoryOfType(AviDirectory.class);
                if (dirContainer != null) {
                    // AVI stores the duration as "HH:MM:SS" text, turned into milliseconds here;
                    // the other values are taken as stored.
                    String[] hms = dirContainer.getString(AviDirectory.TAG_DURATION).split(":");
                    duration  = ((Integer.parseInt(hms[0]) * 60 + Integer.parseInt(hms[1])) * 60 + Integer.parseInt(hms[2])) * 1000;
                    width     = dirContainer.getInt(AviDirectory.TAG_WIDTH);
                    height    = dirContainer.getInt(AviDirectory.TAG_HEIGHT);
                    framerate = dirContainer.getFloat(AviDirectory.TAG_FRAMES_PER_SECOND);
                }
            }

            if (dirContainer != null) {

                boolean isSpherical = false;

                // a 2:1 aspect ratio is treated as spherical
                if ((width > 0) && (height > 0)) {
                    float f = (float)width / height;
                    // Exact float comparison: 3840x1920 gives 2.0 and counts, 3840x1921 does not.
                    if (f == 2.f) {
                        isSpherical = true;
                    }
                }

                // Example: "3840###1920###60000###30.0###true". No recognised container leaves the
                // empty string.
                metadata = width + "###" + height + "###" + duration + "###" + framerate + "###" + isSpherical;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return metadata;
    }

    /**
     * Selects the first video track on the extractor as a side effect. Returns -1 if no track is
     * video.
     */
    private int getAndSelectVideoTrackIndex(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); ++i) {
            if (isVideoFormat(extractor.getTrackFormat(i))) {
                extractor.selectTrack(i);
                return i;
            }
        }

        return -1;
    }

    private static boolean isVideoFormat(MediaFormat format) {
        return getMimeTypeFor(format).startsWith("video/");
    }

    private static String getMimeTypeFor(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /** [FOR DEBUG]
     * print metadata in console
     *
     * @param filename path + filename
     */
    private static void logAllMetadata(String filename) {
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(new File(filename));
            for (Directory directory : metadata.getDirectories()) {
                System.out.println("directory=" + directory);
                for (Tag tag : directory.getTags()) {
                    System.out.println(tag);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * check if image is a spherical 360 image by looking for GPano:ProjectionType
     * @param metadata metadata of file to check
     * @return boolean
     */
    private static boolean isSpherical(Metadata metadata) {

        boolean isSpherical = false;

        try {
            Iterable<XmpDirectory> directories = metadata.getDirectoriesOfType(XmpDirectory.class);
            for (XmpDirectory directory : directories) {

                for (XMPIterator iter = directory.getXMPMeta().iterator(); iter.hasNext();) {
                    XMPPropertyInfo prop = (XMPPropertyInfo) iter.next();
                    if (prop != null) {
                        String path = prop.getPath();
                        if (path != null) {
                            // Any property with this exact path counts, whatever its value. Later
                            // matches do not change the result.
                            if (path.equals("GPano:ProjectionType")) {
                                isSpherical = true;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // On failure, whatever was found before the exception is still returned.
            e.printStackTrace();
        }

        return isSpherical;
    }

    /************************************************************************************
     //
     // Destructor
     //
     ************************************************************************************/

    /**
     * clean up
     */
    @Override
    protected void finalize() {
    }
}
