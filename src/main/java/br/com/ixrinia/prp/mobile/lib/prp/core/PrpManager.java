/*
 * Keeps the per-flow callbacks of the photo recognition library and delivers flow outcomes to
 * them. _initialize resets the static PrpHelper settings, builds the provider, registers a
 * PrpReceiver for all operation broadcasts and starts the core init service. upload and recognize
 * store callbacks under a flow id in maps shared with PrpReceiver, which calls the dispatch
 * methods when a broadcast arrives. recognize also replays step statuses that a confirmed flow has
 * already recorded. All shared state is guarded by the manager's own monitor, which PrpReceiver
 * also locks, and removeOperations drops an id from every collection at once.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import br.com.ixrinia.prp.mobile.lib.PrpOperationRecognitionCallback;
import br.com.ixrinia.prp.mobile.lib.PrpOperationSimilarsCallback;
import br.com.ixrinia.prp.mobile.lib.PrpOperationUploadCallback;
import br.com.ixrinia.prp.mobile.lib.PrpRecognitionResult;
import br.com.ixrinia.prp.mobile.lib.PrpSimilarsResult;
import br.com.ixrinia.prp.mobile.lib.PrpStatus;
import br.com.ixrinia.prp.mobile.lib.PrpStatusResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class PrpManager {

    protected static PrpManager instance;

    protected Context context;
    LocalBroadcastManager broadcastManager;
    BroadcastReceiver receiver;
    /**
     * True while the receiver is registered with broadcastManager. registerReceiver sets it and
     * PrpReceiver clears it when it unregisters on a STOP with nothing pending, so registration
     * happens at most once at a time.
     */
    boolean registered = false;
    private PrpCustomImplementationProvider provider;
    private boolean debugMode = false;
    /**
     * Age in milliseconds after which a pending flow is dropped by a flow-less STOP broadcast;
     * 1,440,000 ms is 24 minutes.
     */
    int staleMillis = 1440000;
    /**
     * Ids of flows that were uploaded or recognized and not yet removed. When a STOP sweep leaves
     * this empty, the receiver is unregistered.
     */
    protected HashSet<String> pendingIds = new HashSet<>();
    /**
     * Package-private so PrpReceiver can read it directly. It is keyed by flow id and holds one
     * callback per id, so a later put replaces an earlier one.
     */
    Map<String, PrpOperationUploadCallback> uploadCallbacks = new HashMap<>();
    private Map<String, PrpOperationRecognitionCallback> recognitionCallbacks = new HashMap<>();
    private Map<String, PrpOperationSimilarsCallback> similarsCallbacks = new HashMap<>();

    /*
     * Initializes the manager, resets the helper settings and registers the receiver
     *
     * @param debugMode Debug mode indicator for testing
     * @param manager The instance of the PrpManager
     * @param context The context of the app
     * @param config Library configurations
     */
    protected static PrpManager _initialize(final boolean debugMode,
                                            PrpManager manager,
                                            final Context context,
                                            PrpLibConfig config) {
        // Same monitor as upload, recognize and PrpReceiver.onReceive, so initialization cannot
        // interleave with a dispatch.
        synchronized (manager) {
            // The application context is kept instead of the caller's, so the stored context is
            // not tied to an activity.
            final Context bgContext = context.getApplicationContext();

            manager.debugMode = debugMode;
            // The provider must exist before PrpHelper.init and PrpCore.init, which both take it,
            // and before getIdFromIntent uses it.
            manager.provider = manager.createProvider(debugMode);
            manager.context = null;

            if (manager.context == null) {
                manager.context = bgContext;
            }

            // Static helper settings are cleared so each initialization starts blank before
            // PrpHelper.init and the optional configure run.
            PrpHelper.urlServer = null;
            PrpHelper.dirPhotos = null;
            PrpHelper.clientName = null;
            PrpHelper.localization = null;

            PrpHelper.platform = null;
            PrpHelper.sdkVersion = null;
            PrpHelper.deviceModel = null;
            PrpHelper.appName = null;
            PrpHelper.appVersion = null;
            PrpHelper.installId = null;

            PrpHelper.pushProvider = null;
            PrpHelper.pushKey = null;
            PrpHelper.pushSecret = null;
            PrpHelper.pushId = null;

            PrpHelper.init(manager.provider, manager.context);
            if (config != null) {
                PrpHelper.configure(config);
            }

            // broadcastManager must be set before registerReceiver, which registers through it.
            // The receiver keeps this manager so it can call the dispatch methods.
            manager.broadcastManager = LocalBroadcastManager.getInstance(manager.context);
            manager.receiver = new PrpReceiver(manager);

            // The receiver is registered before the init service starts, so broadcasts sent after
            // startup find it in place.
            manager.registerReceiver();

            PrpCore.init(bgContext, manager.provider)
                    .startInitService();
        }
        return manager;
    }

    /*
     * Initializes the manager without a configuration; the debug flag is not forwarded
     *
     * @param manager The instance of the PrpManager
     * @param context The context of the app
     */
    protected static PrpManager _initialize(boolean debugMode,
                                            PrpManager manager,
                                            final Context context) {
        return _initialize(false, manager, context, null);
    }

    /**
     * Listens for all seven operation actions. The registered guard makes the repeated calls from
     * upload, stopOperation and recognize harmless, and lets them re-register after a STOP has
     * unregistered.
     */
    private void registerReceiver() {
        if (!this.registered) {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction(PrpOperation.START.getAction());
            intentFilter.addAction(PrpOperation.UPLOAD_FILE.getAction());
            intentFilter.addAction(PrpOperation.IMAGE_PROCESS.getAction());
            intentFilter.addAction(PrpOperation.QUERY_STATUS.getAction());
            intentFilter.addAction(PrpOperation.QUERY_SIMILARS.getAction());
            intentFilter.addAction(PrpOperation.INIT_CONFIG.getAction());
            intentFilter.addAction(PrpOperation.STOP.getAction());

            this.broadcastManager.registerReceiver(this.receiver, intentFilter);
            this.registered = true;
        }
    }

    /**
     * Subclasses supply the provider; it is called once per _initialize with the caller's debug
     * flag.
     */
    protected abstract PrpCustomImplementationProvider createProvider(boolean debugMode);

    // Utility function to get the flow id from an intent
    protected final String getIdFromIntent(Intent intent) {
        // The provider's notification lookup is tried first. Otherwise the "request_id" extra is
        // used to load a flow and return its id. The result is null for a null intent, a missing
        // request id or a flow that does not load.
        String result = null;

        if (intent != null) {
            result = provider.getIdFromNotification(intent);
            if (result == null) {
                String request = intent.getStringExtra("request_id");
                if (request != null) {
                    PrpFlow flow = PrpCore.getInstance().loadFlow(request);
                    result = flow != null ? flow.getFlowId() : null;
                }
            }
        }

        return (result);
    }

    // Utility function for reporting the final recognition result
    final void dispatchRecognitionResult(PrpFlow flow, TaskResult taskResult, PrpStatus status) {
        PrpOperationRecognitionCallback recognitionCallback;

        // If no recognition callback is stored for the flow's id, nothing is reported.
        if (flow == null) {
            return;
        }

        String uuid = flow.getFlowId();

        recognitionCallback = this.recognitionCallbacks.get(uuid);
        if (recognitionCallback != null) {
            PrpStatusResult statusResult = new PrpStatusResult(
                    uuid,
                    flow.getStore(),
                    status,
                    taskResult.getMessage());

            // hasProduct alone chooses success or failure. On success, identification is null when
            // the data has no "identification" object, because optJSONObject returns null.
            if (flow.hasProduct()) {
                JSONObject identification = taskResult.getData().optJSONObject("identification");
                PrpRecognitionResult result = new PrpRecognitionResult(
                        uuid,
                        flow.getProductDescription(),
                        identification);
                recognitionCallback.onRecognitionSuccess(uuid, statusResult, result);
            } else {
                recognitionCallback.onRecognitionFailed(uuid, statusResult);
            }
        }
    }

    // Utility function for reporting final result of similar search
    final void dispatchSimilarsResult(PrpFlow flow, TaskResult taskResult, PrpStatus status) {

        if (flow == null) {
            return;
        }

        String uuid = flow.getFlowId();

        PrpOperationSimilarsCallback similarsCallback = this.similarsCallbacks.get(uuid);
        if (similarsCallback != null) {
            PrpStatusResult statusResult = new PrpStatusResult(
                    uuid,
                    flow.getStore(),
                    status,
                    taskResult.getMessage());

            // There are three outcomes. A similars step with a non-empty "similars" array is
            // found, a missing or empty array is not found, and anything else is failed.
            if (flow.similarsFound()) {
                JSONArray similars = taskResult.getData().optJSONArray("similars");
                if ((similars != null) && (similars.length() > 0)) {
                    PrpSimilarsResult result = new PrpSimilarsResult(uuid, similars);
                    similarsCallback.onSimilarsFound(uuid, statusResult, result);
                } else {
                    similarsCallback.onSimilarsNotFound(uuid, statusResult);
                }
            } else {
                similarsCallback.onSimilarsFailed(uuid, statusResult);
            }
        }
    }

    // Utility function for reporting fail of recognition
    void dispatchRecognitionFailure(
            PrpFlow flow,
            TaskResult taskResult,
            PrpStatus status) {
        if (flow == null) {
            return;
        }
        String uuid = flow.getFlowId();

        PrpOperationRecognitionCallback recognitionCallback = this.recognitionCallbacks.get(uuid);
        // Both success statuses are excluded, so a successful image process step never reaches
        // onRecognitionFailed. The final outcome is left to dispatchRecognitionResult.
        if ((recognitionCallback != null) &&
                (status != PrpStatus.TASK_SUCCESSED &&
                        status != PrpStatus.TASK_SUCCESSED_BUT_OUT_OF_DATE)) {
            PrpStatusResult result = new PrpStatusResult(
                    uuid,
                    flow.getStore(),
                    status,
                    taskResult.getMessage());
            recognitionCallback.onRecognitionFailed(uuid, result);
        }
    }

    // Utility function for cleaning up pending operations
    void removeOperations(List<String> uuids) {
        // Each id is removed from all four collections, so no callback for it can fire afterwards.
        // Ids that are not present are ignored.
        for (String uuid : uuids) {
            this.pendingIds.remove(uuid);
            this.uploadCallbacks.remove(uuid);
            this.recognitionCallbacks.remove(uuid);
            this.similarsCallbacks.remove(uuid);
        }
    }

    // Starts uploading a photo in a new flow and returns the flow id
    protected final String upload(Bitmap photo, PrpOperationUploadCallback uploadCallback) {
        synchronized (this) {
            // Re-registers in case a STOP sweep unregistered the receiver when nothing was
            // pending.
            this.registerReceiver();

            PrpFlow flow = PrpCore.getInstance().newFlow();
            // The id is marked pending and its callback stored before startUpload, so the
            // UPLOAD_FILE broadcast for this flow finds the callback.
            this.pendingIds.add(flow.getFlowId());

            this.uploadCallbacks.put(flow.getFlowId(), uploadCallback);

            flow.startUpload(context, photo);

            return flow.getFlowId();
        }
    }

    // Finishes a flow and, if its upload is already done, requests the server response
    protected final void stopOperation(String uuid) {
        synchronized (this) {
            // An unknown id is ignored.
            PrpFlow flow = PrpCore.getInstance().getFlow(uuid);

            if (flow != null) {
                PrpCore.getInstance().finishFlow(flow);

                // A response is requested only when the flow has a step and its upload finished;
                // otherwise the flow is just finished.
                if (flow.getStep() != null && flow.isUploadDone()) {
                    this.registerReceiver();
                    flow.requestResponse(this.context);
                }
            }
        }
    }

    // Starts the recognition process of an image using the flow id as its reference
    protected final void recognize(String uuid, PrpOperationRecognitionCallback recognitionCallback) {
        synchronized (this) {

            PrpFlow flow = PrpCore.getInstance().getFlow(uuid);
            // For an unknown uuid, nothing is stored and the callback is never called.
            if (flow != null) {
                this.registerReceiver();

                this.pendingIds.add(flow.getFlowId());

                // A null callback does not overwrite one registered earlier for the same id.
                if (recognitionCallback != null) {
                    this.recognitionCallbacks.put(uuid, recognitionCallback);
                }

                // For a confirmed flow, statuses already recorded for the three steps are
                // replayed, so a caller registering late still gets the outcome. Each step is
                // checked on its own, so one call can trigger several callbacks.
                if (flow.getConfirmed()) {
                    PrpStatus imageProcessStatus = flow.getStepStatus(PrpOperation.IMAGE_PROCESS);

                    if (imageProcessStatus != null) {
                        dispatchRecognitionFailure(flow,
                                PrpFlow.resolveTask(flow, flow.getTask(PrpOperation.IMAGE_PROCESS)),
                                imageProcessStatus);
                    }

                    PrpStatus queryStatusResult = flow.getStepStatus(PrpOperation.QUERY_STATUS);

                    if (queryStatusResult != null) {
                        dispatchRecognitionResult(flow,
                                PrpFlow.resolveTask(flow, flow.getTask(PrpOperation.QUERY_STATUS)),
                                queryStatusResult);
                    }

                    PrpStatus querySimilarsStatus = flow.getStepStatus(PrpOperation.QUERY_SIMILARS);

                    // This reaches a callback only if the three-argument overload stored one
                    // before delegating here.
                    if (querySimilarsStatus != null) {
                        dispatchSimilarsResult(flow,
                                PrpFlow.resolveTask(flow, flow.getTask(PrpOperation.QUERY_SIMILARS)),
                                querySimilarsStatus);
                    }
                }
            }
        }
    }

    // Starts the recognition and has the similar products of the flow reported too
    protected final void recognize(String uuid, PrpOperationRecognitionCallback recognitionCallback, PrpOperationSimilarsCallback similarsCallback) {
        synchronized (this) {
            // The similars callback is stored before delegating, so the replay in recognize can
            // already reach it. The nested synchronized on the same monitor is reentrant.
            if (similarsCallback != null) {
                this.similarsCallbacks.put(uuid, similarsCallback);
            }
            recognize(uuid, recognitionCallback);
        }
    }

    // Use this to remove a specific operation and its callbacks from memory
    protected final void removeOperation(String uuid) {
        synchronized (this) {
            // A null uuid is ignored; Arrays.asList wraps the single id in the list
            // removeOperations expects.
            if (uuid != null) {
                this.removeOperations(Arrays.asList(uuid));
            }
        }
    }

}
