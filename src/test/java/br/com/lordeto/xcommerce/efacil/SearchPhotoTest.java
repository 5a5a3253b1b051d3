/*
 * Runs a full photo search. A JPEG from TestPhotos is handed to MainActivity as the captured
 * photo, the app sends it to the local server, and then the newest history row and the photo's
 * EXIF Make tag are checked. A two-colour photo is recognized and a flat one is not.
 */
package br.com.lordeto.xcommerce.efacil;

import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import br.com.ixrinia.prp.mobile.lib.prp.core.AndroidHost;
import br.com.lordeto.xcommerce.efacil.camera.CameraActivity;
import br.com.lordeto.xcommerce.efacil.camera.PhotoHistoryModel;
import br.com.lordeto.xcommerce.efacil.data.PrpSampleDatabaseHelper;
import br.com.lordeto.xcommerce.efacil.data.SearchHistory;
import br.com.lordeto.xcommerce.efacil.data.SearchStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchPhotoTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        AndroidHost.start();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Each call starts a new MainActivity with the photo's absolute path as the extra, waits for
     * all background work and returns the first history row.
     */
    private SearchHistory search(File photo) throws Exception {
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra(CameraActivity.CAPTURED_PHOTO_URI, Uri.parse(photo.getAbsolutePath()));
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        AndroidHost.runUntilIdle();
        // Rows come back newest first, so index 0 is the search just made, even on the second
        // call.
        return new PrpSampleDatabaseHelper(context).getAllHistory().get(0);
    }

    @Test
    public void aPhotoIsRecognizedAndAFlatOneIsNot() throws Exception {
        File photo = TestPhotos.write(new File(context.getFilesDir(), "product.jpg"), false, null);
        SearchHistory found = search(photo);
        assertEquals(SearchStatus.IMAGE_RECOGNIZED, found.getStatus());
        // The photo is 320x240; scaled for upload to a longer side of 1024 it becomes 1024x768,
        // the size the result text reports. The message shows the full text if the check fails.
        assertTrue(found.getResultText(), found.getResultText().startsWith("Produto 1024x768"));
        // The outcome is also written into the photo file itself, as its EXIF Make tag.
        assertEquals(PhotoHistoryModel.RECONHECIDO_SUCESSO,
                new ExifInterface(photo.getAbsolutePath()).getAttribute(ExifInterface.TAG_MAKE));

        File flat = TestPhotos.write(new File(context.getFilesDir(), "wall.jpg"), true, null);
        SearchHistory notFound = search(flat);
        assertEquals(SearchStatus.IMAGE_NOT_RECOGNIZED, notFound.getStatus());
        assertEquals(PhotoHistoryModel.NAO_RECONHECIDO,
                new ExifInterface(flat.getAbsolutePath()).getAttribute(ExifInterface.TAG_MAKE));
    }
}
