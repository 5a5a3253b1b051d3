/*
 * Status values a library operation can report, grouped by blank lines into success,
 * not-recognized, failed-image, scheduled-for-push and error cases; PrpStatusResult carries one of
 * them with a message and store.
 */
package br.com.ixrinia.prp.mobile.lib;

public enum PrpStatus
{
    TASK_SUCCESSED,
    TASK_SUCCESSED_BUT_OUT_OF_DATE,

    PRODUCT_NOT_RECOGNIZED,
    PRODUCT_OUT_OF_CATALOG,

    TASK_FAILED_IMAGE_BLURRED,
    TASK_FAILED_TOO_MANY_PRODUCTS_IN_IMAGE,
    TASK_FAILED_INNAPPROPRIATE_CONTENT_IN_IMAGE,

    TASK_SCHEDULED_RESULT_WILL_BE_SENT_BY_PUSH,

    TASK_ERROR_UNKOWN,
    TASK_ERROR_TIMEOUT,
    TASK_ERROR_NETWORK,
    TASK_ERROR_SERVER,
    TASK_ERROR_REQUEST_INVALID_KEY,
    TASK_ERROR_REQUEST_INVALID_PARAMS,
    TASK_ERROR_REQUEST_NOT_FOUND,
    TASK_ERROR_REQUEST_EMPTY_PICTURE,

    TASK_ERROR_SERVER_MAINTENANCE,
    TASK_ERROR_UNSUPPORTED_VERSION
}
