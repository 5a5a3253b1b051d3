/*
 * Checks how TaskResult turns a server status code into a ResultCode, and how toPrpStatus maps
 * that result to the PrpStatus reported for a given PrpOperation and PrpFlow. Codes past the known
 * ones become TASK_ERROR, and toPrpStatus returns null when a result may not be reported yet.
 * collectResults rebuilds task states from a stored FlowModel.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.ixrinia.prp.mobile.lib.PrpStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TaskResultTest {

    private static ResultCode code(int statusCode) {
        // Only the code matters for the mapping, so the message is left null.
        return new TaskResult(statusCode, null).getStatus();
    }

    @Test
    public void serverCodesMapByBand() {
        // Negative codes are server errors: -1, -4, -5 and -8 have their own ResultCode, and -9
        // falls to TASK_ERROR.
        assertEquals(ResultCode.ERROR_SERVER, code(-1));
        assertEquals(ResultCode.ERROR_REQUEST_NOT_FOUND, code(-4));
        assertEquals(ResultCode.ERROR_REQUEST_EMPTY_PICTURE, code(-5));
        assertEquals(ResultCode.ERROR_REQUEST_IMAGE_ALREADY_PROCESSED, code(-8));
        assertEquals(ResultCode.TASK_ERROR, code(-9));

        // Codes 0 to 4 cover success, processing, found, out of date and sent by push; 5 is past
        // them and becomes TASK_ERROR.
        assertEquals(ResultCode.TASK_SUCCESS, code(0));
        assertEquals(ResultCode.TASK_PROCESSING_PRODUCT, code(1));
        assertEquals(ResultCode.TASK_PRODUCT_FOUND, code(2));
        assertEquals(ResultCode.TASK_SUCCESS_OUT_OF_DATE, code(3));
        assertEquals(ResultCode.TASK_SUCCESS_SEND_BY_PUSH, code(4));
        assertEquals(ResultCode.TASK_ERROR, code(5));

        // The 100 band gives the reason a product was not recognized; 105 is past it and becomes
        // TASK_ERROR.
        assertEquals(ResultCode.TASK_PRODUCT_NOT_RECOGNIZED, code(100));
        assertEquals(ResultCode.TASK_IMAGE_BLURRED, code(101));
        assertEquals(ResultCode.TASK_IMAGE_TOO_MANY_PRODUCTS, code(102));
        assertEquals(ResultCode.TASK_PRODUCT_OUT_OF_CATALOG, code(103));
        assertEquals(ResultCode.TASK_PRODUCT_INNAPPROPRIATE_CONTENT, code(104));
        assertEquals(ResultCode.TASK_ERROR, code(105));
    }

    @Test
    public void statusesPerOperation() {
        PrpFlow flow = new PrpFlow();
        // Found (2) on a status query reports as success, and 103 on the same operation as out of
        // catalog.
        assertEquals(PrpStatus.TASK_SUCCESSED, new TaskResult(2, null).toPrpStatus(PrpOperation.QUERY_STATUS, flow));
        assertEquals(PrpStatus.PRODUCT_OUT_OF_CATALOG, new TaskResult(103, null).toPrpStatus(PrpOperation.QUERY_STATUS, flow));
        assertEquals(PrpStatus.TASK_ERROR_REQUEST_EMPTY_PICTURE, new TaskResult(-5, null).toPrpStatus(PrpOperation.UPLOAD_FILE, flow));
        // The configFailed and networkError factories report as an unknown error and a network
        // error for the upload.
        assertEquals(PrpStatus.TASK_ERROR_UNKOWN, TaskResult.configFailed().toPrpStatus(PrpOperation.UPLOAD_FILE, flow));
        assertEquals(PrpStatus.TASK_ERROR_NETWORK, TaskResult.networkError().toPrpStatus(PrpOperation.UPLOAD_FILE, flow));

        // a process timeout is reported as pushed later only for a query of a flow with a push id
        assertEquals(PrpStatus.TASK_ERROR_TIMEOUT, TaskResult.processTimeout().toPrpStatus(PrpOperation.IMAGE_PROCESS, flow));
        // The flow has no push request id yet, so a query's timeout is reported plainly.
        assertEquals(PrpStatus.TASK_ERROR_TIMEOUT, TaskResult.processTimeout().toPrpStatus(PrpOperation.QUERY_STATUS, flow));
        flow.setPushRequestId("push-1");
        // Once the flow has a push id, a query's timeout becomes scheduled for push, while an
        // upload still reports a timeout.
        assertEquals(PrpStatus.TASK_SCHEDULED_RESULT_WILL_BE_SENT_BY_PUSH, TaskResult.processTimeout().toPrpStatus(PrpOperation.QUERY_SIMILARS, flow));
        assertEquals(PrpStatus.TASK_ERROR_TIMEOUT, TaskResult.processTimeout().toPrpStatus(PrpOperation.UPLOAD_FILE, flow));

        // not yet allowed: unfinished, still processing, or a network error past the upload
        assertNull(TaskResult.started().toPrpStatus(PrpOperation.UPLOAD_FILE, flow));
        // Code 1 is still processing, so neither query reports anything yet.
        assertNull(new TaskResult(1, null).toPrpStatus(PrpOperation.QUERY_STATUS, flow));
        assertNull(new TaskResult(1, null).toPrpStatus(PrpOperation.QUERY_SIMILARS, flow));
        // A network timeout on IMAGE_PROCESS gives null, whereas the network error on UPLOAD_FILE
        // above is reported.
        assertNull(TaskResult.networkTimeout().toPrpStatus(PrpOperation.IMAGE_PROCESS, flow));
        assertNull(TaskResult.started().toPrpStatus(PrpOperation.START, flow));

        // a stored status under a name no ResultCode has
        FlowModel stored = new FlowModel();
        FlowModelStatus renamed = new FlowModelStatus();
        renamed.setStep(PrpOperation.QUERY_STATUS.getCode());
        renamed.setStatus("TASK_RENAMED");
        stored.addStatus(renamed);
        // collectResults copies the stored status into the flow's QUERY_STATUS task. The unknown
        // name leaves a task whose toPrpStatus gives null rather than throwing.
        TaskResult.collectResults(flow, stored);
        assertNull(flow.getTask(PrpOperation.QUERY_STATUS).toPrpStatus(PrpOperation.QUERY_STATUS, flow));
    }
}
