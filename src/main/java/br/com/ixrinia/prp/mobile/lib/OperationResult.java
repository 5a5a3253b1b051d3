/*
 * Base for result objects: stores the operation id passed at construction and exposes it
 * read-only.
 */
package br.com.ixrinia.prp.mobile.lib;

abstract class OperationResult
{

    private String operationId;

    protected OperationResult(final String operationId)
    {
        this.operationId = operationId;
    }

    public String getOperationId()
    {
        return operationId;
    }
}
