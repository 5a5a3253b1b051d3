/*
 * Recognition outcome for one operation: adds a product description string and a JSON product
 * detail object to the inherited operation id, all set once in the constructor and read through
 * getters.
 */
package br.com.ixrinia.prp.mobile.lib;

import org.json.JSONObject;

public class PrpRecognitionResult extends OperationResult
{

    private String productDescription;

    private JSONObject productDetail;

    public PrpRecognitionResult(final String operationId, final String productDescription, final JSONObject productDetail)
    {
        super(operationId);

        this.productDescription = productDescription;
        this.productDetail = productDetail;
    }

    public String getProductDescription()
    {
        return productDescription;
    }

    public JSONObject getProductDetail()
    {
        return productDetail;
    }
}
