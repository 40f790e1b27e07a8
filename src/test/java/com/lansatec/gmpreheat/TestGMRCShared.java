/*
 * Test application that marks external storage mounted before the app's own startup runs. Its
 * shutdown is skipped unless the main screen has set uiHandler.
 */
package com.lansatec.gmpreheat;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/** Taken by Robolectric as the application under test: storage is mounted, as on a phone. */
public class TestGMRCShared extends GMRCShared {
    @Override
    public void onCreate() {
        // Must come before super.onCreate, so the app's startup already sees storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }

    /** Robolectric ends each test with onTerminate, which a phone never calls; its stopAll needs the main screen's handler. */
    @Override
    public void onTerminate() {
        if (uiHandler != null) super.onTerminate();
    }
}
