/*
 * Drives PrpManager's broadcast handling through LocalBroadcastManager, idling the main looper
 * after each send so the receiver has run before the asserts. pendingFlow registers a flow with
 * PrpCore and marks it pending on the manager directly. A STOP broadcast then drops pending ids
 * older than staleMillis and unregisters once none remain. A result for an unknown flow leaves the
 * receiver registered.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrpReceiverTest {

    private static PrpFlow pendingFlow(PrpManager manager) {
        PrpFlow flow = PrpCore.getInstance().newFlow();
        PrpCore.getInstance().registerFlow(flow);
        // Adding to pendingIds directly skips any request, so only the stop handling is exercised.
        manager.pendingIds.add(flow.getFlowId());
        return flow;
    }

    private static void stop() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(PrpOperation.STOP.getAction()));
        // Local broadcasts are delivered through a handler on the main looper, so without idling
        // the receiver would not have run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aResultForAFlowThatIsNotStoredIsPassedOver() throws Exception {
        AndroidHost.start();
        PrpLibCore.initialize(RuntimeEnvironment.getApplication());
        // A random UUID as content names a flow that no store holds.
        Intent result = new Intent(PrpOperation.QUERY_STATUS.getAction())
                .putExtra("prp.service.operation.content", UUID.randomUUID().toString())
                .putExtra("prp.service.operation.status", new TaskResult(2, "found"));
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(result);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrpManager.instance.registered);
    }

    @Test
    public void aStopWithoutIdDropsStaleFlowsAndUnregistersWhenNoneIsLeft() throws Exception {
        AndroidHost.start();
        PrpLibCore.initialize(RuntimeEnvironment.getApplication());
        PrpManager manager = PrpManager.instance;
        // With 200 ms as the limit, each 400 ms sleep leaves a wide margin for the earlier flow to
        // count as stale.
        manager.staleMillis = 200;
        PrpFlow stale = pendingFlow(manager);
        Thread.sleep(400);
        PrpFlow fresh = pendingFlow(manager);

        stop();
        assertEquals(Collections.singleton(fresh.getFlowId()), manager.pendingIds);
        assertTrue(manager.registered);
        assertFalse(manager.pendingIds.contains(stale.getFlowId()));

        // After this sleep the fresh flow is stale too, so the next stop empties the set and
        // unregisters.
        Thread.sleep(400);
        stop();
        assertTrue(manager.pendingIds.isEmpty());
        assertFalse(manager.registered);
    }
}
