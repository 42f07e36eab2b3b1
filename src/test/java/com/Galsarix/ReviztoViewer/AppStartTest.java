/*
 * Resolves the package's launch intent through the package manager and checks that it names
 * OverrideNative. It then drives that activity through setup() with the same intent and asserts
 * its state, title, missing action bar and a nonzero application icon.
 */
package com.Galsarix.ReviztoViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher starts OverrideNative from the manifest, up to RESUMED with its window. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentStartsOverrideNative() {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
        // With flags 0, resolveActivity returns the manifest's entry for the launch intent, so
        // this checks what the manifest declares rather than the class alone.
        assertEquals(OverrideNative.class.getName(), pm.resolveActivity(launch, 0).activityInfo.name);

        OverrideNative activity = Robolectric.buildActivity(OverrideNative.class, launch).setup().get();
        assertTrue(activity.isResumed());
        assertTrue(activity.getWindow().getDecorView().isAttachedToWindow());
        assertEquals("Document Viewer", activity.getTitle().toString());
        assertNull(activity.getActionBar());
        assertTrue(context.getApplicationInfo().icon != 0);
    }
}
