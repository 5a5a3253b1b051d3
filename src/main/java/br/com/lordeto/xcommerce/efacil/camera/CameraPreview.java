/*
 * Surface view that holds one Camera at a time, shows its preview and takes autofocused photos.
 * setCamera swaps cameras, stopping and releasing the old one and starting the preview on this
 * surface; surface creation and each preview start are forwarded to single registered callbacks.
 * takePicture stores the caller's operation and starts autofocus; a successful focus shoots, the
 * shutter callback reports onStart and plays a click, and PhotoHandler saves the JPEG, after which
 * the preview restarts and the operation gets the Uri and is cleared.
 */
package br.com.lordeto.xcommerce.efacil.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import br.com.lordeto.xcommerce.efacil.interfaces.OnFinished;
import br.com.lordeto.xcommerce.efacil.interfaces.SimpleOperation;
import br.com.lordeto.xcommerce.efacil.util.AppUtil;
import br.com.lordeto.xcommerce.efacil.util.PrpMessage;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private String TAG = "Client.CameraPreview";

    protected Camera mCamera;

    private SurfaceHolder mHolder;

    public CameraPreview(Context context) {
        super(context);
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Push buffers are required for camera previews on older Android versions; newer versions
        // set this automatically.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        autoFocusCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                // A failed focus is retried after 1000 ms through a weakly held runnable,
                // repeating until focus succeeds or the retry is skipped.
                if (success) {
                    // The display rotation is read when focus succeeds and handed to PhotoHandler
                    // for the EXIF tag.
                    camera.takePicture(new Camera.ShutterCallback() {
                        @Override
                        public void onShutter() {
                            if (onPhotoTaken != null) {
                                onPhotoTaken.onStart(null);
                                AudioManager mgr = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                                mgr.playSoundEffect(AudioManager.FX_KEY_CLICK);
                            }
                        }
                    }, null, new PhotoHandler(getContext(), new OnFinished<Uri>() {
                        @Override
                        public void Do(Uri input) {
                            // The camera stops its preview after a picture, so it is restarted
                            // first; clearing onPhotoTaken afterwards lets takePicture accept the
                            // next tap.
                            startPreview();
                            if (onPhotoTaken != null) {
                                onPhotoTaken.onFinished(input);
                                onPhotoTaken = null;
                            }
                        }
                    }, ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation()));
                } else {
                    // Try again later
                    getHandler().postDelayed(new DoAutoFocusRunnable(CameraPreview.this), 1000);
                }
            }
        };
    }

    public void startAutoFocus() {
        // The camera may have been cleared or released since the retry was scheduled.
        if (mCamera != null) {
            mCamera.autoFocus(autoFocusCallback);
        }
    }

    // START SURFACE METHODS
    private Camera.AutoFocusCallback autoFocusCallback;

    public void surfaceCreated(SurfaceHolder holder) {
        onSurfaceCreatedCallback();
    }

    /**
     * Only stops the preview; the camera stays held until setCamera(null).
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing the Camera is taken care of in the fragment.
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (mHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }
        if (mCamera == null) {
            return;
        }
        // stop preview before making changes
        try {
            // stopPreview can throw when no preview is running, which is expected here.
            mCamera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        try {
            mCamera.setPreviewDisplay(mHolder);
            // Restarting also fires the start-preview callback.
            startPreview();
        } catch (Exception e) {
            Log.d(TAG, "Error starting camera preview: " + e.toString());
        }
    }

    private void startPreview() {
        mCamera.startPreview();
        onStartPreviewCallback();
    }

    public void setCamera(Camera camera) {
        // Passing the current camera again does nothing; passing null only releases the old one.
        if (mCamera != camera) {
            stopPreviewAndFreeCamera();

            mCamera = camera;

            if (mCamera != null) {
                // Set the preview display
                try {
                    mCamera.setPreviewDisplay(mHolder);
                    // setPreviewDisplay throws IOException when the surface is not ready; the
                    // camera is then kept but shows no preview.
                    startPreview();
                } catch (IOException e) {
                    Log.d(TAG, "SetCamera Error starting camera preview : " + e.getMessage());
                }
            }
        }
    }

    private void stopPreviewAndFreeCamera() {
        if (mCamera != null) {
            Log.d(TAG, "releasing the camera");
            // Call stopPreview() to stop updating the preview surface.
            mCamera.stopPreview();
            // Important: Call release() to release the camera for use by other
            // applications. Applications should release the camera immediately
            // during onPause() and re-open() it during onResume()).
            mCamera.release();
            // surfaceDestroyed, setPreviewCallback and startAutoFocus rely on this field being
            // null once released.
            mCamera = null;
        }
    }

    public void takePicture(SimpleOperation<Void, Uri> onPhotoTaken) {
        // One capture at a time: while an operation is stored, further calls are dropped. mCamera
        // must be non-null here.
        if (this.onPhotoTaken == null) {
            this.onPhotoTaken = onPhotoTaken;
            mCamera.autoFocus(autoFocusCallback);
        }
    }


    private SimpleOperation<Void, Uri> onPhotoTaken;

    public void onSurfaceCreated(OnFinished<PrpMessage> onSurfaceCreatedCallback) {
        this._onSurfaceCreatedCallback = onSurfaceCreatedCallback;
    }

    /**
     * Single slot: a later registration replaces the earlier one, and while it is null the event
     * is ignored.
     */
    private OnFinished<PrpMessage> _onSurfaceCreatedCallback;

    public void onSurfaceCreatedCallback() {
        if (_onSurfaceCreatedCallback != null) {
            _onSurfaceCreatedCallback.Do(PrpMessage.SUCCESS);
        }
    }

    public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        if (mCamera != null) {
            mCamera.setPreviewCallback(previewCallback);
        }
    }

    public void startAutoFocus(Camera.AutoFocusCallback autoFocus) {
        // REALIZANDO UM AUTO FOCUS
        if (mCamera != null) {
            mCamera.autoFocus(autoFocus);
        }
    }

    public void onStartPreview(OnFinished<PrpMessage> onStartPreviewCallback) {
        this._onStartPreviewCallback = onStartPreviewCallback;
    }

    public void onStartPreviewCallback() {

        if (_onStartPreviewCallback != null) {
            _onStartPreviewCallback.Do(PrpMessage.SUCCESS);
        }
    }

    private OnFinished<PrpMessage> _onStartPreviewCallback;

    public static class DoAutoFocusRunnable implements Runnable {
        private final WeakReference<CameraPreview> cameraPreview;

        public DoAutoFocusRunnable(CameraPreview cameraPreviewParam) {
            this.cameraPreview = new WeakReference<CameraPreview>(cameraPreviewParam);
        }

        @Override
        public void run() {
            // The retry is skipped while AppUtil reports the UI is not running or the preview was
            // collected, which ends the retry chain.
            if (AppUtil.instance().isUIApplicationRunning()) {
                final CameraPreview camPreview = cameraPreview.get();
                if (camPreview != null) {
                    camPreview.startAutoFocus();
                }
            }
        }
    }
}
