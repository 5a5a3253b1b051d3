package br.com.lordeto.xcommerce.efacil.data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PrpSampleDatabaseHelperTest {

    @Test
    public void searchesAreListedNewestFirstFoundUpdatedAndDeleted() {
        PrpSampleDatabaseHelper database = new PrpSampleDatabaseHelper(RuntimeEnvironment.getApplication());
        database.addHistory(new SearchHistory("/first.jpg", "op-1", 3000L));
        database.addHistory(new SearchHistory("/second.jpg", "op-2", 1000L));

        List<SearchHistory> all = database.getAllHistory();
        assertEquals("op-2", all.get(0).getOperationId());
        assertEquals("op-1", all.get(1).getOperationId());

        SearchHistory found = database.getHistoryByOperationId("op-1");
        assertEquals("/first.jpg", found.getPhotoUri());
        assertEquals(SearchStatus.UPLOADING_IMAGE, found.getStatus());
        assertEquals(Long.valueOf(3000L), found.getDate());

        found.setStatus(SearchStatus.IMAGE_RECOGNIZED);
        found.setResultText("Cafe");
        assertEquals(1, database.updateHistory(found));
        assertEquals("Cafe", database.getHistoryByOperationId("op-1").getResultText());
        assertEquals(SearchStatus.IMAGE_RECOGNIZED, database.getHistoryByOperationId("op-1").getStatus());

        database.deleteHistory(found);
        assertNull(database.getHistoryByOperationId("op-1"));
        assertEquals(1, database.getAllHistory().size());
    }
}
