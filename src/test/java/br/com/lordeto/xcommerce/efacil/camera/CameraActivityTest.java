package br.com.lordeto.xcommerce.efacil.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import br.com.lordeto.xcommerce.efacil.R;
import br.com.lordeto.xcommerce.efacil.TestPhotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.ShadowJpegCamera.class)
public class CameraActivityTest {

    /** Robolectric's camera hands the JPEG callback an empty array; this one hands over a photo. */
    @Implements(Camera.class)
    public static class ShadowJpegCamera extends ShadowCamera {
        static byte[] jpeg;

        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            shutter.onShutter();
            jpegCallback.onPictureTaken(jpeg, camera);
        }
    }

    private Activity activity;

    private CameraPreview preview;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File made = TestPhotos.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "made.jpg"), false, "2026:12:01 10:00:00");
        ShadowJpegCamera.jpeg = Files.readAllBytes(made.toPath());

        activity = Robolectric.setupActivity(CameraActivity.class);
        preview = (CameraPreview) ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0);
        preview.surfaceCreated(preview.getHolder());
        shadowOf(preview.mCamera).invokePreviewCallback(new byte[0]);
    }

    private AlertDialog takePhoto() {
        activity.findViewById(R.id.takePhotoButton).performClick();
        shadowOf(preview.mCamera).invokeAutoFocusCallback(true, preview.mCamera);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aConfirmedPhotoIsSavedAndReturned() throws Exception {
        AlertDialog cancelled = takePhoto();
        assertTrue(cancelled.isShowing());
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        takePhoto().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri photo = shadowOf(activity).getResultIntent().getParcelableExtra(CameraActivity.CAPTURED_PHOTO_URI);
        File saved = new File(photo.getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "E-facil"), saved.getParentFile());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(saved.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void theFlashButtonCyclesThroughTheCameraModes() {
        shadowOf(preview.mCamera.getParameters()).setSupportedFlashModes("off", "auto", "torch");
        android.view.View flash = activity.findViewById(R.id.flashButton);
        assertEquals("auto", preview.mCamera.getParameters().getFlashMode());

        flash.performClick();
        assertEquals("torch", preview.mCamera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals("off", preview.mCamera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals("auto", preview.mCamera.getParameters().getFlashMode());
    }

    @Test
    public void theBackAndHistoryButtonsLeaveTheCamera() {
        activity.findViewById(R.id.historyArrowBg).performClick();
        assertEquals(PhotosHistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.menuArrowBg).performClick();
        assertTrue(activity.isFinishing());
    }
}
