package com.lansatec.gmpreheat;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsMainScreen() {
        GMRCShared app = (GMRCShared) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(GMRCMainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(3, app.loadCarNames().size());
        GMRCMainActivity a = Robolectric.buildActivity(GMRCMainActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rcbut).getVisibility());
        assertNotNull(a.findViewById(R.id.obmbut));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GMRCService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void otherScreensOpen() {
        Robolectric.buildActivity(GMSchedActivity.class).setup();
        Robolectric.buildActivity(GMSchedItemActivity.class).setup();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("1.0", s.findPreference("eversion").getSummary());
    }
}
