/*
 * Concrete similars query whose only addition is the onResponse hook, which passes the response,
 * possibly null, straight to the base class's processResponse.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;

import org.apache.http.HttpResponse;

final class SimilarsQueryTaskImpl extends SimilarsQueryTask
{

    SimilarsQueryTaskImpl(final Context context, final String urlServer, final String path)
    {
        super(context, urlServer, path);
    }

    @Override
    protected final void onResponse(final HttpResponse response)
    {
        super.processResponse(response);
    }
}
