/*
 * Uploads the flow's image and device details as a multipart POST and records the server's request
 * id on the flow. execute reads timeouts and the key counter from InitConfig, saves the image to
 * an upload file, adds the token and, when all push settings are present, the push fields, then
 * sends the request and passes the response or null to onResponse. processResponse, reached
 * through the subclass, maps a timeout, a network error or the parsed reply to a TaskResult and,
 * once the flow reports the upload done, copies request_id onto it.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

abstract class UploadTask extends OperationTask {

    private PhotoStorage fileStore;

    private String host;

    private String path;

    /**
     * Cleared on unknown-host or socket errors so processResponse reports a network error.
     */
    private boolean retryAllowed = true;

    /**
     * Set on connect or read timeout; checked before the retry flag, so a timeout is reported as
     * networkTimeout.
     */
    private boolean timedOut = false;

    /**
     * Set only when push fields were sent; the request id is then also stored as the push request
     * id, which loadFlow looks flows up by.
     */
    private boolean hasPushKeys = false;

    private String scheme = "http";

    /**
     * Same scheme parsing as the init task: an https prefix selects https, anything else http, and
     * the prefix is removed from host.
     */
    UploadTask(Context context, String host, String path) {
        super(context);
        if (host.startsWith("https")) {
            this.host = host.replace("https://", "");
            this.scheme = "https";
        } else {
            this.host = host.replace("http://", "");
        }
        this.path = path;
        this.fileStore = PrpCore.getInstance().getFileStore();
    }

    static UploadTask create(Context context) {
        return new UploadTaskImpl(context, PrpHelper.urlServer, "/v3/upload");
    }

    @Override
    final PrpOperation getType() {
        return PrpOperation.UPLOAD_FILE;
    }

    @Override
    protected final void processResponse(HttpResponse response) {

        PrpFlow flow = getFlow();
        TaskResult state;

        if (timedOut) {
            state = TaskResult.networkTimeout();
        } else if (!retryAllowed) {
            state = TaskResult.networkError();
        } else {
            state = PrpHelper.parseResponse(response);
        }

        setState(state);

        // request_id is read only after the flow reports the upload finished; a missing request_id
        // marks the flow with a task error instead of throwing.
        if (flow.isUploadDone()) {
            try {
                JSONObject data = state.getData();
                String requestId = (String) data.get("request_id");

                flow.setFlowRequestId(requestId);
                if (hasPushKeys) {
                    flow.setPushRequestId(requestId);
                }
            } catch (JSONException e) {
                Log.e("PRPLIB", "Erro ao recupera request_id", e);
                flow.setCurrentState(TaskResult.taskError());
            }
        }
    }

    @Override
    protected final void execute() {

        PrpFlow flow = getFlow();

        InitConfig config = getConfig();

        AndroidHttpClient client = AndroidHttpClient.newInstance(null);
        HttpParams params = client.getParams();

        // The upload timeout, already in milliseconds, bounds both connecting and waiting for
        // data; for example 30000 gives 30 seconds each.
        HttpConnectionParams.setConnectionTimeout(params, config.uploadTimeout);
        HttpConnectionParams.setSoTimeout(params, config.uploadTimeout);

        HttpPost post = new HttpPost(this.scheme +"://" + this.host + this.path);

        HttpResponse response = null;
        try {
            try {
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                // The image is written to a PRP_UPLOAD file first because FileBody sends it from
                // disk.
                File image = this.fileStore.saveImage(flow.getImage(), flow.getFlowId(), PhotoStorage.PhotoKind.PRP_UPLOAD);

                entity.addPart("file", new FileBody(image));

                entity.addPart("client", new StringBody(PrpHelper.clientName));
                entity.addPart("os", new StringBody(PrpHelper.platform));
                entity.addPart("os_version", new StringBody(PrpHelper.sdkVersion));
                entity.addPart("model", new StringBody(PrpHelper.deviceModel));
                entity.addPart("localization", new StringBody(PrpHelper.localization));
                entity.addPart("version", new StringBody(PrpHelper.appVersion));

                String priority;

                // The counter is read before generateToken runs; at 0 to 9 the upload asks for
                // highest priority, from 10 on for high.
                if (config.keyCounter < 10) {
                    priority = "highest";
                } else {
                    priority = "high";
                }

                entity.addPart("priority", new StringBody(priority));

                String token = PrpHelper.getInstance().generateToken(config);

                entity.addPart("key", new StringBody(token));

                // All four push values must be set; if any is null no push field is sent and
                // hasPushKeys stays false.
                if (PrpHelper.pushProvider != null && PrpHelper.pushKey != null && PrpHelper.pushSecret != null && PrpHelper.pushId != null) {
                    entity.addPart("push_provider", new StringBody(PrpHelper.pushProvider));
                    entity.addPart("pushNotificationId", new StringBody(PrpHelper.pushId));
                    entity.addPart("push_key", new StringBody(PrpHelper.pushKey));
                    entity.addPart("push_secret", new StringBody(PrpHelper.pushSecret));
                    hasPushKeys = true;
                }

                post.setEntity(entity);

                AndroidHttpClient.modifyRequestToAcceptGzipResponse(post);

                response = client.execute(post);

            } catch (ConnectTimeoutException e) {
                timedOut = true;
            } catch (SocketTimeoutException e) {
                timedOut = true;
            } catch (UnsupportedEncodingException e) {
                Log.d("PRPLIB", "Erro ao fazer Upload da imagem " + e.toString());
            } catch (ClientProtocolException e) {
                Log.d("PRPLIB", "Erro ao fazer Upload da imagem " + e.toString());
            } catch (UnknownHostException e) {
                Log.d("PRPLIB", "Erro ao fazer Upload da imagem " + e.toString());
                this.retryAllowed = false;
            } catch (SocketException e) {
                Log.d("PRPLIB", "Erro ao fazer Upload da imagem " + e.toString());
                this.retryAllowed = false;
            } catch (IOException e) {
                Log.d("PRPLIB", "Erro ao fazer Upload da imagem " + e.toString());
            } catch (Exception e) {
                Log.d("PRPLIB", "Erro ao fazer Upload da imagem " + e.toString());
            }
        } catch (Throwable t) {
            onResponse(null);
            client.close();
            throw t;
        }
        // response stays null when the upload failed
        onResponse(response);
        client.close();
    }
}
