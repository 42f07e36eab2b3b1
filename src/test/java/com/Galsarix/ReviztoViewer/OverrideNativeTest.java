/*
 * Launches OverrideNative fresh before each test and calls its script-facing methods directly,
 * then reads the replies from the "Unity" log tag through sent() and the started intents from the
 * activity's shadow. Other apps are simulated by register(), which gives one exact intent a
 * resolver entry; storage state and the camera permission are set per test. The photo tests run
 * startCamera(), then finishCapture(), which writes bytes to the camera's output Uri, delivers the
 * result and polls until a reply is logged.
 */
package com.Galsarix.ReviztoViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The calls that Unity scripts make on the running OverrideNative, with the test in
 * the part of the scripts (reading what UnitySendMessage logs) and of the device's other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class OverrideNativeTest {

    private Application app;
    /**
     * Built anew by launch() before every test, so each test starts from a resumed activity with
     * no started intents.
     */
    private OverrideNative activity;

    @Before
    public void launch() {
        // FileProvider caches its roots across tests, while each test has its own files folder.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(OverrideNative.class, launch).setup().get();
    }

    /**
     * Collects, in logging order, the message of each entry under "Unity", where UnitySendMessage
     * writes "gameObject.method(message)"; an empty list means no reply has been sent yet.
     */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    /**
     * Adds a ResolveInfo for a made-up package so that resolving this exact intent finds a
     * handler; tests that skip it exercise the case where no app can take the intent.
     */
    private void register(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Handler";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Permission, storage and a camera app in place; returns the camera's start. */
    private IntentForResult startCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState("mounted");
        register(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // With permission, storage and a camera all in place, TakeScreenshot is expected to start
        // the capture for a result, which the next line returns; if any one is missing, it answers
        // an empty path instead.
        activity.TakeScreenshot("Caller");
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The camera app writes the photo and returns; waits for the app's answer to Unity. */
    private void finishCapture(IntentForResult camera, byte[] photo) throws Exception {
        // The capture intent carries its output Uri in EXTRA_OUTPUT; writing through the content
        // resolver plays the camera app saving its photo there.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        // The result carries no data, so the photo is only reachable through the Uri written
        // above.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Polls up to 200 times at 50 ms, about 10 seconds, until a reply is logged. The extra 200
        // ms sleep and the main looper idle then run any remaining posted work before the caller
        // asserts.
        for (int i = 0; i < 200 && sent().isEmpty(); i++) Thread.sleep(50);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Encodes a blank ARGB_8888 bitmap of the given size as PNG; the tests use its size, e.g. 40
     * by 30, to recognise the image after it has been re-encoded.
     */
    private static byte[] png(int width, int height) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    @Test
    public void takePhotoAnswersThePathOfTheReEncodedJpeg() throws Exception {
        IntentForResult camera = startCamera();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output must be a content Uri under the app's own "<package>.provider" authority.
        assertEquals("content", output.getScheme());
        assertEquals(app.getPackageName() + ".provider", output.getAuthority());

        finishCapture(camera, png(40, 30));
        // The expected reply is the path of a fixed file under the external files folder, so each
        // capture lands at the same name.
        String path = new File(app.getExternalFilesDir(null), "ReviztoViewer/TempScreenShot.jpg").getPath();
        assertEquals(Arrays.asList("Caller.ScreenshotPath(" + path + ")"), sent());
        byte[] written = Files.readAllBytes(new File(path).toPath());
        // FF D8 is the JPEG start-of-image marker, so the PNG that the camera wrote was
        // re-encoded. inJustDecodeBounds then reads only the 40 by 30 size without decoding
        // pixels.
        assertEquals((byte) 0xFF, written[0]);
        assertEquals((byte) 0xD8, written[1]);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(written, 0, written.length, size);
        assertEquals(40, size.outWidth);
        assertEquals(30, size.outHeight);
    }

    @Test
    public void previewDocumentStartsAViewerWithoutHistory() {
        ShadowEnvironment.setExternalStorageState("mounted");
        File document = new File(app.getExternalFilesDir(null), "plan.pdf");
        // The expected data is the provider Uri mapped from the document's path; the file itself
        // is never created here.
        Uri shared = FileProvider.getUriForFile(app, app.getPackageName() + ".provider", document);
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(shared, "application/pdf");
        register(view);
        activity.PreviewDocument(document.getPath(), "application/pdf");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(shared, started.getData());
        assertEquals("application/pdf", started.getType());
        // Exact equality: the intent must carry these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags());
    }

    @Test
    public void criticalMemoryWarnsTheHud() {
        // Only TRIM_MEMORY_RUNNING_CRITICAL is expected to reach Unity, as one HUD message with an
        // empty argument; RUNNING_LOW in the last test sends nothing.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(Arrays.asList("HUD.ReceivedMemoryWarning()"), sent());
    }

    @Test
    public void getBitmapDecodesTheImageAtAUri() throws Exception {
        File file = new File(app.getExternalFilesDir(null), "image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(7, 5));
        }
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".provider", file);
        // getBitmap is static and takes a resolver and a Uri, so it is tested here without going
        // through the camera.
        Bitmap bitmap = OverrideNative.getBitmap(app.getContentResolver(), uri);
        assertEquals(7, bitmap.getWidth());
        assertEquals(5, bitmap.getHeight());
    }

    @Test
    public void withoutPermissionCameraIsRequestedThenDeniedOrGranted() {
        // No permission has been granted in this test, so TakeScreenshot requests CAMERA; its
        // request code is read back and reused below so that both results answer the same request.
        activity.TakeScreenshot("Caller");
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;

        activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial answers the caller with an empty path, the same reply as the other failures.
        assertEquals(Arrays.asList("Caller.ScreenshotPath()"), sent());

        ShadowEnvironment.setExternalStorageState("mounted");
        register(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // A grant, with storage mounted and a camera registered, is expected to go on to launch
        // the capture without another call to TakeScreenshot.
        activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void photoFailuresAnswerAnEmptyPathOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Storage is not mounted yet, which gives the first failure; the second call has storage
        // but no registered camera, and neither starts an activity.
        activity.TakeScreenshot("NotMounted");
        ShadowEnvironment.setExternalStorageState("mounted");
        activity.TakeScreenshot("NoCamera");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        IntentForResult camera = startCamera();
        // A canceled result is the third failure; each of the three callers gets exactly one empty
        // reply, in call order.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("NotMounted.ScreenshotPath()", "NoCamera.ScreenshotPath()",
                "Caller.ScreenshotPath()"), sent());

        // Clearing the log isolates the fourth case: bytes that do not decode as an image still
        // get one reply, with an empty path.
        ShadowLog.clear();
        finishCapture(startCamera(), "not an image".getBytes());
        assertEquals(Arrays.asList("Caller.ScreenshotPath()"), sent());
    }

    @Test
    public void noPreviewWithoutViewerOrStorage() {
        String document = new File(app.getExternalFilesDir(null), "plan.pdf").getPath();
        // The first call runs without mounted storage and the second with storage but no viewer
        // registered for the type; neither may start anything.
        activity.PreviewDocument(document, "application/pdf");
        ShadowEnvironment.setExternalStorageState("mounted");
        activity.PreviewDocument(document, "application/pdf");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void lowerTrimLevelAndNullUriDoNothing() {
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(sent().isEmpty());
        // A null Uri is expected to give null rather than throw.
        assertNull(OverrideNative.getBitmap(app.getContentResolver(), null));
    }
}
