package br.com.lordeto.xcommerce.efacil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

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
        AndroidHost.standIn();
        context = RuntimeEnvironment.getApplication();
    }

    /** A JPEG photo: a flat colour, or a red half beside a blue one. */
    static File photo(File dir, String name, boolean flat) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        if (!flat) {
            Paint paint = new Paint();
            paint.setColor(Color.BLUE);
            new Canvas(bitmap).drawRect(160, 0, 320, 240, paint);
        }
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    private SearchHistory search(File photo) throws Exception {
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra(CameraActivity.CAPTURED_PHOTO_URI, Uri.parse(photo.getAbsolutePath()));
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        AndroidHost.runUntilIdle();
        return new PrpSampleDatabaseHelper(context).getAllHistory().get(0);
    }

    @Test
    public void aPhotoIsRecognizedAndAFlatOneIsNot() throws Exception {
        File photo = photo(context.getFilesDir(), "product.jpg", false);
        SearchHistory found = search(photo);
        assertEquals(SearchStatus.IMAGE_RECOGNIZED, found.getStatus());
        assertTrue(found.getResultText(), found.getResultText().startsWith("Produto 1024x768"));
        assertEquals(PhotoHistoryModel.RECONHECIDO_SUCESSO,
                new ExifInterface(photo.getAbsolutePath()).getAttribute(ExifInterface.TAG_MAKE));

        File flat = photo(context.getFilesDir(), "wall.jpg", true);
        SearchHistory notFound = search(flat);
        assertEquals(SearchStatus.IMAGE_NOT_RECOGNIZED, notFound.getStatus());
        assertEquals(PhotoHistoryModel.NAO_RECONHECIDO,
                new ExifInterface(flat.getAbsolutePath()).getAttribute(ExifInterface.TAG_MAKE));
    }
}
