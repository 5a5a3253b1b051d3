package br.com.ixrinia.prp.mobile.lib;

/**
 * Receives one of three outcomes of a similars query; found, not found and failed are reported
 * separately.
 */
public interface PrpOperationSimilarsCallback
{
    /**
     * Call when Similars have been found.
     * */
    void onSimilarsFound(final String operationId, final PrpStatusResult status, final PrpSimilarsResult similars);

    /**
     * Call when Similars is requested but not found.
     * */
    void onSimilarsNotFound(final String operationId, final PrpStatusResult status);

    /**
     * Call when an error ocurred querying for Similars.
     * */
    void onSimilarsFailed(final String operationId, final PrpStatusResult status);
}
