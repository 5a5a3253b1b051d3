/*
 * Entry point for a one-stage server flow, reporting only the recognition result of a lookup id.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import br.com.ixrinia.prp.mobile.lib.PrpOperationRecognitionCallback;

interface PrpLibHalfFlow extends PrpLibBasic  {

   void imageResponse(String lookupId, PrpOperationRecognitionCallback callback);

}
