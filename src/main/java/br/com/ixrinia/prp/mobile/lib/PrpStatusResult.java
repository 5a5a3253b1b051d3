/*
 * Status outcome of an operation: one PrpStatus value plus a free-text message and a store string,
 * all fixed by the constructor and exposed through getters, with the operation id kept by the base
 * class.
 */
package br.com.ixrinia.prp.mobile.lib;

public class PrpStatusResult extends OperationResult
{

    private PrpStatus status;

    private String statusMessage;

    private String store;

    public PrpStatusResult(final String operationId, final String store, final PrpStatus status, final String statusMessage)
    {
        super(operationId);

        this.store = store;
        this.status = status;
        this.statusMessage = statusMessage;
    }

    public PrpStatus getStatus()
    {
        return status;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public String getStore()
    {
        return store;
    }
}
