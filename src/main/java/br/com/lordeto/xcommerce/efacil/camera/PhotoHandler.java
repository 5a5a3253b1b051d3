/*
 * Camera picture callback that writes the JPEG bytes to a file supplied by PrpImageUtil, tags its
 * EXIF orientation from the display rotation captured at construction, and reports the result. The
 * completion callback runs on every path: with the file's Uri on success, or null after a toast
 * when no output file was available or saving failed.
 */
package br.com.lordeto.xcommerce.efacil.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import br.com.lordeto.xcommerce.efacil.interfaces.OnFinished;
import br.com.lordeto.xcommerce.efacil.util.PrpImageUtil;

import java.io.File;
import java.io.FileOutputStream;

public class PhotoHandler implements Camera.PictureCallback {

    private final Context context;
    private OnFinished<Uri> onFinished;

    private final String TAG = "Client.PhotoHandler";
    private final int rotation;

    public PhotoHandler(Context context, OnFinished<Uri> onFinished, int rotation) {
        this.context = context;
        this.onFinished = onFinished;
        this.rotation = rotation;
    }

    public void onPictureTaken(byte[] data, Camera camera) {
        Log.d(TAG, "Gravando foto");

        PrpImageUtil prpImageUtil = PrpImageUtil.instance();

        // A null file means no output location was available; the user sees a toast and the
        // callback gets null.
        File pictureFile = prpImageUtil.getOutputPhotoCameraFile();

        try {
            if (pictureFile == null) {
                Toast.makeText(context, "Nao foi poss\u00edvel salvar a imagem. Verifique o cart\u00e3o de mem\u00f3ria", Toast.LENGTH_LONG).show();
            } else {
                try {
                    // Gravando o arquivo
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    try {
                        fos.write(data);
                    } finally {
                        // The stream is closed even if the write throws; the error then reaches
                        // the catch below.
                        fos.close();
                    }

                    Log.d(TAG, "arquivo gravado " + pictureFile.getAbsolutePath());

                    //TRoca a orientacao do arquivo
                    ExifInterface exifInterface = new ExifInterface(pictureFile.getAbsolutePath());
                    // Written after the bytes, so this tag replaces any orientation the camera put
                    // in the JPEG.
                    exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(displayRotationToExifRotation()));
                    exifInterface.saveAttributes();

                } catch (Exception error) {
                    Log.d("PhotoCameraActivity", "File" + pictureFile.getName() + "not saved: "
                            + error.getMessage());
                    Toast.makeText(context, "Nao foi poss\u00edvel salvar a imagem", Toast.LENGTH_LONG)
                            .show();
                    // Clearing the reference makes the callback report null even though a file may
                    // already exist.
                    pictureFile = null;
                }
            }
        } finally {
            // Runs on every path, so the preview always restarts. When no file was saved, the
            // Uri is null.
            onFinished.Do(pictureFile != null ? Uri.fromFile(pictureFile) : null);
        }

    }

    /**
     * ROTATION_0 and ROTATION_90 both give ORIENTATION_ROTATE_90, 180 and 270 map straight across,
     * and any other value falls back to ROTATE_90; a display at ROTATION_180 yields
     * ORIENTATION_ROTATE_180.
     */
    private int displayRotationToExifRotation() {
        switch (rotation) {
            case Surface.ROTATION_0:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case Surface.ROTATION_90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case Surface.ROTATION_180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case Surface.ROTATION_270:
                return ExifInterface.ORIENTATION_ROTATE_270;

            default:
                return ExifInterface.ORIENTATION_ROTATE_90;
        }
    }

}
