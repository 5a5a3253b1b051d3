/*
 * Entry point for a two-stage server flow, giving separate callbacks for the recognition result
 * and for the similar-items result of a lookup id.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import br.com.ixrinia.prp.mobile.lib.PrpOperationRecognitionCallback;
import br.com.ixrinia.prp.mobile.lib.PrpOperationSimilarsCallback;

interface PrpLibFullFlow extends PrpLibBasic {

   void imageResponse(String lookupId, PrpOperationRecognitionCallback recognitionCallback, PrpOperationSimilarsCallback similarsCallback);

}
