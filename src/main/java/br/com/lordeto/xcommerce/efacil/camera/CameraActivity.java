/*
 * Hosts the camera fragment and hands a chosen photo Uri back to the calling activity under the
 * CAPTURED_PHOTO_URI extra. A photo arrives either from the confirmation dialog's positive click
 * or from a PhotoChosenFromHistoryEvent posted on the AppBus. Both paths end in
 * finishActivityWithResult, which sets RESULT_OK and finishes. The bus registration in onCreate
 * and the unregistration in onDestroy bound the period when history events are received.
 */
package br.com.lordeto.xcommerce.efacil.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import br.com.lordeto.xcommerce.efacil.AppBus;
import br.com.lordeto.xcommerce.efacil.R;

import com.squareup.otto.Subscribe;

public class CameraActivity extends ActionBarActivity implements PhotoConfirmationFragment.NoticeDialogListener {

    /**
     * The key the caller uses in onActivityResult to read the Uri from the result intent.
     */
    public static final String CAPTURED_PHOTO_URI = "CAPTURED_PHOTO_URI";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        attachCameraFragment();

        // Registration is needed for photoChosenFromHistory to receive events; onDestroy
        // unregisters.
        AppBus.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        AppBus.getInstance().unregister(this);
        super.onDestroy();
    }

    private void attachCameraFragment() {
        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        // This runs on every onCreate, including recreation, so any fragment restored into
        // R.id.content is replaced by a new camera fragment.
        fTransaction.replace(R.id.content, new CameraImplFragment());
        fTransaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_camera, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, Uri photoUri) {
        finishActivityWithResult(photoUri);
    }

    /**
     * Declining does nothing, so the activity stays open for another capture.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Subscribe
    public void photoChosenFromHistory(PhotoChosenFromHistoryEvent event) {
        finishActivityWithResult(event.getPhotoUri());
    }

    private void finishActivityWithResult(Uri photoUri) {
        Intent resultIntent = new Intent();
        // The Uri is stored as a Parcelable extra; it may be null if the event or dialog supplied
        // none.
        resultIntent.putExtra(CAPTURED_PHOTO_URI, photoUri);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }


}
