/*
 * Holds the state of one PRP flow: its identifiers, confirmation, current step and one TaskResult
 * per operation. Tasks report into it through setTaskState, and checks such as isUploadDone or
 * hasProduct read those results back. toRecord and restore convert to and from the FlowModel
 * records the database helper stores. startUpload and requestResponse register the flow with
 * PrpCore and then start PrpServices with the flow id and an action.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import br.com.ixrinia.prp.mobile.lib.PrpStatus;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Main flow model
 * contains all data for current operation
 * this object should be persisted and restored for continuing operations.
 */

final class PrpFlow implements Serializable {

	private String flowRequestId;
	private String pushRequestId;
	private String productDescription;
	private String store;
	private String client;

	private UUID flowId;
	private Date createdAt;
	private Boolean confirmed = false;
	private PrpOperation step = PrpOperation.START;
	/**
	 * Filled with one entry per PrpOperation by initTasks; entries are updated in place through
	 * copyFrom and never replaced.
	 */
	private Map<PrpOperation, TaskResult> tasks = new HashMap<PrpOperation, TaskResult>();
	private Task currentTask;
	/**
	 * -1 means no database row yet; toRecord only sets the record id when a real one is held.
	 */
	private int localId = -1;
	/**
	 * Stays 0 until setConfirmed runs, and isTimedOut treats 0 as never timed out.
	 */
	private long lastUpdateTime = 0;
	private FlowType flowType = FlowType.HALF_FLOW;
	private Bitmap image;
	private Uri photoUri;

	PrpFlow() {
		this.step = PrpOperation.START;
		// initTasks must run before setCurrentState, which copies into the map entry for the
		// current step and would find none otherwise.
		initTasks();
		setCurrentState(TaskResult.started());
		this.flowId = UUID.randomUUID();
		this.createdAt = Calendar.getInstance().getTime();
		this.client = PrpHelper.clientName;
	}

	/**
	 * The new flow first gets a random UUID and the current time; restore then overwrites both
	 * from the record.
	 */
	static PrpFlow fromRecord(FlowModel record) {
		PrpFlow flow = new PrpFlow();
		flow.restore(record);
		return flow;
	}

	private void initTasks() {
		for (PrpOperation step : PrpOperation.values()) {
			this.tasks.put(step, TaskResult.unstarted());
		}
	}

	final String getFlowId() {
		return this.flowId.toString();
	}

	final void requestResponse(Context ctx) {
		PrpCore.getInstance().registerFlow(this);
		final Intent responseService = new Intent(ctx, PrpServices.class);
		responseService.putExtra("prpservice.flowid", flowId.toString());
		responseService.putExtra("prpservice.action", "prpservice.action.getresponse");
		// Unlike startUpload, the flow is not persisted before this service starts.
		ctx.startService(responseService);
	}

	final void startUpload(Context ctx, Bitmap bm) {
		PrpCore.getInstance().registerFlow(this);
		this.image = bm;

		// atualiza fluxo
		this.setCurrentState(TaskResult.started());
		// Persisted with the started state before the upload service is launched.
		PrpCore.getInstance().persistFlow(this);

		// Iniciar serviço de upload
		final Intent uploadService = new Intent(ctx, PrpServices.class);
		uploadService.putExtra("prpservice.flowid", this.flowId.toString());
		uploadService.putExtra("prpservice.action", "prpservice.action.upload");
		ctx.startService(uploadService);
	}

	final void setPhotoUri(Uri uri) {
		this.photoUri = uri;
	}

	/**
	 * When a result carries INITIALIZATION_CONFIG_FAILED and the INIT_CONFIG result isn't a
	 * success, the INIT_CONFIG result is reported instead, exposing the init failure; otherwise
	 * the given result comes back unchanged.
	 */
	static TaskResult resolveTask(PrpFlow ctx, TaskResult result) {
		if (result.hasAnyStatus(ResultCode.INITIALIZATION_CONFIG_FAILED)) {
			final TaskResult initResult = ctx.getTask(PrpOperation.INIT_CONFIG);

			if (!initResult.isSuccess()) {
				return initResult;
			}
		}

		return result;
	}

	final void setCurrentTask(Task task) {
		PrpCore.getInstance().registerFlow(this);
		task.setFlow(this);
		this.currentTask = task;
	}

	/**
	 * Runs the task synchronously on the calling thread; with no current task nothing happens.
	 */
	final void execute(SimpleOperationLib<Task, Task> lib) {
		if (this.currentTask != null) {
			this.currentTask.attach(lib, this);
			this.currentTask.run();
		}
	}

	/**
	 * Takes the fields back from a stored FlowModel; confirmed and the flow type and step are kept
	 * there as their numeric codes.
	 */
	final void restore(FlowModel flow) {
		this.flowId = UUID.fromString(flow.getFlowId());
		this.flowRequestId = flow.getFlowRequestId();
		this.pushRequestId = flow.getPushRequestId();
		this.client = flow.getClient();
		this.store = flow.getStore();
		this.flowType = FlowType.fromCode(flow.getFlowType());
		// Any non-zero stored value counts as confirmed, so 1 and 2 both give true.
		this.confirmed = !flow.getConfirmed().equals(Integer.valueOf(0));
		this.step = PrpOperation.fromCode(flow.getStep());
		this.localId = flow.getId();
		this.createdAt = new Date(flow.getDate());
		this.productDescription = flow.getProductDescription();
		this.photoUri = flow.getImageUri();

		// Rebuilds the per-operation task results from the record's statuses.
		TaskResult.collectResults(this, flow);
	}

	final void setFlowType(FlowType flowType) {
		this.flowType = flowType;
	}

	final void setStep(PrpOperation op) {
		this.step = op;
	}

