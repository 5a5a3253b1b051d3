/*
 * Shows the history of photos saved in the "E-facil" folder under the public Pictures directory.
 * On creation a background task lists that folder, reads each file's EXIF Make and DateTime tags,
 * and builds a PhotoHistoryModel for each readable file. On completion the models are sorted
 * newest first and given to PhotoHistoryAdapter. Tapping a row opens MainActivity with that
 * photo's path as a Uri extra under CameraActivity.CAPTURED_PHOTO_URI, and then finishes this
 * screen.
 */
package br.com.lordeto.xcommerce.efacil.camera;

import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.lordeto.xcommerce.efacil.MainActivity;
import br.com.lordeto.xcommerce.efacil.R;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotosHistoryActivity extends ActionBarActivity {

  @InjectView(R.id.photosHistoryList)
  ListView photosHistoryList;


  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_photos_history);
    ButterKnife.inject(this);

    // ButterKnife injection must come first, because the completion callback sets the adapter on
    // photosHistoryList.
    readPicturesFromAppFolder();

    getSupportActionBar().setTitle(R.string.menu_history);
  }

  private void readPicturesFromAppFolder() {
    Tasks.executeInBackground(PhotosHistoryActivity.this, new BackgroundWork<List<PhotoHistoryModel>>() {
      @Override
      public List<PhotoHistoryModel> doInBackground() throws Exception {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "E-facil");
        // list() returns bare names, not paths, so each name is joined to the folder below. Every
        // entry is tried, whatever its type.
        final String[] picturesFilenameList = mediaStorageDir.list();
        final List<PhotoHistoryModel> photoHistoryModelList = new ArrayList<PhotoHistoryModel>();
        for (final String filename : picturesFilenameList) {
          final File pictureFilename = new File(mediaStorageDir, filename);
          final String absPath = pictureFilename.getAbsolutePath();
          final ExifInterface exifInterface;
          // A file whose EXIF cannot be read throws IOException and is skipped. The list can
          // therefore hold fewer entries than the folder has files.
          try {
            exifInterface = new ExifInterface(absPath);
            // the recognition status is stored in the EXIF "Make" tag
            final String recognitionStatus = exifInterface.getAttribute(ExifInterface.TAG_MAKE);
            final String dateTimeStr = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
            // A missing DateTime or Make tag is passed to the model as null; the model and the
            // adapter take both.
            photoHistoryModelList.add(new PhotoHistoryModel(recognitionStatus, absPath, dateTimeStr));
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        return photoHistoryModelList;
      }
    }, new Completion<List<PhotoHistoryModel>>() {
      @Override
      public void onSuccess(final Context context, final List<PhotoHistoryModel> photoHistoryModelList) {
        // Receives the list built in doInBackground, which initListView then sorts in place.
        initListView(photoHistoryModelList);
      }

      @Override
      public void onError(final Context context, final Exception e) {

      }
    });
  }

  private void initListView(final List<PhotoHistoryModel> photoHistoryModelList) {
    // PhotoHistoryModel.compareTo negates the date comparison. For two photos taken one day apart,
    // the later one comes first.
    Collections.sort(photoHistoryModelList);
    final PhotoHistoryAdapter photoHistoryAdapter = new PhotoHistoryAdapter(this, R.layout.in_list_photo_history, photoHistoryModelList);
    photosHistoryList.setAdapter(photoHistoryAdapter);

    photosHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter, so the position refers to the sorted list shown on
        // screen.
        final PhotoHistoryModel photoHistoryModel = (PhotoHistoryModel) photosHistoryList.getItemAtPosition(position);
        Intent mainActivityIntent = new Intent(PhotosHistoryActivity.this, MainActivity.class);
        // Parsing a bare absolute path gives a Uri with no scheme whose path is that file path.
        mainActivityIntent.putExtra(CameraActivity.CAPTURED_PHOTO_URI, Uri.parse(photoHistoryModel.absFilePath));
        startActivity(mainActivityIntent);
        // Finishing removes this screen from the back stack, so going back from MainActivity does
        // not return to the history.
        finish();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // action_settings is consumed here without any action; any other item goes to the superclass.
    final int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
