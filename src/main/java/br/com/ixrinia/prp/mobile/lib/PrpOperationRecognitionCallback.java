package br.com.ixrinia.prp.mobile.lib;

/**
 * Receives the outcome of a recognition request for one operation id.
 */
public interface PrpOperationRecognitionCallback
{
    /**
     * Call when the recognition use case is completed with success.
     * */
    void onRecognitionSuccess(final String operationId, final PrpStatusResult status, final PrpRecognitionResult recognition);

    /**
     * Call when the recognition use case is completed with failure.
     * */
    void onRecognitionFailed(final String operationId, final PrpStatusResult status);
}