	final void setTaskState(PrpOperation step, TaskResult value) {
		// Relies on initTasks having created an entry for the step; a missing one would throw
		// NullPointerException.
		TaskResult result = this.tasks.get(step);
		result.copyFrom(value);
	}

	final void setCurrentState(TaskResult value) {
		this.setTaskState(this.step, value);
	}

	final void setConfirmed(Boolean value) {
		this.confirmed = value;
		this.lastUpdateTime = new Date().getTime();
	}

	final void setFlowRequestId(String value) {
		this.flowRequestId = value;
	}

	final boolean isTimedOut(int timeoutLength) {
		Date now = new Date();
		long currentTime = now.getTime();
		// Example: with timeoutLength 60000 and the last confirmation 70000 ms ago, 70000 > 60000
		// gives true; exactly 60000 gives false.
		return (this.lastUpdateTime == 0) ? false : ((currentTime - this.lastUpdateTime) > timeoutLength);
	}

	final PrpStatus resolveStatus(PrpOperation operation, TaskResult data) {
		final TaskResult result = resolveTask(this, data);
		return result.toPrpStatus(operation, this);
	}

	final PrpOperation getStep() {
		return this.step;
	}

	final TaskResult getTask(PrpOperation operation) {
		return tasks.get(operation);
	}

	final void setPushRequestId(String value) {
		this.pushRequestId = value;
	}

	final PrpStatus getStepStatus(PrpOperation step) {
		final TaskResult result = resolveTask(this, tasks.get(step));
		return result.toPrpStatus(step, this);
	}

	final String getPushRequestId() {
		return this.pushRequestId;
	}

	final void setProductDescription(String value) {
		this.productDescription = value;
	}

	final String getLookupId() {
		// Prefers the push request id and falls back to the flow request id, which may itself be
		// null.
		if (this.pushRequestId != null) {
			return this.pushRequestId;
		} else {
			return this.flowRequestId;
		}
	}

	final void setClient(String value) {
		this.client = value;
	}

	final String getProductDescription() {
		return this.productDescription;
	}

	final void setStore(String value) {
		this.store = value;
	}

	final Bitmap getImage() {
		return image;
	}

	final Date getCreatedAt() {
		return createdAt;
	}

	final FlowType getFlowType() {
		return flowType;
	}

	final Boolean getConfirmed() {
		return confirmed;
	}

	final boolean hasLocalId() {
		return this.localId != -1;
	}

	final boolean isUploadDone() {
		TaskResult result = tasks.get(PrpOperation.UPLOAD_FILE);
		// An out-of-date success also counts as a finished upload.
		return result.hasAnyStatus(ResultCode.TASK_SUCCESS) || result.hasAnyStatus(ResultCode.TASK_SUCCESS_OUT_OF_DATE);
	}

	final boolean isImageProcessed() {
		TaskResult result = tasks.get(PrpOperation.IMAGE_PROCESS);
		return result.hasAnyStatus(ResultCode.TASK_SUCCESS) || result.hasAnyStatus(ResultCode.TASK_SUCCESS_OUT_OF_DATE);
	}

	final boolean isStatusProcessing() {
		TaskResult result = tasks.get(PrpOperation.QUERY_STATUS);
		return result.isProcessing();
	}

	final boolean isSimilarsProcessing() {
		TaskResult result = tasks.get(PrpOperation.QUERY_SIMILARS);
		return result.isProcessingSimilars();
	}

	final boolean hasProduct() {
		TaskResult result = tasks.get(PrpOperation.QUERY_STATUS);
		// Either a found product or an out-of-date success counts as having a product.
		return result.hasAnyStatus(ResultCode.TASK_PRODUCT_FOUND, ResultCode.TASK_SUCCESS_OUT_OF_DATE);
	}

	final boolean similarsFound() {
		TaskResult result = tasks.get(PrpOperation.QUERY_SIMILARS);
		return result.hasAnyStatus(ResultCode.TASK_PRODUCT_FOUND, ResultCode.TASK_SUCCESS_OUT_OF_DATE);
	}

	final String getStore() {
		return store;
	}

	final FlowModel toRecord() {
		FlowModel flow = new FlowModel();

		if (this.hasLocalId()) {
			flow.setId(this.localId);
		}

		flow.setFlowId(this.flowId.toString());
		flow.setFlowRequestId(this.flowRequestId);
		flow.setPushRequestId(this.pushRequestId);
		flow.setClient(this.client);
		flow.setStore(this.store);
		flow.setFlowType(this.flowType.getCode());
		// Stored as 1 or 0; restore reads any non-zero value back as true.
		flow.setConfirmed(this.confirmed ? 1 : 0);

		if (this.photoUri != null) {
			flow.setImagePath(this.photoUri.getPath());
		}

		if (this.productDescription != null) {
			flow.setProductDescription(this.productDescription);
		}

		flow.setDate(this.createdAt.getTime());
		flow.setStep(this.step.getCode());

		// Writes one status per operation, unstarted ones included, carrying the task id when the
		// result has one so saving updates that status row.
		for (Map.Entry<PrpOperation, TaskResult> entry : this.tasks.entrySet()) {
			TaskResult result = entry.getValue();
			String recordFlowId = flow.getFlowId();
			PrpOperation operation = entry.getKey();
			FlowModelStatus status = new FlowModelStatus();
			if (result.hasTaskId()) {
				status.setId(result.getTaskId());
			}
			status.setStep(operation.getCode());
			status.setFlowId(recordFlowId);
			status.setStatus(result.getStatus().toString());
			status.setMessage(result.getMessage());
			JSONObject json = result.getData();
			// A result without data leaves the status detail unset.
			if (json != null) {
				status.setDetail(json.toString());
			}
			flow.addStatus(status);
		}

		return flow;
	}
}
