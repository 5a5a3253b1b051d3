/*
 * Result carrying the JSON array of similars for an operation id; the array is stored and returned
 * as given.
 */
package br.com.ixrinia.prp.mobile.lib;

import org.json.JSONArray;

public class PrpSimilarsResult extends OperationResult
{

    private JSONArray similars;

    public PrpSimilarsResult(final String operationId, final JSONArray similars)
    {
        super(operationId);

        this.similars = similars;
    }

    public JSONArray getSimilars()
    {
        return similars;
    }
}
