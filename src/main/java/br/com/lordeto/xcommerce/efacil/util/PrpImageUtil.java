package br.com.lordeto.xcommerce.efacil.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files and bitmaps of the photos the camera takes.
 */
public class PrpImageUtil {

    /**
     * JPEG quality of a compressed copy.
     */
    public enum ImageProperties {
        /**
         * Bitmap.compress takes quality from 0 to 100; 90 trades a little detail for a smaller
         * file.
         */
        IMAGE_COMPRESS_90(90);

        private final int quality;

        ImageProperties(int quality) {
            this.quality = quality;
        }
    }

    private static PrpImageUtil instance;

    private Context context;

    private PrpImageUtil() {
    }

    public static PrpImageUtil instance() {
        if (instance == null) {
            instance = new PrpImageUtil();
        }
        return instance;
    }

    /**
     * Binds the utility to the application context, replacing any earlier one.
     */
    public static void forceInit(Context context) {
        // Only the application context is kept, so the singleton holds no Activity. compressImage
        // needs this called first, since it reads the cache folder from it.
        instance().context = context.getApplicationContext();
    }

    /**
     * A new JPEG file in the public Pictures folder E-facil; null when external storage cannot be
     * written.
     */
    public File getOutputPhotoCameraFile() {
        // Any state but MEDIA_MOUNTED, read-only media included, gives null.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "E-facil");
        // mkdirs is tried only when the folder is missing; a false from it means the folder could
        // not be made.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            return null;
        }
        // Milliseconds in the name keep two photos taken in the same second apart; Locale.US keeps
        // the digits ASCII.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        // Only the path is built; no file is created here.
        return new File(mediaStorageDir, "IMG_" + timeStamp + ".jpg");
    }

    /**
     * A JPEG copy of the photo at the given quality, in the cache folder.
     */
    public File compressImage(Uri photo, ImageProperties properties) {
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
        // Named after the photo's last path segment, so IMG_x.jpg becomes compressed_IMG_x.jpg,
        // and compressing the same photo again overwrites it.
        File compressed = new File(context.getCacheDir(), "compressed_" + photo.getLastPathSegment());
        try {
            FileOutputStream out = new FileOutputStream(compressed);
            bitmap.compress(Bitmap.CompressFormat.JPEG, properties.quality, out);
            out.close();
        } catch (IOException e) {
            // The file is still returned after a write failure, possibly missing or partly
            // written.
            Log.d("PrpImageUtil", "Nao foi possivel comprimir a imagem: " + e.getMessage());
        }
        return compressed;
    }

    public Bitmap rotateBitmapImage(Uri photo, int degrees) {
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Returns a new bitmap; at 90 degrees a 400x300 photo comes back 300x400, and true turns
        // on filtering.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
