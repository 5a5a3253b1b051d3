/*
 * The concrete image-process task. Its onResponse passes the response straight to processResponse,
 * so the result is set within execute itself.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;

import org.apache.http.HttpResponse;

final class ImageProcessTaskImpl extends ImageProcessTask {

    ImageProcessTaskImpl(Context context, String host, String path){
        super(context, host, path);
    }

    @Override
    protected final void onResponse(HttpResponse response) {
        super.processResponse(response);
    }


}
