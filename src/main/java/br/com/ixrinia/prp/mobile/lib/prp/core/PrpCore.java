/*
 * Central singleton that wires the library together: init stores the application context, custom
 * provider, preferences and flow database, and the rest of the library asks it for tasks, config
 * and flows. Tasks move through enqueue, which either dispatches at once or posts a delayed
 * message to a private HandlerThread. dispatch marks the flow's current task and starts
 * PrpServices with the flow id. Flows live in an in-memory map keyed by flow id, backed by the
 * database through persistFlow, getFlow and loadFlow.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs PRP Core logic
 *
 */
final class PrpCore {

    private Context context;

    private static PrpCore instance;

    private PrpCustomImplementationProvider customProvider;

    private PrpDatabaseHelper flowStore;

    private SharedPreferences prefs;

    private HandlerThread thread;

    private MessageHandler handler;

    private Map<String, PrpFlow> flows = new HashMap<>();

    /**
     * Lazily created without locking; init is the expected first caller.
     */
    static PrpCore getInstance() {
        if (instance == null) {
            instance = new PrpCore();
        }
        return instance;
    }

    /**
     * Context is nulled first so setup takes the new values; calling init again replaces the
     * provider, preferences and flow store.
     */
    static PrpCore init(Context context, PrpCustomImplementationProvider customProvider) {
        PrpCore core = getInstance();
        context = context.getApplicationContext();
        PhotoStorage.initWithContext(context);
        PrpHelper.forContext(context);
        synchronized (core) {
            core.context = null;
            return core.setup(context, customProvider);
        }
    }

    /**
     * Runs on the caller's thread for undelayed tasks and on PrpCoreThread for delayed ones; a
     * task without a flow is only logged.
     */
    private synchronized void dispatch(Task task) {

        PrpFlow flow = task.getFlow();

        if (flow != null) {
            flow.setCurrentTask(task);
            Intent intent = new Intent(this.context, PrpServices.class);
            intent.putExtra("prpservice.action", "prpservice.action.nexttask");
            intent.putExtra("prpservice.flowid", flow.getFlowId());
            this.context.startService(intent);
        } else {
            Log.e("PRPLIB", "Não foi encontrar flowID para a operacao " + task.getType());
        }
    }

    final PrpCustomImplementationProvider getCustomProvider() {
        return this.customProvider;
    }

    static PhotoStorage getFileStore() {
        return PhotoStorage.getInstance();
    }

    /**
     * May return null when the stored config is a day or more old, as loadCached decides.
     */
    final InitConfig getConfig() {
        return InitConfig.load(this.prefs);
    }

    final void startInitService() {
        Intent intent = new Intent(context, PrpServices.class);
        intent.putExtra("prpservice.action", "prpservice.action.init");
        this.context.startService(intent);
    }

    private FlowModel loadStoredFlow (String flowId) {
        return flowStore.findByFlowId(flowId);
    }

    private synchronized void startThread() {
        if (this.thread == null) {
            this.thread = new HandlerThread("PrpCoreThread");
            this.thread.start();
            this.handler = new MessageHandler(thread.getLooper());
        }
    }

