package br.com.lordeto.xcommerce.efacil.camera;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.lordeto.xcommerce.efacil.R;

/**
 * The app's camera screen: a take-photo button and a flash button over the preview.
 */
public class CameraImplFragment extends CameraFragment {

	private View takePhotoButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Wired after super.onCreateView returns, so the parent's view exists for the lookup.
		takePhotoButton = findViewById(R.id.takePhotoButton);
		takePhotoButton.setOnClickListener(getTakePhotoClickHandler());

		return view;
	}

	@Override
	protected View showFlashButton() {
		// Shown only when the parent calls this; the click handler also comes from the parent.
		ImageView flashButton = (ImageView) findViewById(R.id.flashButton);
		flashButton.setVisibility(View.VISIBLE);
		flashButton.setOnClickListener(getFlashButtonClickHandler());
		return flashButton;
	}

	/**
	 * The take-photo button stays disabled while the photo is being saved.
	 */
	@Override
	protected void onPhotoTakeStart() {
		takePhotoButton.setEnabled(false);
	}

	@Override
	protected void onPhotoTakeFinished(Uri photo) {
		// Enabled again on every finish, whatever Uri arrives, so each start needs this call to
		// follow.
		takePhotoButton.setEnabled(true);
	}

	/**
	 * CameraActivity answers the confirmation dialog itself.
	 */
	@Override
	protected void onPhotoConfirmed(boolean yes) {
	}
}
