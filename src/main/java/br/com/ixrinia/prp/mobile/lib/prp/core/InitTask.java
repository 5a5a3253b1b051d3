/*
 * Fetches the init configuration from the server in one POST and feeds the reply into PrpCore's
 * config store. run obtains the callback library, signals start, calls execute and signals finish
 * whenever the library was obtained. execute sends a JSON body of device and app fields, then
 * hands the response, null on failure, to onResponse, which the subclass routes to
 * processResponse. processResponse turns the reply into a TaskResult and, when it succeeds with
 * data, keeps the JSON and has PrpCore parse and save it.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

abstract class InitTask extends Task {

    private String host;

    private String path;

    private JSONObject configJson;

    /**
     * Cleared on unknown-host or socket errors; processResponse then reports a network error
     * instead of parsing.
     */
    private boolean retryAllowed = true;

    /**
     * Stays configFailed when no response arrived and no network error was flagged.
     */
    private TaskResult resultState = TaskResult.configFailed();

    private String scheme = "http";

    InitTask(Context context, String host, String path) {
        super(context);
        if (host.startsWith("https")) {
            this.host = host.replace("https://", "");
            this.scheme = "https";
        } else {
            this.host = host.replace("http://", "");
        }
        this.path = path;
    }

    /**
     * Uses the library's configured server URL with the fixed init path.
     */
    static InitTask create(Context context) {
        return new InitTaskImpl(context, PrpHelper.urlServer, "/v3/init");
    }

    @Override
    final PrpOperation getType() {
        return PrpOperation.INIT_CONFIG;
    }

    @Override
    protected final void processResponse(HttpResponse response) {

        // The network-error flag wins over any response, since execute clears it only when the
        // request failed.
        if (!retryAllowed) {
            resultState = TaskResult.networkError();
        } else if (response != null) {
            resultState = PrpHelper.parseResponse(response);
            if (resultState.isSuccess() && resultState.getData() != null) {
                this.configJson = resultState.getData();
                // buildConfig parses and persists the payload, which restarts the one-day cache
                // window of InitConfig.
                PrpCore.getInstance().buildConfig(configJson.toString());
            }
        }
    }

    @Override
    protected final void execute() {
        AndroidHttpClient client = AndroidHttpClient.newInstance(null);

        HttpPost post = new HttpPost(this.scheme +"://" + this.host + this.path);

        JSONObject payload = new JSONObject();
        HttpResponse response = null;
        try {
            try {
                payload.put("localization", PrpHelper.localization);
                payload.put("client", PrpHelper.clientName);
                payload.put("os", PrpHelper.platform);
                payload.put("os_version", PrpHelper.sdkVersion);
                payload.put("version", PrpHelper.appVersion);
                payload.put("uuid", PrpHelper.installId);

                // The serialized JSON becomes the body; its bytes go through AndroidHttpClient's
                // compression helper, and the JSON content type is set on both entity and request.
                StringEntity entity = new StringEntity(payload.toString());

                Header contentType = new BasicHeader(HTTP.CONTENT_TYPE,
                        "application/json");
                entity.setContentType(contentType);
                HttpEntity compressed = AndroidHttpClient
                        .getCompressedEntity(
                                EntityUtils.toByteArray(entity),
                                getContext().getContentResolver());
                post.setEntity(compressed);
                post.setHeader(contentType);

                // Adds the gzip Accept-Encoding header, so the reply may arrive compressed.
                AndroidHttpClient.modifyRequestToAcceptGzipResponse(post);

                response = client.execute(post);

            } catch (UnsupportedEncodingException e) {
                Log.d("PRPLIB", "Erro ao carregar configurações iniciais " + e.toString());
            } catch (ClientProtocolException e) {
                Log.d("PRPLIB", "Erro ao carregar configurações iniciais " + e.toString());
            } catch (UnknownHostException e) {
                Log.d("PRPLIB", "Erro ao carregar configurações iniciais " + e.toString());
                this.retryAllowed = false;
            } catch (SocketException e) {
                Log.d("PRPLIB", "Erro ao carregar configurações iniciais " + e.toString());
                this.retryAllowed = false;
            } catch (IOException e) {
                Log.d("PRPLIB", "Erro ao carregar configurações iniciais " + e.toString());
            } catch (Exception e) {
                Log.d("PRPLIB", "Erro ao carregar configurações iniciais " + e.toString());
            }
        } catch (Throwable t) {
            onResponse(null);
            client.close();
            throw t;
        }
        // response stays null when the request failed
        onResponse(response);
        client.close();
    }

    @Override
    protected final String getContent() {
        return configJson == null ? "" : configJson.toString();
    }

    @Override
    protected final TaskResult getState() {
        return this.resultState;
    }

    @Override
    public void run() {

        SimpleOperationLib<Task, Task> library = null;

        try {
            library = getHolder().getLibrary();
            library.onStart(this);
            // Execute
            this.execute();

        } catch (Exception e) {
            Log.e("PRPLIB",
                    "Erro ao buscar configurações iniciais " + e.toString());
            e.printStackTrace();
        } finally {
            if (library != null) {
                library.onFinished(this);
            }
        }
    }

}
