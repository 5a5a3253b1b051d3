/*
 * Lists the statuses a task result can take (start states, task outcomes, request and network
 * errors, and a configuration failure), plus a lookup by constant name.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

/**
 * Internal TaskResult status
 *
 */
enum ResultCode {
	UNSTARTED,
	STARTED,
	
	TASK_SUCCESS,
	TASK_SUCCESS_SEND_BY_PUSH,
	TASK_PROCESSING_PRODUCT,
	TASK_PRODUCT_FOUND,
	TASK_SUCCESS_OUT_OF_DATE,
	TASK_ERROR,
	TASK_PRODUCT_NOT_RECOGNIZED,
	TASK_IMAGE_BLURRED,
	TASK_IMAGE_TOO_MANY_PRODUCTS,
	TASK_PRODUCT_OUT_OF_CATALOG,
	TASK_PRODUCT_INNAPPROPRIATE_CONTENT,
	TASK_PROCESS_TIMEOUT,
	
	ERROR_NETWORK,
	ERROR_NETWORK_TIMEOUT,
	ERROR_SERVER,
	ERROR_REQUEST_INVALID_KEY,
	ERROR_REQUEST_INVALID_PARAMS,
	ERROR_REQUEST_NOT_FOUND,
	ERROR_REQUEST_EMPTY_PICTURE,
	ERROR_REQUEST_MAINTENANCE,
	ERROR_REQUEST_UNSUPPORTED_VERSION,
	ERROR_REQUEST_IMAGE_ALREADY_PROCESSED,
	INITIALIZATION_CONFIG_FAILED;
	
	/**
	 * Compares the value with each constant's name exactly and case-sensitively, so an unknown
	 * string, a differently cased one, or null gives null instead of the exception that valueOf
	 * would throw.
	 */
	static ResultCode fromString(String value){
		for(ResultCode item : values())
			if(item.toString().equals(value))
				return item;
		return null;
	}
}
