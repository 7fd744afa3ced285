package com.evsatix.reshoot360;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the native caller's part under Robolectric: creates Utils with an Activity and prints what
 * it says of the file named by -Dfile=...
 * Run: mvn test -Dtest=Example -Dfile=src/test/media/clip.mp4
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils utils = new Utils(activity, activity);
        String file = System.getProperty("file");
        System.out.println("getVideoMetadata: " + utils.getVideoMetadata(file));
        System.out.println("isSphericalImage: " + utils.isSphericalImage(file));
    }
}