    /**
     * Skips stopping while delayed dispatch messages are pending, so queued tasks still run;
     * stopping also forgets every registered flow.
     */
    private synchronized void stopThread() {
        if (this.thread != null && this.handler != null && !this.handler.hasMessages(1)) {
            Log.d("PRPLIB", "Parando thread prpCoreThread: " +this.thread.getId());
            // quitSafely, available from API 18, lets messages already due finish; older versions
            // quit at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                this.thread.quitSafely();
            } else {
                this.thread.quit();
            }

            this.thread = null;
            this.handler = null;
            this.flows.clear();
        }
    }

    final int nextSaltKey(InitConfig config) {
        return config.nextSaltKey(this.prefs);
    }

    /**
     * The custom provider gets first choice; built-ins cover the five listed operations and
     * anything else returns null. setup must have run so customProvider is set.
     */
    final Task createTask(PrpOperation operation) {

        Task task = this.customProvider.getCustomTask(operation);

        if (task == null) {

            switch (operation) {
                case IMAGE_PROCESS: {
                    task = ImageProcessTask.create(context);
                    break;
                }
                case UPLOAD_FILE: {
                    task = UploadTask.create(context);
                    break;
                }
                case QUERY_SIMILARS: {
                    task = SimilarsQueryTask.create(context);
                    break;
                }
                case QUERY_STATUS: {
                    task = StatusQueryTask.create(context);
                    break;
                }
                case INIT_CONFIG: {
                    task = InitTask.create(context);
                    break;
                }
                default:
            }
        }

        return task;
    }

    /**
     * Checks the in-memory map, then the database; a flow rebuilt from a stored record is not
     * added to the map, so later calls rebuild it again.
     */
    final synchronized PrpFlow getFlow(String flowId) {

        PrpFlow flow = flows.get(flowId);

        if (flow == null) {
            FlowModel record = loadStoredFlow(flowId);

            if (record != null) {
                flow = PrpFlow.fromRecord(record);
            }
        }

        return flow;
    }

    final void runInit(SimpleOperationLib<Task, Task> handler) {
        runInitWithFlow(handler, null);
    }

    /**
     * Runs the init task synchronously on the caller's thread; any exception is logged and
     * swallowed.
     */
    final void runInitWithFlow(SimpleOperationLib<Task, Task> callback, PrpFlow flow) {
        try {

            Task task = createTask(PrpOperation.INIT_CONFIG);

            task.attach(callback, flow);

            task.run();

        } catch (Exception e) {
            Log.e("PRPLIB", "Erro inesperado na library (INIT)" + e.toString(), e);
        }
    }

    final void registerFlow(PrpFlow flow) {
        flows.put(flow.getFlowId(), flow);
    }

    /**
     * Delay is in milliseconds: a task with delay 2000 is posted as message 1 and dispatched about
     * two seconds later on PrpCoreThread, while delay 0 dispatches now.
     */
    final synchronized void enqueue(PrpFlow flow, Task task) {

        startThread();

        flow.setCurrentTask(task);

        // dispatch this task immediately
        if (task.getDelay() == 0) {
            dispatch(task);
        } else {
            Message message = handler.obtainMessage(1);
            message.obj = task;
            handler.sendMessageDelayed(message, task.getDelay());
        }
    }

    /**
     * Only a call made while context is null takes effect; later direct calls keep the existing
     * setup and just return this.
     */
    final PrpCore setup(Context context, PrpCustomImplementationProvider customProvider) {

        context = context.getApplicationContext();

        if (this.context == null) {
            this.context = context;

            this.customProvider = customProvider;

            this.prefs = this.context.getSharedPreferences("prp_core_preferences", Context.MODE_PRIVATE);

            this.flowStore = new PrpDatabaseHelper(this.context);

            PhotoStorage.getInstance().attachContext(context);

            PrpHelper.getInstance().withContext(context);
        }

        return this;
    }

    final PrpFlow loadFlow(String requestId) {

        FlowModel record = flowStore.findByPushRequestId(requestId);

        if (record != null) {
            return PrpFlow.fromRecord(record);
        }

        return null;
    }

    /**
     * Marks the flow confirmed and writes it back; a null flow is ignored.
     */
    final synchronized void finishFlow(PrpFlow flow) {
        if (flow != null) {
            flow.setConfirmed(true);
            PrpCore.getInstance().persistFlow(flow);
        }
    }

    /**
     * A flow without a local id is inserted: its image is saved as a history photo, the record
     * stored, then reloaded to restore the flow from the stored row. Existing flows are updated.
     * Only inserts return the model; updates return null.
     */
    final synchronized FlowModel persistFlow(PrpFlow flow) {

        FlowModel model = null;

        if (!flow.hasLocalId()) {
            PhotoStorage photoStorage = PhotoStorage.getInstance();
            File image = photoStorage.saveImage(flow.getImage(), flow.getFlowId(), PhotoStorage.PhotoKind.HISTORY);
            flow.setPhotoUri(image != null ? Uri.fromFile(image) : null);

            model = flow.toRecord();
            flowStore.insertFlow(model);

            flow.restore(loadStoredFlow(model.getFlowId()));

        } else {
            FlowModel record = flow.toRecord();
            this.flowStore.updateFlow(record);
        }

        return model;
    }

    /**
     * Forces the cached config even when stale, applies the new JSON over it and saves, which
     * refreshes the sync time.
     */
    final InitConfig buildConfig(String json) {

        InitConfig config = InitConfig.loadCached(this.prefs, true);

        config.parse(json);

        config.save(this.prefs);

        return config;
    }

    final synchronized PrpFlow newFlow() {
        return new PrpFlow();
    }

    final synchronized PrpFlow removeFlow(PrpFlow flow) {
        return this.flows.remove(flow.getFlowId());
    }

    final synchronized void shutdown() {
        stopThread();
    }

    public final Context getContext() {
        return context;
    }

    /**
     * Runs on PrpCoreThread's looper and dispatches each delayed message whose obj is a Task
     * through the singleton.
     */
    static final class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {

            if (message.obj != null && message.obj instanceof Task) {
                PrpCore.getInstance().dispatch((Task) message.obj);
            }
        }
    }
}
