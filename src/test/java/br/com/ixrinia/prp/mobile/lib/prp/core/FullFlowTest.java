/*
 * Runs two complete full-flow searches against a StubServer of its own and records each similars
 * callback as text. The first search for a product finds nothing similar. The second, with the
 * same bitmap, finds exactly one similar whose text starts with the expected description. setUp
 * points ProviderUrls.productionUrl at this server, and tearDown restores the old URL and stops
 * the server so later tests see the original value.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import br.com.ixrinia.prp.mobile.lib.PrpOperationSimilarsCallback;
import br.com.ixrinia.prp.mobile.lib.PrpSimilarsResult;
import br.com.ixrinia.prp.mobile.lib.PrpStatusResult;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FullFlowTest {

    private StubServer fullFlowServer;

    private String url;

    private final List<String> calls = new ArrayList<String>();

    private final PrpOperationSimilarsCallback similarsCallback = new PrpOperationSimilarsCallback() {
        @Override
        public void onSimilarsFound(String operationId, PrpStatusResult status, PrpSimilarsResult similars) {
            // optJSONObject and optString return null or an empty string for a missing entry
            // instead of throwing, so a bad reply shows up as a failed assertion.
            calls.add("found:" + similars.getSimilars().length() + ":" + similars.getSimilars().optJSONObject(0).optString("text"));
        }

        @Override
        public void onSimilarsNotFound(String operationId, PrpStatusResult status) {
            calls.add("not found");
        }

        @Override
        public void onSimilarsFailed(String operationId, PrpStatusResult status) {
            calls.add("failed:" + status.getStatus());
        }
    };

    @Before
    public void setUp() throws Exception {
        AndroidHost.start();
        fullFlowServer = new StubServer(0, true);
        fullFlowServer.start();
        url = ProviderUrls.productionUrl;
        ProviderUrls.productionUrl = fullFlowServer.url();
    }

    @After
    public void tearDown() {
        ProviderUrls.productionUrl = url;
        fullFlowServer.stop();
    }

    private void search(PrpLibFullFlow lib, Bitmap photo) {
        // Null upload and recognition callbacks leave the similars callback as the only reporter;
        // runUntilIdle then runs the queued service work and status polls.
        String id = lib.imageUpload(photo, null);
        lib.imageProcess(id);
        lib.imageResponse(id, null, similarsCallback);
        AndroidHost.runUntilIdle();
    }

    @Test
    public void theSecondSearchFindsTheFirstAsSimilar() {
        PrpLibCore.initialize(RuntimeEnvironment.getApplication());
        PrpLibFullFlow lib = (PrpLibFullFlow) PrpLibCore.instance();

        search(lib, LibraryTest.product());
        // Each search adds exactly one entry, so the second search's result is at index 1.
        assertEquals("not found", calls.get(0));

        search(lib, LibraryTest.product());
        assertEquals(2, calls.size());
        assertTrue(calls.get(1), calls.get(1).startsWith("found:1:Produto 1024x768 cor #"));
    }
}
