/*
 * Concrete init task whose onResponse forwards the HTTP response straight to
 * InitTask.processResponse, which sets the result state.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;

import org.apache.http.HttpResponse;

/**
 * Provides access to the base init task implementation
 *
 */
final class InitTaskImpl extends InitTask {

    InitTaskImpl(Context context, String host, String path) {
        super(context, host, path);
    }

    @Override
    protected final void onResponse(HttpResponse response) {
        super.processResponse(response);
    }

}
