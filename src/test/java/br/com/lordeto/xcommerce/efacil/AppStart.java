/*
 * Serves as a manual entry point rather than a check: nothing is asserted, and output goes to
 * standard out and a file. Order matters here. The server must be up before the activity starts,
 * the photo extra must be on the intent before setup, and runUntilIdle must finish before the list
 * and window are read.
 */
package br.com.lordeto.xcommerce.efacil;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import br.com.ixrinia.prp.mobile.lib.prp.core.AndroidHost;
import br.com.lordeto.xcommerce.efacil.camera.CameraActivity;
import stub.StubServer;

/**
 * The start: runs MainActivity under Robolectric against the stand-in server, prints the history
 * rows and saves a screenshot to target/main-activity.png. With -Dphoto=PATH it first searches that
 * photo, as a tap in the photos history does.
 * mvn -B -q test -Dtest=AppStart [-Dphoto=PATH]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer standIn = AndroidHost.start();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
            // An unset property gives the empty default, which leaves the intent without a photo
            // extra.
            String photo = System.getProperty("photo", "");
            if (!photo.isEmpty()) {
                // The extra is a bare absolute path parsed as a Uri, the same form SearchPhotoTest
                // passes.
                intent.putExtra(CameraActivity.CAPTURED_PHOTO_URI, Uri.parse(new File(photo).getAbsolutePath()));
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            // Idling lets the background work started during setup finish before the rows are
            // read.
            AndroidHost.runUntilIdle();

            ListView history = (ListView) activity.findViewById(R.id.historyList);
            System.out.println("Hist\u00f3rico de buscas: " + history.getCount());
            for (int row = 0; row < history.getCount(); row++) {
                // A null convert view makes the adapter build a fresh row view for each position.
                View view = history.getAdapter().getView(row, null, history);
                System.out.println("  " + ((TextView) view.findViewById(android.R.id.text1)).getText()
                        + " | " + ((TextView) view.findViewById(android.R.id.text2)).getText());
            }

            View screen = activity.getWindow().getDecorView();
            // createBitmap throws if the decor view has not been laid out to a non-zero size.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            // The path is relative to the working directory, which under Maven is the project
            // folder holding target.
            FileOutputStream out = new FileOutputStream("target/main-activity.png");
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Tela salva em target/main-activity.png");
        } finally {
            // Stops the server even when a step above throws, so it does not outlive the run.
            standIn.stop();
        }
    }
}
