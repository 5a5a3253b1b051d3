/*
 * write draws a 320x240 bitmap and saves it as a JPEG at quality 95. When given a date-time, it
 * then stamps that into the file's EXIF data and returns the same file.
 */
package br.com.lordeto.xcommerce.efacil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * JPEG photos for the tests: a flat red one, or a red half beside a blue one.
 */
public final class TestPhotos {

    /**
     * Private, so the class only holds its static helper.
     */
    private TestPhotos() {
    }

    public static File write(File file, boolean flat, String exifDateTime) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        if (!flat) {
            Paint paint = new Paint();
            paint.setColor(Color.BLUE);
            // The right half, x from 160 to 320, becomes blue, giving the image two distinct
            // regions.
            new Canvas(bitmap).drawRect(160, 0, 320, 240, paint);
        }
        // Creates any missing parent folders before the stream is opened.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        // ExifInterface edits a JPEG that already exists, so the tag is set after compressing;
        // saveAttributes rewrites the file.
        if (exifDateTime != null) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_DATETIME, exifDateTime);
            exif.saveAttributes();
        }
        return file;
    }
}
