package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.util.Log;

import br.com.ixrinia.prp.mobile.lib.PrpStatus;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the outcome of one flow step: a ResultCode, the raw numeric code, a message and optional
 * JSON detail. A taskId of -1 means no id has been assigned.
 */
final class TaskResult implements Serializable {
	private int taskId = -1;
	private ResultCode status = null;
	private Integer code = null;
	private String message = null;
	private JSONObject data = null;
	
	private TaskResult(ResultCode status){
		this.status = status;
	}
	
	/**
	 * Maps a numeric server code to a ResultCode. Negative codes are request or server errors, 0
	 * to 99 are success or progress states, and 100 and above are business failures. Any code not
	 * listed becomes TASK_ERROR, so 5 and 105 both become TASK_ERROR.
	 */
	TaskResult(int statusCode, String message){
		this.code = statusCode;
		this.message = message;

		//Internal task error
		if(this.code<0){
			switch (this.code) {
			case -1:
				this.status = ResultCode.ERROR_SERVER;
				break;
			case -2:
				this.status = ResultCode.ERROR_REQUEST_INVALID_KEY;
				break;
			case -3:
				this.status = ResultCode.ERROR_REQUEST_INVALID_PARAMS;
				break;
			case -4:
				this.status = ResultCode.ERROR_REQUEST_NOT_FOUND;
				break;
			case -5:
				this.status = ResultCode.ERROR_REQUEST_EMPTY_PICTURE;
				break;
			case -6:
				this.status = ResultCode.ERROR_REQUEST_MAINTENANCE;
				break;
			case -7:
				this.status = ResultCode.ERROR_REQUEST_UNSUPPORTED_VERSION;
				break;
			case -8:
				this.status = ResultCode.ERROR_REQUEST_IMAGE_ALREADY_PROCESSED;
				break;
			default:
				this.status = ResultCode.TASK_ERROR;
				break;
			}
		}
		//Task success or state 
		if(this.code>=0 && this.code<100){
			switch (this.code) {
			case 0: 
				this.status = ResultCode.TASK_SUCCESS;
				break;
			case 1:
				this.status = ResultCode.TASK_PROCESSING_PRODUCT;
				break;
			case 2:
				this.status = ResultCode.TASK_PRODUCT_FOUND;
				break;
			case 3:
				this.status = ResultCode.TASK_SUCCESS_OUT_OF_DATE;
				break;	
			case 4:
				this.status = ResultCode.TASK_SUCCESS_SEND_BY_PUSH;
				break;
			default:
				this.status = ResultCode.TASK_ERROR;
				break;
			}
		}
		//Bussiness or task process error
		if(this.code>=100){
			switch (this.code) {
			case 100:
				this.status = ResultCode.TASK_PRODUCT_NOT_RECOGNIZED;
				break;
			case 101:
				this.status = ResultCode.TASK_IMAGE_BLURRED;
				break;
			case 102:
				this.status = ResultCode.TASK_IMAGE_TOO_MANY_PRODUCTS;
				break;
			case 103:
				this.status = ResultCode.TASK_PRODUCT_OUT_OF_CATALOG;
				break;
			case 104:
				this.status = ResultCode.TASK_PRODUCT_INNAPPROPRIATE_CONTENT;
				break;
			default:
				this.status = ResultCode.TASK_ERROR;
				break;
			}
		}

	}
	
    /**
     * Overwrites the id and message from the server entry. Detail text that is not valid JSON is
     * logged and leaves data unchanged.
     */
    private void applyResponse(FlowModelStatus response){
    	
    	this.taskId = response.getId();
		this.message = response.getMessage();
		if(response.getDetail() != null){
			try {
				this.data = new JSONObject(response.getDetail());
			} catch (JSONException  e) {
				e.printStackTrace();
			}
		}
    	
    }

