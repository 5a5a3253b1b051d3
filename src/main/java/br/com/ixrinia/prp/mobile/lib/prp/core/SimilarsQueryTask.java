/*
 * Background query for a flow's similars: execute sends an authenticated GET with the flow's
 * lookup id to the similars path on the configured server, then always hands the response, or
 * null, to onResponse, which the concrete subclass forwards to processResponse. Network failures
 * are not thrown; they are recorded in the timedOut and serverReachable flags, which
 * processResponse turns into a timeout or network-error result before falling back to parsing the
 * response. The result is stored with setState, and a push-scheduled result also copies the
 * request id and client into the flow.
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

abstract class SimilarsQueryTask extends OperationTask {
    private boolean serverReachable;

    private boolean timedOut;

    private String protocol;

    private String host;

    private String path;

    SimilarsQueryTask(final Context context, final String urlServer, final String path) {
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

    /*package*/ static SimilarsQueryTask create(final Context context)
    {
        // Reads PrpHelper.urlServer at creation time, so the task targets whatever server is
        // configured then.
        return new SimilarsQueryTaskImpl(context, PrpHelper.urlServer, "/v3/status/similars");
    }

    @Override
    /*package*/ final PrpOperation getType()
    {
        return PrpOperation.QUERY_SIMILARS;
    }

    @Override
    protected final void processResponse(final HttpResponse response)
    {
        final PrpFlow flow = getFlow();
        final TaskResult taskResult;

        // A timeout takes precedence over an unreachable server; if neither flag was set the
        // response is parsed even when it is null, for example after a URI or other I/O error.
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

        setState(taskResult);

        if (taskResult.hasAnyStatus(ResultCode.TASK_SUCCESS_SEND_BY_PUSH))
        {
            final JSONObject responseData = taskResult.getData();
            final String pushRequestId = responseData.optString("request_id", null);

            // The id is stored only when the flow has no push request id yet.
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
        final AndroidHttpClient httpClient = AndroidHttpClient.newInstance(null);

        httpParameters = httpClient.getParams();
        // Both the connect and the read timeout use the same configured value, in milliseconds as
        // HttpConnectionParams expects.
        HttpConnectionParams.setConnectionTimeout(httpParameters, config.getsTimeout);
        HttpConnectionParams.setSoTimeout(httpParameters, config.getsTimeout);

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

            // Port -1 lets the URI use the scheme's default port; the query string is already
            // URL-encoded in UTF-8.
            final URI uri = URIUtils.createURI(protocol, host, -1, path, query, null);

            HttpGet httpget = new HttpGet(uri);
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpget);
            response = httpClient.execute(httpget);
        }
        catch (ConnectTimeoutException e)
        {
            // Timeout exceptions are caught ahead of SocketException and IOException so they set
            // timedOut rather than the unreachable flag.
            timedOut = true;
        }
        catch (SocketTimeoutException e)
        {
            timedOut = true;
        }
        catch (UnknownHostException e)
        {
            Log.d("PRPLIB", "Erro ao recuperar Similares: " + id + ": " + e.toString());

            serverReachable = false;
        }
        catch (SocketException e)
        {
            Log.d("PRPLIB", "Erro ao recuperar Similares: " + id + ": " + e.toString());

            serverReachable = false;
        }
        catch (URISyntaxException e)
        {
            Log.d("PRPLIB", "Erro ao recuperar Similares: " + id + ": " + e.toString());
        }
        catch (IOException e)
        {
            Log.d("PRPLIB", "Erro ao recuperar Similares: " + id + ": " + e.toString());
        }
        catch (Exception e)
        {
            Log.d("PRPLIB", "Erro ao recuperar Similares: " + id + ": " + e.toString());
        }
        finally
        {
            // The finally block runs on success and failure alike, so processing always happens
            // once per execute; the client is closed only after the response has been handled.
            this.onResponse(response);
            httpClient.close();
        }
    }
}
