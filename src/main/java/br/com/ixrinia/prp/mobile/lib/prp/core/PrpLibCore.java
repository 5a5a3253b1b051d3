/*
 * Public singleton façade of the library: it supplies its provider implementation to the
 * PrpManager base and maps each public interface method onto an inherited base operation such as
 * upload, recognize, removeOperation or stopOperation. Callers should go through initialize first,
 * since instance() throws when an existing instance has no context yet; initialize reuses the
 * shared instance or creates it through instance() before handing it to _initialize.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import br.com.ixrinia.prp.mobile.lib.PrpOperationRecognitionCallback;
import br.com.ixrinia.prp.mobile.lib.PrpOperationSimilarsCallback;
import br.com.ixrinia.prp.mobile.lib.PrpOperationUploadCallback;
import br.com.ixrinia.prp.mobile.lib.config.PrpLibNotificationConfig;

public class PrpLibCore extends PrpManager implements PrpLib, PrpLibFullFlow {

    @Override
    protected final PrpCustomImplementationProvider createProvider(boolean debugMode) {
        return new ProviderImpl(debugMode);
    }

    public static PrpLib initialize(Context context) {
        return (PrpLib) _initialize(false, PrpLibCore.instance != null ? PrpLibCore.instance : (PrpManager) instance(), context);
    }

    public static PrpLib initialize(Context context, PrpLibConfig config) {
        return (PrpLib) _initialize(false, PrpLibCore.instance != null ? PrpLibCore.instance : (PrpManager) instance(), context, config);
    }

    public static PrpLibBasic instanceBasic() {
        return instance();
    }

    public static PrpLib instance() {
        // The first call creates the instance without a context and returns it; any later call
        // made before initialization has set a context throws instead of returning it.
        if (PrpLibCore.instance == null) {
            Log.d("PrpLibCore", "Create instance PrpLib");
            PrpLibCore.instance = new PrpLibCore();
        } else if (PrpLibCore.instance.context == null) {
            throw new RuntimeException("PrpLib not initialized");
        }

        return (PrpLib) PrpLibCore.instance;
    }


    //região: PrpLib
    @Override
    public void cancelUpload(String lookupId) {
        removeOperation(lookupId);
    }

    @Override
    public PrpLibConfig getConfig() {
        // Builds a new config from the current PrpHelper fields on every call; an unrecognized
        // provider string becomes a null provider.
        return new PrpLibConfig(new PrpLibNotificationConfig(PrpLibNotificationConfig.SupportedProviders.getByValue(PrpHelper.pushProvider), PrpHelper.pushKey, PrpHelper.pushSecret, PrpHelper.pushId));
    }

    @Override
    public String getIdFromNotification(Intent intent) {
        return getIdFromIntent(intent);
    }

    @Override
    public void imageProcess(String lookupId) {
        stopOperation(lookupId);
    }

    @Override
    public String imageUpload(final Bitmap bitmap, final PrpOperationUploadCallback callback) {
        return upload(bitmap, callback);
    }

    @Override
    public void updateConfig(PrpLibConfig config) {
        PrpHelper.configure(config);
    }

    @Override
    public void imageResponse(String lookupId, PrpOperationRecognitionCallback callback) {
        recognize(lookupId, callback);
    }

    @Override
    public void imageResponse(String lookupId, PrpOperationRecognitionCallback recognitionCallback, PrpOperationSimilarsCallback similarsCallback) {
        recognize(lookupId, recognitionCallback, similarsCallback);
    }

}