    /**
     * Builds one result per status entry from its string name and stores it in the flow under the
     * step's operation. A name that matches no ResultCode leaves the status null.
     */
    static void collectResults(PrpFlow flow, FlowModel model){
		for(FlowModelStatus item : model.getStatuses()){
			PrpOperation op = PrpOperation.fromCode(item.getStep());
			TaskResult result = new TaskResult(ResultCode.fromString(item.getStatus()));
			result.applyResponse(item);
			flow.setTaskState(op, result);
		}
    }
    /**
     * Returns a PrpStatus message descrying the referenced operation
     * @param operation - PrpOperation
     * @param flow - PrpFlow instance - contains the state of the tasks
     * @return PrpStatus with operation information
     */
    final PrpStatus toPrpStatus(PrpOperation operation, PrpFlow flow){
    	// Only when the operation is allowed in the current state is the status mapped. Otherwise,
    	// and also for TASK_PROCESS_TIMEOUT with any other operation, this returns null.
    	boolean valid = false;

    	if(operation == PrpOperation.UPLOAD_FILE)
    		valid = isOperationAllowed(operation);
    	
    	// This chain is separate from the UPLOAD_FILE check above. Both use the same predicate, so
    	// the result is the same either way.
    	if(operation == PrpOperation.IMAGE_PROCESS)
    		valid = isOperationAllowed(operation);
    	else if(operation == PrpOperation.QUERY_STATUS)
    		valid = isOperationAllowed(operation);
    	else if(operation == PrpOperation.QUERY_SIMILARS)
    		valid = isOperationAllowed(operation);
		// isOperationAllowed treats a null status as finished, so it is kept out of the switch
		// here and reports nothing.
		if(valid && status != null)
			switch (status) { 	
			case ERROR_NETWORK:
				return PrpStatus.TASK_ERROR_NETWORK;
			case ERROR_NETWORK_TIMEOUT:
				return PrpStatus.TASK_ERROR_TIMEOUT;
			case ERROR_SERVER:
				return PrpStatus.TASK_ERROR_SERVER;
			case ERROR_REQUEST_INVALID_KEY:
				return PrpStatus.TASK_ERROR_REQUEST_INVALID_KEY;
			case ERROR_REQUEST_INVALID_PARAMS:
				return PrpStatus.TASK_ERROR_REQUEST_INVALID_PARAMS;
			case ERROR_REQUEST_NOT_FOUND:
				return PrpStatus.TASK_ERROR_REQUEST_NOT_FOUND;
			case ERROR_REQUEST_EMPTY_PICTURE:
				return PrpStatus.TASK_ERROR_REQUEST_EMPTY_PICTURE;
			case ERROR_REQUEST_MAINTENANCE:
				return PrpStatus.TASK_ERROR_SERVER_MAINTENANCE;
			case ERROR_REQUEST_UNSUPPORTED_VERSION:
				return PrpStatus.TASK_ERROR_UNSUPPORTED_VERSION;

			case TASK_SUCCESS:
				return PrpStatus.TASK_SUCCESSED;
			case TASK_SUCCESS_OUT_OF_DATE:
				return PrpStatus.TASK_SUCCESSED_BUT_OUT_OF_DATE;
			case TASK_SUCCESS_SEND_BY_PUSH:
				return PrpStatus.TASK_SCHEDULED_RESULT_WILL_BE_SENT_BY_PUSH;
			// A process timeout on a query is reported as delivered by push only when the flow has
			// a push request id.
			case TASK_PROCESS_TIMEOUT:
				if(operation == PrpOperation.UPLOAD_FILE || operation == PrpOperation.IMAGE_PROCESS)
					return PrpStatus.TASK_ERROR_TIMEOUT;	
				else if(operation == PrpOperation.QUERY_STATUS || operation == PrpOperation.QUERY_SIMILARS)
					return flow.getPushRequestId() != null ? PrpStatus.TASK_SCHEDULED_RESULT_WILL_BE_SENT_BY_PUSH : PrpStatus.TASK_ERROR_TIMEOUT;
				break;
			// Any status without its own case falls here, including
			// ERROR_REQUEST_IMAGE_ALREADY_PROCESSED, STARTED and INITIALIZATION_CONFIG_FAILED.
			case TASK_ERROR:
			default:
				Log.d("PRP_LIB_STATUS", "It was not possible to validate the operation status: "+operation+":"+status);
				return PrpStatus.TASK_ERROR_UNKOWN;
			case TASK_IMAGE_BLURRED:
				return PrpStatus.TASK_FAILED_IMAGE_BLURRED;
			case TASK_IMAGE_TOO_MANY_PRODUCTS:
				return PrpStatus.TASK_FAILED_TOO_MANY_PRODUCTS_IN_IMAGE;
			case TASK_PRODUCT_OUT_OF_CATALOG:
				return PrpStatus.PRODUCT_OUT_OF_CATALOG;
			
			case TASK_PRODUCT_NOT_RECOGNIZED:
				return PrpStatus.PRODUCT_NOT_RECOGNIZED;
			case TASK_PRODUCT_INNAPPROPRIATE_CONTENT:
				return PrpStatus.TASK_FAILED_INNAPPROPRIATE_CONTENT_IN_IMAGE;

			case TASK_PRODUCT_FOUND:
				return PrpStatus.TASK_SUCCESSED;
			}
		
    	return null;
    }
    /**
     * Returns the internal JSONObject response object
     * @return JSONObject null if no data was sent by the server
     */
    final JSONObject getData(){
    	return this.data;
    }
    
