/*
 * Carries the Uri of a photo picked from history, set once at construction.
 */
package br.com.lordeto.xcommerce.efacil.camera;

import android.net.Uri;

public class PhotoChosenFromHistoryEvent {

	private Uri photoUri;

	public Uri getPhotoUri() {
		return photoUri;
	}

	public PhotoChosenFromHistoryEvent(Uri photoUri) {
		this.photoUri = photoUri;
	}

}
