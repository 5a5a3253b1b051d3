/*
 * Decides which task follows a finished one, chaining upload, image processing, a status query
 * and, for full flows, a similars query. Each call reads the finished task's type and state and
 * the flow's stored results, then returns the next task, or null to stop. Network errors (other
 * than after INIT_CONFIG) and queries the server still reports as processing both yield a task
 * delayed by timeoutMs.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

/**
 * FlowManager base implementation
 */

abstract class BaseFlowManager implements PrpFlowManager {
	/**
	 * Delay in milliseconds, used both for network retries and for polling the status and similars
	 * queries again.
	 */
	private int timeoutMs = 3000;

	@Override
	public Task onFinishedTask(Task lastTask) {
		Task next = null;
		PrpOperation taskType = lastTask.getType();
		final PrpFlow ctx = lastTask.getFlow();
		final boolean isNetworkError = lastTask.getState().isNetworkError();

		PrpOperation nextType = PrpOperation.START;

        // a network error schedules a delayed retry of the same task
        if(isNetworkError) {
            Task retryTask = PrpCore.getInstance().createTask(lastTask.getType());
            retryTask.setDelay(timeoutMs);
            next = retryTask;
        }

		// The retry set above survives in every case except INIT_CONFIG, because the other cases
		// assign next only when there was no network error.
		switch (taskType) {
            case INIT_CONFIG:
                next = null;
                break;
			case UPLOAD_FILE:
				if (!isNetworkError) {
					next = null;
				}
				// An unconfirmed or unfinished upload ends the chain with null.
				if (!isNetworkError && ctx.isUploadDone() && ctx.getConfirmed()) {
					nextType = PrpOperation.IMAGE_PROCESS;
					next = PrpCore.getInstance().createTask(nextType);
				}

				break;
			case IMAGE_PROCESS:
				if (!isNetworkError) {
					if (ctx.isImageProcessed()) {
						nextType = PrpOperation.QUERY_STATUS;
						next = PrpCore.getInstance().createTask(nextType);		
					}
				}
				break;
			case QUERY_STATUS:
				if (!isNetworkError) {
					if (ctx.hasProduct()) { 
						// A product found in any other flow type ends the chain; only FULL_FLOW
						// goes on to query similars.
						if (ctx.getFlowType() == FlowType.FULL_FLOW) {
							nextType = PrpOperation.QUERY_SIMILARS;
							next = PrpCore.getInstance().createTask(nextType);
						}
					} else {
						// With no product yet, the status is polled again after timeoutMs while it
						// is processing; any other status stops the chain.
						if (ctx.isStatusProcessing()) {
							nextType = PrpOperation.QUERY_STATUS;
							Task nextTask = PrpCore.getInstance().createTask(nextType);
							nextTask.setDelay(timeoutMs);
							next = nextTask;
						}
					}
				}
				break;
			case QUERY_SIMILARS:
				if (!isNetworkError) {
					if (!ctx.similarsFound()) {
						// No similars yet: poll again after timeoutMs while still processing,
						// otherwise stop.
						if(ctx.isSimilarsProcessing()) {
							nextType = PrpOperation.QUERY_SIMILARS;
							Task nextTask = PrpCore.getInstance().createTask(nextType);
							nextTask.setDelay(timeoutMs);
							next = nextTask;
						}
					}
				}
				break;
			default:
				break;
		}

		return next;
	}
}
