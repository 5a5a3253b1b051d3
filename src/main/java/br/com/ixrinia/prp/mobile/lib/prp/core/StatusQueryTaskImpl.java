/*
 * Concrete status query that only implements onResponse, forwarding the possibly null response to
 * the base class's processResponse.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;

import org.apache.http.HttpResponse;

final class StatusQueryTaskImpl extends StatusQueryTask
{
	StatusQueryTaskImpl(final Context context, final String urlServer, final String path)
	{
		super(context, urlServer, path);
	}

	@Override
	protected final void onResponse(final HttpResponse response)
	{
		super.processResponse(response);
	}
}