    /**
     * Keeps the current id when the source has none. The message goes through getMessage, so a
     * network or timeout status copies the configured text instead of the stored one.
     */
    final void copyFrom(TaskResult result){
    	if(result.hasTaskId())
    		taskId = result.taskId;
    	status = result.status;
    	code = result.code;
    	message = result.getMessage();
    	data = result.data;
    }
    /**
     * Set the status message
     * @param message
     */
    final void setMessage(String message){
    	this.message = message;
    }
    /**
     * Set the JSONObject internal data
     * @param data
     */
    final void setData(JSONObject data) throws JSONException {
    	this.data = data;
    }
    /**
     * Check if TaskResult contains any of the specified statuses
     * @param status var arg list of ResultCode
     * @return boolean true if contains any of the specified status
     */
    final boolean hasAnyStatus(ResultCode... status){
    	if(this.status == null)
    		return false;
    	for(ResultCode rc : status)
    		if(this.status == rc)
    			return true;
    	return false;
    }
    /**
     * Task status
     * @return ResultCode status
     */
    final ResultCode getStatus(){
		return status;
    }
    /**
     * Return the status message
     * @return String status message
     */
    final String getMessage(){
    	// For network and process-timeout statuses, the configured user-facing text replaces the
    	// stored message when a config exists. With no config, the stored message is returned.
    	if(status == ResultCode.ERROR_NETWORK_TIMEOUT || status == ResultCode.ERROR_NETWORK || status == ResultCode.TASK_PROCESS_TIMEOUT){
    		InitConfig config = PrpCore.getInstance().getConfig();
    		if(config != null)
    			return status == ResultCode.TASK_PROCESS_TIMEOUT ? config.processTimeoutMessage : config.noConnectionMessage;
    	}

    	return message;
    }
    /**
     * Task id
     * @return int
     */
    final int getTaskId(){
    	return taskId;
    }
    /**
     * Check if has a valid task id
     * @return boolean true if task id != -1
     */
    final boolean hasTaskId(){
    	// -1 is the unset value from the field initializer.
    	return taskId != -1;
    }
    /**
     * boolean indicates unfinished async task
     * @return boolean true if task is processing
     */
    final boolean isProcessing(){
    	// The check is the same as isProcessingSimilars. Both test only TASK_PROCESSING_PRODUCT.
    	return hasAnyStatus(
    		ResultCode.TASK_PROCESSING_PRODUCT);
    }
    /**
     * boolean indicates unfinished async task
     * @return boolean true if task is processing
     */
    final boolean isProcessingSimilars(){
    	return hasAnyStatus(
    		ResultCode.TASK_PROCESSING_PRODUCT);
    }
    /**
     * Check if the operation was finished with success
     * @return boolean true if finished with success
     */
    final boolean isSuccess(){
    	return hasAnyStatus(ResultCode.TASK_SUCCESS, ResultCode.TASK_SUCCESS_OUT_OF_DATE);
    }
    /**
     * Check if task is past the UNSTARTED and STARTED states
     * @return true if neither UNSTARTED nor STARTED
     */
    private boolean hasFinished(){
    	// A null status counts as finished, because hasAnyStatus returns false for null.
    	return !hasAnyStatus(ResultCode.STARTED, ResultCode.UNSTARTED);
    }
    /**
     * Check if operation can continue based on current status
     * @param operation
     * @return
     */
    private boolean isOperationAllowed(PrpOperation operation){
    	// Image processing and queries also require that there is no network error. Queries
    	// additionally require that the product is no longer processing. Every other operation
    	// only needs to be past STARTED and UNSTARTED.
    	if(operation == PrpOperation.IMAGE_PROCESS)
    		return hasFinished() && !isNetworkError();
    	else if(operation == PrpOperation.QUERY_STATUS)
    		return !isProcessing() && hasFinished() && !isNetworkError();
		else if(operation == PrpOperation.QUERY_SIMILARS)
			return !isProcessingSimilars() && hasFinished() && !isNetworkError();
    	else
    		return hasFinished();
    }
	/**
     * Check if task error is a network error
	 * @return boolean true if is network error
	 */
	final boolean isNetworkError(){
    	return hasAnyStatus(ResultCode.ERROR_NETWORK_TIMEOUT) || hasAnyStatus(ResultCode.ERROR_NETWORK);
    }
	/**
	 * TaskResult default error
	 * @return
	 */
	static TaskResult taskError(){
		return new TaskResult(ResultCode.TASK_ERROR);
	}
	/**
	 * TaskResult default network error
	 * @return
	 */
	static TaskResult networkError(){
		return new TaskResult(ResultCode.ERROR_NETWORK);
	}
	/**
	 * TaskResult started state
	 * @return
	 */
	static TaskResult started(){
		return new TaskResult(ResultCode.STARTED);
	}
	/**
	 * TaskResult default state
	 * @return
	 */
	static TaskResult unstarted(){
		return new TaskResult(ResultCode.UNSTARTED);
	}
	/**
	 * TaskResult initialization config failure
	 * @return
	 */
	static TaskResult configFailed(){
		return new TaskResult(ResultCode.INITIALIZATION_CONFIG_FAILED);
	}
	/**
	 * TaskResult default network timeout
	 * @return
	 */
	static TaskResult networkTimeout(){
		return new TaskResult(ResultCode.ERROR_NETWORK_TIMEOUT);
	}

	/**
	 * TaskResult default process timeout
	 * @return
	 */
	static TaskResult processTimeout(){
		return new TaskResult(ResultCode.TASK_PROCESS_TIMEOUT);
	}
}
