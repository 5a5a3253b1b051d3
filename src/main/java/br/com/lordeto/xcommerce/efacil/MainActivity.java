/*
 * Searches each photo that arrives as a URI extra, whether from the launch intent, a new intent or
 * the camera result. The photo is uploaded through the PRP library, stored as a search history row
 * keyed by the returned operation id, then processed and watched for recognition. Library
 * callbacks update that row's status and result text and rewrite the photo file's EXIF Make tag.
 * Each database change reloads the list when the history screen is the visible fragment.
 */
package br.com.lordeto.xcommerce.efacil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import br.com.ixrinia.prp.mobile.lib.PrpOperationRecognitionCallback;
import br.com.ixrinia.prp.mobile.lib.PrpOperationUploadCallback;
import br.com.ixrinia.prp.mobile.lib.PrpRecognitionResult;
import br.com.ixrinia.prp.mobile.lib.PrpStatus;
import br.com.ixrinia.prp.mobile.lib.PrpStatusResult;
import br.com.ixrinia.prp.mobile.lib.prp.core.PrpLib;
import br.com.ixrinia.prp.mobile.lib.prp.core.PrpLibCore;
import br.com.lordeto.xcommerce.efacil.camera.CameraActivity;
import br.com.lordeto.xcommerce.efacil.camera.PhotoHistoryModel;
import br.com.lordeto.xcommerce.efacil.data.PrpSampleDatabaseHelper;
import br.com.lordeto.xcommerce.efacil.data.SearchHistory;
import br.com.lordeto.xcommerce.efacil.data.SearchStatus;
import br.com.lordeto.xcommerce.efacil.history.HistoryFragment;
import br.com.lordeto.xcommerce.efacil.util.AppUtil;
import br.com.lordeto.xcommerce.efacil.util.ScreenUtil;

import java.io.IOException;

/**
 * The start: the search history, the camera, and the search of each photo that arrives under
 * CameraActivity.CAPTURED_PHOTO_URI.
 */
public class MainActivity extends ActionBarActivity {

    private static final int REQUEST_CAMERA = 1;

    private PrpLib prpLib;

    private PrpSampleDatabaseHelper database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registered in onCreate, before this activity starts, so its own start is counted; a
        // repeat call with the same application is skipped.
        AppUtil.instance().register(getApplication());
        prpLib = PrpLibCore.initialize(this);
        database = new PrpSampleDatabaseHelper(this);

        // Only on a fresh start: after recreation the fragment manager restores the screen, and
        // the launch intent was already searched when the activity was first created.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, ScreenUtil.instance().getFirstScreenApp())
                    .commit();
            searchPhoto(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a later getIntent() returns this intent rather than the one that launched
        // the activity.
        setIntent(intent);
        searchPhoto(intent);
    }

    public void openCamera() {
        startActivityForResult(new Intent(this, CameraActivity.class), REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or a null data intent is ignored, so searchPhoto never receives a
        // null intent from this path.
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK && data != null) {
            searchPhoto(data);
        }
    }

    /**
     * Uploads the photo, records the search, then asks for its processing and recognition.
     */
    private void searchPhoto(Intent intent) {
        final Uri photo = intent.getParcelableExtra(CameraActivity.CAPTURED_PHOTO_URI);
        // Intents without the extra, such as a plain launch, end here, which lets onCreate and
        // onNewIntent call this without checking first.
        if (photo == null) {
            return;
        }

        final String path = photo.getPath();
        // Set before the upload starts; each later callback overwrites the same tag with the
        // outcome.
        setPhotoStatus(path, PhotoHistoryModel.RECONHECENDO_IMAGEM);

        // imageUpload returns the operation id at once; the callbacks get the same id back, and it
        // keys the history row.
        String operationId = prpLib.imageUpload(BitmapFactory.decodeFile(path), new PrpOperationUploadCallback() {
            @Override
            public void onUploadSuccess(String operationId, PrpStatusResult status) {
                updateSearch(operationId, SearchStatus.PROCESSING_IMAGE, null);
            }

            @Override
            public void onUploadFailed(String operationId, PrpStatusResult status) {
                updateSearch(operationId, SearchStatus.RECOGNITION_FAILED, null);
                setPhotoStatus(path, PhotoHistoryModel.NAO_RECONHECIDO);
            }
        });

        // The row is stored under the upload's id before processing is requested; updateSearch
        // finds rows by that id and does nothing when none matches.
        database.addHistory(new SearchHistory(path, operationId, System.currentTimeMillis()));
        reloadHistory();

        // Processing and the response watch are requested straight after the upload without
        // waiting for its callback, and all three calls share one operation id.
        prpLib.imageProcess(operationId);
        prpLib.imageResponse(operationId, new PrpOperationRecognitionCallback() {
            @Override
            public void onRecognitionSuccess(String operationId, PrpStatusResult status, PrpRecognitionResult recognition) {
                updateSearch(operationId, SearchStatus.IMAGE_RECOGNIZED, recognition.getProductDescription());
                setPhotoStatus(path, PhotoHistoryModel.RECONHECIDO_SUCESSO);
            }

            @Override
            public void onRecognitionFailed(String operationId, PrpStatusResult status) {
                // A product that was not recognized or is out of the catalog is recorded as
                // IMAGE_NOT_RECOGNIZED, and any other failure status as RECOGNITION_FAILED. Both
                // mark the photo NAO_RECONHECIDO.
                if (status.getStatus() == PrpStatus.PRODUCT_NOT_RECOGNIZED || status.getStatus() == PrpStatus.PRODUCT_OUT_OF_CATALOG) {
                    updateSearch(operationId, SearchStatus.IMAGE_NOT_RECOGNIZED, null);
                } else {
                    updateSearch(operationId, SearchStatus.RECOGNITION_FAILED, null);
                }
                setPhotoStatus(path, PhotoHistoryModel.NAO_RECONHECIDO);
            }
        });
    }

    private void updateSearch(String operationId, SearchStatus status, String resultText) {
        // Reads the row, overwrites its status and result text (null for every state but success),
        // saves it and refreshes the list.
        SearchHistory search = database.getHistoryByOperationId(operationId);
        if (search != null) {
            search.setStatus(status);
            search.setResultText(resultText);
            database.updateHistory(search);
            reloadHistory();
        }
    }

    private void reloadHistory() {
        // Only the history screen has a list to refresh; with any other fragment in R.id.content
        // nothing happens.
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.content);
        if (screen instanceof HistoryFragment) {
            ((HistoryFragment) screen).reload();
        }
    }

    /**
     * The photos history reads the recognition status from the EXIF Make tag.
     */
    private void setPhotoStatus(String path, String status) {
        // The tag is written back into the image file; when the file cannot be read or written,
        // the error is only logged and the search goes on without the tag.
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_MAKE, status);
            exif.saveAttributes();
        } catch (IOException e) {
            Log.d("MainActivity", "Nao foi possivel gravar o status da foto: " + e.getMessage());
        }
    }
}
