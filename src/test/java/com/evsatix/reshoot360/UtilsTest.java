/*
 * Exercises Utils and DeviceCapabilitiesAndroid under Robolectric against a freshly built
 * Activity. Most tests call one Utils method and then use shadowOf to read back the intent that
 * the method started or broadcast, checking its action, data and type. The two capability tests
 * show that the answer depends on whether an AVC encoder has been registered with TestDevice.
 */
package com.evsatix.reshoot360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private Activity activity;
    private Utils utils;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        utils = new Utils(activity, activity);
    }

    @Test
    public void videoMetadataOfEachContainer() {
        // getVideoMetadata returns five values joined by ###, and the values differ for each
        // container here; the JPEG gives an empty string.
        assertEquals("64###32###1000###25.0###true", utils.getVideoMetadata("src/test/media/clip.mp4"));
        assertEquals("48###32###2000###30.0###false", utils.getVideoMetadata("src/test/media/clip.mov"));
        assertEquals("32###16###1000###10.0###true", utils.getVideoMetadata("src/test/media/clip.avi"));
        assertEquals("", utils.getVideoMetadata("src/test/media/plain.jpg"));
    }

    @Test
    public void sphericalImageNeedsProjectionType() {
        assertTrue(utils.isSphericalImage("src/test/media/spherical.jpg"));
        assertFalse(utils.isSphericalImage("src/test/media/plain.jpg"));
    }

    @Test
    public void viewFileGrantsContentUri() throws Exception {
        // The extension mapping gives viewFile a MIME type for .mp4, and the intent's type is
        // checked against it below.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        File video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        video.getParentFile().mkdirs();
        video.createNewFile();

        assertTrue(utils.viewFile(video.getPath()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The content URI carries the file provider's authority and an external segment for the
        // external storage root, followed by the file name.
        assertEquals("content://com.evsatix.reshoot360.fileprovider/external/clip.mp4", intent.getData().toString());
        assertEquals("video/mp4", intent.getType());
        // Masking with both grant flags checks that read and write are both granted, while
        // ignoring any other flags that viewFile sets.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

        // A path under the app's private files directory, which is not created here, makes
        // viewFile return false.
        File inside = new File(activity.getFilesDir(), "clip.mp4");
        assertFalse(utils.viewFile(inside.getPath()));
    }

    @Test
    public void browseFilesAsksForImagesAndVideos() {
        assertTrue(utils.browseFiles());
        // The picker is started for a result with request code 1222, and it lists image types
        // before video types.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1222, started.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        String[] types = started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
        assertEquals("image/*", types[0]);
        assertEquals("video/*", types[1]);
    }

    @Test
    public void galleryUpdateBroadcastsFileUri() {
        assertTrue(utils.galleryUpdateFile("/sdcard/DCIM/out.mp4"));
        // The scan request is sent as a broadcast through the application rather than started as
        // an activity, so it is read from the application's shadow.
        Intent intent = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, intent.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/DCIM/out.mp4")), intent.getData());
    }

    @Test
    public void openAppSettingsShowsThisPackage() {
        utils.openAppSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.evsatix.reshoot360", intent.getData().toString());
    }

    @Test
    public void deviceCapabilitiesNeedAnAvcEncoder() {
        DeviceCapabilitiesAndroid capabilities = new DeviceCapabilitiesAndroid(activity, activity);
        // Before any encoder is registered in this test, a query for 1920x1080 at 8000000 and 30
        // is refused.
        assertFalse(capabilities.test(1920, 1080, 8000000, 30));
    }

    @Test
    public void deviceCapabilitiesWithAnAvcEncoder() {
        // Registering a codec with the true flag and a 3840x2160 AVC format makes the same query
        // pass.
        TestDevice.addCodec("test.avc.encoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160), true, 1024, 1024);
        assertTrue(new DeviceCapabilitiesAndroid(activity, activity).test(1920, 1080, 8000000, 30));
    }
}
