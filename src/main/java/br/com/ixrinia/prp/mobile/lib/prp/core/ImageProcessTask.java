/*
 * Asks the server to process the image of a flow, identified by the flow's lookup id, and stores
 * the outcome as this task's state. The constructor splits the configured host into a scheme and a
 * bare host. execute sends a form-encoded POST and records timeouts or unrecoverable network
 * failures in two flags. In its finally block it always passes the response, which may be null, to
 * onResponse. processResponse reads those flags to choose the TaskResult: a timeout comes first,
 * then a failure that cannot be retried, and otherwise the parsed server reply.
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Tarefa responsável por fazer a requisição de processamento das imagens
 * 
 *
 */
abstract class ImageProcessTask extends OperationTask {
	
	private String host;
	private String path;
	/**
	 * Set to false by execute when the host cannot be resolved or the socket fails;
	 * processResponse then reports a network error without parsing.
	 */
	private boolean retryEnabled = true;
	/**
	 * Set by execute on a connect or read timeout; processResponse checks it before anything else.
	 */
	private boolean timedOut = false;
	private String scheme = "http";
	
	ImageProcessTask(Context context, String host, String path) {
		super(context);
		
		if (host.startsWith("https")) {
			
			this.host = host.replace("https://", "");
			this.scheme = "https";
			
		} else {
			
			this.host = host.replace("http://", "");			
		}
		
		this.path = path;
	}	
	
	static ImageProcessTask create(Context context) {

        // Reads PrpHelper.urlServer, so PrpHelper.init must run first; a null urlServer makes the
        // constructor's startsWith throw.
        return new ImageProcessTaskImpl(context, PrpHelper.urlServer, "/v3/process");
	}
	
	@Override
	final PrpOperation getType() {	
		return PrpOperation.IMAGE_PROCESS;
	}

    @Override
	protected final void execute() {

		PrpFlow flow = getFlow();
        InitConfig config = getConfig();

        String id = flow.getLookupId();

        AndroidHttpClient httpClient = AndroidHttpClient.newInstance(null);
        // The connection timeout and the socket read timeout both use config.uploadTimeout, in
        // milliseconds.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), config.uploadTimeout);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), config.uploadTimeout);

        HttpResponse httpResult = null;

        try {

            PrpHelper helper = PrpHelper.getInstance();
            // The token is "" when the configured salt is empty or when building it fails, and the
            // request is still sent with that value.
            String token = helper.generateToken(config);

            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("id", id));
            pairs.add(new BasicNameValuePair("localization", PrpHelper.localization));
            pairs.add(new BasicNameValuePair("client", PrpHelper.clientName));
            pairs.add(new BasicNameValuePair("key", token));
            
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");
                        
            // A port of -1 selects the scheme's default port; the request has no query and no
            // fragment.
            URI targetUri = URIUtils.createURI(scheme, host, -1, path, null, null);            
            HttpPost httpPost = new HttpPost(targetUri);				            
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");        
            
            // The form body is turned into raw bytes so that AndroidHttpClient.getCompressedEntity
            // can wrap them, gzipping them depending on their size.
            byte[] bytes = EntityUtils.toByteArray(entity);
            httpPost.setEntity(AndroidHttpClient.getCompressedEntity(bytes, getContext().getContentResolver()));
            
            // Faz com que o retorno para a requisição venha em GZIP
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpPost);
            
            httpResult = httpClient.execute(httpPost);
            
        } catch (ConnectTimeoutException e) {

            // Both a connect timeout and a read timeout end up as networkTimeout in
            // processResponse.
            timedOut = true;

        } catch (SocketTimeoutException e) {

            timedOut = true;

        } catch (UnknownHostException e) {

            // Falha sem possibilidades de retry
            Log.d("PRPLIB_ImageProcessTask", "Erro na request process: " + id + ": " + e.toString());
            retryEnabled = false;

        } catch (SocketException e){

            // Falha sem possibilidades de retry
            Log.d("PRPLIB_ImageProcessTask", "Erro na request process: " + id + ": " + e.toString());
            retryEnabled = false;

        } catch (URISyntaxException e){

            // Failures other than a timeout, an unknown host or a socket error are only logged.
            // httpResult stays null and parseResponse turns that null into a taskError.
            Log.d("PRPLIB_ImageProcessTask", "Erro na request process: " + id + ": " + e.toString());
           
        } catch (IOException e) {

            Log.d("PRPLIB_ImageProcessTask", "Erro na request process: " + id + ": " + e.toString());

        } catch (Exception e) {
            		
    		Log.d("PRPLIB_ImageProcessTask", "Erro na request process: " + id + ": " + e.toString());
        		
        } finally {

            // Runs on every path, including failures with a null response. It comes before close
            // because parsing reads the response body, which needs the client still open.
            onResponse(httpResult);

        	httpClient.close();
        }
	}

	@Override
	protected final void processResponse(HttpResponse response){

		TaskResult result = null;
		if (timedOut){
            result = TaskResult.networkTimeout();
        } else {

            // Falha sem possibilidades de retry
            if (!retryEnabled){
                result = TaskResult.networkError();
            } else {
            	result = PrpHelper.parseResponse(response);
            }
        }

		// Stores the chosen result as this task's state.
		this.setState(result);
	}
	
}
