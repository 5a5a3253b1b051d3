/*
 * Abstract camera screen that opens the back camera, or the device's only camera, inside a
 * CameraPreview and fades a loading overlay once the first preview frame arrives. onResume builds
 * a fresh preview and registers OnSurfaceCreated, which leads through startCamera and openCamera
 * to safeCameraOpen, and OnStartPreview, which leads to hideLoadingCamera. The flag
 * firstFramePreviewCreated, read by canUseCamera, holds back the take-photo and flash handlers
 * until a frame has been seen. A taken photo opens a PhotoConfirmationFragment, whose answer
 * reaches subclasses through onPhotoConfirmed; onPause releases the camera.
 */
package br.com.lordeto.xcommerce.efacil.camera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.lordeto.xcommerce.efacil.R;
import br.com.lordeto.xcommerce.efacil.interfaces.OnFinished;
import br.com.lordeto.xcommerce.efacil.interfaces.SimpleOperation;
import br.com.lordeto.xcommerce.efacil.util.PrpMessage;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class CameraFragment
		extends Fragment
		implements PhotoConfirmationFragment.NoticeDialogListener {

	// CONSTANTS
	public static final String TAG = "PhotoCameraActivity";

	// ANDROID VIEW
	private View mainView;

	/**
	 * Looks views up inside the inflated layout, so it works only after onCreateView has set
	 * mainView; before that it throws a NullPointerException.
	 */
	protected View findViewById(int id) {
		return mainView.findViewById(id);
	}

	// PREVIEW CONTAINER
	private FrameLayout previewCamera;

	// CUSTOM VIEW
	private CameraPreview mPreview;

	// CAMERA VARIABLES
	private int cameraId = -1;
	/**
	 * Set only by the first preview frame after startCamera resets it; canUseCamera needs it true
	 * before a photo or a flash change is allowed.
	 */
	private boolean firstFramePreviewCreated = false;
	/**
	 * Passed to setDisplayOrientation so the preview is turned 90 degrees for a portrait screen.
	 */
	private static final int ORIENTATION_PORTRAIT_NORMAL = 90; // degrees

	// ANIMATION
	private AlphaAnimation hideAnimation;
	private AlphaAnimation showAnimation;

	/**
	 * Either a back or a front camera feature is enough for true.
	 */
	private boolean checkCameraHardware(Context context) {
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
				|| context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any view exists, so a missing camera is only reported by a toast and
		// cameraId stays -1, which later makes openCamera do nothing.
		checkCamera();
		Log.d(TAG, "ON CREATE");
	}

	// VIEWS
	private View loadingCamera;

	private View menuButton;
	private View historyButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		mainView = inflater.inflate(R.layout.fragment_camera, container, false);

		previewCamera = (FrameLayout) mainView.findViewById(R.id.camera_preview);
		loadingCamera = findViewById(R.id.loadingCamera);

		menuButton = findViewById(R.id.menuArrowBg);
		historyButton = findViewById(R.id.historyArrowBg);

		// The animations must exist before onPause or the first preview frame uses them.
		configAnimationCamera();

		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraFragment.this.getActivity().onBackPressed();
			}
		});
		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraFragment.this.startActivity(
						new Intent(CameraFragment.this.getActivity(), PhotosHistoryActivity.class));
			}
		});

		return mainView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Fill-after keeps each animation's final alpha, so the overlay stays hidden after the 500 ms
	 * fade-out and visible after the 250 ms fade-in.
	 */
	private void configAnimationCamera() {
		hideAnimation = new AlphaAnimation(1.0f, 0.0f);
		hideAnimation.setDuration(500);
		hideAnimation.setFillAfter(true);

		showAnimation = new AlphaAnimation(0.0f, 1.0f);
		showAnimation.setDuration(250);
		showAnimation.setFillAfter(true);
	}

	public void startCamera() {
		// Reset so a reopened camera must deliver a new frame before the overlay fades and
		// canUseCamera allows use.
		firstFramePreviewCreated = false;
		openCamera();
	}

	public void hideLoadingCamera() {
		// The outer check skips installing a callback once a frame was seen; the inner check
		// covers frames already queued before the callback is cleared, so the fade runs once per
		// start.
		if (!firstFramePreviewCreated) {
			mPreview.setPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					Log.d(TAG, "Framae Gerado");
					if (!firstFramePreviewCreated) {
						firstFramePreviewCreated = true;
						loadingCamera.startAnimation(hideAnimation);
						// Removing the callback stops per-frame calls for the rest of this
						// preview.
						mPreview.setPreviewCallback(null);
					}
				}
			});
		}
	}

	// FRAGMENT OVERRIDES
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "ON RESUME");

		// Create our Preview view and place it in the preview container.
		mPreview = new CameraPreview(getActivity());
		// A new preview is built on each resume, and the camera is opened from its surface
		// callback rather than here.
		mPreview.onSurfaceCreated(new OnSurfaceCreated(this));
		mPreview.onStartPreview(new OnStartPreview(this));

		// Drops the preview from the previous resume so the container holds one surface.
		previewCamera.removeAllViews();
		previewCamera.addView(mPreview);
	}

	@Override
	public void onPause() {
		// The overlay is shown again before the camera is released, covering the stopped preview.
		loadingCamera.startAnimation(showAnimation);
		Log.d(TAG, "ON PAUSE");
		releaseCameraAndPreview();
		super.onPause();
	}

	/**
	 * The preview keeps these callbacks; the weak reference lets the fragment be collected, and an
	 * event arriving after that is ignored.
	 */
	public static class OnStartPreview implements OnFinished<PrpMessage> {

		private final WeakReference<CameraFragment> mFragment;

		public OnStartPreview(CameraFragment fragment) {
			mFragment = new WeakReference<CameraFragment>(fragment);
		}

		@Override
		public void Do(PrpMessage result) {
			CameraFragment fragment = mFragment.get();
			if (fragment != null) {
				fragment.hideLoadingCamera();
			}
		}
	}

	/**
	 * Same weak-reference pattern; surface creation triggers startCamera.
	 */
	public static class OnSurfaceCreated implements OnFinished<PrpMessage> {

		private final WeakReference<CameraFragment> mFragment;

		public OnSurfaceCreated(CameraFragment fragment) {
			mFragment = new WeakReference<CameraFragment>(fragment);
		}

		@Override
		public void Do(PrpMessage result) {
			CameraFragment fragment = mFragment.get();
			if (fragment != null) {
				fragment.startCamera();
			}
		}
	}

	public void openCamera() {
		Log.d(TAG, "OPEN CAMERA " + cameraId);
		// -1 means checkCamera found no usable camera; a failed open also leaves the preview
		// without a camera, so canUseCamera stays false.
		if (cameraId >= 0) {
			Camera camera = safeCameraOpen(cameraId);
			if (camera != null) {
				mPreview.setCamera(camera);
			}
		}
	}

	public boolean canUseCamera() {
		// Assumes onResume has already created mPreview.
		return mPreview.mCamera != null && firstFramePreviewCreated;
	}

	private void checkCamera() {
		if (!checkCameraHardware(getActivity())) {
			Toast.makeText(getActivity(), "No camera on this device", Toast.LENGTH_LONG).show();
		} else {
			cameraId = findBackOrFacingCamera();
			if (cameraId < 0) {
				Toast.makeText(getActivity(), "No camera found.", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns the first back-facing index, or 0 when the device has exactly one camera whichever
	 * way it faces; cameras 0 front and 1 back give 1, while two front cameras give -1.
	 */
	private int findBackOrFacingCamera() {
		int cameraId = -1;
		// Search for the back facing camera, or the only camera there is
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK || numberOfCameras == 1) {
				cameraId = i;
				Log.d(TAG, "Camera found");
				break;
			}
		}
		return cameraId;
	}

	private void releaseCameraAndPreview() {
		if (mPreview != null) {
			// The frame callback is cleared before setCamera(null) stops and releases the camera.
			mPreview.setPreviewCallback(null);
			mPreview.setCamera(null);
		}
	}

	/**
	 * A safe way to get an instance of the Camera object.
	 */
	private Camera safeCameraOpen(int id) {
		Camera c = null;
		// The held camera is released first because Camera.open fails on a camera that is still in
		// use.
		releaseCameraAndPreview();
		try {
			c = Camera.open(id);
			if (c != null) {
				c.setDisplayOrientation(ORIENTATION_PORTRAIT_NORMAL);
				Camera.Parameters camParams = c.getParameters();
				List<String> flashModes = camParams.getSupportedFlashModes();

				// The flash button is shown only when Off is supported plus at least one of torch,
				// on or auto, so there is something to switch between.
				if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)
						&& (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)
						|| flashModes.contains(Camera.Parameters.FLASH_MODE_ON)
						|| flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))) {
					showFlashButton();

					// AUTO TO START
					if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
						// Auto is the starting mode when available, otherwise Off; flashMode
						// mirrors what was applied so the flash handler cycles from there.
						flashMode = FLASH_AUTO;
						camParams.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
					} else {
						flashMode = FLASH_OFF;
						camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					}
					c.setParameters(camParams);
				} else {
					flashMode = FLASH_NOT_SUPPORTED;
				}

				// Parameters are read again so the focus change builds on what the camera
				// accepted.
				camParams = c.getParameters();
				List<String> focusMode = camParams.getSupportedFocusModes();
				if (focusMode != null && focusMode.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					c.setParameters(camParams);
				}
			}

		} catch (Exception e) {
			// Camera.open throws when the camera is busy or absent; the failure is only logged and
			// null is returned, which openCamera skips.
			Log.e(getString(R.string.app_name), "failed to open Camera");
			e.printStackTrace();
		}
		return c;
	}

	protected abstract View showFlashButton();

	protected View.OnClickListener getTakePhotoClickHandler() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored until the preview has shown a frame; CameraPreview.takePicture
				// also drops taps while a capture is in progress.
				if (canUseCamera()) {
					mPreview.takePicture(new SimpleOperation<Void, Uri>() {
						@Override
						public void onStart(Void aVoid) {
							onPhotoTakeStart();
						}

						@Override
						public void onFinished(Uri uri) {
							if (uri != null) {
								showPhotoConfirmation(uri);
							} else {
								// no photo was saved: the camera stays ready for another one
								onPhotoTakeFinished(uri);
							}
						}
					});
					Log.d(TAG, "OnClick Take Photo");
				}
			}
		};
	}

	public void showPhotoConfirmation(Uri photoUri) {
		Bundle args = new Bundle();
		// Only the file path is passed; the dialog rebuilds a Uri from it.
		args.putString("photo", photoUri.getPath());
		args.putInt("message_confirmation", R.string.photo_confirmation_upload);

		DialogFragment newFragment = new PhotoConfirmationFragment();
		newFragment.setArguments(args);
		newFragment.show(getActivity().getSupportFragmentManager(), "PhotoConfirmationFragment");
		// Subclasses hear that the capture finished as soon as the dialog is shown, before the
		// user answers.
		onPhotoTakeFinished(photoUri);

	}

	/**
	 * Values 0 to 2 are positions in the flash handler's modulo-3 cycle; FLASH_NOT_SUPPORTED lies
	 * outside it and disables cycling.
	 */
	private final int FLASH_OFF = 0;
	private final int FLASH_AUTO = 1;
	private final int FLASH_TORCH = 2;
	private final int FLASH_NOT_SUPPORTED = 10;

	private int flashMode = FLASH_OFF;

	protected View.OnClickListener getFlashButtonClickHandler() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canUseCamera()) {
					if (flashMode != FLASH_NOT_SUPPORTED) {
						Camera.Parameters params = mPreview.mCamera.getParameters();
						List<String> flashModes = params.getSupportedFlashModes();
						// The loop advances flashMode modulo 3 until it hits a supported mode,
						// applies it and stops; returning to initialMode with no match hides the
						// button. Example: from Auto with Off and Torch supported, 1 becomes 2 and
						// Torch is set; the next click gives 0 and Off.
						int initialMode = flashMode;
						boolean find = false;

						do {
							flashMode++;
							flashMode %= 3;

							ImageView mFlashButton = (ImageView) v;

							// AUTO MODE
							if (flashMode == FLASH_AUTO
									&& flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
								params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
								find = true;
							} // ON MODE
							else if (flashMode == FLASH_AUTO && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
								params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
								find = true;
							} // OFF MODE
							else if (flashMode == FLASH_OFF && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
								params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
								find = true;
								mFlashButton.setImageResource(R.drawable.flash);
							} // TORCH
							else if (flashMode == FLASH_TORCH && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
								params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
								find = true;
								mFlashButton.setImageResource(R.drawable.flash_on);
							}

							if (find) {
								mPreview.mCamera.setParameters(params);
							} else {
								if (initialMode == flashMode) {
									mFlashButton.setVisibility(View.GONE);
									break;
								}
							}
							if (find) {
								break;
							}
						} while (true);
					}
				}
			}
		};
	}

	protected abstract void onPhotoTakeStart();

	protected abstract void onPhotoTakeFinished(Uri photo);

	public static class MyHandler extends Handler {

		private final WeakReference<CameraFragment> mFragment;

		public MyHandler(CameraFragment fragment) {
			mFragment = new WeakReference<CameraFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			CameraFragment fragment = mFragment.get();
			if (fragment != null) {
				// Messages reach the base handling only while the fragment is still reachable.
				super.handleMessage(msg);
			}
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog, Uri photo) {
		// dismissAllowingStateLoss avoids an IllegalStateException when the answer arrives after
		// the activity has saved its state.
		dialog.dismissAllowingStateLoss();
		onPhotoConfirmed(true);
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		dialog.dismissAllowingStateLoss();
		onPhotoConfirmed(false);
	}

	/**
	 * Receives true for the positive button and false for the negative one or a cancel.
	 */
	protected abstract void onPhotoConfirmed(boolean yes);
}
