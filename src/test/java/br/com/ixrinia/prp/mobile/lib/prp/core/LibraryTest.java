/*
 * Drives the public PrpLib API end to end against the StubServer that AndroidHost starts,
 * recording each upload and recognition callback as a line of text. Each test uploads a bitmap,
 * lets AndroidHost.runUntilIdle run the service work and polls, then checks the recorded calls or
 * what the server received. The cases cover full recognition, an empty image, a cancelled
 * operation, an unreadable device id, and push settings sent with the upload. setUp resets and
 * initializes the library, then runs until idle so that the init configuration is already loaded.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import br.com.ixrinia.prp.mobile.lib.PrpOperationRecognitionCallback;
import br.com.ixrinia.prp.mobile.lib.PrpOperationUploadCallback;
import br.com.ixrinia.prp.mobile.lib.PrpRecognitionResult;
import br.com.ixrinia.prp.mobile.lib.PrpStatus;
import br.com.ixrinia.prp.mobile.lib.PrpStatusResult;
import br.com.ixrinia.prp.mobile.lib.config.PrpLibNotificationConfig;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private StubServer standIn;

    private PrpLib lib;

    /** Each callback that arrived, as "name:operation id:status". */
    final List<String> calls = new ArrayList<String>();

    final PrpOperationUploadCallback uploadCallback = new PrpOperationUploadCallback() {
        @Override
        public void onUploadSuccess(String operationId, PrpStatusResult status) {
            calls.add("uploaded:" + operationId + ":" + status.getStatus());
        }

        @Override
        public void onUploadFailed(String operationId, PrpStatusResult status) {
            calls.add("upload failed:" + operationId + ":" + status.getStatus());
        }
    };

    final PrpOperationRecognitionCallback recognitionCallback = new PrpOperationRecognitionCallback() {
        @Override
        public void onRecognitionSuccess(String operationId, PrpStatusResult status, PrpRecognitionResult recognition) {
            // optInt gives 0 for a missing width rather than throwing, so the endsWith check below
            // fails cleanly.
            calls.add("recognized:" + operationId + ":" + status.getStatus() + ":" + recognition.getProductDescription()
                    + ":" + recognition.getProductDetail().optInt("width"));
        }

        @Override
        public void onRecognitionFailed(String operationId, PrpStatusResult status) {
            calls.add("not recognized:" + operationId + ":" + status.getStatus());
        }
    };

    @Before
    public void setUp() throws Exception {
        standIn = AndroidHost.start();
        lib = PrpLibCore.initialize(RuntimeEnvironment.getApplication());
        AndroidHost.runUntilIdle();
    }

    /** A photo: a red half beside a blue one. */
    static Bitmap product() {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        new Canvas(bitmap).drawRect(200, 0, 400, 300, paint);
        return bitmap;
    }

    @Test
    public void uploadProcessAndRecognitionReportTheProduct() {
        // A non-empty salt and the 15000 ms gets timeout show that setUp already fetched the init
        // configuration.
        assertFalse(PrpCore.getInstance().getConfig().salt.isEmpty());
        assertEquals(15000, PrpCore.getInstance().getConfig().getsTimeout);

        // Here the upload runs to completion before processing is asked for, whereas MainActivity
        // issues all three calls at once.
        String id = lib.imageUpload(product(), uploadCallback);
        AndroidHost.runUntilIdle();
        lib.imageProcess(id);
        lib.imageResponse(id, recognitionCallback);
        AndroidHost.runUntilIdle();

        // Exactly two callbacks arrive, one for the upload and one for recognition; the
        // description and the width of 1024 come from the server's reply.
        assertEquals(2, calls.size());
        assertEquals("uploaded:" + id + ":TASK_SUCCESSED", calls.get(0));
        assertTrue(calls.get(1), calls.get(1).startsWith("recognized:" + id + ":TASK_SUCCESSED:Produto 1024x768 cor "));
        assertTrue(calls.get(1), calls.get(1).endsWith(":1024"));
    }

    @Test
    public void theLibraryAskedForBeforeItIsInitializedStillInitializes() throws Exception {
        // Asks for the basic library right after AndroidHost.start, before any initialize call,
        // then checks that initialize and instance both return that same object.
        AndroidHost.start();
        PrpLibBasic early = PrpLibCore.instanceBasic();
        assertSame(early, PrpLibCore.initialize(RuntimeEnvironment.getApplication()));
        AndroidHost.runUntilIdle();
        assertSame(early, PrpLibCore.instance());
    }

    @Test
    public void aDeviceIdThatCannotBeReadStillGivesAKey() {
        // Denying READ_PHONE_STATE on the shadow TelephonyManager leaves the device id unreadable;
        // the upload the server received must still carry a non-empty key.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setReadPhoneStatePermission(false);
        String id = lib.imageUpload(product(), uploadCallback);
        AndroidHost.runUntilIdle();

        assertFalse(standIn.upload(PrpCore.getInstance().getFlow(id).getLookupId()).fields.get("key").isEmpty());
    }

    @Test
    public void anEmptyImageFailsTheUpload() {
        // An ALPHA_8 bitmap holds only alpha. The upload must fail with
        // TASK_ERROR_REQUEST_EMPTY_PICTURE, and only that one callback arrives.
        String id = lib.imageUpload(Bitmap.createBitmap(400, 300, Bitmap.Config.ALPHA_8), uploadCallback);
        AndroidHost.runUntilIdle();

        assertEquals(1, calls.size());
        assertEquals("upload failed:" + id + ":TASK_ERROR_REQUEST_EMPTY_PICTURE", calls.get(0));
    }

    @Test
    public void aCancelledOperationReportsNothing() {
        String id = lib.imageUpload(product(), uploadCallback);
        lib.imageProcess(id);
        lib.imageResponse(id, recognitionCallback);
        // Cancelling before runUntilIdle runs any queued work means neither the upload callback
        // nor the recognition callback fires.
        lib.cancelUpload(id);
        AndroidHost.runUntilIdle();

        assertEquals(new ArrayList<String>(), calls);
    }

    @Test
    public void pushSettingsTravelWithTheUploadAndLeadBackToTheOperation() {
        PrpLibConfig config = lib.getConfig();
        // The provider credentials and device push id are stored with updateConfig before the
        // upload so that they travel with it.
        config.setNotificationConfig(new PrpLibNotificationConfig(
                PrpLibNotificationConfig.SupportedProviders.URBANAIRSHIP, "key", "secret", "device-push-id"));
        lib.updateConfig(config);

        String id = lib.imageUpload(product(), uploadCallback);
        AndroidHost.runUntilIdle();

        // The flow's lookup id is the request id under which the server stored the upload, and the
        // server's record is read back by it.
        String requestId = PrpCore.getInstance().getFlow(id).getLookupId();
        assertNotNull(requestId);
        assertEquals("urbanairship", standIn.upload(requestId).fields.get("push_provider"));
        assertEquals("device-push-id", standIn.upload(requestId).fields.get("pushNotificationId"));
        // A notification intent that carries that id as request_id maps back to the operation id
        // that imageUpload returned.
        Intent notification = new Intent().putExtra("request_id", requestId);
        assertEquals(id, lib.getIdFromNotification(notification));
    }
}
