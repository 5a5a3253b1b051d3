package br.com.lordeto.xcommerce.efacil.camera;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import br.com.lordeto.xcommerce.efacil.MainActivity;
import br.com.lordeto.xcommerce.efacil.R;
import br.com.lordeto.xcommerce.efacil.TestPhotos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotosHistoryActivityTest {

    private static File photo(String name, String status, String taken) throws Exception {
        File file = TestPhotos.write(new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "E-facil"), name), false, taken);
        android.media.ExifInterface exif = new android.media.ExifInterface(file.getAbsolutePath());
        exif.setAttribute(android.media.ExifInterface.TAG_MAKE, status);
        exif.saveAttributes();
        return file;
    }

    private static void assertRow(View row, String label, String date, int icon) {
        assertEquals(label, ((TextView) row.findViewById(R.id.recognitionStatusLabel)).getText().toString());
        assertEquals(date, ((TextView) row.findViewById(R.id.dateLabel)).getText().toString());
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.camIcon)).getDrawable()).getCreatedFromResId());
    }

    /**
     * The screen has one test: Picasso's threads outlive a test, and once on CI a second test's
     * rows posted to one that had died in between.
     */
    @Test
    public void photosAreListedNewestFirstAndATapSearchesOne() throws Exception {
        // the older photo is written last, so the folder's order is not the answer
        File newer = photo("a.jpg", PhotoHistoryModel.RECONHECIDO_SUCESSO, "2026:03:20 12:00:00");
        photo("b.jpg", PhotoHistoryModel.NAO_RECONHECIDO, "2025:01:05 12:00:00");
        // without status or date it counts as taken now and not identified
        TestPhotos.write(new File(newer.getParentFile(), "c.jpg"), false, null);

        PhotosHistoryActivity activity = Robolectric.setupActivity(PhotosHistoryActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.photosHistoryList);
        for (int wait = 0; wait < 500 && list.getAdapter() == null; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(3, list.getCount());
        assertRow(list.getAdapter().getView(0, null, list), activity.getString(R.string.produto_nao_identificado),
                new SimpleDateFormat("dd/MM/yyyy").format(new Date()), R.drawable.cam_red);
        assertRow(list.getAdapter().getView(1, null, list), activity.getString(R.string.produto_identificado), "20/03/2026", R.drawable.cam_green);
        assertRow(list.getAdapter().getView(2, null, list), activity.getString(R.string.produto_nao_identificado), "05/01/2025", R.drawable.cam_red);

        shadowOf(list).performItemClick(1);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Uri.parse(newer.getAbsolutePath()), search.getParcelableExtra(CameraActivity.CAPTURED_PHOTO_URI));
    }
}
