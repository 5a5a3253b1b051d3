/*
 * Package-private core operations: reading and replacing the configuration, extracting an id from
 * a notification intent, uploading a bitmap with a callback, and processing or cancelling by id.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Intent;
import android.graphics.Bitmap;

import br.com.ixrinia.prp.mobile.lib.PrpOperationUploadCallback;

interface PrpLibBasic
{
    PrpLibConfig getConfig();

    void updateConfig(final PrpLibConfig config);

    String getIdFromNotification(final Intent intent);

    String imageUpload(final Bitmap bitmap, final PrpOperationUploadCallback callback);

    void imageProcess(final String lookupId);

    void cancelUpload(final String operationId);
}
