/*
 * Round-trips a PrpFlow through PrpDatabaseHelper. toRecord turns the flow into a FlowModel with
 * its FlowModelStatus rows, insertFlow and updateFlow write it, and findByFlowId or
 * findByPushRequestId read it back for PrpFlow.fromRecord. The tests show that the fields, the
 * per-operation task states and their JSON data survive the trip. They also show that updateFlow
 * rewrites existing statuses and stores a new one only once.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrpFlowStorageTest {

    @Test
    public void aFlowIsStoredReadBackAndUpdatedInPlace() throws Exception {
        PrpDatabaseHelper store = new PrpDatabaseHelper(RuntimeEnvironment.getApplication());
        PrpFlow flow = new PrpFlow();
        flow.setFlowRequestId("request-1");
        flow.setPushRequestId("push-1");
        flow.setStore("Loja");
        flow.setProductDescription("Cafe");
        flow.setFlowType(FlowType.FULL_FLOW);
        flow.setConfirmed(true);
        flow.setStep(PrpOperation.QUERY_STATUS);
        // Code 2 is TASK_PRODUCT_FOUND. Stored with its JSON data for QUERY_STATUS, it is the task
        // state whose text is read back and the only product state set on this flow.
        TaskResult found = new TaskResult(2, "found");
        found.setData(new JSONObject().put("text", "Cafe"));
        flow.setTaskState(PrpOperation.QUERY_STATUS, found);
        store.insertFlow(flow.toRecord());

        PrpFlow read = PrpFlow.fromRecord(store.findByFlowId(flow.getFlowId()));
        assertEquals(flow.getFlowId(), read.getFlowId());
        // getLookupId returns the push request id here, the same value findByPushRequestId
        // searches by below.
        assertEquals("push-1", read.getLookupId());
        assertEquals("Loja", read.getStore());
        assertEquals("Cafe", read.getProductDescription());
        assertEquals(FlowType.FULL_FLOW, read.getFlowType());
        assertTrue(read.getConfirmed());
        assertEquals(PrpOperation.QUERY_STATUS, read.getStep());
        assertTrue(read.hasProduct());
        assertEquals("Cafe", read.getTask(PrpOperation.QUERY_STATUS).getData().getString("text"));

        // Code 1 is TASK_PROCESSING_PRODUCT. Writing it through updateFlow on the read-back flow
        // is what isSimilarsProcessing later reports.
        read.setTaskState(PrpOperation.QUERY_SIMILARS, new TaskResult(1, "processing"));
        store.updateFlow(read.toRecord());

        FlowModel record = store.findByPushRequestId("push-1");
        // The record still holds one status per PrpOperation, so the similars update changed an
        // existing row instead of adding one.
        assertEquals(PrpOperation.values().length, record.getStatuses().size());
        assertTrue(PrpFlow.fromRecord(record).isSimilarsProcessing());
        // An unknown push id yields null rather than an empty record.
        assertNull(store.findByPushRequestId("push-2"));
    }

    @Test
    public void statusesWithoutARowIdAreStoredOnUpdate() {
        PrpDatabaseHelper store = new PrpDatabaseHelper(RuntimeEnvironment.getApplication());
        // A new PrpFlow's record already carries one status per operation, as the final count
        // shows.
        FlowModel inserted = new PrpFlow().toRecord();
        store.insertFlow(inserted);
        // Changing a status that came from the insert and updating checks that such rows are
        // rewritten.
        inserted.getStatuses().get(0).setMessage("changed");
        store.updateFlow(inserted);

        FlowModel read = store.findByFlowId(inserted.getFlowId());
        assertEquals("changed", read.getStatuses().get(0).getMessage());
        // Built by hand, this status has no row id until updateFlow stores it.
        FlowModelStatus added = new FlowModelStatus();
        added.setFlowId(read.getFlowId());
        added.setStep(PrpOperation.QUERY_STATUS.getCode());
        added.setStatus(ResultCode.TASK_PRODUCT_FOUND.toString());
        read.addStatus(added);
        store.updateFlow(read);
        // The second update must not store it again: the count ends one above the per-operation
        // rows, not two.
        store.updateFlow(read);

        assertEquals(PrpOperation.values().length + 1, store.findByFlowId(inserted.getFlowId()).getStatuses().size());
    }
}
