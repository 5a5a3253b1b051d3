/*
 * Feeds the status and similars query tasks HTTP replies through processResponse and checks what
 * they write into the attached PrpFlow and into their own state. reply wraps a JSON string as a
 * 200 response encoded in UTF-8. Each task is attached to its flow before any response is
 * processed or run is called.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QueryTaskTest {

    private static HttpResponse reply(String json) throws Exception {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new StringEntity(json, "UTF-8"));
        return response;
    }

    @Test
    public void aResultSentByPushKeepsTheRequestIdOfThePush() throws Exception {
        PrpFlow flow = new PrpFlow();
        StatusQueryTask status = new StatusQueryTaskImpl(RuntimeEnvironment.getApplication(), "http://localhost", "/v3/status/query");
        // A null listener is enough here, since only processResponse is called and no request is
        // sent.
        status.attach(null, flow);
        // status_code 4 is TASK_SUCCESS_SEND_BY_PUSH. The request_id of such a reply becomes the
        // flow's push request id, for the similars task as well.
        status.processResponse(reply("{\"status_code\":4,\"request_id\":\"push-1\"}"));
        assertEquals("push-1", flow.getPushRequestId());

        PrpFlow similarsFlow = new PrpFlow();
        SimilarsQueryTask similars = new SimilarsQueryTaskImpl(RuntimeEnvironment.getApplication(), "http://localhost", "/v3/status/similars");
        similars.attach(null, similarsFlow);
        similars.processResponse(reply("{\"status_code\":4,\"request_id\":\"push-2\"}"));
        assertEquals("push-2", similarsFlow.getPushRequestId());
    }

    @Test
    public void aQueryWithoutAnAnswerEndsInItsError() throws Exception {
        AndroidHost.start();
        PrpLibCore.initialize(RuntimeEnvironment.getApplication());
        // Runs pending work started by initialize before the task runs.
        AndroidHost.runUntilIdle();
        PrpFlow flow = new PrpFlow();
        // Port 1 on the loopback address normally refuses connections, so run gets no reply.
        StatusQueryTask unreachable = new StatusQueryTaskImpl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1", "/v3/status/query");
        // An empty listener is attached because run is invoked; its callbacks need do nothing for
        // the check.
        unreachable.attach(new SimpleOperationLib<Task, Task>() {
            @Override
            public void onStart(Task task) {
            }

            @Override
            public void onFinished(Task task) {
            }
        }, flow);
        unreachable.run();
        assertTrue(unreachable.getState().isNetworkError());

        // a reply without its status code
        StatusQueryTask status = new StatusQueryTaskImpl(RuntimeEnvironment.getApplication(), "http://localhost", "/v3/status/query");
        status.attach(null, flow);
        // Without status_code the reply maps to no code, and the task state becomes TASK_ERROR.
        status.processResponse(reply("{\"message\":\"found\"}"));
        assertEquals(ResultCode.TASK_ERROR, status.getState().getStatus());
    }
}
