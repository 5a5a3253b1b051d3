/*
 * Exercises CameraActivity with a shadow camera whose takePicture returns a real JPEG. setUp
 * enables a back camera and mounted storage, builds the activity, opens the preview by calling
 * surfaceCreated itself and feeds one preview frame. takePhoto clicks the shutter button, reports
 * a successful focus and returns the confirmation dialog that appeared. The tests cover confirming
 * or cancelling, a failed save, a focus retry after release, bus events after destroy, flash
 * cycling and the two exit buttons.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import br.com.lordeto.xcommerce.efacil.AppBus;
import br.com.lordeto.xcommerce.efacil.R;
import br.com.lordeto.xcommerce.efacil.TestPhotos;
import br.com.lordeto.xcommerce.efacil.util.AppUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.ShadowJpegCamera.class)
public class CameraActivityTest {

    /** Robolectric's camera hands the JPEG callback an empty array; this one hands over a photo. */
    @Implements(Camera.class)
    public static class ShadowJpegCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow instances itself; setUp fills it before
         * the activity opens the camera.
         */
        static byte[] jpeg;

        /**
         * The real Camera behind this shadow, passed to the callback as the camera that took the
         * photo.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            shutter.onShutter();
            jpegCallback.onPictureTaken(jpeg, camera);
        }
    }

    private ActivityController<CameraActivity> controller;

    private Activity activity;

    private CameraPreview preview;

    @Before
    public void setUp() throws Exception {
        // The feature flag and a back-facing camera with id 0 give the activity a camera to open.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // Mounted external storage lets the photo be saved; one test unmounts it to force the
        // failure path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A two-colour JPEG with an EXIF date-time becomes the bytes the camera hands over.
        File made = TestPhotos.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "made.jpg"), false, "2026:12:01 10:00:00");
        ShadowJpegCamera.jpeg = Files.readAllBytes(made.toPath());

        AppUtil.instance().register(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        // The preview is the first child of the camera_preview frame.
        preview = (CameraPreview) ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0);
        // No real surface is created here, so surfaceCreated is called directly to open mCamera.
        preview.surfaceCreated(preview.getHolder());
        // Delivers one empty preview frame, as a running preview would.
        shadowOf(preview.mCamera).invokePreviewCallback(new byte[0]);
    }

    private AlertDialog takePhoto() {
        activity.findViewById(R.id.takePhotoButton).performClick();
        // A successful focus leads to takePicture, which the shadow answers at once with the JPEG.
        shadowOf(preview.mCamera).invokeAutoFocusCallback(true, preview.mCamera);
        // Runs the work the picture callback posted, such as showing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no dialog was shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aConfirmedPhotoIsSavedAndReturned() throws Exception {
        AlertDialog cancelled = takePhoto();
        assertTrue(cancelled.isShowing());
        // Cancelling keeps the activity open, so another photo can be taken.
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        takePhoto().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // A confirmed photo ends the activity with RESULT_OK and the file's Uri as the extra.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri photo = shadowOf(activity).getResultIntent().getParcelableExtra(CameraActivity.CAPTURED_PHOTO_URI);
        File saved = new File(photo.getPath());
        // The file lands in a subfolder of the public Pictures directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "E-facil"), saved.getParentFile());
        // The saved file's orientation tag is set to a 90-degree rotation.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(saved.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void aPhotoThatCannotBeSavedLeavesTheCameraReady() {
        // With storage unmounted the save fails before any dialog is shown.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(takePhoto());
        assertEquals("Nao foi poss\u00edvel salvar a imagem. Verifique o cart\u00e3o de mem\u00f3ria", ShadowToast.getTextOfLatestToast());
        // The shutter button is enabled again, so the user can retry.
        assertTrue(activity.findViewById(R.id.takePhotoButton).isEnabled());
    }

    @Test
    public void aFocusRetryAfterTheCameraIsReleasedDoesNothing() {
        activity.findViewById(R.id.takePhotoButton).performClick();
        // After a failed focus, pausing releases the camera. Idling one second then lets any
        // delayed retry run against the released camera, which must stay null.
        shadowOf(preview.mCamera).invokeAutoFocusCallback(false, preview.mCamera);
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(preview.mCamera);
    }

    @Test
    public void aClosedCameraNoLongerTakesPhotosFromTheHistory() {
        controller.pause().stop().destroy();
        // A history choice posted after destroy must not reach the activity: no result intent is
        // set.
        AppBus.getInstance().post(new PhotoChosenFromHistoryEvent(Uri.parse("/photo.jpg")));
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void theFlashButtonCyclesThroughTheCameraModes() {
        // The supported modes are set on the parameters the test reads back, in the order off,
        // auto, torch.
        shadowOf(preview.mCamera.getParameters()).setSupportedFlashModes("off", "auto", "torch");
        android.view.View flash = activity.findViewById(R.id.flashButton);
        // Starting from auto, each click moves to torch, then off, then back to auto.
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
