/*
 * Lets Unity scripts ask for a camera photo and open a document in an external viewer app. It also
 * forwards critical memory trims to the Unity "HUD" object. TakeScreenshot records the calling
 * game object and checks the CAMERA permission. If the permission is missing, the flow resumes in
 * onRequestPermissionsResult. takeScreenshotImpl then starts the camera, which writes to a
 * FileProvider URI for one fixed JPEG file. onActivityResult re-encodes that file on a worker
 * thread and sends its path to the caller's ScreenshotPath method; the failure branches send an
 * empty string instead.
 */
package com.Galsarix.ReviztoViewer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class OverrideNative extends UnityPlayerActivity implements ComponentCallbacks2 {

    /**
     * Unity method on the caller object that receives the saved file path, or an empty string when
     * the capture failed.
     */
    private static final String callbackMethod = "ScreenshotPath";
    /**
     * Matched in onActivityResult to pick out the camera's result.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final String TAG = "ReviztoViewer";
    private static final String APP_NAME = "ReviztoViewer";
    /**
     * Matched in onRequestPermissionsResult to recognise the CAMERA request made by
     * checkPermission.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    /**
     * Set on each TakeScreenshot call and read by the later asynchronous callbacks, so a second
     * call before the first result arrives means only the latest caller gets the reply.
     */
    private String callerUnityGameObject;
    /**
     * Written in takeScreenshotImpl and read back in onActivityResult, which decodes and
     * overwrites the image at this same URI.
     */
    private Uri fileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the critical level reaches Unity; every other trim level is ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            // Let the Unity HUD know that memory is critically low.
            UnityPlayer.UnitySendMessage("HUD", "ReceivedMemoryWarning", "");
        }
    }

    public void TakeScreenshot(String callerGameObjectName) {
        // Stored before the permission check because the deferred path through
        // onRequestPermissionsResult also needs it to reply.
        this.callerUnityGameObject = callerGameObjectName;
        if (!checkPermission()) {
            return;
        }
        takeScreenshotImpl();
    }

    /**
     * Returns true only when CAMERA is already granted; otherwise it starts the asynchronous
     * system prompt and returns false, so the caller must stop and wait for
     * onRequestPermissionsResult.
     */
    private boolean checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_CODE);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty result array, as from an interrupted prompt, counts as a denial; index
                // 0 is CAMERA, the only permission requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeScreenshotImpl();
                } else {
                    Toast.makeText(getApplicationContext(), "Camera permission is not granted", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "Camera permission is not granted");

                    // Call back to native code
                    UnityPlayer.UnitySendMessage(this.callerUnityGameObject, callbackMethod, "");
                }
                break;
        }
    }

    /**
     * Returns right after launching the camera, with the outcome arriving in onActivityResult;
     * each branch that does not launch falls through to the empty-path callback below.
     */
    private void takeScreenshotImpl() {
        String message;
        // The target file lives under getExternalFilesDir, so storage must be mounted before a URI
        // for it is built.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Camera Intent
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Setup URI
            fileUri = getOutputMediaFileUri();
            Log.d("Android TakeScreenshot", "" + fileUri.getPath());
            // EXTRA_OUTPUT makes the camera save the full image to this URI instead of returning
            // only a small thumbnail in the result intent.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

            // Camera Intent
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                // Request code 100 routes the result to the capture branch of onActivityResult.
                UnityPlayer.currentActivity.startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                return; // Intent was started
            }
            message = "Unable to find activity for taking pictures";
        } else {
            message = "Media storage is not accessible";
        }

        // Shared failure path: the user sees the reason, and Unity still gets its callback with an
        // empty path so it is not left waiting.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        Log.d(TAG, message);

        // Call back to native code
        UnityPlayer.UnitySendMessage(this.callerUnityGameObject, callbackMethod, "");
    }

    /**
     * Builds a content URI with the authority "<package>.provider", which the camera can write
     * through; when the folder cannot be created it returns Uri.EMPTY instead of null.
     */
    private Uri getOutputMediaFileUri(){
        // Use a FileProvider so that we can grant the URI uses to this activity.
        // So the camera knows where to save the image.
        String AUTHORITY = getPackageName() + ".provider";
        File mediaFile = getOutputMediaFile();
        if (mediaFile == null) return Uri.EMPTY;
        return FileProvider.getUriForFile(this, AUTHORITY, mediaFile);
    }

    /** Create a File for saving an image */
    private File getOutputMediaFile(){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = new File(getExternalFilesDir(null), APP_NAME);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                Log.d(TAG, "Failed to create directory");
                return null;
            }
        }
        // Every capture reuses one name, so each new photo overwrites the last one at <external
        // files>/ReviztoViewer/TempScreenShot.jpg.
        return new File(getTempScreenShotPath());
    }

    /**
     * Rebuilds the same path as getOutputMediaFile, so onActivityResult can report a plain file
     * path rather than the content URI.
     */
    private String getTempScreenShotPath() {
        File mediaStorageDir = new File(getExternalFilesDir(null), APP_NAME);
        return mediaStorageDir.getPath() + File.separator + "TempScreenShot.jpg";
    }

    @Override
    protected void onActivityResult (int requestCode,
                                     int resultCode,
                                     Intent data) {
        switch (requestCode) {
            case (CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE): {
                // Only RESULT_OK continues; a cancelled or failed capture goes to the empty-path
                // callback below.
                if (resultCode == RESULT_OK) {
                    // Create a progress dialog while we resample
                    final ProgressDialog dialog = ProgressDialog.show(this, "Please wait", "Saving image", true);
                    // Decoding and re-encoding a full camera image run off the UI thread.
                    Thread thread = new Thread(() -> {
                        boolean convertSuccess = false;
                        try {
                            ContentResolver cr = getContentResolver();
                            if (cr != null) {
                                Bitmap screenshotBitmap = getBitmap(cr, fileUri);
                                if (screenshotBitmap != null) {
                                    // Overwrites the camera's file at the URI it was just read
                                    // from, storing it as JPEG quality 75 on the 0 to 100 scale;
                                    // try-with-resources closes the stream before the path is
                                    // sent, so Unity reads a finished file.
                                    try (OutputStream outputStream = cr.openOutputStream(fileUri)) {
                                        screenshotBitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                                    }
                                    String screenshotPath = getTempScreenShotPath();
                                    Log.d(TAG, "screenshotCallBackGameObject: " + callerUnityGameObject);
                                    UnityPlayer.UnitySendMessage(callerUnityGameObject, callbackMethod, screenshotPath);
                                    convertSuccess = true;
                                } else {
                                    Log.d(TAG, "Bitmap of screenshot is null");
                                }
                            }
                        } catch (Exception ex) {
                            // Any exception leaves convertSuccess false, so the finally block
                            // still reports failure.
                            Log.d(TAG, ex.getMessage() + '\n' + Arrays.toString(ex.getStackTrace()));
                            ex.printStackTrace();
                        } finally {
                            // Fires whenever the success path did not reach its end: a null
                            // resolver, a null bitmap or an exception.
                            if (!convertSuccess) {
                                Log.d(TAG, "Failed to convert image");

                                // Call back to native code
                                UnityPlayer.UnitySendMessage(this.callerUnityGameObject, callbackMethod, "");
                            }
                        }
                        // Runs after the callback has been sent, on the UI thread where the dialog
                        // must be touched.
                        runOnUiThread(dialog::dismiss);
                    });
                    thread.start();
                } else {
                    Log.d(TAG, "Taking picture activity result is not ok");

                    // Call back to native code
                    UnityPlayer.UnitySendMessage(this.callerUnityGameObject, callbackMethod, "");
                }

                break;
            }

        }
    }

    /**
     * Opens the file for the given MIME type in another app, and does nothing when storage is not
     * mounted or no app handles the type. getUriForFile throws if the path lies outside the
     * provider's configured roots.
     */
    public void PreviewDocument(String path, String fileType)
    {
        // Ensures Read/Write is available.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = new File(path);
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            // A file URI may not leave the app, so the viewer gets a content URI with a read grant.
            viewIntent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider", file), fileType);
            // NO_HISTORY keeps the viewer out of the back stack once the user leaves it, and the
            // read grant lets the viewer open the content URI.
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (viewIntent.resolveActivity(getPackageManager()) != null) {
                UnityPlayer.currentActivity.startActivity(viewIntent);
            }
        }
    }

    /**
     * Used before API 28; an IOException is logged and turns into a null result.
     */
    private static Bitmap getBitmapLegacy(ContentResolver cr, Uri url) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(cr, url);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Needs API 28; getBitmap calls it only after checking the version.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private static Bitmap getBitmapImageDecoder(ContentResolver cr, Uri url) {
        Bitmap bitmap = null;
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(cr, url);
            bitmap = ImageDecoder.decodeBitmap(source);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * A wrapper for getting the bitmap associated with the given URI. After Android Pie, the
     * method to get the bitmap from the URI changes, so the version dependency is managed.
     *
     * @param cr The {@link ContentResolver} of the application.
     * @param uri The URI associated with the image file.
     * @return The bitmap that represents the image.
     */
    public static Bitmap getBitmap(ContentResolver cr, Uri uri) {
        // A null result is treated by onActivityResult as a failed conversion.
        if (uri == null) {
            Log.i(TAG, "returning null because URI was null");
            return null;
        }
        // Android P is the first release that has ImageDecoder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return getBitmapImageDecoder(cr, uri);
        } else {
            return getBitmapLegacy(cr, uri);
        }
    }
}
