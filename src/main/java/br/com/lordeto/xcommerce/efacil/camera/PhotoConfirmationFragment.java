package br.com.lordeto.xcommerce.efacil.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;

import br.com.lordeto.xcommerce.efacil.R;
import br.com.lordeto.xcommerce.efacil.util.PrpImageUtil;

import java.io.File;

/**
 * Shows a compressed, rotated preview of the photo whose path is in the "photo" argument, with the
 * title taken from "message_confirmation". Cancelling the dialog counts as a negative answer.
 */
public class PhotoConfirmationFragment extends DialogFragment {


	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */
	public interface NoticeDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog, Uri photoUri);

		public void onDialogNegativeClick(DialogFragment dialog);
	}

	// Use this instance of the interface to deliver action events
	NoticeDialogListener mListener;

	// Override the Fragment.onAttach() method to instantiate the NoticeDialogListener
	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement NoticeDialogListener, or attaching fails with a
		// ClassCastException.
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the NoticeDialogListener so we can send events to the host
			mListener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		String photoPath = arguments.getString("photo");
		int messageConfirmation = arguments.getInt("message_confirmation");
		// Only the path survives from the original Uri. The scheme is not carried over.
		final Uri photo = new Uri.Builder().path(photoPath).build();

		PrpImageUtil prpImageUtil = PrpImageUtil.instance();
		// The image utility is initialised with this activity before it is used.
		PrpImageUtil.forceInit(getActivity());
		File compressImage = prpImageUtil.compressImage(photo, PrpImageUtil.ImageProperties.IMAGE_COMPRESS_90);

		// The compressed copy is rotated by 90 degrees, to match the portrait display orientation
		// the camera uses.
		Bitmap imagePreview = prpImageUtil.rotateBitmapImage(Uri.fromFile(compressImage), 90);

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View mainView = getActivity().getLayoutInflater().inflate(R.layout.photo_confirmation_dialog, null);
		ImageView ivPreview = (ImageView) mainView.findViewById(R.id.photo_confirmation_preview);
		ivPreview.setImageBitmap(imagePreview);

		builder.setView(mainView)
				.setTitle(messageConfirmation)
				.setPositiveButton(R.string.photo_confirmation_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mListener.onDialogPositiveClick(PhotoConfirmationFragment.this, photo);
					}
				})
				.setNegativeButton(R.string.photo_confirmation_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mListener.onDialogNegativeClick(PhotoConfirmationFragment.this);
					}
				});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A back press or an outside tap reports the same result as the cancel button.
		mListener.onDialogNegativeClick(PhotoConfirmationFragment.this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
