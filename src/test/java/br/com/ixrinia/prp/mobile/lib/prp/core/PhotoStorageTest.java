/*
 * Checks that PhotoStorage.saveImage writes upload photos to the app cache directory and history
 * photos to a named folder under the external files directory. It scales each photo so its longer
 * side becomes 1024 or 320 pixels and the other side keeps the ratio.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PhotoStorageTest {

    /**
     * Decodes the written file again, so the check sees the stored pixel size rather than the
     * bitmap passed in.
     */
    private static void assertSize(int width, int height, File file) {
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(width, saved.getWidth());
        assertEquals(height, saved.getHeight());
    }

    @Test
    public void uploadAndHistoryPhotosAreScaledByTheirLongerSide() throws Exception {
        AndroidHost.start();
        PrpLibCore.initialize(RuntimeEnvironment.getApplication());
        PhotoStorage storage = PhotoStorage.getInstance();
        Bitmap landscape = Bitmap.createBitmap(1000, 768, Bitmap.Config.ARGB_8888);
        Bitmap portrait = Bitmap.createBitmap(300, 401, Bitmap.Config.ARGB_8888);

        File upload = storage.saveImage(landscape, "a", PhotoStorage.PhotoKind.PRP_UPLOAD);
        assertEquals(RuntimeEnvironment.getApplication().getCacheDir(), upload.getParentFile());
        // Upload photos are scaled up as well as down. For 1000x768, 768 * 1024 / 1000 = 786.4 is
        // kept as 786. For the 300x401 portrait, 300 * 1024 / 401 = 766.1 gives 766x1024.
        assertSize(1024, 786, upload);
        assertSize(766, 1024, storage.saveImage(portrait, "b", PhotoStorage.PhotoKind.PRP_UPLOAD));

        File history = storage.saveImage(portrait, "c", PhotoStorage.PhotoKind.HISTORY);
        assertEquals(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ExemploFrioPhotosHistory"), history.getParentFile());
        // History photos take 320 as the longer side: 300 * 320 / 401 = 239.4 gives 239. Below,
        // 768 * 320 / 1000 = 245.76 gives 245, so the shorter side is truncated, not rounded.
        assertSize(239, 320, history);
        assertSize(320, 245, storage.saveImage(landscape, "d", PhotoStorage.PhotoKind.HISTORY));
    }
}
