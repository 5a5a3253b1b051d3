/*
 * Background status query for a flow: execute sends an authenticated GET with the flow's lookup id
 * to the status query path and always passes the response, or null, to onResponse, which the
 * concrete subclass forwards to processResponse. Connection problems only set the timedOut or
 * serverReachable flags, and processResponse converts them into a result, or parses the response
 * otherwise. After storing that result with setState it copies payload fields into the shared
 * flow: product description, store, flow type and, for push-scheduled results, request id and
 * client.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/*package*/ abstract class StatusQueryTask extends OperationTask {
	private String protocol;

	private boolean serverReachable;

	private boolean timedOut;

	private String host;

	private String path;

	StatusQueryTask(final Context context, final String urlServer, final String path) {
		super(context);

		this.serverReachable = true;
		this.timedOut = false;
		this.protocol = "http";
		if (urlServer.startsWith("https")) {
			this.host = urlServer.replace("https://", "");
			this.protocol = "https";
		} else {
			this.host = urlServer.replace("http://", "");
		}
		this.path = path;
	}

    /*package*/ static StatusQueryTask create(final Context context)
    {
        return new StatusQueryTaskImpl(context, PrpHelper.urlServer, "/v3/status/query");
    }

	@Override
	final PrpOperation getType()
	{
		return PrpOperation.QUERY_STATUS;
	}

	@Override
	protected final void processResponse(final HttpResponse response)
	{
		final PrpFlow flow = getFlow();
		final TaskResult taskResult;

		// Timeout is checked first, then reachability; only when neither flag is set is the
		// response parsed, even if it is null.
		if (timedOut)
		{
			taskResult = TaskResult.networkTimeout();
		}
		else if (!serverReachable)
		{
			taskResult = TaskResult.networkError();
		}
		else
		{
			taskResult = PrpHelper.parseResponse(response);
		}

		// The state is recorded before the flow fields are filled from the payload; a result
		// without one, such as a network error, fills none.
		setState(taskResult);
		if (taskResult.getData() == null)
		{
			return;
		}

		// For a flow with a product, the product description comes from the "text" field.
		if (flow.hasProduct())
		{
			String productDescription = taskResult.getData().optString("text");
			flow.setProductDescription(productDescription);
		}

		String store = taskResult.getData().optString("store");
		if (store != null)
		{
			flow.setStore(store);
		}

		// optBoolean returns false when the key is missing, and only a true value updates the flow
		// type, so a false or absent flag leaves any earlier type in place.
		final boolean fullFlow = taskResult.getData().optBoolean("full_flow");

		if (fullFlow)
		{
			final FlowType flowType = FlowType.fromFlag(fullFlow);
			flow.setFlowType(flowType);
		}

		if (taskResult.hasAnyStatus(ResultCode.TASK_SUCCESS_SEND_BY_PUSH))
		{
			final JSONObject responseData = taskResult.getData();
			final String pushRequestId = responseData.optString("request_id", null);

			// An existing push request id is never overwritten by a later response.
			if (pushRequestId != null && flow.getPushRequestId() == null)
			{
				flow.setPushRequestId(pushRequestId);
			}

			final String pushClient = responseData.optString("client");

			if (pushClient != null)
			{
				flow.setClient(pushClient);
			}
		}

	}

	protected final void execute()
	{
		final PrpFlow flow = getFlow();
		final InitConfig config = getConfig();
		final String id = flow.getLookupId();


		final HttpParams httpParameters;
		final AndroidHttpClient httpClient = AndroidHttpClient
				.newInstance(null);

		httpParameters = httpClient.getParams();
		// Connect and read timeouts share the configured value, in milliseconds.
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				config.getsTimeout);
		HttpConnectionParams.setSoTimeout(httpParameters,
				config.getsTimeout);

		HttpResponse response = null;

		try
		{
			final String token = PrpHelper.getInstance().generateToken(config);

			final List<NameValuePair> qparams = new ArrayList<NameValuePair>();

			qparams.add(new BasicNameValuePair("id", id));
			qparams.add(new BasicNameValuePair("localization", PrpHelper.localization));
			qparams.add(new BasicNameValuePair("client", PrpHelper.clientName));
			qparams.add(new BasicNameValuePair("key", token));

			String query = URLEncodedUtils.format(qparams, "UTF-8");

			// Port -1 means the scheme's default port.
			final URI uri = URIUtils.createURI(protocol, host, -1, path, query, null);

			HttpGet httpget = new HttpGet(uri);
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpget);
			response = httpClient.execute(httpget);
		}
		catch (ConnectTimeoutException e)
		{
			// Timeouts are caught ahead of SocketException and IOException so they are reported as
			// timeouts, not as an unreachable server.
			timedOut = true;
		}
		catch (SocketTimeoutException e)
		{
			timedOut = true;
		}
		catch (UnknownHostException e)
		{
			Log.d("PRPLIB", "Erro no check da request: " + id + ": " + e.toString());

			serverReachable = false;
		}
		catch (SocketException e)
		{
			Log.d("PRPLIB", "Erro no check da request: " + id + ": " + e.toString());

			serverReachable = false;
		}
		catch (URISyntaxException e)
		{
			Log.d("PRPLIB", "Erro no check da request: " + id + ": " + e.toString());
		}
		catch (IOException e)
		{
			Log.d("PRPLIB", "Erro no check da request: " + id + ": " + e.toString());
		}
		catch (Exception e)
		{
			Log.d("PRPLIB", "Erro no check da request: " + id + ": " + e.toString());
		}
		finally
		{
			// Runs whether the request succeeded or not, so processResponse always sees this
			// call's outcome; closing the client afterwards keeps it available while the response
			// is read.
			this.onResponse(response);
			httpClient.close();
		}
	}
}
