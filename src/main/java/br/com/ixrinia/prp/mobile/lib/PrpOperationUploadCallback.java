package br.com.ixrinia.prp.mobile.lib;

/**
 * Receives the outcome of an image upload for one operation id.
 */
public interface PrpOperationUploadCallback
{
    /**
     * Call when upload is successful.
     * */
    void onUploadSuccess(final String operationId, final PrpStatusResult status);

    /**
     * Call when upload fails.
     * */
    void onUploadFailed(final String operationId, final PrpStatusResult status);
}
