/*
 * Starts MainActivity over two stored searches and checks what it sets up. The core's salt
 * preference is filled in, the history list shows both searches newest first, and the take-photo
 * button opens CameraActivity for a result.
 */
package br.com.lordeto.xcommerce.efacil;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.ixrinia.prp.mobile.lib.prp.core.AndroidHost;
import br.com.lordeto.xcommerce.efacil.camera.CameraActivity;
import br.com.lordeto.xcommerce.efacil.data.PrpSampleDatabaseHelper;
import br.com.lordeto.xcommerce.efacil.data.SearchHistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Each test needs the local server from AndroidHost running before any activity starts.
        AndroidHost.start();
    }

    @Test
    public void startKeepsTheServerConfigAndShowsTheStoredSearches() {
        Context context = RuntimeEnvironment.getApplication();
        PrpSampleDatabaseHelper database = new PrpSampleDatabaseHelper(context);
        database.addHistory(new SearchHistory("/old.jpg", "op-old", 1000L));
        // Timestamps 1000 and 2000 fix the order: the later search must come first in the list.
        database.addHistory(new SearchHistory("/new.jpg", "op-new", 2000L));

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AndroidHost.runUntilIdle();

        assertFalse(context.getSharedPreferences("prp_core_preferences", Context.MODE_PRIVATE)
                .getString("prp_core_init_salt", "").isEmpty());
        ListView list = (ListView) activity.findViewById(R.id.historyList);
        assertEquals(2, list.getCount());
        TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        // These rows were stored without a result, and the first one shows the uploading label.
        assertEquals(activity.getString(R.string.history_uploading), first.getText().toString());
        assertEquals("op-new", ((SearchHistory) list.getItemAtPosition(0)).getOperationId());

        activity.findViewById(R.id.takePhotoButton).performClick();
        assertEquals(CameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
