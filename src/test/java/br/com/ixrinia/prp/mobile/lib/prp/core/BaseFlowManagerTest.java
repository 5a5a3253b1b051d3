/*
 * Checks how DefaultFlowManager chooses the next task. Each case builds an operation task on a
 * fresh flow, sets its finished result, and reads which operation and delay onFinishedTask
 * returns, or null when the flow stops there. setUp resets the library and initializes it against
 * the test application before creating the flow.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BaseFlowManagerTest {

    private final PrpFlowManager flowManager = new DefaultFlowManager();

    private PrpFlow flow;

    @Before
    public void setUp() throws Exception {
        AndroidHost.start();
        PrpLibCore.initialize(RuntimeEnvironment.getApplication());
        flow = PrpCore.getInstance().newFlow();
    }

    /** The task that follows one of the given operation finishing with the given result. */
    private Task next(PrpOperation operation, TaskResult result) {
        OperationTask task = (OperationTask) PrpCore.getInstance().createTask(operation);
        // Attached to the test's flow so that the manager reads that flow's confirmed and
        // flow-type settings.
        task.attach(null, flow);
        task.setState(result);
        return flowManager.onFinishedTask(task);
    }

    private static void assertTask(PrpOperation operation, int delay, Task task) {
        assertEquals(operation, task.getType());
        assertEquals(delay, task.getDelay());
    }

    @Test
    public void eachOperationLeadsToTheNext() {
        // A successful upload leads nowhere until the flow is confirmed; once it is confirmed, it
        // goes straight to image processing.
        assertNull(next(PrpOperation.UPLOAD_FILE, new TaskResult(0, null)));
        flow.setConfirmed(true);
        assertTask(PrpOperation.IMAGE_PROCESS, 0, next(PrpOperation.UPLOAD_FILE, new TaskResult(0, null)));

        assertTask(PrpOperation.QUERY_STATUS, 0, next(PrpOperation.IMAGE_PROCESS, new TaskResult(0, null)));
        assertNull(next(PrpOperation.IMAGE_PROCESS, new TaskResult(-4, null)));

        // Status 1 polls again after 3000 ms. Statuses 2 and 100 end the flow, except that in a
        // FULL_FLOW status 2 moves on to QUERY_SIMILARS.
        assertTask(PrpOperation.QUERY_STATUS, 3000, next(PrpOperation.QUERY_STATUS, new TaskResult(1, null)));
        assertNull(next(PrpOperation.QUERY_STATUS, new TaskResult(2, null)));
        assertNull(next(PrpOperation.QUERY_STATUS, new TaskResult(100, null)));
        flow.setFlowType(FlowType.FULL_FLOW);
        assertTask(PrpOperation.QUERY_SIMILARS, 0, next(PrpOperation.QUERY_STATUS, new TaskResult(2, null)));

        assertTask(PrpOperation.QUERY_SIMILARS, 3000, next(PrpOperation.QUERY_SIMILARS, new TaskResult(1, null)));
        assertNull(next(PrpOperation.QUERY_SIMILARS, new TaskResult(2, null)));
    }

    @Test
    public void aNetworkErrorRetriesAfterTheDelay() {
        // Network errors and timeouts repeat the same operation after 3000 ms, for each of the
        // three operations tried.
        assertTask(PrpOperation.QUERY_STATUS, 3000, next(PrpOperation.QUERY_STATUS, TaskResult.networkError()));
        assertTask(PrpOperation.IMAGE_PROCESS, 3000, next(PrpOperation.IMAGE_PROCESS, TaskResult.networkTimeout()));
        assertTask(PrpOperation.UPLOAD_FILE, 3000, next(PrpOperation.UPLOAD_FILE, TaskResult.networkError()));
    }
}
