/*
 * Turns local operation broadcasts into flow updates and callback calls for one PrpManager. It
 * reads the flow id and task result from the extras and lets the flow resolve that step's status.
 * It then routes by action to the manager's dispatch methods or to the stored upload callback.
 * STOP either removes a confirmed flow or, with no flow, sweeps out stale pending ids, unregisters
 * once none remain and clears the photo cache. Everything runs under the manager's monitor, the
 * lock its public operations also take, so the callback maps and pendingIds change one thread at a
 * time.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import br.com.ixrinia.prp.mobile.lib.PrpOperationUploadCallback;
import br.com.ixrinia.prp.mobile.lib.PrpStatus;
import br.com.ixrinia.prp.mobile.lib.PrpStatusResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

final class PrpReceiver extends BroadcastReceiver {

    /**
     * Manager whose callback maps, pendingIds and registration state this receiver reads and
     * changes.
     */
    private PrpManager manager;

    PrpReceiver(PrpManager manager) {
        super();
        this.manager = manager;
    }


    @Override
    public final void onReceive(Context context, Intent intent) {
        synchronized (this.manager) {
            PrpOperation operation = PrpOperation.fromAction(intent.getAction());
            Bundle extras = intent.getExtras();
            PrpFlow flow = null;
            PrpStatus operationResult = null;
            TaskResult taskResult = null;

            if (extras != null) {
                // The flow id travels under "prp.service.operation.content". Without extras or
                // that id, flow stays null and nothing is dispatched for the step.
                String uuid = extras.getString("prp.service.operation.content");
                if (uuid != null) {
                    flow = PrpCore.getInstance().getFlow(uuid);
                    // INIT_CONFIG and STOP carry no task result, so only the other operations
                    // advance the flow's task state, and only of a flow the id still maps to.
                    if ((flow != null) && (operation != PrpOperation.INIT_CONFIG) && (operation != PrpOperation.STOP)) {
                        // The stored TaskResult goes through resolveTask and then resolveStatus.
                        // The returned status is what gates every dispatch below.
                        taskResult = (TaskResult) extras.get("prp.service.operation.status");

                        taskResult = PrpFlow.resolveTask(flow, taskResult);

                        operationResult = flow.resolveStatus(operation, taskResult);

                    }
                }
            }

            switch (operation) {
                case IMAGE_PROCESS:
                    // operationResult is null when there was no flow, the action was INIT_CONFIG
                    // or STOP, or resolveStatus returned null; then nothing is reported.
                    if (operationResult != null) {
                        this.manager.dispatchRecognitionFailure(
                                flow,
                                taskResult,
                                operationResult);
                    }
                    break;

                case QUERY_STATUS:
                    if (operationResult != null) {
                        this.manager.dispatchRecognitionResult(
                                flow,
                                taskResult,
                                operationResult);
                    }
                    break;

                case QUERY_SIMILARS:
                    if (operationResult != null) {
                        this.manager.dispatchSimilarsResult(
                                flow,
                                taskResult,
                                operationResult);
                    }
                    break;

                case STOP:
                    // With a flow, only a confirmed one has its callbacks removed; an unconfirmed
                    // flow keeps them.
                    if (flow != null) {
                        if ((flow != null) && flow.getConfirmed()) {
                            this.manager.removeOperations(Arrays.asList(flow.getFlowId()));
                        }
                    } else {
                        // Stale ids are collected first and removed afterwards, because removing
                        // from pendingIds while iterating it would throw
                        // ConcurrentModificationException. For example, a flow created 30 minutes
                        // ago is 1,800,000 ms old, which exceeds 1,440,000, so it is stale.
                        List<String> stale = new ArrayList<>();

                        for (String pid : this.manager.pendingIds) {
                            PrpFlow pflow = PrpCore.getInstance().getFlow(pid);
                            if ((new Date().getTime() - pflow.getCreatedAt().getTime()) > this.manager.staleMillis) {
                                stale.add(pid);
                            }
                        }

                        this.manager.removeOperations(stale);

                        // Unregistering happens only when nothing is pending. Clearing registered
                        // lets the next upload, recognize or stopOperation register again.
                        if (this.manager.pendingIds.size() == 0) {
                            if (this.manager.registered) {
                                this.manager.broadcastManager.unregisterReceiver(this.manager.receiver);
                                this.manager.registered = false;
                            }
                        }

                        // The photo cache is cleared on every flow-less STOP, whether or not any
                        // id was removed.
                        PhotoStorage.getInstance().clearCache();

                    }
                    break;

                case UPLOAD_FILE:
                    if (operationResult != null) {
                        if (flow != null) {
                            String uuid = flow.getFlowId();

                            PrpOperationUploadCallback callback = this.manager.uploadCallbacks.get(uuid);
                            if (callback != null) {
                                PrpStatusResult statusResult = new PrpStatusResult(
                                        uuid,
                                        flow.getStore(),
                                        operationResult,
                                        taskResult.getMessage());

                                // isUploadDone chooses success or failure; the resolved status is
                                // passed to either callback.
                                if (flow.isUploadDone()) {
                                    callback.onUploadSuccess(uuid, statusResult);
                                } else {
                                    callback.onUploadFailed(uuid, statusResult);
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }
}
